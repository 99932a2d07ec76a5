/*
 * Callback that receives downloaded JSON text, or a flag that separates connection failures from
 * other errors.
 */
package it.taldalor.downloader.jsondownloader.inferfaces;

import org.json.JSONException;

public interface IDownloader {

	public void parse(String json) throws JSONException;

	public void error(boolean connectionError);
}
