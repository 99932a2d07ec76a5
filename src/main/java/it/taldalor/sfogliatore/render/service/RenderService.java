package it.taldalor.sfogliatore.render.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Static helper for binding the app to the IRenderCotto service.
 */
public class RenderService {

	public static IRenderCotto mIRemoteService;
	public static boolean      isBound;

	private static ServiceConnection mConnection = new ServiceConnection() {
	                                                 public void onServiceConnected(ComponentName className,
	                                                         IBinder service) {
	                                                     // Set asynchronously once the bind completes and
	                                                     // cleared on disconnection, so callers must expect
	                                                     // null.
	                                                     mIRemoteService = IRenderCotto.Stub.asInterface(service);
	                                                 }

	                                                 public void onServiceDisconnected(ComponentName className) {
	                                                     mIRemoteService = null;
	                                                 }
	                                             };

	public static void startService(Activity activity) {
		// The service is addressed by the interface name used as the intent action, within this
		// app's own package: since Android 5.0 a service intent with neither package nor component
		// is refused (Robolectric refuses it whatever the target SDK).
		Intent i = new Intent(IRenderCotto.class.getName()).setPackage(activity.getPackageName());
		// Bound through the application context, so the binding does not depend on the activity
		// passed in; unbinding goes through the same context.
		isBound = activity.getApplicationContext().bindService(i, mConnection, Context.BIND_AUTO_CREATE);
	}

	public static void stopService(Activity context) {
		// Unbinds only while isBound is true, and resets it afterwards.
		if (isBound) {
			context.getApplicationContext().unbindService(mConnection);
			isBound = false;

		}
	}

	public static void unbindService(Activity context) {
		// Stops RenderCotto and unbinds; unbinding an unregistered connection throws, which is
		// caught and printed.
		try {
			context.stopService(new Intent(context, RenderCotto.class));
			context.getApplicationContext().unbindService(mConnection);
			isBound = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
