// Stand-in for the AppsFlyer tracking SDK: it sends nothing, it only logs the events it is given.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {

	private static final String TAG = "AppsFlyerLib";

	public static void sendTracking(Context context) {
		Log.i(TAG, "tracking: " + context.getPackageName());
	}

	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
		Log.i(TAG, "event " + eventName + " = " + eventValue);
	}
}
