/*
 * Loads an issue in the background for LoaderSfoglio: it builds a Timone from the activity's
 * fields and keeps the splash up for at least 750 ms. It then opens Sfogliatore if loading
 * succeeded and was not interrupted; otherwise it returns to the splash screen unless apriEdicola
 * was cleared. interrupt marks both this thread and its Timone.
 */
package it.taldalor.sfogliatore;

import android.content.Intent;

import it.taldalor.telnomex.SplashScreen;
import it.taldalor.utility.UtilAppFlyer;
import it.taldalor.utility.UtilGoogleAnalytics;

class StartTimone extends Thread {

	private LoaderSfoglio activity;

	public StartTimone(LoaderSfoglio activity) {
		this.activity = activity;
	}

	// Set by the Timone as soon as it is built, so interrupt reaches its retry loops while it loads.
	Timone timone;
	public boolean apriEdicola = true;

	private boolean interrupted = false;

	public void run() {
		long startTime = System.currentTimeMillis();

		timone = new Timone(activity.testata, activity.issue, activity.edizione, activity.versione, activity);

		long elapsedTime = System.currentTimeMillis() - startTime;
		// Pads a fast load, e.g. 300 ms of loading sleeps another 450 ms.
		if (elapsedTime < 750)
			try {
				Thread.sleep(750 - elapsedTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		// A private flag is checked because an interrupt during the sleep is only caught and
		// logged.
		if (timone.isLoaded && !interrupted) {
			Sfogliatore.timone = timone;
			apriSfoglio(true);
		} else {
			if (apriEdicola)
				apriEdicola(true);
		}
	}

	private void apriSfoglio(boolean chiudiSplash) {
		Intent intent = new Intent(activity, Sfogliatore.class);
		activity.apriActivity(intent, chiudiSplash);
		UtilGoogleAnalytics.aperturaSfoglio(activity, "UA-00000000-0", Timone.testata,
				Timone.issue, Timone.edizione);
		UtilAppFlyer.aperturaSfoglio(activity, Timone.testata, Timone.issue, Timone.edizione);

	}

	private void apriEdicola(boolean chiudiSplash) {
		// A reader still open is torn down before the splash screen opens.
		if (Sfogliatore.sfogliatore != null)
			Sfogliatore.sfogliatore.destroy();
		Intent intent = new Intent(activity, SplashScreen.class);
		activity.apriActivity(intent, chiudiSplash);
	}

	public void interrupt() {

		// The flags are set before super.interrupt, so run sees them once the sleep wakes.
		interrupted = true;
		if (timone != null)
			timone.interrupted = true;
		super.interrupt();
	}
}
