/*
 * Shows a list of purchasable offers, each row displaying title and price with a background that
 * marks one-shot items apart from subscriptions, and turns a tap on a row into a purchase. When
 * Utility.isKindle("Android") is false, the tap is handed to the AbbonamentiEvents callback, which
 * the owner supplies through setEvents. Otherwise the hosting Activity is finished and an
 * AmazonPayment purchase request is started directly. The backing Vector is kept by reference, so
 * the owner changes item prices in place and calls notifyDataSetChanged to redraw.
 */
package it.taldalor.edicola.paywall;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import it.taldalor.amazon.AmazonPayment;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.Utility;

import java.util.Vector;

public class AdapterAbbonamenti extends BaseAdapter {
	
	/**
	 * Stored as given, not copied; getCount and getItem read it directly, so it must be non-null
	 * before the list asks for rows.
	 */
	private Vector<PayItem> payItems;
	/**
	 * Null until setEvents is called; while it is null, taps on the non-Kindle path do nothing.
	 */
	private AbbonamentiEvents events;
	
	public void setEvents(AbbonamentiEvents events){
		this.events = events;
	}
	
	public interface AbbonamentiEvents {
		void openPaywallGoogle(String productId, boolean oneshot);
	}
	
	public AdapterAbbonamenti(Vector<PayItem> payItems){
		this.payItems = payItems;
	}
	
	public void setPayItems(Vector<PayItem> payItems){
		this.payItems = payItems;
	}

	@Override public int getCount() {
		return this.payItems.size();
	}

	@Override public Object getItem(int position) {
		return this.payItems.get(position);
	}

	@Override public long getItemId(int position) { return 0;}

    @Override public View getView(int position, View convertView, ViewGroup parent) {
    	final PayItem payItem = (PayItem) getItem(position);
        
        // A recycled row is reused as is; only a missing row is inflated.
        if (convertView == null) {
        	LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.activity_paywall_abbonamenti, null);
        }
        // The listener is set again on every call, so a recycled row acts on the item now at its
        // position, captured in the final payItem.
        convertView.setOnClickListener(new View.OnClickListener(){
        	@Override public void onClick(final View v) {
				AnimationUtility.highlight(v);
				
				if(!Utility.isKindle("Android")){
					// Items with a null or empty product id are ignored here, so their rows react
					// only with the highlight.
					if(events!=null && payItem.getProductid()!=null && payItem.getProductid().length()>0){
						events.openPaywallGoogle(payItem.getProductid(), payItem.isOneShot());
					}
				} else {
					try {
						// Casting the row's context to Activity can throw; that lands in the catch
						// below and shows the toast. The Activity is finished before the purchase
						// request starts.
						Activity activity = (Activity) v.getContext();
						activity.finish();
						String requestID = AmazonPayment.initiatePurchaseRequest(payItem.getProductid(), payItem);
						Log.e("requestID", requestID);
					} catch(final Exception e){
						// Deferred through the view's message queue, which runs the toast and log
						// on the UI thread.
						v.post(new Runnable(){@Override public void run() {
							Toast.makeText(v.getContext(), "Errore pagamento Amazon", Toast.LENGTH_SHORT).show();
							Log.e("AdapterAbbonamenti", "Errore: " + e.toString());
						}});
					}
				}
			}
		});

        TextView textConvertView = (TextView) convertView.findViewById(R.id.activity_paywall_item);
        textConvertView.setText(payItem.getTitle()+" "+payItem.getPrice());

		// Example: a one-shot item gets the oneshot drawable, a subscription the plain item
		// drawable.
		if(payItem.isOneShot()){
			textConvertView.setBackgroundResource(R.drawable.activity_paywall_item_oneshot);
		} else {
			textConvertView.setBackgroundResource(R.drawable.activity_paywall_item);
		}
        
        return convertView;
    }

}
