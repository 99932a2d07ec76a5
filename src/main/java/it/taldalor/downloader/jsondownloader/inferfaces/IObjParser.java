/*
 * Converts JSON text into an object of type C and may throw JSONException.
 */
package it.taldalor.downloader.jsondownloader.inferfaces;

import org.json.JSONException;

public interface IObjParser<C> {

	public C parse(String json) throws JSONException;

}
