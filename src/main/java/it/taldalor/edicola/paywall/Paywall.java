/*
 * Shows the offers held in the static payItems list and carries out their in-app purchase, handing
 * back to the caller the issue values it received in its launching Intent once a purchase
 * succeeds. setPayItems has to be called before the Activity starts; if no list is set, it
 * finishes at once. A tap on a row goes through openPaywallGoogle to InAppPurchases.openPurchase.
 * The result comes back in onActivityResult, where it is checked and ends in an alert, a restore,
 * or finishSuccessfull. After the billing service binds, bound schedules setRealPrices, which
 * overwrites each item's price with the price the store reports.
 */
package it.taldalor.edicola.paywall;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import it.taldalor.downloader.jsondownloader.inferfaces.IParser;
import it.taldalor.edicola.profilo.Profilo;
import it.taldalor.inapppurchase.InAppPurchases;
import it.taldalor.kaboto.response.KabotoPurchase;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.ScreenUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;

public class Paywall extends Activity implements InAppPurchases.OnServiceBind {
	
	/**
	 * Static, so it outlives any single Activity; setRealPrices changes these same PayItem
	 * objects, so updated prices stay for later openings.
	 */
	private static Vector<PayItem> payItems = null;
	private static boolean firstLoad = false;
	public static int REQUEST_CODE = 233;
	private InAppPurchases inAppPurchases;
	private AdapterAbbonamenti adapterAbbonamenti;
	private Handler handler;
	/**
	 * Read from the launching Intent in onCreate and returned unchanged by finishSuccessfull.
	 */
	private String newspaper, edition, issue, version, position, avail_start_dttm;
	
