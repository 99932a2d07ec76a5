/*
 * Shows a web page in a WebView with back, forward and refresh buttons, plus a close button in one
 * of two layouts. The "chiudi" extra picks the layout. The page address is the "url" extra or,
 * without it, an address built from the "type" extra. The WebViewClient shows the progress bar
 * while a page loads and calls refreshStatoBottoni when it finishes, so the back and forward
 * buttons follow the WebView history.
 */
package it.taldalor.edicola;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.Utility;

public class WebChild extends Activity {

@SuppressLint({"SetJavaScriptEnabled", "NewApi"}) @Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    
    // A missing extra defaults to false and gives the side layout.
    boolean bChiudi = getIntent().getBooleanExtra("chiudi", false);
    
    if(!bChiudi)
        setContentView(R.layout.activity_edicola_webchild_side);
    else
    	setContentView(R.layout.activity_edicola_webchild);
    
    String type = getIntent().getStringExtra("type");
    String url = getIntent().getStringExtra("url");
    String baseURL = getIntent().getStringExtra("baseURL");

    WebView webview = (WebView)findViewById(R.id.webchild_webview);

    // With no url extra the address is built from type, which must then be non-null. For example,
    // type "info" gives get_guida.php?type=info, and any other value such as "news" gives
    // get_servizi.php?type=news, followed by the app name and the current app version.
    if(url == null)
    	url = "http://edicola.example/get_" + (type.equals("info") ? "guida" : "servizi") + ".php"
    		+ "?type=" + type
    		+ "&appname=" + "com.example.edicolaapp"
    		+ "&appversion=" + Utility.getAppVersion(this);

    // setDisplayZoomControls exists only from Honeycomb on. Pinch zoom stays on through
    // setBuiltInZoomControls, while the on-screen zoom buttons are hidden.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
        webview.getSettings().setDisplayZoomControls(false);
    }
    // A wide viewport together with overview mode makes pages open zoomed out to fit the screen
    // width.
    webview.getSettings().setUseWideViewPort(true);
    webview.getSettings().setLoadWithOverviewMode(true);
	webview.getSettings().setJavaScriptEnabled(true);
	webview.getSettings().setBuiltInZoomControls(true);
	webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
	if(baseURL == null)
		webview.loadUrl(url);
	else
		webview.loadUrl(url);

	// On devices that are not Kindle, running Jelly Bean or later, scripts in file URLs are denied
	// access to content from other origins.
	if(!Utility.isKindle("Android")) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)  
	        webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
	}

	webview.setWebViewClient(new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			findViewById(R.id.webchild_progressbar).setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			findViewById(R.id.webchild_progressbar).setVisibility(View.INVISIBLE);
			refreshStatoBottoni(view);
			super.onPageFinished(view, url);
		}
	});
	// This first call runs before any page finishes, so with an empty history it disables back and
	// forward if they start enabled.
	refreshStatoBottoni(webview);
	setButtonListener();
}
@Override
public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.animator.translate_out, R.animator.translate_out);
}
/**
 * Each listener looks up the WebView by id at click time instead of keeping a reference.
 */
public void setButtonListener() {
		findViewById(R.id.webchild_btn_forward).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebView webView = (WebView)findViewById(R.id.webchild_webview);
				if(webView.canGoForward())
					webView.goForward();
			}
		});
		findViewById(R.id.webchild_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebView webView = (WebView)findViewById(R.id.webchild_webview);
				if(webView.canGoBack()) 
					webView.goBack();
			}
		});
		// The close button exists only in the layout chosen when "chiudi" is true, so the other
		// layout returns null here.
		if(findViewById(R.id.web_btn_close) != null) {
			findViewById(R.id.web_btn_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnimationUtility.highlight(v);
					finish();
					overridePendingTransition(R.animator.translate_out, R.animator.translate_out);
				}
			});
		}
		findViewById(R.id.web_btn_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebView webView = (WebView)findViewById(R.id.webchild_webview);
				webView.reload();
				AnimationUtility.highlight(v);
			}
		});
}
/**
 * The enabled flag and the AnimationUtility look change only when the state flips, so repeated
 * calls with the same history do nothing. For example, after a second page loads, back becomes
 * enabled once and later calls leave it as it is.
 */
public void refreshStatoBottoni(WebView view) {
	View v = findViewById(R.id.webchild_btn_back);
	if(view.canGoBack()) {
		if(!v.isEnabled()) {
			v.setEnabled(true);
			AnimationUtility.enable(v);
		}
	}
	else {
		if(v.isEnabled()) {
			v.setEnabled(false);
			AnimationUtility.disable(v);
		}
	}
	v = findViewById(R.id.webchild_btn_forward);
	if(view.canGoForward()) {
		if(!v.isEnabled()) {
			v.setEnabled(true);
			AnimationUtility.enable(v);
		}
	}
	else {
		if(v.isEnabled()) {
			v.setEnabled(false);
			AnimationUtility.disable(v);
		}
	}
}
}
