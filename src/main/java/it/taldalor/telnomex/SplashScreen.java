/*
 * Shows a splash screen with an ad slot while a background thread fetches the list of available
 * issues. The thread retries until it gets a list or the user picks offline mode in a dialog. When
 * a list arrives it logs in through ProfiloSSO and merges favourites into that list. The thread
 * then waits until TEMPO_ATTESA ms have passed since it began, hands the result (possibly null) to
 * one of two Edicola screens through a static setter and an "ONLINE" extra, and finishes. The
 * flags offlineConfirmed and alertOpen are shared between the loading thread and the dialog
 * buttons on the UI thread.
 */
package it.taldalor.telnomex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import it.taldalor.edicola.ADVGoogle;
import it.taldalor.edicola.Edicola;
import it.taldalor.edicola.pager.ViewPagerEdicola;
import it.taldalor.edicola.scaffale.AdapterScaffale;
import it.taldalor.models.AvailIssuesScaffale;
import it.taldalor.profilo.ProfiloSSO;
import it.taldalor.profilo.ProfiloUtility;
import it.taldalor.utility.ScreenUtility;
import it.taldalor.utility.UUIDHandler;
import it.taldalor.utility.UtilAppFlyer;
import it.taldalor.utility.UtilGoogleAnalytics;
import it.taldalor.utility.Utility;

public class SplashScreen extends Activity {

	private Thread loading;
	/**
	 * offlineConfirmed ends the retry loop even without data. alertOpen stops the loop from
	 * opening a second dialog and makes it sleep while one is showing. Both are written on the UI
	 * thread and read on the loading thread.
	 */
	private boolean offlineConfirmed = false, alertOpen = false;

	/**
	 * Minimum splash time in milliseconds, measured from the start of the loading thread rather
	 * than from onCreate.
	 */
	public static final long TEMPO_ATTESA = 5000;

	@Override
	protected void onStart() {
		UtilGoogleAnalytics.start(this);
		UtilGoogleAnalytics.avvioAPP(this, "UA-00000000-0");
		UtilAppFlyer.avvioAPP(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		UtilGoogleAnalytics.stop(this);
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splashscreen);
		ADVGoogle.fitADVSplashScreen(this, R.id.splashscreen_adv, "/00000000/cucinafacile/edizione-digitale/splash");

		// Resets static newsstand state so the issue list, shelf position and pager flag from an
		// earlier run don't carry over.
		Edicola.setAvailIssues(null);
		AdapterScaffale.setPosizioneSelezionata(0);
		ViewPagerEdicola.setAbilitato(true);

		loading = new Thread() {

			@Override
			public void run() {

				long tempoIniziale = System.currentTimeMillis();
				AvailIssuesScaffale newAvailIssue = null;
				// The fetch repeats on every pass, about once per second while the dialog is open.
				// "Riprova" only closes the dialog, so the next failed fetch opens it again.
				while (newAvailIssue == null && !offlineConfirmed) {

					newAvailIssue = SplashScreen.initIssues(SplashScreen.this);

					if (newAvailIssue == null && !alertOpen) {
						apriAskOffline();
					}

					if (alertOpen) {
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				}

				// Login and the favourite merge run only when data was fetched; in offline mode
				// newAvailIssue stays null.
				if (newAvailIssue != null) {
					ProfiloSSO profiloSSO = new ProfiloSSO("https://magazine.example/_sso/mag.php", "Android", "it.example.cucinafacile", Utility.getAppVersion(SplashScreen.this), UUIDHandler.getIdentifier(getApplicationContext()));
					ProfiloUtility.mergePreferiti(SplashScreen.this, newAvailIssue, profiloSSO.login(SplashScreen.this));
				}
				// Attende che siano trascorsi almeno TEMPO_ATTESA ms dall'avvio.
				while (System.currentTimeMillis() - tempoIniziale < TEMPO_ATTESA) {

				}

				if (apriEdicola(newAvailIssue, SplashScreen.this))
					finish();
			}

		};
		loading.start();
	}

	public void apriAskOffline() {

		alertOpen = true;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
				builder.setCancelable(false);
				builder.setTitle("Cucina Facile");
				builder.setMessage("Connessione non disponibile");
				builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						alertOpen = false;
						dialog.dismiss();

					}
				});
				builder.setNegativeButton("Modalit\u00e0 Offline", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						offlineConfirmed = true;
						alertOpen = false;
						dialog.dismiss();

					}
				});
				builder.show();
			}
		});
	}

	private boolean apriEdicola(AvailIssuesScaffale newAvailIssue, Activity act) {
		Intent intEdicola;
		// When ScreenUtility.isNormal holds, the smartphone Edicola is used; otherwise
		// it.taldalor.edicola.Edicola is used.
		if (ScreenUtility.isNormal(SplashScreen.this)) {
			intEdicola = new Intent(SplashScreen.this, it.taldalor.edicolasmartphone.Edicola.class);
			it.taldalor.edicolasmartphone.Edicola.setAvailIssues(newAvailIssue);
		} else {
			intEdicola = new Intent(SplashScreen.this, Edicola.class);
			Edicola.setAvailIssues(newAvailIssue);
		}
		// Tells the target whether it received fresh data; the value is false after offline mode.
		intEdicola.putExtra("ONLINE", newAvailIssue != null);
		startActivity(intEdicola);
		// Always returns true, so the loading thread always finishes the splash after starting the
		// next screen.
		return true;

	}

	/**
	 * Returns parsed issues only when the first response element is "OK". It returns null, which
	 * the caller treats as a failed fetch, on any other status, on a failed version lookup or on a
	 * NullPointerException while reading the response.
	 */
	public static AvailIssuesScaffale initIssues(Activity act) {
		String[] xml;
		try {
			xml = Utility.getStringFromUrl("http://magazine.example/get_avail_issues_edicola_mag.php" + "?devicetype=" + (Utility.isKindle("Android") ? "Kindle" : "Android") + "&" + "appname=" + "it.example.cucinafacile" + "&" + "appversion=" + act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName + "&retina=1" + "&magazines=1");
			try {
				if (xml[0].equals("OK")) {
					return new AvailIssuesScaffale(xml[1]);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		return null;
	}

}
