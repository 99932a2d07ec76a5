/*
 * Tests the profile screen (Profilo). They cover login and logout with the server's alerts, the
 * URLs those calls use, the registration page, restoring purchases the billing owns, and the
 * preferred-editions filter on a subscriber's shelf. The server side appends each SSO request URL
 * to the system property Server.SSO_REQUESTS, so a test clears it before an action and reads it
 * after. The newsstand's catalogue is a static on Edicola, so a different instance returned by
 * getAvailIssues shows it was reloaded.
 */
package it.taldalor.edicola.profilo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static it.taldalor.edicola.NewsstandSteps.alertMessage;
import static it.taldalor.edicola.NewsstandSteps.auth;
import static it.taldalor.edicola.NewsstandSteps.clickAlert;
import static it.taldalor.edicola.NewsstandSteps.nextStarted;
import static it.taldalor.edicola.NewsstandSteps.openNewsstand;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.android.vending.billing.UnpaidBillingService;

import it.taldalor.Host;
import it.taldalor.edicola.Edicola;
import it.taldalor.models.AvailIssuesScaffale;
import it.taldalor.profilo.ProfiloUtility;
import it.taldalor.telnomex.R;
import it.taldalor.telnomex.SplashScreen;
import it.taldalor.utility.Utility;
import stubs.server.Server;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ProfiloTest {

	@After
	public void reset() {
		// Takes back any purchase granted in a test, so the next test starts with the billing
		// owning nothing.
		UnpaidBillingService.revokePurchases();
	}

	/**
	 * Fills both fields and taps login, but does not wait: callers wait through alertMessage or
	 * runUntil.
	 */
	static void login(Profilo profilo, String user, String password) {
		((EditText) profilo.findViewById(R.id.profilo_username)).setText(user);
		((EditText) profilo.findViewById(R.id.profilo_password)).setText(password);
		profilo.findViewById(R.id.container_login).performClick();
	}

	@Test
	public void logsInWithServerMessagesAndLogsOutReloadingTheNewsstand() {
		Host host = new Host();
		Edicola edicola = openNewsstand(host);
		edicola.findViewById(R.id.edicola_icon_profilo).performClick();
		Profilo profilo = host.waitFor(Profilo.class, 5000);
		assertNotNull(profilo);
		TextView login = profilo.findViewById(R.id.profilo_txtlogin);
		assertEquals("Login", login.getText().toString());

		login(profilo, "lettore", "sbagliata");
		assertEquals("Username o password errati", alertMessage(host));
		assertEquals("Login", login.getText().toString());

		AvailIssuesScaffale before = Edicola.getAvailIssues();
		// Cleared so the property holds only the requests of the login that follows.
		System.clearProperty(Server.SSO_REQUESTS);
		login(profilo, "lettore", "lettore1");
		assertEquals("Accesso effettuato", alertMessage(host));
		// the bind and the newsstand's login go over https, the password in the body and not in the URL
		String sso = System.getProperty(Server.SSO_REQUESTS);
		// Both the bind and the newsstand's login must go over https, and no URL may contain the
		// word password.
		assertTrue(sso, sso.contains("https://magazine.example/_sso/mag.php?ctx=device&act=bind&")
				&& sso.contains("act=login") && !sso.contains("http:") && !sso.contains("password"));
		assertEquals("Logout", login.getText().toString());
		assertEquals("Stato: Attivo", ((TextView) profilo.findViewById(R.id.profilo_textstato)).getText().toString());
		AvailIssuesScaffale afterLogin = Edicola.getAvailIssues();
		// A successful login replaces the catalogue object.
		assertNotSame(before, afterLogin);

		profilo.findViewById(R.id.container_login).performClick();
		// A second tap logs out. The label returns to Login within 15 s and the catalogue is
		// replaced again.
		assertTrue(host.runUntil(() -> "Login".contentEquals(login.getText()), 15000));
		assertNotSame(afterLogin, Edicola.getAvailIssues());

		// The screen closed before the server answers shows no alert.
		login(profilo, "lettore", "lettore1");
		// Finishing before the answer still lets the login complete (the label becomes Logout),
		// but no alert is left showing.
		profilo.finish();
		assertTrue(host.runUntil(() -> "Logout".contentEquals(login.getText()), 15000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void registrationOpensTheServersPageInTheWebView() {
		Host host = new Host();
		// Profilo is started directly, with no newsstand behind it.
		Profilo profilo = (Profilo) host.start(new Intent(host.app, Profilo.class));
		profilo.findViewById(R.id.container_registrati).performClick();
		Registrazione registrazione = host.waitFor(Registrazione.class, 5000);
		String url = shadowOf((WebView) registrazione.findViewById(R.id.activity_registrazione)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://magazine.example/get_registrazione.php?appversion="));
		// getStringFromUrl's element 1 is the page body, which must contain a form.
		assertTrue(Utility.getStringFromUrl(url)[1].contains("<form"));
	}

	@Test
	public void restoreSendsWhatTheBillingOwnsToTheServerAndRestartsTheApp() {
		Host host = new Host();
		// Granted before Profilo starts, while the server does not yet know about it, as the next
		// line checks.
		UnpaidBillingService.grantPurchase("mag_201504", "inapp");
		Profilo profilo = (Profilo) host.start(new Intent(host.app, Profilo.class));
		assertFalse(auth(profilo, "201504"));
		profilo.findViewById(R.id.container_ripristinoabbonamenti).performClick();
		// Restore sends the owned purchase to the server, then restarts through SplashScreen.
		// After that the server opens 201504.
		assertEquals("Restore completata con successo", clickAlert(host, DialogInterface.BUTTON_POSITIVE));
		assertNotNull(nextStarted(host, SplashScreen.class, 5000));
		assertTrue(auth(profilo, "201504"));
	}

	/** The number of items on the newsstand's shelf. */
	private static int shelf(Edicola edicola) {
		// The horizontal list's first child is the row holding the shelf items, so its child count
		// is the number of items.
		return ((ViewGroup) ((ViewGroup) edicola.findViewById(R.id.edicola_horizontal_listview)).getChildAt(0)).getChildCount();
	}

	@Test
	public void preferredEditionsFilterTheSubscribersNewsstandUntilUnticked() {
		Host host = new Host();
		// Clears the static newsstand reference an earlier test in this JVM may have left.
		Edicola.activity = null;
		Profilo profilo = (Profilo) host.start(new Intent(host.app, Profilo.class));
		login(profilo, "abbonato", "abbonato1");
		assertEquals("Accesso effettuato", alertMessage(host));
		// the splash loads the newsstand with the login (over https): the subscription's magazine alone
		System.clearProperty(Server.SSO_REQUESTS);
		host.start(new Intent(host.app, SplashScreen.class));
		Edicola edicola = host.waitFor(Edicola.class, 60000);
		assertEquals("https://magazine.example/_sso/mag.php?ctx=device&act=login&",
				System.getProperty(Server.SSO_REQUESTS).replaceAll("&appid.*\n", "&"));
		// With the filter on, the shelf shows only the subscribed MAG.
		assertTrue(host.runUntil(() -> shelf(edicola) == 1, 5000));
		assertEquals("MAG", Edicola.getAvailIssues().getItemsScaffale().get(0).getTestata_id());

		CheckBox filter = profilo.findViewById(R.id.profilo_checklistaEdizioni);
		// The filter starts ticked for the subscriber just logged in.
		assertTrue(filter.isChecked());
		profilo.findViewById(R.id.container_checklistaEdizioni).performClick();
		assertFalse(filter.isChecked());
		assertFalse(ProfiloUtility.isFiltroEnabled(profilo));
		// Unticking stores the setting off and reloads the shelf with all three items.
		assertTrue(host.runUntil(() -> shelf(edicola) == 3, 15000));
		// The profile opened again keeps the filter off.
		Profilo again = (Profilo) host.start(new Intent(host.app, Profilo.class));
		assertFalse(((CheckBox) again.findViewById(R.id.profilo_checklistaEdizioni)).isChecked());
		assertFalse(ProfiloUtility.isFiltroEnabled(again));
		// Ticking again on the first profile screen brings the shelf back to the one subscribed
		// item.
		profilo.findViewById(R.id.container_checklistaEdizioni).performClick();
		assertTrue(host.runUntil(() -> shelf(edicola) == 1, 15000));
	}
}
