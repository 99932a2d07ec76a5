package it.taldalor.inapppurchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import it.taldalor.downloader.jsondownloader.inferfaces.IParser;
import it.taldalor.kaboto.KabotoHandler;
import it.taldalor.kaboto.response.KabotoEvents;
import it.taldalor.kaboto.response.KabotoPurchase;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.UUIDHandler;
import it.taldalor.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds the Google Play billing service in the constructor. Call onDestroy when the owning
 * activity ends to release it.
 */
public class InAppPurchases {

	/**
	 * Implementare nella classe chiamata per poter utilizzare le funzionalità
	 */
	@SuppressWarnings("unused")
	public interface OnServiceBind {
		/**
		 * Called on the main thread once the billing service connection is established.
		 */
		public void bound();
	}

	public static final String TAG = "InAppPurchases";

	/**
	 * Codici di risposta del servizio di billing
	 */
	public static class BILLING_RESPONSE_RESULT {
		/**
		 * Success
		 */
		public static final int OK = 0;

		/**
		 * User pressed back or canceled a dialog
		 */
		public static final int USER_CANCELED = 1;

		/**
		 * The billing service is not available
		 */
		public static final int SERVICE_UNAVAILABLE = 2;

		/**
		 * This version of the API is not supported for the requested type
		 */
		public static final int BILLING_UNAVAILABLE = 3;

		/**
		 * Requested product is not available for purchase
		 */
		public static final int ITEM_UNAVAILABLE = 4;

		/**
		 * Invalid arguments provided to the API. This error can also indicate
		 * that the application was not correctly signed or properly set up for
		 * In-app Billing in Google Play, or does not have the necessary
		 * permissions in its manifest
		 */
		public static final int DEVELOPER_ERROR = 5;

		/**
		 * Fatal error during the API action
		 */
		public static final int ERROR = 6;

		/**
		 * Failure to purchase since item is already owned
		 */
		public static final int ITEM_ALREADY_OWNED = 7;

		/**
		 * Failure to consume since item is not owned
		 */
		public static final int ITEM_NOT_OWNED = 8;
	}

	/**
	 * Key per ottenere il campo con cui all'interno del bundle con cui viene
	 * restituito l'acquisto viene indicato il Result Code.
	 */
	public static final String EXTRA_RESULT_CODE = "EXTRA_RESULT_CODE";

	/**
	 * Key per ottenere il campo con cui all'interno del bundle con cui viene
	 * restituito l'acquisto viene indicato il Response Code.
	 */
	public static final String EXTRA_RESPONSE_CODE = "RESPONSE_CODE";

	/**
	 * Key per ottenere il campo con cui all'interno del bundle con cui viene
	 * restituito l'acquisto viene indicato la data dell'acquisto.
	 */
	public static final String EXTRA_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	/**
	 * Key per ottenere il campo con cui all'interno del bundle con cui viene
	 * restituito l'acquisto viene indicato il DataSignature.
	 */
	public static final String EXTRA_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/**
	 * Request code usato per avviare il flusso di pagamento.
	 */
	public static final int REQUEST_GOOGLE_PAYMENT = 1001;

	/**
	 * Action che ha avviato il pagamento
	 */
	public static final String ACTION_PURCHASE = "ACTION_PURCHASE";

	/**
	 * Tipologia di acquisto: Inapp
	 */
	public static final String TYPE_INAPP = "inapp";

	/**
	 * Tipologia di acquisto: Subscription
	 */
	public static final String TYPE_SUBSCRIPTION = "subs";

	/**
	 * Service per usare i metodi forniti da Google Play.
	 */
	private IInAppBillingService mService;

	/**
	 * ProgressDialog per bloccare l'utente su azioni che bisogna svolgere
	 * prima.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Riferimento al context al level superiore
	 */
	private Context context;

	/**
	 * Endpoint URL a cui vengono inviati gli acquisti
	 */
	private String endPointUrl;

