/*
 * Robolectric tests, on a large landscape screen, of what a cover tap on the newsstand leads to:
 * the reader (LoaderSfoglio) when the server opens the issue, or Paywall when it does not. They
 * also cover how a purchase, a restore or the server's answer changes that outcome. Each test
 * opens the newsstand through NewsstandSteps and waits for started Intents with nextStarted
 * instead of letting screens start themselves. Paywall is created by hand from the captured
 * Intent. Granted purchases, the Amazon pass-through, Build.MANUFACTURER and the server-down
 * switch are static, so reset puts all four back after every test.
 */
package it.taldalor.edicola.paywall;

import static it.taldalor.edicola.NewsstandSteps.auth;
import static it.taldalor.edicola.NewsstandSteps.clickAlert;
import static it.taldalor.edicola.NewsstandSteps.cover;
import static it.taldalor.edicola.NewsstandSteps.nextStarted;
import static it.taldalor.edicola.NewsstandSteps.openNewsstand;
import static it.taldalor.edicola.NewsstandSteps.sso;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import it.taldalor.Host;
import it.taldalor.amazon.AmazonPayment;
import it.taldalor.edicola.Edicola;
import it.taldalor.kaboto.KabotoHandler;
import it.taldalor.kaboto.response.KabotoPurchase;
import it.taldalor.profilo.ProfiloSSO;
import it.taldalor.sfogliatore.LoaderSfoglio;
import it.taldalor.telnomex.R;
import it.taldalor.utility.network.NetworkUtility;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class PaywallTest {

	/**
	 * Read when the test instance is built, before any test overrides it, so reset can restore the
	 * device's real value after the Amazon test.
	 */
	private final String manufacturer = Build.MANUFACTURER;

	/**
	 * Runs after every test, even a failing one, because each of these switches is static and
	 * would otherwise carry into the next test in the same JVM.
	 */
	@After
	public void reset() {
		UnpaidBillingService.revokePurchases();
		AmazonPayment.letPurchasesThrough(false);
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
		Host.serverDown(false);
	}

	/**
	 * Fails on null first, so a timed-out nextStarted shows as a missing Intent rather than a
	 * NullPointerException. The version is always expected to be "1".
	 */
	static void assertOpensReader(Intent reader, String testata, String edizione, String issue) {
		assertNotNull(reader);
		assertEquals(testata, reader.getStringExtra("testata"));
		assertEquals(edizione, reader.getStringExtra("edizione"));
		assertEquals(issue, reader.getStringExtra("issue"));
		assertEquals("1", reader.getStringExtra("versione"));
	}

	@Test
	public void subscriberOpensAnIssueOfTheSubscription() {
		Host host = new Host();
		Edicola edicola = openNewsstand(host);
		// bind returns an Object[] whose element 0 is the outcome: "OK" here, "KO" with the
		// message at index 1, or "ERR" when the server is down, as the credentials test shows.
		assertEquals("OK", sso(edicola).bind(edicola, "abbonato", "abbonato1")[0]);

		cover(edicola, "Giugno 2015").performClick();
		// 15000 ms is the longest wait for the start. The newsstand finishing afterwards shows it
		// hands over to the reader.
		assertOpensReader(nextStarted(host, LoaderSfoglio.class, 15000), "MAG", "NAZ", "201506");
		assertTrue(edicola.isFinishing());
	}

	@Test
	public void paywallListsServerProductsAndOnlyAPurchaseTheBillingOwnsOpensTheIssue() {
		Host host = new Host();
		Edicola edicola = openNewsstand(host);
		cover(edicola, "Giugno 2015").performClick();
		Intent paywallIntent = nextStarted(host, Paywall.class, 15000);
		assertNotNull(paywallIntent);
		// The app's own start is only recorded, so host.start is what actually creates the Paywall
		// from that Intent.
		Paywall paywall = (Paywall) host.start(paywallIntent);
		ListView list = paywall.findViewById(R.id.paywall_list);
		ListAdapter rows = list.getAdapter();
		// The server's offer gives two rows: the single issue first, then the 12-month
		// subscription.
		assertEquals(2, rows.getCount());
		assertTrue(text(rows, 0, list).startsWith("Numero singolo"));
		assertTrue(text(rows, 1, list).startsWith("Abbonamento 12 mesi"));

		// Unpaid: the billing service gives no buy screen, nothing is sent, the issue stays closed.
		rows.getView(0, null, list).performClick();
		// The condition is never true, so this just runs the looper for the full 1500 ms, giving
		// any late purchase flow time to appear.
		host.runUntil(() -> false, 1500);
		assertFalse(paywall.isFinishing());
		// auth asks the server whether 201506 is open for this device; false shows that no receipt
		// reached it.
		assertFalse(auth(edicola, "201506"));

		// The billing service owns the product: its receipt goes to the server, which opens the issue.
		UnpaidBillingService.grantPurchase("mag_201506", "inapp");
		rows.getView(0, null, list).performClick();
		// clickAlert presses the given button and returns the alert's message.
		assertEquals("Acquisto completato con successo", clickAlert(host, DialogInterface.BUTTON_POSITIVE));
		assertTrue(host.runUntil(paywall::isFinishing, 5000));
		assertEquals(Activity.RESULT_OK, shadowOf(paywall).getResultCode());
		// Robolectric does not deliver the result by itself. receiveResult hands Paywall's code
		// and Intent to the newsstand, which must then start the reader.
		shadowOf(edicola).receiveResult(paywallIntent, Activity.RESULT_OK, shadowOf(paywall).getResultIntent());
		assertOpensReader(nextStarted(host, LoaderSfoglio.class, 15000), "MAG", "NAZ", "201506");
	}

	/**
	 * Builds a fresh row view for the position instead of reading a laid-out child, so it works
	 * before the list has been measured.
	 */
	static String text(ListAdapter rows, int position, ListView list) {
		return ((TextView) rows.getView(position, null, list).findViewById(R.id.activity_paywall_item)).getText().toString();
	}

	@Test
	public void serverRefusesWrongCredentialsUnpaidIssuesAndForgedReceipts() throws Exception {
		Host host = new Host();
		Edicola edicola = openNewsstand(host);
		ProfiloSSO sso = sso(edicola);

		// A valid user with another user's password gives "KO" plus the server's message. With the
		// server switched off, the same call gives "ERR".
		Object[] bind = sso.bind(edicola, "lettore", "abbonato1");
		assertEquals("KO", bind[0]);
		assertEquals("Username o password errati", bind[1]);
		Host.serverDown(true);
		assertEquals("ERR", sso.bind(edicola, "lettore", "lettore1")[0]);
		Host.serverDown(false);

		// 201505 is already open for this device. 201504 is not, so authorization returns at index
		// 2 the JSON offer under result.data.google.
		assertTrue(auth(edicola, "201505"));
		Object[] paid = sso.authorization("MAG", "NAZ", "201504", "", "");
		JSONObject google = ((JSONObject) paid[2]).getJSONObject("result").getJSONObject("data").getJSONObject("google");
		// The one-shot product comes first and is marked one-shot, followed by the subscriptions.
		Vector<PayItem> items = PayItem.getList(google, "MAG_201504_NAZ");
		assertEquals("mag_201504", items.get(0).getProductid());
		assertTrue(items.get(0).isOneShot());
		assertEquals("mag_sub_12m", items.get(1).getProductid());
		assertFalse(items.get(1).isOneShot());
		// An offer of subscriptions alone, without the one-shot key, lists them.
		google.remove("oneshot");
		assertEquals("mag_sub_12m", PayItem.getList(google, "MAG_201504_NAZ").get(0).getProductid());

		// Builds the purchase parameters for mag_201504 with receipt data "{}". Swapping productid
		// afterwards leaves the signature no longer matching, so the server answers "Firma non
		// valida" and 201504 stays closed.
		HashMap<String, String> receipt = KabotoHandler.getParamsBuy(edicola, "mag_201504", "", "{}", false);
		receipt.put("productid", "mag_sub_12m");
		// Posted straight to the SSO endpoint, without going through Paywall.
		KabotoPurchase answer = (KabotoPurchase) new KabotoPurchase().parse(
				NetworkUtility.post("https://sso.example/_sso/mag.php", receipt));
		assertFalse(answer.isResponseOk());
		assertEquals("Firma non valida", answer.getMsg());
		assertFalse(auth(edicola, "201504"));
	}

	@Test
	public void onAmazonDevicesTheRestorePromptAndThePaywallGoThroughAmazonPayment() {
		// Set before the newsstand opens so the app takes its Amazon branch from the start; reset
		// restores the real value.
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
		Host host = new Host();
		Edicola edicola = openNewsstand(host);
		assertEquals("Vuoi ripristinare i tuoi abbonamenti?", clickAlert(host, DialogInterface.BUTTON_POSITIVE));
		// Reading with default true means that only a stored false passes, so accepting the prompt
		// must have written RESTORE=false.
		assertFalse(edicola.getSharedPreferences(edicola.getPackageName(), 0).getBoolean("RESTORE", true));

		// Unpaid: the Amazon row closes the paywall and nothing follows.
		cover(edicola, "Giugno 2015").performClick();
		Paywall paywall = (Paywall) host.start(nextStarted(host, Paywall.class, 15000));
		ListView list = paywall.findViewById(R.id.paywall_list);
		list.getAdapter().getView(0, null, list).performClick();
		assertTrue(paywall.isFinishing());
		// No second Paywall within 1500 ms: an unpaid Amazon row only closes the screen.
		assertNull(nextStarted(host, Paywall.class, 1500));

		// A purchase let through comes back to the newsstand, which asks the server for the issue again:
		// no receipt of it reached the server, so the paywall shows again.
		AmazonPayment.letPurchasesThrough(true);
		cover(edicola, "Giugno 2015").performClick();
		paywall = (Paywall) host.start(nextStarted(host, Paywall.class, 15000));
		list = paywall.findViewById(R.id.paywall_list);
		list.getAdapter().getView(0, null, list).performClick();
		// A second Paywall Intent for the same issue shows the newsstand asked the server again
		// after the purchase and was refused.
		Intent again = nextStarted(host, Paywall.class, 15000);
		assertNotNull(again);
		assertEquals("201506", again.getStringExtra("issue"));
	}
}
