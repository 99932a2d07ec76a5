package it.taldalor.telnomex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import it.taldalor.Host;
import it.taldalor.edicola.Edicola;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	@Test
	@Config(qualifiers = "xlarge-land")
	public void startOpensTabletNewsstandOnline() {
		Host host = new Host();
		host.start(new android.content.Intent(host.app, SplashScreen.class));
		Edicola edicola = host.waitFor(Edicola.class, 20000);
		assertNotNull(edicola);
		assertTrue(edicola.getIntent().getBooleanExtra("ONLINE", false));
		host.runUntil(() -> false, 3000);
	}
}