	/**
	 * Handler di binding del service
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			// bound() fires only if the constructor's Context implements OnServiceBind. mService
			// stays null until this point.
			if (context instanceof OnServiceBind) {
				((OnServiceBind) context).bound();
			}
		}
	};

	/**
	 * Costruttore
	 *
	 * @param context     Context
	 * @param endPointUrl Endpoint Url a cui vengono inviati gli acquisti
	 */
	public InAppPurchases(Context context, String endPointUrl) {
		this.context = context;

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package makes this an explicit intent, which bindService requires from
		// Android 5.0 on.
		serviceIntent.setPackage("com.android.vending");
		this.endPointUrl = endPointUrl;
		try {
			// Failures are only logged. mService then stays null and bound() never fires.
			context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (Exception e1) {
			DSLog.e(TAG, "InAppPurchase - bindService error");
		}
	}

	/**
	 * E' importante essere sicuri che, all'uscita dall'activity che presenta
	 * gli acquisti, il servizio venga rilasciato.
	 */
	public void onDestroy() {
		// The service is unbound only if the connection was actually made.
		if (mService != null && this.context != null && mServiceConn != null)
			context.unbindService(mServiceConn);
		// After this, methods that read the context field, such as clearPurchases, must not run.
		this.context = null;
	}

	/**
	 * Mostra un progressDialog bloccante
	 *
	 * @param context Context
	 */
	public void showProgressDialog(Context context) {
		// Each call replaces the field, so an earlier dialog left open can no longer be dismissed
		// here.
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Caricamento...");
		progressDialog.show();
	}

	/**
	 * Dismette il progressDialog nel caso fosse stato aperto
	 */
	public void dismissProgressDialog(Context context) {
		if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
		// Whenever Utility.isNormalScreen is false, context must be an Activity, or this cast
		// throws.
		if (!Utility.isNormalScreen(context)) Utility.releaseOrientation((Activity) context);
	}

	/**
	 * Dismette il progressDialog nel caso fosse stato aperto e mostra un alert
	 * con un testo
	 * <p/>
	 * NOTA: E' un PositiveButton non CANCELLABILE
	 *
	 * @param context Context
	 * @param text    Testo da mostrare nel popup
	 */
	public void dismissProgressDialogWithAlert(Context context, String text) {
		dismissProgressDialogWithAlert(context, text, null);
	}

	/**
	 * Dismette il progressDialog nel caso fosse stato aperto e mostra un alert
	 * con un testo
	 * <p/>
	 * NOTA: E' un PositiveButton non CANCELLABILE
	 *
	 * @param context           Context
	 * @param text              Testo da mostrare nel popup
	 * @param onClickPositive   Eventuale evento da eseguire una volta schiacciato
	 *                          il positive button
	 */
	public void dismissProgressDialogWithAlert(Context context, String text,
	                                           DialogInterface.OnClickListener onClickPositive) {
		dismissProgressDialog(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Only the OK button closes the alert. A null listener just dismisses it.
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, onClickPositive);
		builder.setMessage(text);
		builder.show();
	}

	/**
	 * Permette di aprire il flusso di acquisto di un prodotto in questione
	 *
	 * @param activity             Context
	 * @param sku                  Stringa univoca di acquisto/abbonamento
	 * @param isAbbonamento        Passare se l'oggetto da aquistare è un abbonamento
	 * @param onRestoreCompleted   Listener durante l'opzioen di restore (opzionale (null))
	 * @return ResponseCode
	 */
	public int openPurchase(final Activity activity, String sku, boolean isAbbonamento,
	                             DialogInterface.OnClickListener onRestoreCompleted) {
		DSLog.e(TAG, "openPurchase: " + sku + " SUBSCRIPTION: " + (isAbbonamento));
		showProgressDialog(activity);
		// This lock is released only through dismissProgressDialog, and only on non-normal
		// screens.
		Utility.lockOrientation(activity);
		// -1 is returned when the remote call throws before any code is read.
		int RESPONSE_CODE = -1;
		try {
			// Every billing call passes API version 3. The developer payload is "DEVID:" followed
			// by the device identifier.
			Bundle buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(), sku,
				(isAbbonamento ? TYPE_SUBSCRIPTION : TYPE_INAPP), "DEVID:" + UUIDHandler.getIdentifier(activity));

			// A missing response code defaults to 0 and is treated as OK.
			RESPONSE_CODE = buyIntentBundle.getInt(EXTRA_RESPONSE_CODE, 0);
			DSLog.e(TAG, "RESPONSE_CODE = " + RESPONSE_CODE);

			if (RESPONSE_CODE == 0) { //Flusso di acquisto corretto
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// The result arrives in the activity's onActivityResult with
				// REQUEST_GOOGLE_PAYMENT and is expected to be handed to checkPurchase.
				if (pendingIntent != null) activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
					REQUEST_GOOGLE_PAYMENT, new Intent(), 0, 0, 0);
				dismissProgressDialog(activity);
			} else if (RESPONSE_CODE == 7) { //utente già in possesso dell'oggetto
				restorePurchases(activity, sku, onRestoreCompleted);
			}
		} catch (IntentSender.SendIntentException | RemoteException | JSONException e) {
			e.printStackTrace();
		}
		return RESPONSE_CODE;
	}

	private void restorePurchases(Context context) throws JSONException, RemoteException {
		restorePurchases(context, null, null);
	}

	private void restorePurchases(Context context, String sku) throws JSONException, RemoteException {
		restorePurchases(context, sku, null);
	}

	/**
	 * Returns three parallel lists: purchase data, product ids and signatures.
	 */
	private ArrayList[] getItemsRestore(Context context, String type) {
		try {
			Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), type, null);
			// A missing code reads as 0. A non-zero code or RemoteException yields null, which
			// getItems skips.
			int responseCode = ownedItems.getInt("RESPONSE_CODE");
			if (responseCode == 0) {

				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> productsIds = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

				return new ArrayList[]{purchaseDataList, productsIds, signatureList};
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	private ArrayList[] getItems(Context context) {
		ArrayList<String> purchaseDataList = new ArrayList<>();
		ArrayList<String> productsIds = new ArrayList<>();
		ArrayList<String> signatureList = new ArrayList<>();

		// Subscriptions are appended before in-app items, so in a full restore the last in-app
		// item, if any, decides the completion alert.
		ArrayList[] subs = getItemsRestore(context, TYPE_SUBSCRIPTION);
		ArrayList[] inapps = getItemsRestore(context, TYPE_INAPP);

		// Only the data list is null-checked. The product and signature lists are expected
		// whenever it is present.
		if (subs != null && subs[0] != null) {
			purchaseDataList.addAll(subs[0]);
			productsIds.addAll(subs[1]);
			signatureList.addAll(subs[2]);
		}

		if (inapps != null && inapps[0] != null) {
			purchaseDataList.addAll(inapps[0]);
			productsIds.addAll(inapps[1]);
			signatureList.addAll(inapps[2]);
		}

		return new ArrayList[]{purchaseDataList, productsIds, signatureList};
	}

	/**
	 * Maps productId to its formatted price. Skus with no details are simply absent, and the map
	 * is empty on a non-zero response.
	 */
	public HashMap<String, String> getPrices(String packageName, ArrayList<String> skuList, String itemType) throws RemoteException,
		JSONException {
		HashMap<String, String> prices = new HashMap<>();
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = mService.getSkuDetails(3, packageName, itemType, querySkus);

		int response = skuDetails.getInt("RESPONSE_CODE");
		if (response == 0) {
			ArrayList<String> responseList
				= skuDetails.getStringArrayList("DETAILS_LIST");

			if (responseList != null) {
				for (String thisResponse : responseList) {
					// One malformed entry throws and discards the whole map.
					JSONObject object = new JSONObject(thisResponse);
					String sku = object.getString("productId");
					String price = object.getString("price");
					prices.put(sku, price);
				}
			}
		}
		return prices;
	}

	public void restorePurchases(final Context context, String sku, final DialogInterface.OnClickListener onClickListener) throws JSONException,
		RemoteException {
		// With a sku, the caller (openPurchase) has already shown the dialog, so only a full
		// restore opens one here.
		if (sku == null) showProgressDialog(context);

		//acquisti posseduti (abbonamenti e inapp)
		ArrayList[] items = getItems(context);
		ArrayList<String> purchaseDataList = items[0];
		ArrayList<String> productsIds = items[1];
		ArrayList<String> signatureList = items[2];
		// With nothing owned, the success alert is shown at once and nothing is sent.
		if (purchaseDataList.size() > 0) {

			int signatureSize = signatureList.size();
			// The loop relies on the three lists being index-aligned, which getItems keeps by
			// appending to all three in the same order.
			for (int i = 0; i < signatureSize; ++i) {
				final String productId = productsIds.get(i);
				if ((sku == null) || (sku.equals(productId))) {
					String dataSignature = signatureList.get(i);
					String purchaseData = purchaseDataList.get(i);
					JSONObject jo = new JSONObject(purchaseData);
					// getString throws JSONException when the field is missing, which ends the
					// loop and propagates to the caller.
					String purchaseToken = jo.getString("purchaseToken");
					DSLog.d(TAG, "DATA SIGNATURE: " + dataSignature);
					DSLog.d(TAG, "PURCHASE DATA: " + purchaseData);
					DSLog.d(TAG, "PURCHASE TOKEN " + purchaseToken);
					IParser iParser = null;
					// Only one callback is attached per restore. For a single sku, every matching
					// item gets it. For a full restore (sku null), only the last index does. For
					// example, with three owned items, only i = 2 reports back, and the endpoint
					// responses for items 0 and 1 are ignored.
					if (sku != null || (signatureSize == i + 1)) {
						iParser = new IParser() {
							@Override
							public void parseCompleted(Object object) {
								KabotoPurchase ricevutaAcquistoSSO = (KabotoPurchase) object;
								restoreCompleted(context, sku, ricevutaAcquistoSSO.isResponseOk(), onClickListener);
							}

							@Override
							public void parseError(boolean connectionError) {
								// With a null sku this still shows the restore success message.
								restoreCompleted(context, sku, false);
							}
						};
					}
					sendAquistaAbbonamento(context, productId, dataSignature, purchaseData, true, iParser);
				}
			}
		} else {
			dismissProgressDialogWithAlert(context, "Restore completata con successo", onClickListener);
		}
	}

	private void restoreCompleted(Context context, String sku, boolean success) {
		restoreCompleted(context, sku, success, null);
	}

	private void restoreCompleted(Context context, String sku, boolean success, DialogInterface.OnClickListener onClickListener) {
		// With a null sku the restore message is shown whatever the outcome, so a failed full
		// restore still reads as a success.
		if (sku == null) dismissProgressDialogWithAlert(context, "Restore completata con successo", onClickListener);
		else if (success) dismissProgressDialogWithAlert(context, "Acquisto completato con successo", onClickListener);
		else dismissProgressDialogWithAlert(context, "Errore durante la procedura d'acquisto");
	}

	private void sendAquistaAbbonamento(Context context, String sku, String dataSignature, String purchaseData,
	                                    boolean isRestore, final IParser iParser) {

		KabotoHandler.googlepay(context, endPointUrl, new KabotoEvents<KabotoPurchase>() {
				@Override
				public void responseOK(KabotoPurchase responseObject) {
					// With a null parser the endpoint response is ignored.
					if (iParser != null) iParser.parseCompleted(responseObject);
				}

				@Override
				public void responseKO() {
					if (iParser != null) iParser.parseError(false);
				}
			},
			sku, dataSignature, purchaseData, isRestore);
	}

	/**
	 * Permette di gestire il ritono del Purchase
	 *
	 * @param context       Context
	 * @param requestCode   requestCode ricevuto al ritorno dal flusso di acquisto
	 * @param responseCode  responseCode ricevuto al ritorno dal flusso di acquisto
	 * @param data          data ricevuto al ritorno dal flusso di acquisto
	 * @param iParser       Evento di response all'interno di sendAquistaAbbonamento
	 * @return ritorna l'int associato al RESPONSE_CODE del bundle
	 */
	public int checkPurchase(Context context, int requestCode, int responseCode, Intent data, IParser iParser) {

		showProgressDialog(context);

		// data must be non-null. Missing extras default to 0, so they read as success.
		int iapResponseCode = data.getIntExtra(EXTRA_RESPONSE_CODE, 0);
		int iapResultCode = data.getIntExtra(EXTRA_RESULT_CODE, 0);
		String purchaseData = data.getStringExtra(EXTRA_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(EXTRA_DATA_SIGNATURE);

		DSLog.d(TAG, "ResponseCode [" + responseCode + "] RequestCode [" + requestCode + "]");
		DSLog.d(TAG, "IAP: ResponseCode [" + iapResponseCode + "] ResultCode [" + iapResultCode + " PurchaseData" + " [" +
			purchaseData + "] DataSignature [" + dataSignature + "]");

		// The endpoint is contacted only when a parser is given, the result code is 0, and both
		// purchase data and signature are present.
		if (iParser != null && iapResultCode == 0 && purchaseData != null && dataSignature != null) {
			try {
				JSONObject jo = new JSONObject(purchaseData);
				String sku = jo.getString("productId");
				DSLog.d(TAG, "SKU " + sku);
				sendAquistaAbbonamento(context, sku, dataSignature, purchaseData, false, iParser);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The dialog is dismissed before returning, independent of the endpoint callback.
		dismissProgressDialog(context);
		return iapResponseCode;
	}

	public int consumePurchase(Context context, String purchaseToken) {
		// 0 is returned when the remote call throws, the same value as OK.
		int consume = 0;
		try {
			consume = mService.consumePurchase(3, context.getPackageName(), purchaseToken);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return consume;
	}

	public void clearPurchases() {

		// Billing calls block, so they run off the main thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// onDestroy must not run before this delay ends, since context is read
					// afterwards.
					Thread.sleep(5000);
					try {

						Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), TYPE_INAPP, null);
						int responseCode = ownedItems.getInt("RESPONSE_CODE");
						if (responseCode == 0) {

							ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							for (int i = 0; i < purchaseDataList.size(); i++) {
								String purchaseData = purchaseDataList.get(i);
								try {
									JSONObject jo = new JSONObject(purchaseData);

									int response = mService.consumePurchase(3, context.getPackageName(), jo.getString("purchaseToken"));
									DSLog.e("CONSUME", "RESPONSE: " + response);

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						// Subscriptions are also passed to consumePurchase. Each response is
						// logged, not checked.
						Bundle ownedItems2 = mService.getPurchases(3, context.getPackageName(), TYPE_SUBSCRIPTION, null);
						int responseCode2 = ownedItems2.getInt("RESPONSE_CODE");
						if (responseCode2 == 0) {

							ArrayList<String> purchaseDataList = ownedItems2.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							for (int i = 0; i < purchaseDataList.size(); i++) {
								String purchaseData = purchaseDataList.get(i);
								try {
									JSONObject jo = new JSONObject(purchaseData);

									int response = mService.consumePurchase(3, context.getPackageName(), jo.getString("purchaseToken"));
									DSLog.e("CONSUME", "RESPONSE: " + response);

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
}
