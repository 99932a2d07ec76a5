/*
 * Downloads an HTML page on a background thread, removes its viewport meta tags with Jsoup and
 * loads the result into the given WebView, with the page URL as base so relative links resolve.
 * The constructor sets up the WebView's display settings and touches the WebView, so it belongs on
 * the UI thread. execute takes the URL as its first parameter.
 */
package it.taldalor.edicola.paywall;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class LoadWebviewTemplate extends AsyncTask<String, Void, String> {
	
	private WebView webview;
	/**
	 * Set in doInBackground and read in onPostExecute as the base URL; AsyncTask runs these in
	 * that order.
	 */
	private String url;
	
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" }) public LoadWebviewTemplate(WebView webview){
		this.webview = webview;
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.setInitialScale(60);
	}

	@Override
	protected String doInBackground(String... params) {
		url = params[0];
		String stringURL = null;
		
		try {
			// An IOException leaves null, and onPostExecute then leaves the WebView untouched.
			stringURL = getStringURL(url);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return stringURL;
		
	}
	
	@Override
    protected void onPostExecute(String result) {
		if (result != null){
			Document htmlDoc = Jsoup.parse(result);
			// Dropping the page's viewport tags lets the wide-viewport, overview and 60
			// initial-scale settings from the constructor decide the layout.
			Elements metaTags = htmlDoc.select("meta[name=viewport]");
			metaTags.remove();

			webview.loadDataWithBaseURL(url, htmlDoc.html(), "text/html", "UTF-8", null);
		}
    }
	
	public String getStringURL(String url) throws IOException {
		URL pageUrl = new URL(url);
		BufferedReader in = new BufferedReader(new InputStreamReader(pageUrl.openStream()));
		
		String inputLine;
		StringBuilder sb = new StringBuilder();
		try {
			// readLine strips line endings, so "\n" is appended after each line, the last
			// included; bytes are decoded with the platform default charset.
			while ((inputLine = in.readLine()) != null){ sb.append((inputLine + "\n")); }
		} finally {
			in.close();
		}
		
		return sb.toString();
	}

}
