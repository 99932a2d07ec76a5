// Stand-in for the Google Mobile Ads publisher ad view: an ad service that is not rebuilt here.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * A plain grey box of the first ad size, showing where the ad would be. No ad is ever served:
 * loadAd answers the listener, once the main thread is free, that no ad was found.
 */
public class PublisherAdView extends View {

	private static final String TAG = "PublisherAdView";
	/** The error code handed to onAdFailedToLoad: no ad to fill the slot. */
	private static final int ERROR_CODE_NO_FILL = 3;

	private AdSize adSize;
	private String adUnitId;
	private AdListener adListener;

	public PublisherAdView(Context context) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setAdSizes(AdSize... adSizes) {
		adSize = adSizes.length > 0 ? adSizes[0] : null;
		requestLayout();
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Posted, because the callers set the listener only after asking for the ad.
	 */
	public void loadAd(PublisherAdRequest adRequest) {
		Log.i(TAG, "no ad for unit " + adUnitId);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (adSize == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (adSize.getWidth() * density), widthMeasureSpec),
				resolveSize((int) (adSize.getHeight() * density), heightMeasureSpec));
	}
}
