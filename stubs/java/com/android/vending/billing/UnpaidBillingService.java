// Stand-in for the Google Play billing service behind IInAppBillingService: a billing service that is
// not rebuilt here. It answers unpaid; only a test's own call to grantPurchase makes it own a product.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The binder a host or test hands out for the billing intent (action BIND_ACTION, package
 * BILLING_PACKAGE). No purchase is owned, and the buy screen never opens, so nothing is bought.
 */
public class UnpaidBillingService extends IInAppBillingService.Stub {

	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String BILLING_PACKAGE = "com.android.vending";

	private static final int RESULT_OK = 0;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	/** The products a test has granted: type, sku, purchase data (JSON) and purchase token. */
	private static final ArrayList<String[]> owned = new ArrayList<String[]>();

	/**
	 * For tests only: from now on the product sku of the given type ("inapp" or "subs") is owned,
	 * so it is listed by getPurchases and a buy request for it answers ITEM_ALREADY_OWNED.
	 */
	public static synchronized void grantPurchase(String sku, String type) {
		try {
			JSONObject purchase = new JSONObject();
			purchase.put("productId", sku);
			purchase.put("purchaseToken", "token-" + sku);
			owned.add(new String[]{type, sku, purchase.toString(), "token-" + sku});
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * For tests only: owns nothing again.
	 */
	public static synchronized void revokePurchases() {
		owned.clear();
	}

	/**
	 * Knows no product, so no details and no prices.
	 */
	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return answer;
	}

	/**
	 * Gives no buy intent, so no buy screen opens, unless a test has granted the product.
	 */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		// apiVersion is never checked, so any version gets RESULT_OK; the Play service answers an
		// unsupported version with an error code.
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		synchronized (UnpaidBillingService.class) {
			for (String[] purchase : owned) {
				if (purchase[1].equals(sku)) {
					answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
				}
			}
		}
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		synchronized (UnpaidBillingService.class) {
			for (String[] purchase : owned) {
				if (purchase[0].equals(type)) {
					skus.add(purchase[1]);
					data.add(purchase[2]);
					// Nothing here can sign a purchase.
					signatures.add("");
				}
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		synchronized (UnpaidBillingService.class) {
			for (Iterator<String[]> it = owned.iterator(); it.hasNext(); ) {
				if (it.next()[3].equals(purchaseToken)) {
					it.remove();
					return RESULT_OK;
				}
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
