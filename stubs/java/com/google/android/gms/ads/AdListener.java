// Stand-in for the Google Mobile Ads listener: an ad service that is not rebuilt here.
package com.google.android.gms.ads;

/**
 * Told by PublisherAdView whether its ad loaded. This stand-in never loads one, so only
 * onAdFailedToLoad is ever called.
 */
public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
