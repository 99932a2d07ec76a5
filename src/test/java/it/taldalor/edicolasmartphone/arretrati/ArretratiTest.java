/*
 * Drives the phone newsstand's back-issues section and its offline archive under Robolectric, with
 * a Host that starts activities and can take the stub server down. The online test waits for the
 * back-issues grid to get an adapter, switches testata in the expandable list and opens a cover
 * into LoaderSfoglio. The offline test starts with no catalogue and an empty archive, then seeds
 * archive rows and an issue folder the way the reader does, and restarts the newsstand so it reads
 * them. It then opens and deletes one archived issue. setUp runs before each test so every test
 * starts with the server up and no newsstand left in the shared static field.
 */
package it.taldalor.edicolasmartphone.arretrati;

import static it.taldalor.edicolasmartphone.EdicolaTest.assertOpens;
import static it.taldalor.edicolasmartphone.EdicolaTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import it.taldalor.Host;
import it.taldalor.db.DBArchivio;
import it.taldalor.edicolasmartphone.Edicola;
import it.taldalor.edicolasmartphone.EdicolaTest;
import it.taldalor.models.AvailIssuesArretrati.Issue;
import it.taldalor.sfogliatore.LoaderSfoglio;
import it.taldalor.telnomex.R;

/** Back issues and the archive of downloaded issues, on the phone. */
@RunWith(RobolectricTestRunner.class)
public class ArretratiTest {

	/**
	 * A fresh Host per test, made in setUp; every activity in the test is started through it.
	 */
	private Host host;

	@Before
	public void setUp() {
		host = new Host();
		// Each test starts with the server reachable; the archive test takes it down and puts it
		// back at its end.
		Host.serverDown(false);
		// Clearing the shared static activity keeps a newsstand from an earlier test from being
		// seen by this one.
		it.taldalor.edicola.Edicola.activity = null;
	}

	/**
	 * Builds cover i afresh from the adapter, with no view to recycle, so the caption can be read
	 * without the grid being laid out.
	 */
	private static String caption(GridView grid, int i) {
		View cover = grid.getAdapter().getView(i, null, grid);
		return ((TextView) cover.findViewById(R.id.activity_arretrati_titolo)).getText().toString();
	}

	@Test
	public void backIssuesListEditionsAndOpenOne() {
		Edicola edicola = EdicolaTest.open(host);
		// The asserts below show this tap lands on the back-issues section.
		EdicolaTest.tap(edicola, 2, 1);
		GridView grid = edicola.findViewById(R.id.arretrati_grid);
		// The adapter is set only once the catalogue has loaded, so the test polls for up to 10 s
		// instead of idling once; a timeout fails here rather than with a null adapter below.
		assertTrue(host.runUntil(() -> grid.getAdapter() != null, 10000));
		assertEquals("Arretrati", ((TextView) edicola.findViewById(R.id.txtTestoIssue)).getText().toString());
		// Online, the toolbar's edition picker is enabled; the offline archive below expects it
		// disabled.
		assertTrue(edicola.findViewById(R.id.edicola_toolbar_sceltaedizione).isEnabled());
		assertEquals(2, grid.getAdapter().getCount());
		// Online captions have two lines: the issue, then its subtitle.
		assertEquals("Maggio 2015\nN. 5 - Maggio 2015", caption(grid, 0));

		// the list of testate: the specials' back issues by edition
		ExpandableListView list = edicola.findViewById(R.id.arretrati_expandable);
		// Flat position 1 switches the grid to the second testata, whose one issue is 2014I;
		// position 0 then brings back the first before a cover is opened.
		list.performItemClick(null, 1, 0);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("2014I", ((Issue) grid.getAdapter().getItem(0)).getId());
		list.performItemClick(null, 0, 0);

		grid.getAdapter().getView(0, null, grid).findViewById(R.id.activity_arretrati_immagine).performClick();
		// started waits up to 10 s for LoaderSfoglio, and assertOpens checks it got testata MAG,
		// edition NAZ, issue 201505 and version 1.
		assertOpens(started(host, LoaderSfoglio.class, 10000), "MAG", "NAZ", "201505", "1");
	}

	@Test
	public void archiveOpensOfflineAndDeletes() throws Exception {
		// With no catalogue and the server down, only local data can show.
		Edicola.setAvailIssues(null);
		Host.serverDown(true);
		Edicola edicola = (Edicola) host.start(new Intent(host.app, Edicola.class).putExtra("ONLINE", false));
		GridView grid = edicola.findViewById(R.id.arretrati_grid);
		// nothing downloaded yet
		assertEquals("Non sono presenti numeri in archivio", ((TextView) edicola.findViewById(R.id.archivio_messaggio)).getText().toString());
		assertFalse(edicola.findViewById(R.id.edicola_toolbar_sceltaedizione).isEnabled());

		// what the reader leaves when it opens an issue (Timone.inserisciArchivio)
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DBArchivio.getPathDBConfigurazione(edicola), null, 0);
		for (String[] is : new String[][] { { "201505", "Maggio 2015" }, { "201504", "Aprile 2015" } })
			db.execSQL("INSERT INTO downloadedIssues(testata, testata_descrizione, issue, issue_descrizione, edizione, edizione_descrizione, versione, relayout) VALUES(?, ?, ?, ?, ?, ?, ?, ?)",
					new String[] { "MAG", "La Rivista in Cucina", is[0], is[1], "NAZ", "Nazionale", "1", "0" });
		db.close();
		// Only 201505 gets a folder, laid out as testata/issue/edition/version with one page file;
		// deleting the issue must remove it.
		File folder = new File(edicola.getFilesDir(), "MAG/201505/NAZ/1");
		folder.mkdirs();
		new File(folder, "1.xml").createNewFile();

		// A second newsstand is started because the first read the archive when it was created,
		// before these rows existed.
		edicola = (Edicola) host.start(new Intent(host.app, Edicola.class).putExtra("ONLINE", false));
		GridView archive = edicola.findViewById(R.id.arretrati_grid);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, archive.getAdapter().getCount());
		// Offline captions are only the issue description, unlike the two-line online ones.
		assertEquals("Maggio 2015", caption(archive, 0));
		assertEquals("Aprile 2015", caption(archive, 1));
		// The edition list's first child shows the edition description stored with the rows.
		assertEquals("Nazionale", ((TextView) ((ExpandableListView) edicola.findViewById(R.id.arretrati_expandable)).getExpandableListAdapter()
				.getChildView(0, 0, true, null, archive).findViewById(R.id.itemEdizioni_titolo)).getText().toString());

		View cover = archive.getAdapter().getView(0, null, archive);
		cover.findViewById(R.id.activity_arretrati_immagine).performClick();
		// Opening from the archive needs no server: the loader starts within 1 s with the same
		// four keys.
		assertOpens(started(host, LoaderSfoglio.class, 1000), "MAG", "NAZ", "201505", "1");

		// Delete on the same cover view asks first; only the positive button deletes.
		cover.findViewById(R.id.activity_arretrati_elimina).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the deletion and the grid refresh before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(folder.exists());
		assertFalse(DBArchivio.isInArchivio(edicola, "MAG", "NAZ", "201505", "1", "YOUR_APP_ID"));
		assertEquals(1, archive.getAdapter().getCount());
		assertEquals("Aprile 2015", caption(archive, 0));
		// Puts the server back up; setUp does the same before each test.
		Host.serverDown(false);
	}
}
