/*
 * Loads a remote page into the view's `WebView`. The type decides which endpoint is called, and
 * "info" pages get no progress bar or navigation buttons. The query string adds the type, app
 * name, app version and device type. A `WebViewClient` shows the progress bar while a page loads
 * and updates the back and forward buttons once it has finished. `setButtonListener` wires those
 * buttons and the refresh button to the same `WebView`.
 */
package it.taldalor.edicolasmartphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.Utility;

public class WebChild {
	private View vWebChild;
	/**
	 * True only for type "info". It turns off all progress and button handling, both in the
	 * constructor and in the callbacks.
	 */
	private boolean info = false;

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	public WebChild(final Activity activity, String type, View vWebChild) {
		this.vWebChild = vWebChild;
		WebView webview = (WebView) this.vWebChild.findViewById(R.id.webchild_webview);

		info = type.equals("info");

		String url = ((!info) ? "http://app.edicola.example/get_servizi.php" : "http://app.edicola.example/get_guida.php") + "?type=" + type + "&appname=" + "YOUR_APP_ID" + "&appversion=" + Utility.getAppVersion(activity) + "&devicetype=Android_Phone";
		
		// `setDisplayZoomControls` exists only from Honeycomb on. Together with built-in zoom,
		// this leaves pinch zoom working without the on-screen controls.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webview.getSettings().setDisplayZoomControls(false);
        }

		// The page is laid out at the view's width, and loaded zoomed out to fit.
		webview.getSettings().setUseWideViewPort(false);
		webview.getSettings().setLoadWithOverviewMode(true);

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		webview.loadUrl(url);

			webview.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					if (!info) {
						vWebChild.findViewById(R.id.webchild_progressbar).setVisibility(View.VISIBLE);
					}
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					if (!info) {
						vWebChild.findViewById(R.id.webchild_progressbar).setVisibility(View.INVISIBLE);
						refreshStatoBottoni(view);
					}
					super.onPageFinished(view, url);
				}
			});

		// Sets the starting button state before any history exists, so both arrows start disabled.
		if (!info) {
			refreshStatoBottoni(webview);
			setButtonListener();
		}
	}

	/**
	 * Each listener looks up the `WebView` again inside the container on every tap, rather than
	 * keeping a reference to it.
	 */
	public void setButtonListener() {
		vWebChild.findViewById(R.id.webchild_btn_forward).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebView webView = (WebView) vWebChild.findViewById(R.id.webchild_webview);
				if (webView.canGoForward()) {
					webView.goForward();
				}
			}
		});

		vWebChild.findViewById(R.id.webchild_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebView webView = (WebView) vWebChild.findViewById(R.id.webchild_webview);
				if (webView.canGoBack()) {
					webView.goBack();
				}

			}
		});

		vWebChild.findViewById(R.id.web_btn_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((WebView) vWebChild.findViewById(R.id.webchild_webview)).reload();
				AnimationUtility.highlight(v);
			}
		});
	}

	/**
	 * Changes a button only when its enabled state differs, so the enable or disable animation
	 * runs once per change. For example, moving from the first page to a second one enables Back
	 * once.
	 */
	public void refreshStatoBottoni(WebView view) {
		View back = vWebChild.findViewById(R.id.webchild_btn_back);
		if (view.canGoBack()) {
			if (!back.isEnabled()) {
				back.setEnabled(true);
				AnimationUtility.enable(back);
			}
		} else {
			if (back.isEnabled()) {
				back.setEnabled(false);
				AnimationUtility.disable(back);
			}
		}
		View forward = vWebChild.findViewById(R.id.webchild_btn_forward);
		if (view.canGoForward()) {
			if (!forward.isEnabled()) {
				forward.setEnabled(true);
				AnimationUtility.enable(forward);
			}
		} else {
			if (forward.isEnabled()) {
				forward.setEnabled(false);
				AnimationUtility.disable(forward);
			}
		}
	}

}
