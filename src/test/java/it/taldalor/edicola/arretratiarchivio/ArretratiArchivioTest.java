/*
 * Drives the back-issues and archive activity reached from the tablet newsstand's archive icon.
 * Its pager has two pages, found by their content rather than by index: page 0 lists the server's
 * back issues and page 1 the issues downloaded on the device. scarica puts an issue on the device
 * as the reader would, downloading its files and writing its database row, so the archive page has
 * something to show. The server must be up while scarica runs and may be taken down afterwards.
 * Each test builds a new Host, and the server is brought back up after it.
 */
package it.taldalor.edicola.arretratiarchivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;

import it.taldalor.Host;
import it.taldalor.db.DBArchivio;
import it.taldalor.edicola.Edicola;
import it.taldalor.edicola.paywall.Paywall;
import it.taldalor.sfogliatore.LoaderSfoglio;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.telnomex.R;
import it.taldalor.telnomex.SplashScreen;
import it.taldalor.utility.FileUtility;
import it.taldalor.utility.Utility;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ArretratiArchivioTest {

	private Host host;

	@Before
	public void startHost() {
		host = new Host();
	}

	@After
	public void serverUp() {
		// The server's state is shared across tests through Host, so a test that took it down
		// cannot leave it down for the next one.
		Host.serverDown(false);
	}

	@Test
	public void backIssuesListTheServersIssuesWithCoversAndOpenOneLikeTheNewsstand() {
		ArretratiArchivio archivio = tapArchivio(newsstand(true));
		GridView grid = grid(archivio, 0);
		// Waits up to 15 s for both back issues to appear and for the second one's cover to hold a
		// bitmap.
		assertTrue(host.runUntil(() -> grid.getChildCount() == 2 && cover(grid, 1) != null, 15000));
		// A back issue's caption is its description, a newline, and then its second line from the
		// server.
		assertEquals("Maggio 2015\nN. 5 - Maggio 2015", caption(grid, 0));
		assertEquals("Aprile 2015\nN. 4 - Aprile 2015", caption(grid, 1));
		// Back issues from the server offer no delete button.
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.activity_arretrati_elimina).getVisibility());

		grid.getChildAt(0).findViewById(R.id.activity_arretrati_immagine).performClick();
		// The reader is asked for with the same extras the newsstand sends.
		assertReaderStarted(host.nextStarted(10000), "MAG", "201505", "NAZ");
	}

	@Test
	public void aPaidBackIssueGoesToThePaywallWhoseResultReachesTheNewsstand() {
		Edicola edicola = newsstand(true);
		ArretratiArchivio archivio = tapArchivio(edicola);
		GridView grid = grid(archivio, 0);
		assertTrue(host.runUntil(() -> grid.getChildCount() == 2, 15000));
		grid.getChildAt(1).findViewById(R.id.activity_arretrati_immagine).performClick();
		// The second back issue, April, is a paid one, so it goes to the Paywall.
		Intent paywall = host.nextStarted(10000);
		assertEquals(Paywall.class.getName(), paywall.getComponent().getClassName());
		assertEquals("201504", paywall.getStringExtra("issue"));

		// The Paywall's answer after a purchase goes to the back issues, which hand it on to the newsstand.
		Intent acquisto = new Intent().putExtras(paywall.getExtras());
		// receiveResult delivers the result as if the Paywall had finished.
		shadowOf(archivio).receiveResult(paywall, Activity.RESULT_OK, acquisto);
		assertTrue(archivio.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(archivio).getResultCode());
		// The archive's result is handed to the newsstand, matched by the intent the newsstand
		// used to start the archive.
		shadowOf(edicola).receiveResult(archivio.getIntent(), Activity.RESULT_OK, shadowOf(archivio).getResultIntent());
		// The newsstand asks for the issue again, as after a purchase from its own covers.
		Intent ancora = host.nextStarted(10000);
		assertEquals(Paywall.class.getName(), ancora.getComponent().getClassName());
		assertEquals("201504", ancora.getStringExtra("issue"));
		// The repeated request names the magazine under the newspaper extra.
		assertEquals("MAG", ancora.getStringExtra("newspaper"));
	}

	@Test
	public void archiveListsDownloadedIssuesByMagazineAndEditionAndOpensOneOffline() throws Exception {
		// Offline, so no catalogue is set; the downloads below run while the server is still up.
		Edicola edicola = newsstand(false);
		scarica(edicola, "MAG", "201504", "NAZ");
		scarica(edicola, "SPE", "2014I", "INV");
		// From here the server is down, so the archive must work from local files and the
		// database.
		Host.serverDown(true);
		ArretratiArchivio archivio = tapArchivio(edicola);
		// With the newsstand offline, the pager opens on the archive page.
		assertEquals(1, ((ViewPager) archivio.findViewById(R.id.arretrati_archivio_pager)).getCurrentItem());

		ExpandableListView list = (ExpandableListView) page(archivio, 1).findViewById(R.id.itempager_listedizioni);
		// Four rows: each title header followed by its edition, Nazionale for the magazine and
		// Inverno for the specials.
		assertTrue(host.runUntil(() -> list.getChildCount() == 4, 5000));
		assertEquals("La Rivista in Cucina", row(list, 0));
		assertEquals("Nazionale", row(list, 1));
		assertEquals("Speciali", row(list, 2));
		assertEquals("Inverno", row(list, 3));
		GridView grid = grid(archivio, 1);
		// At first only the magazine's issue shows, with its cover read from the covers folder,
		// since the server is down.
		assertTrue(host.runUntil(() -> grid.getChildCount() == 1 && cover(grid, 0) != null, 5000));
		// Archive captions carry the description alone, with no second line.
		assertEquals("Aprile 2015", caption(grid, 0));

		grid.getChildAt(0).findViewById(R.id.activity_arretrati_immagine).performClick();
		// The reader is asked for within 1 s, with no server.
		assertReaderStarted(host.nextStarted(1000), "MAG", "201504", "NAZ");
	}

	@Test
	public void deletingADownloadedIssueRemovesItsFolderAndItsRowAndTheListDropsIt() throws Exception {
		Edicola edicola = newsstand(true);
		scarica(edicola, "MAG", "201505", "NAZ");
		scarica(edicola, "MAG", "201504", "NAZ");
		// This is the folder scarica created for April, under the files folder by magazine, issue,
		// edition and version.
		File cartella = new File(edicola.getFilesDir(), "MAG/201504/NAZ/1");
		assertTrue(cartella.isDirectory());
		ArretratiArchivio archivio = tapArchivio(edicola);
		// The archive icon switches the pager to the downloaded issues.
		archivio.findViewById(R.id.arretrati_icon_archivio).performClick();
		GridView grid = grid(archivio, 1);
		assertTrue(host.runUntil(() -> grid.getChildCount() == 2, 5000));
		// Both downloads show in the grid, with April second.
		assertEquals("Aprile 2015", caption(grid, 1));

		View elimina = grid.getChildAt(1).findViewById(R.id.activity_arretrati_elimina);
		assertEquals(View.VISIBLE, elimina.getVisibility());
		elimina.performClick();
		// The latest dialog is the delete confirmation, and its positive button confirms the
		// deletion.
		AlertDialog conferma = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		conferma.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> grid.getChildCount() == 1, 5000));
		assertEquals("Maggio 2015", caption(grid, 0));
		// Deleting removes the issue's folder and its database row, while the other issue's row
		// stays.
		assertFalse(cartella.exists());
		assertFalse(DBArchivio.isInArchivio(edicola, "MAG", "NAZ", "201504", "1", "app"));
		assertTrue(DBArchivio.isInArchivio(edicola, "MAG", "NAZ", "201505", "1", "app"));
	}

	// Rules: back issues with and without editions, an empty archive.

	@Test
	public void backIssuesOfAHeaderWithEditionsShowOnceItsEditionIsTapped() {
		ArretratiArchivio archivio = tapArchivio(newsstand(true));
		ExpandableListView list = (ExpandableListView) page(archivio, 0).findViewById(R.id.itempager_listedizioni);
		// The magazine shows its issues itself, the specials by edition.
		assertTrue(host.runUntil(() -> list.getChildCount() == 3, 15000));
		assertEquals("La Rivista in Cucina", row(list, 0));
		assertEquals("Speciali", row(list, 1));
		assertEquals("Inverno", row(list, 2));

		// Clicking row 2, the Inverno edition, as a tap would, selects that edition.
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		GridView grid = grid(archivio, 0);
		assertTrue(host.runUntil(() -> grid.getChildCount() == 1, 5000));
		// The grid then shows the one winter special, with its two-line caption.
		assertEquals("Speciale Inverno\nSpeciale Inverno 2014", caption(grid, 0));
	}

	@Test
	public void anEmptyArchiveSaysSoAndItsIconTurnsOff() throws Exception {
		ArretratiArchivio archivio = tapArchivio(newsstand(true));
		View icon = archivio.findViewById(R.id.arretrati_icon_archivio);
		icon.performClick();
		// A fixed 200 ms run lets the switch to the archive page settle before the views are read.
		host.runUntil(() -> false, 200);
		assertEquals(View.VISIBLE, page(archivio, 1).findViewById(R.id.archivio_txtVuoto).getVisibility());
		// An empty archive hides its grid as INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, grid(archivio, 1).getVisibility());
		// With nothing archived, the archive icon turns off while the back-issues icon stays
		// usable.
		assertFalse(icon.isEnabled());
		assertTrue(archivio.findViewById(R.id.arretrati_icon_arretrati).isEnabled());

		// Read again once an issue is archived, the archive shows its list and grid.
		scarica(archivio, "MAG", "201504", "NAZ");
		((AdapterArretratiArchivio) ((ViewPager) archivio.findViewById(R.id.arretrati_archivio_pager)).getAdapter()).refreshArchivio();
		assertEquals(View.VISIBLE, page(archivio, 1).findViewById(R.id.itempager_listedizioni).getVisibility());
		assertEquals(View.VISIBLE, grid(archivio, 1).getVisibility());
	}

	/**
	 * Downloads an issue as the reader's Timone does when it opens one: Timone.xml and search.db
	 * under Timone.getFolderTimone(), the first page's PDF under Timone.getFolder(), the cover in
	 * the covers folder, then the row of Timone.inserisciArchivio. The server must be up.
	 */
	public static void scarica(Activity activity, String testata, String issue, String edizione) throws Exception {
		// The folder paths used below come from these static fields, so every field is set before
		// any path is asked for.
		Timone.srcDir = activity.getFilesDir().getAbsolutePath();
		Timone.testata = testata;
		Timone.issue = issue;
		Timone.edizione = edizione;
		Timone.versione = "1";
		// The issue folder is created before any download writes into it.
		new File(Timone.getFolder()).mkdirs();
		String pathTimone = Timone.getFolderTimone() + "Timone.xml";
		// Timone.xml is downloaded first because the other files' names are read from it; each
		// assertTrue fails the test on a failed download.
		assertTrue(Utility.download("http://magazine.example/get_timone.php?testata=" + testata + "&edizione=" + edizione
				+ "&issue=" + issue + "&versione=1", pathTimone, activity, "app"));
		// The descriptions for the database row are the text of the first testata, edizione and
		// issue elements.
		Element timone = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(pathTimone)).getDocumentElement();
		Timone.descTestata = text(timone, "testata");
		Timone.descrEdizione = text(timone, "edizione");
		Timone.descrIssue = text(timone, "issue");
		Timone.pathDB = Timone.getFolderTimone() + "search.db";
		assertTrue(Utility.download("http://cdn.publisher.example/_deploy/" + text(timone, "sqlite"), Timone.pathDB, activity, "app"));
		String deploy = "http://cdn.example/_deploy/";
		// Only the first page element's PDF is fetched, saved under the name Utility.creaNomeFile
		// gives for 1.pdf, followed by .pdf.
		assertTrue(Utility.download(deploy + text((Element) timone.getElementsByTagName("page").item(0), "pdf"),
				Timone.getFolder() + "/" + Utility.creaNomeFile("1.pdf") + ".pdf", activity, "app"));
		// The cover's name joins testata, edizione, issue and 1_low.jpg: MAG, NAZ and 201504 give
		// MAG_NAZ_2015041_low.jpg.
		assertTrue(Utility.download(deploy + text(timone, "thumb"),
				FileUtility.getFolderCover(activity) + testata + "_" + edizione + "_" + issue + "1_low.jpg", activity, "app"));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DBArchivio.getPathDBConfigurazione(activity), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		// The row carries the descriptions read from Timone.xml, version 1 and relayout 0.
		db.execSQL("INSERT INTO downloadedIssues(testata, testata_descrizione, issue, issue_descrizione, edizione, edizione_descrizione, versione, relayout) VALUES(?, ?, ?, ?, ?, ?, ?, ?)",
				new String[] { testata, Timone.descTestata, issue, Timone.descrIssue, edizione, Timone.descrEdizione, "1", "0" });
		db.close();
	}

	private static String text(Element element, String tag) {
		// Returns the text of the first element with that tag under element.
		return element.getElementsByTagName(tag).item(0).getTextContent();
	}

	/** The tablet newsstand, started as the splash starts it, online (with the server's issues) or offline. */
	private Edicola newsstand(boolean online) {
		// The catalogue is static, and clearing it first keeps an earlier test's catalogue out of
		// an offline start.
		Edicola.setAvailIssues(null);
		if (online)
			Edicola.setAvailIssues(SplashScreen.initIssues(host.start(new Intent(host.app, Activity.class))));
		return (Edicola) host.start(new Intent(host.app, Edicola.class).putExtra("ONLINE", online));
	}

	private ArretratiArchivio tapArchivio(Edicola edicola) {
		edicola.findViewById(R.id.edicola_icon_arretrati).performClick();
		// Waits up to 5 s for the activity, then gives its views 200 ms to fill.
		ArretratiArchivio archivio = host.waitFor(ArretratiArchivio.class, 5000);
		assertNotNull(archivio);
		host.runUntil(() -> false, 200);
		return archivio;
	}

	/** Page 0 (back issues) or 1 (archive) of the pager: only the archive page has the empty-state text. */
	private static View page(ArretratiArchivio archivio, int position) {
		ViewGroup pager = (ViewGroup) archivio.findViewById(R.id.arretrati_archivio_pager);
		for (int i = 0; i < pager.getChildCount(); i++)
			if ((pager.getChildAt(i).findViewById(R.id.archivio_txtVuoto) != null) == (position == 1))
				return pager.getChildAt(i);
		throw new AssertionError("no page " + position);
	}

	private static GridView grid(ArretratiArchivio archivio, int position) {
		return (GridView) page(archivio, position).findViewById(R.id.itempager_gridissue);
	}

	private static String caption(GridView grid, int i) {
		return ((TextView) grid.getChildAt(i).findViewById(R.id.activity_arretrati_titolo)).getText().toString();
	}

	private static Object cover(GridView grid, int i) {
		Object drawable = ((ImageView) grid.getChildAt(i).findViewById(R.id.activity_arretrati_immagine)).getDrawable();
		// Returns null until the cover holds a BitmapDrawable, which the waits use as the sign
		// that it has loaded.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	private static String row(ExpandableListView list, int i) {
		// Headers and editions share the title view, so row indexes count both kinds in display
		// order.
		return ((TextView) list.getChildAt(i).findViewById(R.id.itemEdizioni_titolo)).getText().toString();
	}

	private static void assertReaderStarted(Intent intent, String testata, String issue, String edizione) {
		// Every reader start checked here is for version 1.
		assertNotNull(intent);
		assertEquals(LoaderSfoglio.class.getName(), intent.getComponent().getClassName());
		assertEquals(testata, intent.getStringExtra("testata"));
		assertEquals(issue, intent.getStringExtra("issue"));
		assertEquals(edizione, intent.getStringExtra("edizione"));
		assertEquals("1", intent.getStringExtra("versione"));
	}
}
