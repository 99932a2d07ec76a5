/*
 * Tests the favourites screen (Preferiti). Saved articles are listed under their issue, the
 * selected one is read in a WebView, and the tests step through the list, resize text and delete
 * from row trash icons or the toolbar. Before each test a new newsstand is started offline. salva
 * then downloads an issue and stars its articles in the database, and tapPreferiti opens the
 * screen from the newsstand's icon. rows and trash read only the ExpandableListView's attached
 * children, so they see exactly the rows currently laid out.
 */
package it.taldalor.edicola.preferiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import it.taldalor.Host;
import it.taldalor.edicola.Edicola;
import it.taldalor.edicola.arretratiarchivio.ArretratiArchivioTest;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.telnomex.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class PreferitiTest {

	private Host host;
	private Edicola edicola;

	@Before
	public void newsstand() throws Exception {
		// Host, database path, catalogue and newsstand are all set fresh here, so no test sees
		// favourites or issues from another.
		host = new Host();
		// Timone keeps the database path of the process it ran in; each test is a new device.
		Field path = Timone.class.getDeclaredField("pathDBConfigurazione");
		path.setAccessible(true);
		path.set(null, "");
		// The catalogue is static on Edicola; clearing it keeps an earlier test's catalogue out of
		// this newsstand.
		Edicola.setAvailIssues(null);
		// ONLINE false starts the newsstand without asking the server for its catalogue.
		edicola = (Edicola) host.start(new Intent(host.app, Edicola.class).putExtra("ONLINE", false));
	}

	@Test
	public void favouritesListSavedArticlesByIssueAndOpenWithTheirTextStepAndResize() throws Exception {
		// Two issues: 201505 with articles 101 and 102, and 201504 with 103.
		salva("201505", "101", "102");
		salva("201504", "103");
		Preferiti preferiti = tapPreferiti();
		// The newer issue, Maggio, is listed before Aprile, and each group's articles follow their
		// group row.
		assertEquals(List.of("La Rivista in Cucina|Nazionale|Maggio 2015", "Pasta al pomodoro", "Torta di mele",
				"La Rivista in Cucina|Nazionale|Aprile 2015", "Crema pasticcera"), rows(preferiti));
		// With nothing tapped, the first favourite is the one shown.
		assertEquals("Pasta al pomodoro", text(preferiti, R.id.articolo_txttitolo));
		assertEquals("Pronta in venti minuti", text(preferiti, R.id.articolo_txtsottotitolo));
		WebView web = (WebView) preferiti.findViewById(R.id.preferiti_webview);
		// Only index.html is loaded at first. The article's text arrives after onPageFinished,
		// which is called by hand because Robolectric's WebView runs no page.
		assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/index.html");
		String setTesti = shadowOf(web).getLastLoadedUrl();
		// The setTesti call carries the body text, then the author and the current text size 18.
		assertTrue(setTesti, setTesti.startsWith("javascript:setTesti('<p>Si cuoce la pasta in acqua salata"));
		assertTrue(setTesti, setTesti.endsWith("', 'Redazione', '18')"));

		// Two steps from Pasta al pomodoro pass Torta di mele and cross into the Aprile group:
		// stepping runs through groups.
		tap(preferiti, R.id.article_btn_next);
		tap(preferiti, R.id.article_btn_next);
		assertEquals("Crema pasticcera", text(preferiti, R.id.articolo_txttitolo));
		tap(preferiti, R.id.article_btn_prev);
		assertEquals("Torta di mele", text(preferiti, R.id.articolo_txttitolo));

		// One tap on A+ takes the size from 18 to 21. It sends increaseTextSize('21') and stores
		// 21 as ART_TEXT.
		tap(preferiti, R.id.article_btn_aplus);
		assertEquals("javascript:increaseTextSize('21')", shadowOf(web).getLastLoadedUrl());
		assertEquals(21, preferiti.getSharedPreferences(preferiti.getPackageName(), Context.MODE_PRIVATE).getInt("ART_TEXT", 0));
	}

	@Test
	public void favouritesAreDeletedFromTheirRowsTrashIconsAndFromTheToolbarOnceConfirmed() throws Exception {
		// Here Maggio holds only 101 (Pasta al pomodoro), while Aprile holds 102 and 103.
		salva("201505", "101");
		salva("201504", "102", "103");
		// The first favourite has no section and no page, and its issue no description.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Timone.getPathDBConfigurazione(edicola), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("UPDATE preferiti SET sezione = 'null', pagina = 'null', issue_descrizione = '' WHERE issue = '201505'");
		db.close();
		Preferiti preferiti = tapPreferiti();
		// The section container is hidden for a favourite without a section and comes back for the
		// next one, which has one.
		assertEquals(View.GONE, preferiti.findViewById(R.id.articolo_container_sezione).getVisibility());
		tap(preferiti, R.id.article_btn_next);
		assertEquals(View.VISIBLE, preferiti.findViewById(R.id.articolo_container_sezione).getVisibility());
		// Edit mode makes the trash icons show; trash asserts they are visible.
		tap(preferiti, R.id.article_btn_modifica);
		// Deleting the only favourite of Maggio removes its group as well.
		trash(preferiti, "Pasta al pomodoro");
		assertEquals(List.of("La Rivista in Cucina|Nazionale|Aprile 2015", "Torta di mele", "Crema pasticcera"), rows(preferiti));
		// The rows that moved up show their issue, section and page.
		ExpandableListView list = (ExpandableListView) preferiti.findViewById(R.id.preferiti_expandablelist);
		// Row views are reused after the deletion, so these checks confirm that hidden fields from
		// the removed favourite do not stay hidden.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.preferiti_txt_issue).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.preferiti_txtSezione).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.preferiti_txtnPagina).getVisibility());
		// The rows moved up with their issue gone: each trash icon deletes the row it is on.
		trash(preferiti, "Crema pasticcera");
		assertEquals(List.of("La Rivista in Cucina|Nazionale|Aprile 2015", "Torta di mele"), rows(preferiti));
		// Deleting Crema pasticcera moves the display to Torta di mele. Next then stays on it, as
		// it is the only favourite left.
		assertEquals("Torta di mele", text(preferiti, R.id.articolo_txttitolo));
		tap(preferiti, R.id.article_btn_next);
		assertEquals("Torta di mele", text(preferiti, R.id.articolo_txttitolo));

		// The toolbar delete asks for confirmation first; the 100 ms run lets the deletion and the
		// redraw happen.
		tap(preferiti, R.id.article_btn_elimina);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runUntil(() -> false, 100);
		// With no favourites left, the error view is shown and the database has no header rows.
		assertEquals(View.VISIBLE, preferiti.findViewById(R.id.articolo_txterrore).getVisibility());
		assertEquals(0, DBPreferiti.caricaHeaderPreferiti(preferiti).size());
	}

	// Rule: deleting the last favourite of the last issue moves on to the first one.

	@Test
	public void deletingTheLastFavouriteOfTheLastIssueShowsTheFirstOne() throws Exception {
		salva("201505", "101");
		salva("201504", "103");
		Preferiti preferiti = tapPreferiti();
		ExpandableListView list = (ExpandableListView) preferiti.findViewById(R.id.preferiti_expandablelist);
		// Flat position 3 is Crema pasticcera: 0 is the Maggio group, 1 is Pasta al pomodoro, 2 is
		// the Aprile group.
		list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
		assertEquals("Crema pasticcera", text(preferiti, R.id.articolo_txttitolo));

		tap(preferiti, R.id.article_btn_elimina);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runUntil(() -> false, 100);
		// The Aprile group goes with its last favourite, and the display wraps to Pasta al
		// pomodoro.
		assertEquals(List.of("La Rivista in Cucina|Nazionale|Maggio 2015", "Pasta al pomodoro"), rows(preferiti));
		assertEquals("Pasta al pomodoro", text(preferiti, R.id.articolo_txttitolo));
	}

	/** Downloads the issue as the reader does and stars its articles as the reader's star does (DBPreferiti.inserisciPreferito). */
	private void salva(String issue, String... articoli) throws Exception {
		// inserisciPreferito returning false fails the test at once, so a favourite that was not
		// stored never reaches the screen checks.
		ArretratiArchivioTest.scarica(edicola, "MAG", issue, "NAZ");
		for (String articolo : articoli)
			assertTrue(DBPreferiti.inserisciPreferito(edicola, articolo));
	}

	private Preferiti tapPreferiti() {
		edicola.findViewById(R.id.edicola_icon_preferiti).performClick();
		// Waits up to 5 s for the screen, then runs the looper 100 ms so the list is filled before
		// it is read.
		Preferiti preferiti = host.waitFor(Preferiti.class, 5000);
		assertNotNull(preferiti);
		host.runUntil(() -> false, 100);
		return preferiti;
	}

	private void tap(Preferiti preferiti, int id) {
		preferiti.findViewById(id).performClick();
		// A 50 ms run after each tap lets the click's posted work finish.
		host.runUntil(() -> false, 50);
	}

	/** Taps the trash icon of the row that shows titolo. */
	private void trash(Preferiti preferiti, String titolo) {
		ExpandableListView list = (ExpandableListView) preferiti.findViewById(R.id.preferiti_expandablelist);
		// Group rows have no trash icon and are skipped. If no attached row shows titolo, the loop
		// ends in an AssertionError.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.findViewById(R.id.article_cestino) != null && titolo.equals(text(row, R.id.preferiti_txtTitolo))) {
				assertEquals(View.VISIBLE, row.findViewById(R.id.article_cestino).getVisibility());
				row.findViewById(R.id.article_cestino).performClick();
				host.runUntil(() -> false, 100);
				return;
			}
		}
		throw new AssertionError("no row " + titolo);
	}

	/** The list as shown: a group as testata|edizione|issue, a child as its title. */
	private List<String> rows(Preferiti preferiti) {
		ExpandableListView list = (ExpandableListView) preferiti.findViewById(R.id.preferiti_expandablelist);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Only child rows carry a title view; a group row is read as testata|edizione|issue.
			rows.add(row.findViewById(R.id.preferiti_txtTitolo) != null ? text(row, R.id.preferiti_txtTitolo)
					: text(row, R.id.preferiti_txt_testata) + "|" + text(row, R.id.preferiti_txt_edizione) + "|" + text(row, R.id.preferiti_txt_issue));
		}
		return rows;
	}

	private static String text(Object parent, int id) {
		// Accepts either a View or a Preferiti; any other type throws ClassCastException.
		View view = parent instanceof View ? ((View) parent).findViewById(id) : ((Preferiti) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}
}
