package it.taldalor.sfogliatore;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;

import it.taldalor.Host;
import it.taldalor.edicolasmartphone.Edicola;
import it.taldalor.telnomex.SplashScreen;

/** Opens the free issue MAG 201505 from the phone newsstand, as a tap on its cover does, and waits for the reader. */
public class OpenIssue {

	public static Sfogliatore mag201505(Host host) {
		Edicola.setAvailIssues(SplashScreen.initIssues(Robolectric.buildActivity(Activity.class).get()));
		Edicola edicola = (Edicola) host.start(new Intent(host.app, Edicola.class).putExtra("ONLINE", true));
		Edicola.apriIssue(edicola, "MAG", "NAZ", "201505", "1", "2015-05-01T00:00:00", "1");
		return host.waitFor(Sfogliatore.class, 60000);
	}
}
