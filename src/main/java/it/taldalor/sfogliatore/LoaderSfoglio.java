/*
 * Full-screen activity that reads testata, issue, edizione and versione from its launching intent,
 * shows the loading layout and starts a StartTimone thread that is given this activity. That
 * thread can open other activities through apriActivity. Pressing back interrupts it, clears its
 * apriEdicola flag and returns to SplashScreen.
 */
package it.taldalor.sfogliatore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import it.taldalor.telnomex.R;
import it.taldalor.telnomex.SplashScreen;
import it.taldalor.utility.UtilGoogleAnalytics;

public class LoaderSfoglio extends Activity {
	public StartTimone startTimone;
	public String testata;
	public String edizione;
	public String issue;
	public String versione;


	@Override
	protected void onStart() {
		UtilGoogleAnalytics.start(this);
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Leggi i parametri passati
		this.testata = getIntent().getExtras().getString("testata");
		// Extras are read without a null check, so the launching intent must carry a bundle.
		this.issue = getIntent().getExtras().getString("issue");
		this.edizione = getIntent().getExtras().getString("edizione");		
		this.versione = getIntent().getExtras().getString("versione");	
		
		setContentView(R.layout.activity_sfogliatore_flipper_starter);



		// Carica la classe AsyncTask dal thread principale
		try {
			// Forces AsyncTask's class to load on the main thread before the StartTimone thread
			// starts; a missing class is ignored.
			Class.forName("android.os.AsyncTask");
		} catch(ClassNotFoundException e) {
		}

		startTimone = new StartTimone(this);
		startTimone.start();
	}




	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}


	@Override
	protected void onStop() {
		UtilGoogleAnalytics.stop(this);
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		startTimone.interrupt();
		startTimone.apriEdicola = false;
		finish();

		Intent i = new Intent(this,SplashScreen.class);
		startActivity(i);		
	}

	/**
	 * Can be called from the worker thread: the work is posted to the UI thread, where a null
	 * intent skips the launch and chiudi finishes this activity with a fade transition.
	 */
	public void apriActivity(final Intent intent,final boolean chiudi) {
		runOnUiThread(new Runnable() {

			public void run() {

				if (intent!=null) {
					startActivity(intent);
				}
				if (chiudi) {
					finish();
					overridePendingTransition(R.animator.fade_in,R.animator.fade_out);
				}
			}
		});
	}
}
