package it.taldalor.edicola.profilo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import it.taldalor.Host;
import it.taldalor.edicola.Edicola;
import it.taldalor.models.AvailIssuesScaffale;
import it.taldalor.telnomex.R;
import it.taldalor.telnomex.SplashScreen;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ProfiloTest {

	/** The tablet newsstand, reached as the splash reaches it. */
	static Edicola openNewsstand(Host host) {
		Edicola.setAvailIssues(SplashScreen.initIssues(Robolectric.buildActivity(SplashScreen.class).get()));
		return (Edicola) host.start(new Intent(host.app, Edicola.class).putExtra("ONLINE", true));
	}

	/** Runs the looper until an alert with a message is shown; returns its message. */
	static String alertMessage(Host host) {
		host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage() != null
				&& !"Richiesta in corso".contentEquals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()), 15000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
		dialog.dismiss();
		return message.toString();
	}

	static void login(Host host, Profilo profilo, String user, String password) {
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

		login(host, profilo, "lettore", "sbagliata");
		assertEquals("Username o password errati", alertMessage(host));
		assertEquals("Login", login.getText().toString());

		AvailIssuesScaffale before = Edicola.getAvailIssues();
		login(host, profilo, "lettore", "lettore1");
		assertEquals("Accesso effettuato", alertMessage(host));
		assertEquals("Logout", login.getText().toString());
		assertEquals("Stato: Attivo", ((TextView) profilo.findViewById(R.id.profilo_textstato)).getText().toString());
		AvailIssuesScaffale afterLogin = Edicola.getAvailIssues();
		assertNotSame(before, afterLogin);

		profilo.findViewById(R.id.container_login).performClick();
		assertTrue(host.runUntil(() -> "Login".contentEquals(login.getText()), 15000));
		assertNotSame(afterLogin, Edicola.getAvailIssues());
	}
}