	@Override protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState);
		inAppPurchases = new InAppPurchases(this, "https://sso.example/_sso/mag.php");
		handler = new Handler();
		
		newspaper = getIntent().getStringExtra("newspaper");
		edition = getIntent().getStringExtra("edition");
		issue = getIntent().getStringExtra("issue");
		position = getIntent().getStringExtra("position");
		version = getIntent().getStringExtra("version");
		avail_start_dttm = getIntent().getStringExtra("avail_start_dttm");
		setContentView(R.layout.activity_paywall_kindle);
		
		TextView txtGiaAbbonato = (TextView) findViewById(R.id.txt_gia_abbonato);
		txtGiaAbbonato.setText(Html.fromHtml("Già abbonato? <u>Accedi</u>"));
		txtGiaAbbonato.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				// When ScreenUtility.isNormal is true, the caller gets result code 23 and handles
				// login itself; otherwise Profilo is started directly. Either way the paywall
				// closes.
				if(ScreenUtility.isNormal(Paywall.this)){
					Intent intent = new Intent();
					Paywall.this.setResult(23, intent);
					Paywall.this.finish();
				} else {
					Intent intentProfilo = new Intent(Paywall.this, Profilo.class);
					Paywall.this.startActivity(intentProfilo);
					Paywall.this.finish();
				}
			}});
		setClickClose();
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		
		ListView paywall_list = (ListView) findViewById(R.id.paywall_list);
		
		// With no list set, the adapter is never created and the Activity ends immediately.
		if(payItems!=null){
			adapterAbbonamenti = new AdapterAbbonamenti(payItems);
			adapterAbbonamenti.setEvents(new AdapterAbbonamenti.AbbonamentiEvents(){
				@Override public void openPaywallGoogle(String productId, boolean oneshot) {
					if(productId!=null && productId.length()>0){
						// The third argument is !oneshot, so a subscription item passes true and a
						// one-shot item passes false.
						inAppPurchases.openPurchase(Paywall.this, productId, !oneshot, new DialogInterface.OnClickListener(){
							@Override public void onClick(DialogInterface dialog, int which) {
								finishSuccessfull();
							}});
					}
				}});
			paywall_list.setAdapter(adapterAbbonamenti);
		} else {
			finish();
		}
	}
	
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data!=null){
			// The IParser handles the server's answer: a positive response shows a success alert
			// whose button leads to finishSuccessfull; an error response or a connection failure
			// shows an error alert instead.
			int checkPurchase = inAppPurchases.checkPurchase(this, requestCode, resultCode, data, new IParser() {
				@Override public void parseError(boolean connectionError) {
					inAppPurchases.dismissProgressDialogWithAlert(Paywall.this, "Errore di connessione.");
				}
				@Override public void parseCompleted(Object object) {
					KabotoPurchase kabotoPurchase = (KabotoPurchase) object;

					if(kabotoPurchase.isResponseOk()){
						inAppPurchases.dismissProgressDialogWithAlert(Paywall.this, "Acquisto completato con successo", new DialogInterface.OnClickListener(){
							@Override public void onClick(DialogInterface dialog, int which) {
								finishSuccessfull();
							}});
					} else {
						inAppPurchases.dismissProgressDialogWithAlert(Paywall.this, "Errore durante l'acquisto");
					}
				}
			});
			
			// 7: the purchase has to be restored
			if(checkPurchase==7){
				// A confirmed restore also ends in finishSuccessfull; either caught exception
				// gives the same error alert.
				try {
					inAppPurchases.restorePurchases(this, null, new DialogInterface.OnClickListener(){
						@Override public void onClick(DialogInterface dialog, int which) {
							finishSuccessfull();
						}});
				} catch (RemoteException e) {
					e.printStackTrace();
					inAppPurchases.dismissProgressDialogWithAlert(this, "Errore durante l'acquisto");
				} catch (JSONException e) {
					e.printStackTrace();
					inAppPurchases.dismissProgressDialogWithAlert(this, "Errore durante l'acquisto");
				}
			} else {
				// Any code other than 7 only dismisses the progress dialog here.
				inAppPurchases.dismissProgressDialog(this);
			}
		} else {
			// A null data Intent counts as a failed purchase.
			inAppPurchases.dismissProgressDialogWithAlert(this, "Errore durante l'acquisto");
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void finishSuccessfull(){
		Intent intent = new Intent();
		intent.putExtra("newspaper", newspaper);
		intent.putExtra("edition", edition);
		intent.putExtra("issue", issue);
		intent.putExtra("version", version);
		intent.putExtra("position", position);
		intent.putExtra("avail_start_dttm", avail_start_dttm);
		// RESULT_OK signals success; the six extras echo the values read in onCreate.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	public static void setPayItems(Vector<PayItem> payItems_) {
		payItems = payItems_;
	}
	
	public static Vector<PayItem> getPayItems() {
		return payItems;
	}
	
	@Override public void onBackPressed() {
		super.onBackPressed();
		
		firstLoad = false;
		overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
	}
	
	private void setClickClose(){
		findViewById(R.id.profilo_btnchiudi).setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				AnimationUtility.highlight(v);
				
				firstLoad = false;
				finish();
				overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
			}});
	}
	
	@Override protected void onDestroy() {
		inAppPurchases.onDestroy();
		super.onDestroy();
	}

	@Override public void bound() {
		// Runs setRealPrices 250 ms after binding, on the main thread where the handler was
		// created in onCreate.
		handler.postDelayed(new Runnable() { @Override public void run() { setRealPrices(); }}, 250);
	}
	
	private void setRealPrices(){
		HashMap<String,String> priceList = getPrices();

		// A failed price query (null) leaves the prices as they are.
		if(payItems!=null && priceList!=null){
			// An item the store does not price gets an empty price, so a row titled "Mensile" then
			// reads "Mensile " with only the trailing space.
			for(PayItem prodotto : payItems){
				if(priceList.containsKey(prodotto.getProductid())){
					prodotto.setPrice(priceList.get(prodotto.getProductid()));
				} else {
					prodotto.setPrice("");
				}
			}

			// The adapter already holds this Vector; notifyDataSetChanged is what makes the rows
			// redraw with the new prices.
			adapterAbbonamenti.setPayItems(payItems);
			adapterAbbonamenti.notifyDataSetChanged();
		}
	}


	private HashMap<String,String> getPrices(){
		HashMap<String,String> list = new HashMap<String,String>();
		try {
			// Both lookups use the full SKU list, and a subs price overwrites an inapp price for
			// the same SKU. If either call throws, null is returned, so no price is blanked.
			list.putAll(inAppPurchases.getPrices(getPackageName(),getSkus(),"inapp"));
			list.putAll(inAppPurchases.getPrices(getPackageName(),getSkus(),"subs"));
		} catch (RemoteException | JSONException e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}

	private ArrayList<String> getSkus(){
		ArrayList<String> skuList = new ArrayList<>();
		// One SKU per item, in list order, with null ids and duplicates passed along unchanged; an
		// unset list yields an empty SKU list.
		if(payItems!=null) for(PayItem payItem : payItems) skuList.add(payItem.getProductid());

		return skuList;
	}
}
