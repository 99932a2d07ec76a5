/*
 * Robolectric tests of the reader's search panel on the issue that OpenIssue.mag201505 opens. The
 * search helper opens the panel, types a query, runs it and hands back the result list. The tests
 * then check the rows, the position the reader scrolls to when a row is tapped, and the dialog
 * shown when nothing matches.
 */
package it.taldalor.sfogliatore.flipper.funzioni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import it.taldalor.Host;
import it.taldalor.sfogliatore.OpenIssue;
import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.telnomex.R;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@After
	public void leaveReader() {
		// JUnit runs this after every test, also after a failed one, so the next test does not
		// start inside this test's reader.
		OpenIssue.leave();
	}

	/** Opens the search, types text and taps the search button; the list of results. */
	private static ListView search(Host host, Sfogliatore s, String text) {
		s.findViewById(R.id.btn_search).performClick();
		// The query is typed only after the panel's button is tapped and its animations are ended.
		OpenIssue.endAnimations(s.getWindow().getDecorView());
		host.runUntil(() -> true, 0);
		((EditText) s.findViewById(R.id.search_text_search)).setText(text);
		s.findViewById(R.id.search_btn_search).performClick();
		return (ListView) s.findViewById(R.id.search_listview);
	}

	@Test
	public void resultOpensItsPage() {
		Host host = new Host();
		Sfogliatore s = OpenIssue.mag201505(host);
		ListView results = search(host, s, "pomodoro");
		// "pomodoro" matches exactly one article of this issue, titled "Pasta al pomodoro", on
		// page 2.
		assertEquals(1, results.getAdapter().getCount());
		View row = results.getAdapter().getView(0, null, results);
		assertEquals("Pasta al pomodoro", ((TextView) row.findViewById(R.id.ris_titolo)).getText().toString());
		assertEquals("Pagina 2", ((TextView) row.findViewById(R.id.ris_nPagina)).getText().toString());
		results.performItemClick(row, 0, 0);
		// The position checked is 1 although the row shows "Pagina 2".
		assertTrue(OpenIssue.scrollsTo(host, 1));
	}

	@Test
	public void searchWithNoResultSaysSo() {
		Host host = new Host();
		Sfogliatore s = OpenIssue.mag201505(host);
		ListView results = search(host, s, "cioccolato");
		// With no match the list gets no adapter at all, not an empty one, and the message comes
		// in an alert dialog.
		assertNull(results.getAdapter());
		assertEquals("Nessun risultato trovato.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	@Config(qualifiers = "land")
	public void resultOnTheCoverOpensTheFirstSpreadInLandscape() {
		Host host = new Host();
		Sfogliatore s = OpenIssue.mag201505(host);
		// The reader is first moved to position 1 so that the later move back to position 0 can be
		// seen.
		assertTrue(OpenIssue.turnTo(host, 1));
		ListView results = search(host, s, "numero");
		// The first row for "numero" is the one on the cover, as the test's name says.
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		assertTrue(OpenIssue.scrollsTo(host, 0));
	}
}
