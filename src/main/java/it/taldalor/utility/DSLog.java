/*
 * Wraps android.util.Log so that every level passes through one static switch; calling
 * setEnableLog(false) silences all six methods for the whole process until logging is turned back
 * on.
 */
package it.taldalor.utility;

import android.util.Log;

public class DSLog {
	
	/**
	 * Starts true, so messages are written before any call to setEnableLog.
	 */
	private static boolean LOG_ENABLED = true;

	public static void setEnableLog(boolean enableLog) {
		LOG_ENABLED = enableLog;
	}
	
	public static void d(String TAG, String message){
		if(LOG_ENABLED)
			Log.d(TAG, message);
	}
	
	public static void e(String TAG, String message){
		if(LOG_ENABLED)
			Log.e(TAG, message);
	}
	
	public static void w(String TAG, String message){
		if(LOG_ENABLED)
			Log.w(TAG, message);
	}
	
	public static void i(String TAG, String message){
		if(LOG_ENABLED)
			Log.i(TAG, message);
	}
	
	public static void v(String TAG, String message){
		if(LOG_ENABLED)
			Log.v(TAG, message);
	}
	
	public static void wtf(String TAG, String message){
		if(LOG_ENABLED)
			Log.wtf(TAG, message);
	}
}
