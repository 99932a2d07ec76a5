/*
 * Gives two static connectivity checks: one asks the system about the active network, the other
 * makes an actual request through NetworkUtility.
 */
package it.taldalor.utility.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import it.taldalor.utility.DSLog;

public class CheckNetworkConnection extends Thread implements Runnable {

	private static final String TAG = "CheckNetworkConnection";

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		// No active network gives null info, so the result is false.
		boolean ret = (ni != null && ni.isConnected()) ? true : false;
		DSLog.d(TAG, "Network connected " + ret);
		return ret;
	}
	
	public static boolean isNetworkAvailable(){
		// A blocking network call, so AsyncNetworkCheck calls it from its worker thread rather
		// than the UI thread.
		String response = NetworkUtility.post("http://www.google.com");
		return "".equals(response);
	}
	
}
