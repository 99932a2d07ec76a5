// Stand-in for the Google Analytics tracker: it sends nothing, it only logs the hits it is given.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Logs each hit with its tracking id and the screen name set before it.
 */
public class Tracker {

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i(GoogleAnalytics.TAG, trackingId + " screen " + screenName + ": " + hit);
	}
}
