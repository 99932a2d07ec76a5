/*
 * Shows the registration page in a WebView with JavaScript enabled, passing the app version and
 * app name as query parameters. A touch listener keeps focus on the WebView so the page's form
 * fields can take keyboard input, and links stay inside it. Closing by button or by back slides
 * the screen out.
 */
package it.taldalor.edicola.profilo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.Utility;

public class Registrazione extends Activity {
	private WebView webRegistrazione;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrazione);
        
        webRegistrazione = (WebView) findViewById(R.id.activity_registrazione);
        // appversion comes from the installed app and appname is fixed.
        webRegistrazione.loadUrl("https://magazine.example/get_registrazione.php?appversion="+Utility.getAppVersion(this)+"&appname=com.example.magazineapp");
        webRegistrazione.getSettings().setJavaScriptEnabled(true);
        webRegistrazione.requestFocus(View.FOCUS_DOWN);
		webRegistrazione.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        // Focus is requested on press and release when missing, so text inputs in the page
		        // can raise the soft keyboard; returning false lets the WebView still handle the
		        // touch.
		        switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        case MotionEvent.ACTION_UP:
		            if (!v.hasFocus()) {
		                v.requestFocus();
		            }
		            break;
		        }
		        return false;
		    }
		});
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing the
		// URL to another app.
		webRegistrazione.setWebViewClient(new WebViewClient());
        
        findViewById(R.id.web_btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationUtility.highlight(v);
				Registrazione.this.finish();
				// The close button and back both use translate_out for the enter and exit
				// animations.
				Registrazione.this.overridePendingTransition(R.animator.translate_out, R.animator.translate_out);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.animator.translate_out, R.animator.translate_out);
	}
}
