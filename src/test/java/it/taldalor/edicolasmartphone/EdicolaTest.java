/*
 * Tests the phone newsstand (edicolasmartphone.Edicola) against the same server answers as the
 * tablet tests. They cover the side menu built from the catalogue, switching sections, the
 * special's edition spinner, the magazine pager, the weblink, the web and info pages, opening
 * issues with or without the server, starting offline, and how the first catalogue item picks the
 * start section. open puts the splash's catalogue into the static Edicola state before the
 * activity is created. Sections are reached with tap and started screens are awaited with started.
 * The server-down switch and Edicola.activity are static, so setUp resets both before each test.
 */
package it.taldalor.edicolasmartphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.taldalor.Host;
import it.taldalor.edicola.paywall.Paywall;
import it.taldalor.edicolasmartphone.menu.ExpandableListMenu;
import it.taldalor.edicolasmartphone.menu.MenuItem;
import it.taldalor.models.AvailIssuesScaffale;
import it.taldalor.sfogliatore.LoaderSfoglio;
import it.taldalor.telnomex.R;
import it.taldalor.telnomex.SplashScreen;

/** The phone newsstand on Robolectric's default (phone) screen, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class EdicolaTest {

	private Host host;

	@Before
	public void setUp() {
		// openingAsksTheServerUnlessDownloaded turns the server back on only at its end, so a
		// failure there would leave it down without this reset.
		host = new Host();
		Host.serverDown(false);
		// A phone's process never runs the tablet newsstand; an earlier test in this JVM may have.
		it.taldalor.edicola.Edicola.activity = null;
	}

	/** Opens the phone newsstand with the catalogue the splash loads, as the splash does. */
	public static Edicola open(Host host) {
		// initIssues runs on a SplashScreen that is built but never started. Its catalogue is set
		// before Edicola starts so the menu and sections are built from it.
		Edicola.setAvailIssues(SplashScreen.initIssues(Robolectric.buildActivity(SplashScreen.class).get()));
		return (Edicola) host.start(new Intent(host.app, Edicola.class).putExtra("ONLINE", true));
	}

	/** Taps the menu button of the section shown, then the menu row at (group, child). */
	public static void tap(Edicola edicola, int group, int child) {
		edicola.findViewById(R.id.edicola_toolbar_menu).performClick();
		ExpandableListView list = edicola.findViewById(R.id.edicola_menu_expandableListView);
		ExpandableListMenu menu = (ExpandableListMenu) list.getExpandableListAdapter();
		// The row view is built straight from the adapter, so it does not depend on the list's
		// layout. The idle lets the section switch posted by the click finish.
		menu.getChildView(group, child, false, null, list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the app asks for an activity of class cls (without starting it); its Intent or null. */
	public static Intent started(Host host, Class<?> cls, long ms) {
		// The timeout is wall-clock time because background server calls run on real threads, not
		// on the looper.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			// Drains every recorded start. Those of other classes are dropped and cannot be found
			// by a later call.
			while ((intent = shadowOf(host.app).getNextStartedActivity()) != null)
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
					return intent;
			try {
				// The short sleep lets background threads deliver their answers before the looper
				// is idled again.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return null;
			}
		}
		return null;
	}

	public static void assertOpens(Intent intent, String testata, String edizione, String issue, String versione) {
		assertNotNull(intent);
		assertEquals(testata, intent.getStringExtra("testata"));
		assertEquals(edizione, intent.getStringExtra("edizione"));
		assertEquals(issue, intent.getStringExtra("issue"));
		assertEquals(versione, intent.getStringExtra("versione"));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void menuListsCatalogueAndSettingsAndSwitchesSection() {
		Edicola edicola = open(host);
		ExpandableListMenu menu = (ExpandableListMenu) ((ExpandableListView) edicola.findViewById(R.id.edicola_menu_expandableListView))
				.getExpandableListAdapter();
		// Three groups whose children, read in order, are exactly the nine rows listed; k reaching
		// 9 rules out extra rows.
		assertEquals(3, menu.getGroupCount());
		String[] rows = { "La Rivista", "Speciali", "Altre app", "Web", "Info", "Archivio", "Arretrati", "Preferiti", "Profilo" };
		int k = 0;
		for (int g = 0; g < 3; g++)
			for (int c = 0; c < menu.getChildrenCount(g); c++)
				assertEquals(rows[k++], ((MenuItem) menu.getChild(g, c)).getDescrizione());
		assertEquals(rows.length, k);
		// the catalogue's icon names become the app's drawables
		assertEquals(R.drawable.edicola_menu_sfoglia, ((MenuItem) menu.getChild(0, 0)).getIcona());

		// the menu button shows the dark cover; a finger on the cover, beside the menu, closes the menu
		View cover = edicola.findViewById(R.id.edicola_black_cover);
		// Touching the menu button shows the dark cover and makes it clickable. A touch 10 px from
		// its right edge, at mid-height, falls beside the menu and closes it.
		Host.touch(edicola, edicola.findViewById(R.id.edicola_toolbar_menu));
		assertTrue(cover.isShown() && cover.isClickable());
		Host.touch(edicola, cover.getWidth() - 10, cover.getHeight() / 2f);
		assertFalse(cover.isClickable());

		// Group 2, child 3 is Profilo, the ninth row. The container then holds only the profile
		// view, and the menu records the selection.
		tap(edicola, 2, 3);
		ViewGroup container = edicola.findViewById(R.id.container_edicola);
		assertEquals(1, container.getChildCount());
		assertNotNull(container.getChildAt(0).findViewById(R.id.profilo_textstato));
		assertEquals(2, menu.getSelected_group());
		assertEquals(3, menu.getSelected_child());
	}

	@Test
	public void specialPicksEditionAndOpensIt() {
		Edicola edicola = open(host);
		// Group 0, child 1 is Speciali.
		tap(edicola, 0, 1);
		assertEquals("Edicola Speciale Estate", text(edicola, R.id.txtTestoIssue));
		Spinner spinner = edicola.findViewById(R.id.spinner_edizioni);
		assertEquals(2, spinner.getCount());
		spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Selecting spinner position 1 shows the Inverno edition.
		assertEquals("Inverno", text(edicola, R.id.txtEdizione));

		edicola.findViewById(R.id.itempager_img_cover_bg).performClick();
		// Speciale Inverno is paid: the server refuses it and the paywall opens for it
		Intent paywall = started(host, Paywall.class, 10000);
		assertNotNull(paywall);
		assertEquals("2014I", paywall.getStringExtra("issue"));
		assertEquals("INV", paywall.getStringExtra("edition"));
		assertEquals("SPE", paywall.getStringExtra("newspaper"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void magazinePagerPagesAndOpensIssue() {
		Edicola edicola = open(host);
		ViewPager pager = edicola.findViewById(R.id.viewpager_edicola);
		// Three pages give three dots. After moving to page 1, dot 1 is drawn with the white
		// drawable.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		LinearLayout dots = edicola.findViewById(R.id.container_pallini);
		assertEquals(3, dots.getChildCount());
		assertEquals(R.drawable.pallino_edicola_bianco,
				shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());

		View page = null;
		// Only pages the pager has attached are searched. If Maggio 2015 is not among them, page
		// stays null and the click throws.
		for (int i = 0; i < pager.getChildCount(); i++)
			if ("Maggio 2015".equals(((TextView) pager.getChildAt(i).findViewById(R.id.txt_issue_descrizione)).getText().toString()))
				page = pager.getChildAt(i);
		page.findViewById(R.id.itempager_container_cover).performClick();
		assertOpens(started(host, LoaderSfoglio.class, 10000), "MAG", "NAZ", "201505", "1");
	}

	@Test
	public void weblinkShowsCoverDescriptionAndLink() {
		Edicola edicola = open(host);
		// Group 0, child 2 is Altre app, the weblink section.
		tap(edicola, 0, 2);
		assertEquals("Altre app", text(edicola, R.id.txtTestoIssue));
		assertEquals("Scarica la nostra nuova app", text(edicola, R.id.txt_descrizione));
		ImageView cover = edicola.findViewById(R.id.img_cover);
		// The cover image arrives asynchronously, so the test waits up to 10 s for a drawable.
		assertTrue(host.runUntil(() -> cover.getDrawable() != null, 10000));

		edicola.findViewById(R.id.btn_googleplay).performClick();
		// host.system collects Intents sent outside the app; the link opens as an ACTION_VIEW of
		// the catalogue's URL.
		host.runUntil(() -> !host.system.isEmpty(), 2000);
		Intent link = host.system.get(0);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://edicola.example/files/app.html", link.getDataString());
	}

	@Test
	public void webAndInfoLoadTheServersPages() {
		Edicola edicola = open(host);
		// Group 1 holds Web at child 0 and Info at child 1. Each loads its server page with the
		// app name, version and device type in the query.
		tap(edicola, 1, 0);
		WebView web = edicola.findViewById(R.id.webchild_webview);
		assertEquals("http://app.edicola.example/get_servizi.php?type=web&appname=YOUR_APP_ID&appversion=1.0&devicetype=Android_Phone",
				shadowOf(web).getLastLoadedUrl());
		assertNotNull(edicola.findViewById(R.id.web_btn_refresh));

		tap(edicola, 1, 1);
		WebView info = edicola.findViewById(R.id.webchild_webview);
		assertEquals("http://app.edicola.example/get_guida.php?type=info&appname=YOUR_APP_ID&appversion=1.0&devicetype=Android_Phone",
				shadowOf(info).getLastLoadedUrl());
	}

	@Test
	public void openingAsksTheServerUnlessDownloaded() throws Exception {
		Edicola edicola = open(host);
		// free issue: the server authorises it
		Edicola.apriIssue(edicola, "SPE", "EST", "2015E", "1", "2015-07-01T00:00:00", "1");
		// SPE/EST/2015E is free, so the server authorises it and the reader starts.
		assertOpens(started(host, LoaderSfoglio.class, 10000), "SPE", "EST", "2015E", "1");

		// a downloaded issue opens at once, without the server
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
				it.taldalor.db.DBArchivio.getPathDBConfigurazione(edicola), null, 0);
		// A downloadedIssues row for MAG 201504 is written straight into the database the archive
		// reads.
		db.execSQL("INSERT INTO downloadedIssues(testata, testata_descrizione, issue, issue_descrizione, edizione, edizione_descrizione, versione, relayout) VALUES(?, ?, ?, ?, ?, ?, ?, ?)",
				new String[] { "MAG", "La Rivista in Cucina", "201504", "Aprile 2015", "NAZ", "Nazionale", "1", "0" });
		db.close();
		Host.serverDown(true);
		edicola = open(host);
		Edicola.apriIssue(edicola, "MAG", "NAZ", "201504", "1", "2015-04-01T00:00:00", "3");
		// With the server down, the 1000 ms limit shows the downloaded issue opens at once.
		assertOpens(started(host, LoaderSfoglio.class, 1000), "MAG", "NAZ", "201504", "1");

		// not downloaded and no answer: the progress goes away and nothing opens
		Edicola.apriIssue(edicola, "MAG", "NAZ", "201506", "1", "2015-06-01T00:00:00", "1");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(host.runUntil(() -> !progress.isShowing(), 10000));
		// Reset here so the rest of the suite finds the server up.
		Host.serverDown(false);
	}

	@Test
	public void startedOfflineOnlineModeReloadsCatalogue() {
		// The catalogue is built while the server is down and the newsstand starts with ONLINE
		// false, so the menu has two groups and starts with a REFRESH row.
		Host.serverDown(true);
		Edicola.setAvailIssues(SplashScreen.initIssues(Robolectric.buildActivity(SplashScreen.class).get()));
		Edicola edicola = (Edicola) host.start(new Intent(host.app, Edicola.class).putExtra("ONLINE", false));
		ExpandableListMenu menu = (ExpandableListMenu) ((ExpandableListView) edicola.findViewById(R.id.edicola_menu_expandableListView))
				.getExpandableListAdapter();
		assertEquals(2, menu.getGroupCount());
		assertEquals("REFRESH", ((MenuItem) menu.getChild(0, 0)).getAction());
		// offline the archive is shown
		assertNotNull(edicola.findViewById(R.id.arretrati_grid));

		Host.serverDown(false);
		// With the server back, REFRESH starts a new Edicola and finishes the old one. The
		// reloaded menu has the full three groups.
		tap(edicola, 0, 0);
		assertTrue(host.runUntil(() -> host.last(Edicola.class) != edicola, 15000));
		Edicola reloaded = host.last(Edicola.class);
		assertTrue(edicola.isFinishing());
		menu = (ExpandableListMenu) ((ExpandableListView) reloaded.findViewById(R.id.edicola_menu_expandableListView))
				.getExpandableListAdapter();
		assertEquals(3, menu.getGroupCount());
		assertEquals("La Rivista", ((MenuItem) menu.getChild(0, 0)).getDescrizione());

		// the menu rebuilt without a catalogue has "Modalità online" where the selection stays, at (0, 0): a tap still reloads
		Edicola.setAvailIssues(null);
		reloaded.refreshView();
		tap(reloaded, 0, 0);
		assertTrue(host.runUntil(() -> host.last(Edicola.class) != reloaded, 15000));
	}

	@Test
	public void firstItemTypeChoosesTheStartSection() {
		// Each case is a catalogue with one item. A type 2 special opens on the edition spinner,
		// and a type 5 weblink opens on the Google Play button.
		String scaffale = "<scaffale><descrizione>D</descrizione><thumb></thumb><icona>edicola_menu_speciali.png</icona></scaffale>";
		String[] firsts = {
				"<item><main type=\"2\" show_edizioni=\"0\"><testata id=\"SPE\">S</testata><edizione id=\"EST\" versione=\"1\" avail_start_dttm=\"x\" cover_width=\"3\" cover_height=\"4\"><descrizione>Estate</descrizione><testata id=\"SPE\">S</testata><issue id=\"2015E\">Speciale</issue></edizione></main>" + scaffale + "</item>",
				"<item><main type=\"5\"/>" + scaffale + "<weblink_link>http://a.example/</weblink_link><weblink_cover>http://covers.example/files/weblink.jpg</weblink_cover><weblink_descrizione>d</weblink_descrizione></item>" };
		int[] shows = { R.id.spinner_edizioni, R.id.btn_googleplay };
		for (int i = 0; i < firsts.length; i++) {
			Edicola.setAvailIssues(new AvailIssuesScaffale("<edicola date=\"2015-07-01\">" + firsts[i] + "</edicola>"));
			Edicola edicola = (Edicola) host.start(new Intent(host.app, Edicola.class).putExtra("ONLINE", true));
			ViewGroup container = edicola.findViewById(R.id.container_edicola);
			assertNotNull(container.getChildAt(0).findViewById(shows[i]));
			// Whichever section starts, its layout must include the toolbar menu button.
			assertNotNull(container.getChildAt(0).findViewById(R.id.edicola_toolbar_menu));
		}
	}
}
