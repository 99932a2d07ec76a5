// Stand-in for the Google Mobile Ads publisher ad request: an ad service that is not rebuilt here.
package com.google.android.gms.ads.doubleclick;

/**
 * An ad request with no targeting; PublisherAdView answers it with no ad.
 */
public final class PublisherAdRequest {

	private PublisherAdRequest() {
	}

	public static final class Builder {

		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
