/*
 * Holds helpers shared by the tablet newsstand's tests, all driving a Host. They open the
 * newsstand with the splash's catalogue and ask the SSO server directly whether an issue is
 * authorised. They read or answer the alert that is showing, skipping progress alerts, and find an
 * issue's cover in the pager. nextStarted runs the main looper until the app asks for an activity
 * of a given class, starting every other activity asked for on the way.
 */
package it.taldalor.edicola;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import it.taldalor.Host;
import it.taldalor.profilo.ProfiloSSO;
import it.taldalor.telnomex.R;
import it.taldalor.telnomex.SplashScreen;
import it.taldalor.utility.UUIDHandler;
import it.taldalor.utility.Utility;

/** Steps of the tablet newsstand's tests, taken as a person and the device take them. */
public class NewsstandSteps {

	/** The tablet newsstand, reached as the splash reaches it. */
	public static Edicola openNewsstand(Host host) {
		// The SplashScreen is built without running its lifecycle, so its onCreate does not run;
		// it is passed to initIssues as the activity that call takes.
		Edicola.setAvailIssues(SplashScreen.initIssues(Robolectric.buildActivity(SplashScreen.class).get()));
		return (Edicola) host.start(new Intent(host.app, Edicola.class).putExtra("ONLINE", true));
	}

	/** The SSO client as Edicola builds it for the auth of an issue. */
	public static ProfiloSSO sso(Activity activity) {
		return new ProfiloSSO("http://magazine.example/_sso/mag.php", "Android", "it.telnomex.cottoemangiatoandr",
				Utility.getAppVersion(activity), UUIDHandler.getIdentifier(activity));
	}

	/** Whether the server lets this device open the issue of MAG NAZ. */
	public static boolean auth(Activity activity, String issue) {
		try {
			// The two trailing arguments are empty strings; result[2] holds the server's JSON,
			// which is read along result.data.auth.
			Object[] result = sso(activity).authorization("MAG", "NAZ", issue, "", "");
			return ((JSONObject) result[2]).getJSONObject("result").getJSONObject("data").getBoolean("auth");
		} catch (JSONException e) {
			// A malformed answer fails the test as an assertion rather than as a checked
			// exception.
			throw new AssertionError(e);
		}
	}

	/** Runs the looper until an alert with a message other than a progress one shows; dismisses it, returns its message. */
	public static String alertMessage(Host host) {
		assertTrue(host.runUntil(() -> message() != null, 20000));
		String message = message();
		// Once dismissed, the dialog stays the latest one but no longer shows, so message()
		// returns null and a later call waits for a new alert.
		ShadowDialog.getLatestDialog().dismiss();
		return message;
	}

	private static String message() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (!(dialog instanceof AlertDialog) || !dialog.isShowing())
			return null;
		CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
		// Returns null while the latest dialog is not a showing AlertDialog, has no message, or
		// has a whole message matching one of the two progress texts.
		return message == null || message.toString().matches("Richiesta in corso|Caricamento...") ? null : message.toString();
	}

	/** Taps a button (DialogInterface.BUTTON_...) of the alert that shows; returns its message. */
	public static String clickAlert(Host host, int which) {
		assertTrue(host.runUntil(() -> message() != null, 20000));
		String message = message();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		return message;
	}

	/** The cover in the newsstand's issue pager of the issue with that description. */
	public static View cover(Edicola edicola, String issueDescription) {
		ViewGroup pager = edicola.findViewById(R.id.edicola_pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// contentEquals compares against the TextView's CharSequence without converting it.
			if (issueDescription.contentEquals(((TextView) page.findViewById(R.id.txt_issue_descrizione)).getText()))
				return page.findViewById(R.id.itempager_container_cover);
		}
		throw new AssertionError("no cover of " + issueDescription);
	}

	/**
	 * Runs the main looper, starting what the app asks for, until it asks for an activity of class cls,
	 * which is not started; returns that intent, or null after ms.
	 */
	public static Intent nextStarted(Host host, Class<?> cls, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// Each pass idles the looper and then drains every queued start. A request for cls is
			// returned without being started; any other request, even one with no component, goes
			// to host.start so the flow continues.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(host.app).getNextStartedActivity()) != null) {
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
					return intent;
				host.start(intent);
			}
			try {
				// Sleeps 20 ms between passes; an interrupt ends the wait with null, just as a
				// timeout does.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return null;
			}
		}
		return null;
	}
}
