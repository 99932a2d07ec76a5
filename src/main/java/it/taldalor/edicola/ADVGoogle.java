/*
 * Places Google Ad Manager banner and interstitial ads into an activity's layout. Each fit method
 * builds a PublisherAdView sized from screen metrics and starts loading it. The view is attached
 * to its container only in onAdLoaded, so a container stays as it was when no ad arrives. The
 * page-viewer setup stores the popup view in a static field, which the shared click listener
 * toggles. showInterstitial and hideInstertistial share the static layoutInterstitial field: the
 * overlay is stored there once its ad loads, and hiding clears it after the closing animation
 * ends.
 */
package it.taldalor.edicola;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import it.taldalor.telnomex.R;
import it.taldalor.utility.ScreenUtility;

public class ADVGoogle {

	/**
	 * Popup view found by fitADVSfogliatore and toggled by showADV; it stays null until that
	 * method runs.
	 */
	private static View adv_popup;
	/**
	 * Overlay currently on screen. It is set only after its ad loads, cleared when the hide
	 * animation ends, and tested by hideInstertistial to report whether anything was shown.
	 */
	private static ViewGroup layoutInterstitial;

	/**
	 * Waits for the container's layout pass so its width is measured. On tablets it then picks the
	 * widest ad width that fits, in dp: with density 2 and a 1200 px container, 1200 >= 1100 but
	 * 1200 < 1536, which gives 550x74. Phones get AdSize.BANNER because customAdSize stays null.
	 */
	public static void fitADVEdicola(final Activity activity, final int idContainer, final String adunitID, final boolean isTablet) {
		final RelativeLayout adv_container = ((RelativeLayout) activity.findViewById(idContainer));
		ViewTreeObserver vto = adv_container.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removing the listener makes the ad setup run once rather than on every later
				// layout.
				adv_container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AdSize customAdSize = null;
						if (isTablet) {
							float density = activity.getResources().getDisplayMetrics().density;
							customAdSize = new AdSize(400, 74);
							if (adv_container.getWidth() >= 550*density && adv_container.getWidth() < 768*density) {
								customAdSize = new AdSize(550, 74);
							}else if(adv_container.getWidth() >= 768*density) {
								customAdSize = new AdSize(768, 74);
							}
						}
						final PublisherAdView dfpAdView = new PublisherAdView(activity);
						dfpAdView.setAdSizes(customAdSize != null ? customAdSize : AdSize.BANNER);
						dfpAdView.setAdUnitId(adunitID);

						PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
						dfpAdView.loadAd(adRequest);
						dfpAdView.setAdListener(new AdListener() {
							@Override
							public void onAdLoaded() {
								super.onAdLoaded();
								// The parent check stops a second onAdLoaded, such as one fired on
								// refresh, from adding the same view again, which addView would
								// reject.
								if (dfpAdView.getParent() == null) {
									adv_container.addView(dfpAdView);
								}
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Sets up three ads for the page viewer: a bottom-right banner, a copy of it in the popup
	 * container, and a floor banner in idContainerBottom. Each container is cleared first, so
	 * repeated calls replace ads rather than stack them.
	 */
	public static void fitADVSfogliatore(final Activity activity, final int idContainer, final int idContainerBottom) {
		final RelativeLayout adv_container = ((RelativeLayout) activity.findViewById(idContainer));
		adv_container.removeAllViews();
		
		// Bottom-right width in dp is 150, or 216 on large screens; both banners are 44 high.
		int width = 150;
		if (ScreenUtility.isLarge(activity)) {
			width = 216;
		}
		final PublisherAdView advViewBottomRight = new PublisherAdView(activity);
		advViewBottomRight.setAdSizes(new AdSize(width, 44));
		advViewBottomRight.setAdUnitId("YOUR_BOTTOMBAR_AD_UNIT_ID");
		PublisherAdRequest adRequestBottomRight = new PublisherAdRequest.Builder().build();
		advViewBottomRight.loadAd(adRequestBottomRight);
		
		advViewBottomRight.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				if (advViewBottomRight.getParent() == null) {
					adv_container.addView(advViewBottomRight);
				}
			}
		});
		
		
		final RelativeLayout adv_container_popup = ((RelativeLayout) activity.findViewById(R.id.sfogliatore_adv_popup));
		adv_container_popup.removeAllViews();
		
		final PublisherAdView advViewBottomRightpopup = new PublisherAdView(activity);
		advViewBottomRightpopup.setAdSizes(new AdSize(width, 44));
		advViewBottomRightpopup.setAdUnitId("YOUR_BOTTOMBAR_AD_UNIT_ID");
		PublisherAdRequest adRequestBottomRightpopup = new PublisherAdRequest.Builder().build();
		advViewBottomRightpopup.loadAd(adRequestBottomRightpopup);
		
		advViewBottomRightpopup.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				if (advViewBottomRightpopup.getParent() == null) {
					adv_container_popup.addView(advViewBottomRightpopup);
				}
			}
			
			@Override 
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				// Unlike the bottom-right banner, the popup and floor containers collapse when
				// their ad fails to load.
				adv_container_popup.setVisibility(View.GONE);
			}
		});
		
		final RelativeLayout adv_container_bottom = ((RelativeLayout) activity.findViewById(idContainerBottom));
		adv_container_bottom.removeAllViews();
		AdSize adSize = new AdSize(550, 200);
		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		float density = activity.getResources().getDisplayMetrics().density;
		// Both checks run in order, so the wider size wins: with density 1.5 and 1600 px, 1600 >=
		// 1152 gives 768, then 1600 >= 1536 raises it to 1024.
		if(screenWidth >= 768*density){
			adSize = new AdSize(768, 200);
		}
		if(screenWidth >= 1024*density){
			adSize = new AdSize(1024, 200);
		}
		final PublisherAdView advViewBottom = new PublisherAdView(activity);
		advViewBottom.setAdSizes(adSize);
		advViewBottom.setAdUnitId("YOUR_FLOOR_PORTRAIT_AD_UNIT_ID");
		PublisherAdRequest adRequestBottom = new PublisherAdRequest.Builder().build();
		advViewBottom.loadAd(adRequestBottom);
		advViewBottom.setAdListener(new AdListener() {
			@Override 
			public void onAdLoaded() {
				super.onAdLoaded();
				if (advViewBottom.getParent() == null) {
					adv_container_bottom.addView(advViewBottom);
				}
			}
			
			@Override 
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				adv_container_bottom.setVisibility(View.GONE);
			}
		});

		// The popup starts hidden, and both click targets below share showADV to toggle it.
		adv_popup = activity.findViewById(R.id.adv_popup);
		if (adv_popup != null) {
			adv_popup.setVisibility(View.GONE);
		}

		activity.findViewById(R.id.sfogliatore_adv_click).setOnClickListener(showADV);
		activity.findViewById(R.id.sfogliatore_adv_click_popup).setOnClickListener(showADV);
	}

	// Toggles the visibility of the advertising popup
	private static View.OnClickListener showADV = new View.OnClickListener() {

		@Override
		public void onClick(View clickedView) {
			// Does nothing if fitADVSfogliatore never found an adv_popup.
			if (adv_popup != null) {
				if (adv_popup.getVisibility() == View.GONE) {
					adv_popup.setVisibility(View.VISIBLE);
				}
				else {
					adv_popup.setVisibility(View.GONE);
				}
			}
		}
	};
	
	/**
	 * Splash ad of a fixed 100x100 dp, added to the container only once it loads.
	 */
	public static void fitADVSplashScreen(final Activity activity, final int idContainer, final String advUnitidSplash) {
		final RelativeLayout adv_container = ((RelativeLayout) activity.findViewById(idContainer));
		AdSize customAdSize = new AdSize(100, 100);
		final PublisherAdView dfpAdView = new PublisherAdView(activity);
		dfpAdView.setAdSizes(customAdSize);
		dfpAdView.setAdUnitId(advUnitidSplash);

		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
		dfpAdView.loadAd(adRequest);
		dfpAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				if (dfpAdView.getParent() == null) {
					adv_container.addView(dfpAdView);
				}
			}
		});
	}

	/**
	 * Inflates the overlay and adds it, invisible, to the window's decor view. The overlay is
	 * shown only when its ad loads and is removed again if loading fails. Every close control
	 * found in the layout calls hideInstertistial.
	 */
	public static void showInterstitial(final Activity activity, final int interstitialLayout, final String advUnitID) {
		LayoutInflater inflater = activity.getLayoutInflater();
		final ViewGroup layoutInterstitial = (ViewGroup) inflater.inflate(interstitialLayout, null);
		layoutInterstitial.setVisibility(View.INVISIBLE);
		final ViewGroup viewGroup = ((ViewGroup) activity.getWindow().getDecorView());
		viewGroup.addView(layoutInterstitial);

		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		float density = activity.getResources().getDisplayMetrics().density;
		int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;

		AdSize customAdSize;
		// Normal screens get 320x480. Other screens get a square set by the smaller dimension:
		// with density 2 and 1200x1920 px, 1200 < 1100 fails but 1200 < 1400 holds, which gives
		// 550x550.
		if (ScreenUtility.isNormal(activity)) {
			customAdSize = new AdSize(320, 480);
		}
		else {
			if (screenWidth < 550 * density || screenHeight < 550 * density) {
				customAdSize = new AdSize(400, 400);
			}
			else if (screenWidth < 700 * density || screenHeight < 700 * density) {
				customAdSize = new AdSize(550, 550);
			}
			else {
				customAdSize = new AdSize(700, 700);
			}
		}

		final PublisherAdView dfpAdView = new PublisherAdView(activity);
		dfpAdView.setAdSizes(customAdSize);
		dfpAdView.setAdUnitId(advUnitID);

		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
		// The ad view goes into container_adv before loading, so it renders inside the overlay
		// while the overlay is still invisible.
		if (dfpAdView.getParent() == null) {
			((ViewGroup) layoutInterstitial.findViewById(R.id.container_adv)).addView(dfpAdView);
		}

		View view = layoutInterstitial.findViewById(R.id.interstitial_btn_close);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					hideInstertistial(activity);
				}
			});
		}

		View imgAvanti = layoutInterstitial.findViewById(R.id.imgAvanti);
		if (imgAvanti != null) {
			imgAvanti.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					hideInstertistial(activity);
				}
			});
		}

		View imgIndietro = layoutInterstitial.findViewById(R.id.imgIndietro);
		if (imgIndietro != null) {
			imgIndietro.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					hideInstertistial(activity);
				}
			});
		}
		dfpAdView.loadAd(adRequest);
		dfpAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				// Normal screens are locked to portrait while the 320x480 ad shows;
				// hideInstertistial restores full-sensor rotation.
				if (ScreenUtility.isNormal(activity)) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				layoutInterstitial.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(activity, R.animator.flip_from_middle);
				layoutInterstitial.startAnimation(animation);
				// Stored only at this point, so a call to hideInstertistial before the ad loads
				// returns false and leaves the invisible overlay in place.
				ADVGoogle.layoutInterstitial = layoutInterstitial;
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				// No ad: the hidden overlay leaves the window.
				viewGroup.removeView(layoutInterstitial);
			}
		});
	}

	/**
	 * Returns true if an overlay was shown and its flip-out animation started. Removal and
	 * clearing of the static field happen when the animation ends, so until then a second call
	 * starts the animation again and also returns true.
	 */
	public static boolean hideInstertistial(final Activity activity) {
		boolean hiding = false;
		if (layoutInterstitial != null) {
			if (ScreenUtility.isNormal(activity)) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}
			final ViewGroup viewGroup = ((ViewGroup) activity.getWindow().getDecorView());
			Animation animation = AnimationUtils.loadAnimation(activity, R.animator.flip_to_middle);
			layoutInterstitial.startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}

				public void onAnimationRepeat(Animation animation) {}

				public void onAnimationEnd(Animation animation) {
					// Reads the static field when the animation ends, then sets it to null so
					// later calls report nothing to hide.
					layoutInterstitial.setVisibility(View.INVISIBLE);
					viewGroup.removeView(layoutInterstitial);
					layoutInterstitial = null;
				}
			});
			hiding = true;
		}
		return hiding;
	}

}
