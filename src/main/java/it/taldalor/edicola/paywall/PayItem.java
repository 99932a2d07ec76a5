/*
 * Holds one purchasable offer read from JSON: title, description, price, product id and web URL,
 * plus a flag that tells one-shot purchases from subscriptions. getList builds the full list from
 * the "oneshot" and "subrec" arrays of a JSON object, flagging each item by the array it came from
 * and stamping every item with the caller's payedicola value. Only price and payedicola can change
 * after construction, price through setPrice once store prices are known.
 */
package it.taldalor.edicola.paywall;

import java.io.Serializable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayItem implements Serializable {
	
	private static final long serialVersionUID = 8861315297398594020L;
	private String title, description, price, productid, weburl, payedicola;
	private boolean oneShot; // si: oneshot, no: subscribe
	
	/**
	 * Keys are read in order; the first missing one ends parsing without an error, keeping the
	 * fields read before it and leaving that one and the rest null. A null productid makes the
	 * adapter ignore taps on that row on the non-Kindle path.
	 */
	public PayItem(JSONObject objItem, boolean oneshot) {
		this.oneShot = oneshot;
		
		try {
			this.title = objItem.getString("title");
			this.description = objItem.getString("description");
			this.price = objItem.getString("price");
			this.productid = objItem.getString("productid");
			this.weburl = objItem.getString("weburl");
		} catch (JSONException e) {}
	}
	
	public void setPrice(String price){
		this.price = price;
	}

	public String getWeburl() {
		return weburl;
	}
	
	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
	
	public String getPrice() {
		return price;
	}
	
	public String getProductid() {
		return productid;
	}
	
	public boolean isOneShot() {
		return oneShot;
	}

	public String getPayedicola() {
		return payedicola;
	}

	/**
	 * Never read from JSON; getList copies the same caller-given value onto every item.
	 */
	public void setPayedicola(String payedicola) {
		this.payedicola = payedicola;
	}

	/**
	 * One-shot items come first, then subrec items. A missing key adds no items of its kind. On a
	 * malformed item the list holds whatever was added before the exception, possibly nothing.
	 */
	public static Vector<PayItem> getList(JSONObject jsonObject, String payedicola){
		Vector<PayItem> payitems = new Vector<PayItem>();
		
		try {
			// optJSONArray yields null when the key is missing or not an array, so the
			// getJSONArray below is reached only when the key holds an array.
			if(jsonObject.optJSONArray("oneshot")!=null){
				JSONArray arrayOneShot = jsonObject.getJSONArray("oneshot");
				
				for (int i = 0; i < arrayOneShot.length(); i++) {
					PayItem payitem = new PayItem(arrayOneShot.getJSONObject(i), true);
					payitem.setPayedicola(payedicola);
					payitems.add(payitem);
				}
			}
			
			if(jsonObject.optJSONArray("subrec")!=null){
				// The local name is reused from the first loop; here it holds the subrec array,
				// and its items get false as the one-shot flag.
				JSONArray arrayOneShot = jsonObject.getJSONArray("subrec");
				
				for (int i = 0; i < arrayOneShot.length(); i++) {
					PayItem payitem = new PayItem(arrayOneShot.getJSONObject(i), false);
					payitem.setPayedicola(payedicola);
					payitems.add(payitem);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return payitems;
	}
}
