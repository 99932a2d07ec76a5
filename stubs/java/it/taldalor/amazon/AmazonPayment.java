// Stand-in for the app's bridge to Amazon's in-app purchasing (its method names are those of Amazon's
// purchasing API), a billing service that is not rebuilt here. It answers unpaid: no user, nothing to
// restore, and no purchase goes through unless a test's own call lets it.
package it.taldalor.amazon;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import it.taldalor.edicola.Edicola;
import it.taldalor.edicola.paywall.PayItem;

public class AmazonPayment {

	private static final String TAG = "AmazonPayment";

	/** The newsstand that is told of a purchase that went through. */
	private static Activity observer;
	private static boolean purchasesGoThrough = false;
	private static int lastRequestId = 0;

	/**
	 * For tests only: lets every later purchase request go through, or none.
	 */
	public static void letPurchasesThrough(boolean goThrough) {
		purchasesGoThrough = goThrough;
	}

	public static void registerObserver(Activity activity) {
		observer = activity;
	}

	public static void initiateGetUserIdRequest() {
		Log.i(TAG, "no user signed in to the store on this device");
	}

	/**
	 * Answers later on the main thread, as a store does. A purchase that goes through is recorded
	 * and reopens the issue that led to the paywall, which still asks the server for access.
	 */
	public static synchronized String initiatePurchaseRequest(final String sku, PayItem payItem) {
		final String requestId = Integer.toString(++lastRequestId);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!purchasesGoThrough) {
					Log.i(TAG, "purchase " + requestId + " of " + sku + " did not go through");
					return;
				}
				Edicola.sendAcquisto(observer, sku);
				Edicola.apriUltimaIssue();
			}
		});
		return requestId;
	}

	public static void restore() {
		Log.i(TAG, "no purchases to restore");
	}
}
