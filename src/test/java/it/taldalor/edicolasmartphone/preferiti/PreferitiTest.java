/*
 * Exercises the favourites section of the phone newsstand offline. favourites() resets the
 * database path Timone caches, starts an offline newsstand, writes three rows into the preferiti
 * table and only then taps into the section, so it reads all three. left() lists which art_id
 * values remain, so deletions are checked in the database itself and not only on screen. The first
 * test steps through articles with prev and next, checks the toolbar fits the screen and deletes
 * through the confirm dialog. The second checks that a recycled list row or group header is fully
 * rebound and deletes from the row's own trash icon.
 */
package it.taldalor.edicolasmartphone.preferiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import it.taldalor.Host;
import it.taldalor.db.DBArchivio;
import it.taldalor.edicolasmartphone.Edicola;
import it.taldalor.edicolasmartphone.EdicolaTest;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.telnomex.R;

/** Favourite articles on the phone: read offline, step through them, delete. */
@RunWith(RobolectricTestRunner.class)
public class PreferitiTest {

	/**
	 * Title of the article shown in the reader pane.
	 */
	private static String title(Edicola edicola) {
		return ((TextView) edicola.findViewById(R.id.articolo_txttitolo)).getText().toString();
	}

	/** Three saved articles, two of one issue and one of another (its edition undescribed), and the favourites section opened offline. */
	private static Edicola favourites() throws Exception {
		Host host = new Host();
		// as in a new process: DBPreferiti reaches the database through the path Timone keeps once found
		Field path = Timone.class.getDeclaredField("pathDBConfigurazione");
		path.setAccessible(true);
		path.set(null, "");
		// No catalogue, so the offline start shows only local data.
		Edicola.setAvailIssues(null);
		Edicola edicola = (Edicola) host.start(new Intent(host.app, Edicola.class).putExtra("ONLINE", false));
		// what Articolo leaves when an article is added (DBPreferiti.inserisciPreferito)
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DBArchivio.getPathDBConfigurazione(edicola), null, 0);
		// Each entry is issue, issue description, art_id and title; the two 201505 rows form one
		// group and the 201504 row another.
		String[][] saved = { { "201505", "Maggio 2015", "101", "Primo" }, { "201505", "Maggio 2015", "102", "Secondo" },
				{ "201504", "Aprile 2015", "201", "Terzo" } };
		for (String[] s : saved)
			db.execSQL("INSERT INTO preferiti (issue, issue_descrizione, testata, testata_descrizione, edizione, edizione_descrizione, pagina, art_id, nitf_id, sezione, occhiello, titolo, sottotitolo, firma, testo) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
					new String[] { s[0], s[1], "MAG", "La Rivista in Cucina", "NAZ", s[0].equals("201504") ? "" : "Nazionale",
							s[3].equals("Secondo") ? "null" : "2", s[2], "", s[3].equals("Secondo") ? "null" : "Cucina", "null", s[3],
							"Sottotitolo", "Firma", "Testo" });
		db.close();
		// This tap opens the favourites section.
		EdicolaTest.tap(edicola, 1, 1);
		return edicola;
	}

	/**
	 * Returns the remaining art_id values, ascending and space-separated: "101 102 201" before any
	 * deletion, "" for an empty table.
	 */
	private static String left(Edicola edicola) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DBArchivio.getPathDBConfigurazione(edicola), null, 0);
		Cursor c = db.rawQuery("SELECT art_id FROM preferiti ORDER BY art_id", null);
		StringBuilder ids = new StringBuilder();
		while (c.moveToNext())
			ids.append(c.getString(0)).append(' ');
		c.close();
		db.close();
		return ids.toString().trim();
	}

	@Test
	public void readStepThroughAndDeleteFavourites() throws Exception {
		Edicola edicola = favourites();
		// The first favourite opens at once, with the article body loaded from the bundled asset
		// page.
		assertEquals("Primo", title(edicola));
		assertEquals("file:///android_asset/index_smart.html", shadowOf((WebView) edicola.findViewById(R.id.preferiti_webview)).getLastLoadedUrl());
		// Two nexts go from Primo through Secondo to Terzo, across the boundary between the two
		// issues.
		edicola.findViewById(R.id.article_btn_next).performClick();
		edicola.findViewById(R.id.article_btn_next).performClick();
		assertEquals("Terzo", title(edicola));
		// the section bar shows again after an article without one
		assertEquals(View.VISIBLE, edicola.findViewById(R.id.articolo_container_sezione).getVisibility());
		edicola.findViewById(R.id.article_btn_prev).performClick();
		assertEquals("Secondo", title(edicola));
		assertEquals(View.GONE, edicola.findViewById(R.id.articolo_container_sezione).getVisibility());
		// Back on Terzo, the article the trash below acts on.
		edicola.findViewById(R.id.article_btn_next).performClick();

		// every toolbar button shows on a phone; a finger on the trash asks first, and Annulla keeps the favourite
		View screen = edicola.getWindow().getDecorView();
		// Each button must have a width and end within the decor view's width, so none is pushed
		// off a narrow screen.
		for (int id : new int[] { R.id.article_btn_prev, R.id.article_btn_next, R.id.article_btn_aminus, R.id.article_btn_aplus,
				R.id.article_btn_modifica, R.id.article_btn_elimina }) {
			View button = edicola.findViewById(id);
			int[] xy = new int[2];
			button.getLocationInWindow(xy);
			assertTrue(button.getWidth() > 0 && xy[0] + button.getWidth() <= screen.getWidth());
		}
		Host.touch(edicola, edicola.findViewById(R.id.article_btn_elimina));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("Terzo", title(edicola));
		// Cancel left all three rows in the database.
		assertEquals("101 102 201", left(edicola));
		// OK deletes the last issue's only favourite: the first one opens, and next walks what is left
		Host.touch(edicola, edicola.findViewById(R.id.article_btn_elimina));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the deletion and the list reload.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Primo", title(edicola));
		// With Terzo gone, two nexts from Primo never reach it again.
		edicola.findViewById(R.id.article_btn_next).performClick();
		edicola.findViewById(R.id.article_btn_next).performClick();
		assertEquals("Primo", title(edicola));
		assertEquals("101 102", left(edicola));
		// Removing the 201504 issue's only favourite removes its group, leaving one.
		assertEquals(1, ((ExpandableListView) edicola.findViewById(R.id.preferiti_expandablelist)).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void aRecycledRowShowsAndDeletesItsOwnFavourite() throws Exception {
		Edicola edicola = favourites();
		// The edit button switches to the list, where each row has its own trash icon.
		edicola.findViewById(R.id.article_btn_modifica).performClick();
		ExpandableListView list = edicola.findViewById(R.id.preferiti_expandablelist);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Idling lets the list lay out its rows so getChildAt finds them.
		shadowOf(Looper.getMainLooper()).idle();
		View row = null;
		// Looks for the on-screen row titled Secondo; if several matched, the last would be kept.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView titolo = list.getChildAt(i).findViewById(R.id.preferiti_txtTitolo);
			if (titolo != null && titolo.getText().toString().equals("Secondo"))
				row = list.getChildAt(i);
		}
		// the list hands the second favourite's row (no section, no page) back for the first one, as it does when it recycles rows
		row = adapter.getChildView(0, 0, false, row, list);
		TextView sezione = row.findViewById(R.id.preferiti_txtSezione);
		assertEquals(View.VISIBLE, sezione.getVisibility());
		assertEquals("Cucina", sezione.getText().toString());
		TextView pagina = row.findViewById(R.id.preferiti_txtnPagina);
		assertEquals(View.VISIBLE, pagina.getVisibility());
		assertEquals("Pagina 2", pagina.getText().toString());
		// and the second issue's header (no edition description) back for the first issue's
		View header = adapter.getGroupView(0, true, adapter.getGroupView(1, true, null, list), list);
		// Group 0 has the description Nazionale, so its edition line must be visible again.
		assertEquals(View.VISIBLE, header.findViewById(R.id.preferiti_txt_edizione).getVisibility());
		// The trash on the rebound row must delete Primo (101), not Secondo, which shows its click
		// handler was rebound with the row.
		row.findViewById(R.id.article_cestino).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("102 201", left(edicola));
	}
}
