/*
 * Robolectric tests of the app start. SplashScreen is started through a Host, and each test waits
 * for the newsstand it opens: the tablet Edicola for xlarge-land, the smartphone one otherwise.
 * Host.serverDown makes the catalogue unreachable, so the splash asks whether to retry or go
 * offline. The tests check the ONLINE extra, which of the container and the offline banner shows,
 * and the way back online. Each test gets a fresh Host, and afterwards the server is brought back
 * before the host is closed.
 */
package it.taldalor.telnomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import it.taldalor.Host;
import it.taldalor.edicola.Edicola;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	private Host host;

	@Before
	public void host() {
		host = new Host();
	}

	@After
	public void close() {
		// Reset on every test, also a failed one, so a server left down does not carry over into
		// the next test.
		Host.serverDown(false);
		host.close();
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void startOpensTabletNewsstandOnline() {
		host.start(new Intent(host.app, SplashScreen.class));
		// Waits up to 60 s for the tablet newsstand that the splash opens.
		Edicola edicola = host.waitFor(Edicola.class, 60000);
		assertNotNull(edicola);
		assertTrue(edicola.getIntent().getBooleanExtra("ONLINE", false));
		assertEquals(View.VISIBLE, edicola.findViewById(R.id.edicola_container).getVisibility());
		// The catalogue that the host serves puts three issues on the shelf.
		assertEquals(3, Edicola.getAvailIssues().getItemsScaffale().size());
	}

	@Test
	public void phoneScreenOpensPhoneNewsstand() {
		host.start(new Intent(host.app, SplashScreen.class));
		assertNotNull(host.waitFor(it.taldalor.edicolasmartphone.Edicola.class, 60000));
		// On a phone screen the tablet Edicola is never started.
		assertEquals(null, host.last(Edicola.class));
	}

	/** The dialog that the splash shows when the catalogue cannot be had. */
	private AlertDialog askOffline() {
		// Runs the host until an alert dialog exists, for up to 60 s.
		host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 60000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connessione non disponibile", shadowOf(dialog).getMessage().toString());
		assertEquals("Riprova", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Modalit\u00e0 Offline", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		return dialog;
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void offlineNewsstandComesBackOnlineWhenTheServerAnswers() {
		Host.serverDown(true);
		host.start(new Intent(host.app, SplashScreen.class));
		askOffline().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Edicola edicola = host.waitFor(Edicola.class, 60000);
		assertFalse(edicola.getIntent().getBooleanExtra("ONLINE", true));
		assertEquals(View.GONE, edicola.findViewById(R.id.edicola_container).getVisibility());
		View banner = edicola.findViewById(R.id.edicola_offline);
		assertEquals(View.VISIBLE, banner.getVisibility());

		// A retry from the banner while the server is still down leaves it offline...
		banner.performClick();
		// The condition is never true, so the host simply runs for 3 s while the retry fails.
		host.runUntil(() -> false, 3000);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// ...and the timer still brings it online once the server answers.
		Host.serverDown(false);
		// No tap is made here: the banner must hide by itself within 60 s once the server answers.
		host.runUntil(() -> banner.getVisibility() == View.GONE, 60000);
		assertEquals(View.VISIBLE, edicola.findViewById(R.id.edicola_container).getVisibility());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void retryOpensTheNewsstandOnlineOnceTheServerAnswers() {
		Host.serverDown(true);
		host.start(new Intent(host.app, SplashScreen.class));
		AlertDialog dialog = askOffline();
		// The server comes back before the tap, so the retry reaches it.
		Host.serverDown(false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Edicola edicola = host.waitFor(Edicola.class, 60000);
		assertTrue(edicola.getIntent().getBooleanExtra("ONLINE", false));
	}
}
