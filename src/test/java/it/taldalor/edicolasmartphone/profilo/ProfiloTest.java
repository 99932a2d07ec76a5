/*
 * Logs a user in and out on the phone profile page against the stub server, then opens
 * registration and restores purchases. After each login or logout the newsstand restarts itself,
 * so the test keeps the old activity in a final local for its lambdas and switches to
 * host.last(Edicola.class) once that differs. The stub server reports the SSO URLs it receives in
 * the Server.SSO_REQUESTS system property; clearing it before the login leaves only the bind and
 * the reload's login to check.
 */
package it.taldalor.edicolasmartphone.profilo;

import static it.taldalor.edicolasmartphone.EdicolaTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import it.taldalor.Host;
import it.taldalor.edicola.profilo.Registrazione;
import it.taldalor.edicolasmartphone.Edicola;
import it.taldalor.edicolasmartphone.EdicolaTest;
import it.taldalor.profilo.ProfiloSSO;
import it.taldalor.profilo.ProfiloUtility;
import it.taldalor.telnomex.R;
import it.taldalor.telnomex.SplashScreen;
import it.taldalor.utility.UUIDHandler;
import stubs.server.Server;

/** The phone profile: log in and out against the server, register, restore purchases. */
@RunWith(RobolectricTestRunner.class)
public class ProfiloTest {

	/**
	 * Text of the TextView with that id in the newsstand.
	 */
	private static String text(Edicola edicola, int id) {
		return ((TextView) edicola.findViewById(id)).getText().toString();
	}

	/**
	 * The side menu's adapter; getChildrenCount(0) counts the entries of its first group.
	 */
	private static ExpandableListAdapter menu(Edicola edicola) {
		return ((ExpandableListView) edicola.findViewById(R.id.edicola_menu_expandableListView)).getExpandableListAdapter();
	}

	@Test
	public void logInLogOutRegisterAndRestore() {
		Host host = new Host();
		// Same reset as the other newsstand tests: server up, no leftover static activity.
		Host.serverDown(false);
		it.taldalor.edicola.Edicola.activity = null;
		Edicola edicola = EdicolaTest.open(host);
		// the login state the splash asks for at start
		new ProfiloSSO("https://magazine.example/_sso/mag.php", "Android", "it.example.cucinafacile", "1.0",
				UUIDHandler.getIdentifier(edicola)).login(edicola);
		// This tap opens the profile page; it is repeated on each reloaded newsstand.
		EdicolaTest.tap(edicola, 2, 3);
		assertEquals("Stato: Non Attivo", text(edicola, R.id.profilo_textstato));
		assertEquals("Login", text(edicola, R.id.profilo_txtlogin));

		((EditText) edicola.findViewById(R.id.profilo_username)).setText("abbonato");
		((EditText) edicola.findViewById(R.id.profilo_password)).setText("abbonato1");
		System.clearProperty(Server.SSO_REQUESTS);
		edicola.findViewById(R.id.container_login).performClick();
		// Copied into a final local so the lambda can use it after edicola is reassigned.
		Edicola before = edicola;
		// Polls for up to 15 s, since the login runs off the main thread.
		assertTrue(host.runUntil(() -> "Logout".equals(text(before, R.id.profilo_txtlogin)), 15000));
		assertEquals("Stato: Abbonato", text(edicola, R.id.profilo_textstato));
		// the server's message shows on the newsstand that logged in, though the reload finishes it
		assertEquals("Accesso effettuato", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("abbonato", ProfiloUtility.getUsername(edicola));
		// the newsstand reloads for the subscriber, with the subscription's magazine alone in its menu
		assertTrue(host.runUntil(() -> host.last(Edicola.class) != before, 15000));
		// The old activity keeps three entries in its menu's first group; the reloaded one has
		// one.
		assertEquals(3, menu(before).getChildrenCount(0));
		// the bind and the reload's login go over https, the password in the body and not in the URL
		String sso = System.getProperty(Server.SSO_REQUESTS);
		// The whole request log is the failure message, so a miss shows every URL that was sent.
		assertTrue(sso, sso.contains("https://magazine.example/_sso/mag.php?ctx=device&act=bind&")
				&& sso.contains("https://app.edicola.example/_sso/mag.php?ctx=device&act=login&")
				&& !sso.contains("http:") && !sso.contains("password"));

		edicola = host.last(Edicola.class);
		assertEquals(1, menu(edicola).getChildrenCount(0));
		EdicolaTest.tap(edicola, 2, 3);
		assertEquals("Logout", text(edicola, R.id.profilo_txtlogin));
		edicola.findViewById(R.id.container_login).performClick();
		Edicola after = edicola;
		assertTrue(host.runUntil(() -> "Login".equals(text(after, R.id.profilo_txtlogin)), 15000));
		// After logout the stored username is the empty string.
		assertEquals("", ProfiloUtility.getUsername(edicola));

		assertTrue(host.runUntil(() -> host.last(Edicola.class) != after, 15000));
		edicola = host.last(Edicola.class);
		// Logged out, the reloaded menu has three entries again.
		assertEquals(3, menu(edicola).getChildrenCount(0));
		EdicolaTest.tap(edicola, 2, 3);
		edicola.findViewById(R.id.container_registrati).performClick();
		// Registration must start within 2 s.
		assertNotNull(started(host, Registrazione.class, 2000));

		// nothing bought: the restore ends at once and starts over from the splash
		edicola.findViewById(R.id.container_ripristinoabbonamenti).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Restore completata con successo", shadowOf(done).getMessage().toString());
		// The positive button starts over from SplashScreen within 2 s.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotNull(started(host, SplashScreen.class, 2000));
	}
}
