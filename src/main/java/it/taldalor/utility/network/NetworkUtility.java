/*
 * Every call goes through chiama. It opens one HttpURLConnection with 15-second timeouts, writes
 * an optional UTF-8 form body, reads the whole reply as UTF-8 and disconnects. GET puts the
 * encoded parameters in the URL; POST puts them in the body.
 */
package it.taldalor.utility.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import it.taldalor.utility.DSLog;

/**
 * Blocking HTTP calls that give the response body as text, or "" when the connection fails or the
 * server answers with an error status (4xx, 5xx): callers read "" as a connection error.
 */
public class NetworkUtility {

	private static final String TAG = "NetworkUtility";
	private static final int TIMEOUT = 15000;

	public static String post(String url) {
		return post(url, null);
	}

	/**
	 * params are sent as an application/x-www-form-urlencoded body.
	 */
	public static String post(String url, HashMap<String, String> params) {
		// A null params gives an empty string, not null, so chiama still sets up and sends an
		// empty body.
		return chiama(url, "POST", codificaParametri(params));
	}

	/**
	 * params are appended to url as a query string.
	 */
	public static String get(String url, HashMap<String, String> params) {
		String query = codificaParametri(params);
		if (!query.equals(""))
			url = url + (url.contains("?") ? "&" : "?") + query;
		return chiama(url, "GET", null);
	}

	/**
	 * corpo null means no body and no Content-Type header.
	 */
	private static String chiama(String url, String metodo, String corpo) {
		HttpURLConnection connessione = null;
		try {
			connessione = (HttpURLConnection) new URL(url).openConnection();
			connessione.setConnectTimeout(TIMEOUT);
			connessione.setReadTimeout(TIMEOUT);
			connessione.setRequestMethod(metodo);
			if (corpo != null) {
				connessione.setDoOutput(true);
				connessione.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connessione.getOutputStream();
				out.write(corpo.getBytes("UTF-8"));
				out.close();
			}
			// getInputStream throws for 4xx and 5xx statuses; that is how an error status reaches
			// the catch and becomes "".
			InputStream in = connessione.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] blocco = new byte[8192];
			int letti;
			while ((letti = in.read(blocco)) != -1) {
				buffer.write(blocco, 0, letti);
			}
			in.close();
			// Decoding the complete buffer at the end keeps multi-byte characters intact across
			// block boundaries.
			return buffer.toString("UTF-8");
		} catch (IOException e) {
			DSLog.e(TAG, metodo + " " + url + ": " + e);
			return "";
		} finally {
			if (connessione != null)
				connessione.disconnect();
		}
	}

	private static String codificaParametri(HashMap<String, String> params) {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			try {
				// HashMap has no fixed order, so the parameters may come out in any order.
				for (Map.Entry<String, String> param : params.entrySet()) {
					if (query.length() > 0)
						query.append("&");
					query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=")
							.append(URLEncoder.encode(param.getValue(), "UTF-8"));
				}
			} catch (IOException e) {
				// UTF-8 is always supported
			}
		}
		return query.toString();
	}
}
