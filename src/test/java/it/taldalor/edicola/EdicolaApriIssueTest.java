/*
 * Each test starts the online tablet newsstand with the catalogue that SplashScreen.initIssues
 * returns, taps an issue's cover by its description, and inspects the next activity the app asks
 * for. The authorised issue leads to LoaderSfoglio with its magazine, edition, issue and version.
 * The refused issue leads to Paywall with the server's products. An issue with a row in the
 * archive database reaches the reader even with the server down. The server's state is set through
 * a static call on Host and is restored after every test.
 */
package it.taldalor.edicola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import it.taldalor.Host;
import it.taldalor.db.DBArchivio;
import it.taldalor.edicola.paywall.PayItem;
import it.taldalor.edicola.paywall.Paywall;
import it.taldalor.sfogliatore.LoaderSfoglio;
import it.taldalor.telnomex.R;
import it.taldalor.telnomex.SplashScreen;

/** A tap on an issue's cover in the tablet newsstand: the archive, then the server's authorisation, decide. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class EdicolaApriIssueTest {

	private Host host;
	private Edicola edicola;

	@Before
	public void setUp() {
		host = new Host();
		// The catalogue is stored through Edicola's static setter before the activity starts, as
		// the splash would leave it.
		Edicola.setAvailIssues(SplashScreen.initIssues(Robolectric.buildActivity(Activity.class).get()));
		edicola = (Edicola) host.start(new Intent(host.app, Edicola.class).putExtra("ONLINE", true));
	}

	@After
	public void tearDown() {
		Host.serverDown(false);
	}

	/** Taps the cover that the pager shows for the issue described so. */
	private void tapCover(String issueDescription) {
		ViewGroup pager = edicola.findViewById(R.id.edicola_pager);
		// Only the pages the pager has built as children are searched; if none matches, the test
		// fails.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (((TextView) page.findViewById(R.id.txt_issue_descrizione)).getText().toString().equals(issueDescription)) {
				page.findViewById(R.id.itempager_container_cover).performClick();
				return;
			}
		}
		fail("no cover for " + issueDescription);
	}

	/** The next activity that the app asks for, without starting it. */
	private Intent nextStarted() throws InterruptedException {
		// Idles the main looper and sleeps 20 ms between checks, at most 500 times (about 10 s).
		// Peek leaves the intent queued for the get that follows.
		for (int i = 0; i < 500 && shadowOf(host.app).peekNextStartedActivity() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Intent intent = shadowOf(host.app).getNextStartedActivity();
		// A null here means no activity was asked for within the wait.
		assertNotNull(intent);
		return intent;
	}

	@Test
	public void authorisedCoverOpensLoader() throws Exception {
		tapCover("Maggio 2015");
		Intent intent = nextStarted();
		assertEquals(LoaderSfoglio.class.getName(), intent.getComponent().getClassName());
		assertEquals("MAG", intent.getStringExtra("testata"));
		assertEquals("NAZ", intent.getStringExtra("edizione"));
		assertEquals("201505", intent.getStringExtra("issue"));
		assertEquals("1", intent.getStringExtra("versione"));
		// The newsstand finishes itself once it has handed the issue to the reader.
		assertTrue(edicola.isFinishing());
	}

	@Test
	public void refusedCoverOpensPaywallWithServerProducts() throws Exception {
		tapCover("Giugno 2015");
		Intent intent = nextStarted();
		assertEquals(Paywall.class.getName(), intent.getComponent().getClassName());
		assertEquals("201506", intent.getStringExtra("issue"));
		List<String> products = new ArrayList<>();
		for (PayItem item : Paywall.getPayItems())
			products.add(item.getProductid() + " " + item.getPrice());
		// Each product becomes its id and its price joined by a space, in the order Paywall holds
		// them.
		assertEquals(List.of("mag_201506 2,99 €", "mag_sub_12m 24,99 €"), products);
	}

	@Test
	public void downloadedCoverOpensWithoutServer() throws Exception {
		// Flags 0 open the database read-write; the row marks issue 201506 as downloaded using
		// only its key columns.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DBArchivio.getPathDBConfigurazione(edicola), null, 0);
		db.execSQL("INSERT INTO downloadedIssues(testata, issue, edizione, versione) VALUES(?, ?, ?, ?)",
				new String[] {"MAG", "201506", "NAZ", "1"});
		db.close();
		Host.serverDown(true);
		tapCover("Giugno 2015");
		// The intent is taken at once, without idling the looper: with the row present, the reader
		// is asked for within the click itself.
		Intent intent = shadowOf(host.app).getNextStartedActivity();
		assertEquals(LoaderSfoglio.class.getName(), intent.getComponent().getClassName());
		assertEquals("201506", intent.getStringExtra("issue"));
	}
}
