/*
 * Drives the issue reader end to end on an extra-large landscape screen with native graphics. Most
 * tests tap the MAG 201505 cover on the newsstand and wait through the loader until the reader
 * shows page 0. They then exercise turning, zoom, thumbnails, bookmarks, selection masks,
 * brightness, leaving and reopening offline. setUp clears the server-down switch and resets
 * Timone's static configuration path by reflection, and tearDown backs out of any reader still
 * open. Waiting is always done by polling host.runUntil with a condition and a time limit, and
 * Sfogliatore's static fields (viewPager, adapter, timone) are read directly, so they only mean
 * something after open() has returned.
 */
package it.taldalor.sfogliatore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.sun.net.httpserver.HttpServer;

import it.taldalor.Host;
import it.taldalor.db.DBArchivio;
import it.taldalor.edicola.Edicola;
import it.taldalor.sfogliatore.articolo.Articolo;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.flipper.preview.Preview;
import it.taldalor.sfogliatore.timone.pagine.Pagina;
import it.taldalor.telnomex.R;
import it.taldalor.telnomex.SplashScreen;

/** The reader on a tablet, opened from the newsstand's cover against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SfogliatoreTest {

	private Host host;

	@Before
	public void setUp() throws Exception {
		// Some tests take the server down; clearing the switch first keeps one test's offline
		// state from reaching the next.
		Host.serverDown(false);
		host = new Host();
		// Timone keeps the configuration database's path for the process; each test has its own files.
		java.lang.reflect.Field path = Timone.class.getDeclaredField("pathDBConfigurazione");
		path.setAccessible(true);
		path.set(null, "");
	}

	@After
	public void tearDown() {
		Host.serverDown(false);
		// The static is null when no reader was ever opened, so nothing is done then; otherwise
		// the reader is left the way a user would leave it.
		if (Sfogliatore.sfogliatore != null)
			Sfogliatore.sfogliatore.onBackPressed();
	}

	/**
	 * Off-screen target for frame(), sized once from the decor view on first use, so a later
	 * change of window size keeps the first size.
	 */
	private Bitmap screen;

	/** Draws the reader's window, as the device does each frame; a scrolling pager moves on while it draws. */
	private boolean frame() {
		View v = Sfogliatore.sfogliatore.getWindow().getDecorView();
		if (screen == null)
			screen = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(screen));
		// Always true, so a runUntil condition can put frame() in an && chain and draw a frame on
		// every poll without changing the outcome.
		return true;
	}

	/** Taps the cover of MAG 201505 on the tablet newsstand. */
	private void tapCover() {
		// The newsstand is given its list of issues from SplashScreen.initIssues before it starts,
		// using a bare activity built only to supply that call.
		Edicola.setAvailIssues(SplashScreen.initIssues(Robolectric.buildActivity(Activity.class).get()));
		Edicola edicola = (Edicola) host.start(new Intent(host.app, Edicola.class).putExtra("ONLINE", true));
		Edicola.apriIssue(edicola, "MAG", "NAZ", "201505", "1", "2015-05-01T00:00:00", "1");
	}

	/** Taps the cover of MAG 201505 on the tablet newsstand and waits for its first page to show. */
	private Sfogliatore open() {
		tapCover();
		// Counts the screens shown so far so that the wait below accepts only a reader that
		// appears after this tap, not one left from an earlier open; several tests open twice.
		int before = host.shown.size();
		// All three checks are needed: a new screen was shown, some reader exists, and that reader
		// sits at or after the count taken before the tap.
		host.runUntil(() -> host.shown.size() > before && host.last(Sfogliatore.class) != null
				&& host.shown.indexOf(host.last(Sfogliatore.class)) >= before, 30000);
		Sfogliatore sfogliatore = host.last(Sfogliatore.class);
		assertNotNull(sfogliatore);
		// The reader counts as open only once the pager child for position 0 has its first bitmap,
		// which can come after the pager already has children.
		assertTrue(host.runUntil(() -> page(0) != null && page(0).bPagina1 != null, 20000));
		return sfogliatore;
	}

	/**
	 * Pager child index and page position need not match, so the children are scanned for a
	 * matching realPosition; null while that position has no child yet.
	 */
	private static ZoomLayout page(int item) {
		for (int i = 0; i < Sfogliatore.viewPager.getChildCount(); i++)
			if (((ZoomLayout) Sfogliatore.viewPager.getChildAt(i)).realPosition == item)
				return (ZoomLayout) Sfogliatore.viewPager.getChildAt(i);
		return null;
	}

	/**
	 * Sends a down and an up 50 ms apart at the view's centre, then runs for 300 ms with a
	 * condition that never holds, so the click and what it posts get time to run.
	 */
	private void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		host.runUntil(() -> false, 300);
	}

	@Test
	public void loadWritesIssueAndOpensReader() {
		Sfogliatore sfogliatore = open();
		LoaderSfoglio loader = host.last(LoaderSfoglio.class);
		assertNotNull(((ImageView) loader.findViewById(R.id.starter_cover)).getDrawable());
		ProgressBar progress = loader.findViewById(R.id.starter_progress);
		// The loader's bar must be full by the time the reader shows.
		assertEquals(progress.getMax(), progress.getProgress());
		File folder = new File(Timone.getFolderTimone());
		assertTrue(new File(folder, "Timone.xml").exists());
		assertTrue(new File(folder, "search.db").exists());
		assertTrue(new File(Timone.getFolder(), "arrichimenti.xml").exists());
		assertTrue(DBArchivio.isInArchivio(sfogliatore, "MAG", "NAZ", "201505", "1", "x"));
		// The fixture issue has three pages.
		assertEquals(3, Sfogliatore.timone.pagine.size());
		// Each page's PDF, preview and LOW image arrive in the background after the reader opens,
		// so they are polled for up to 30 s rather than checked once.
		assertTrue(host.runUntil(() -> {
			for (Pagina p : Sfogliatore.timone.pagine)
				if (!new File(p.absPDF).exists() || !new File(p.pathPreview).exists() || !p.esisteLOW())
					return false;
			return true;
		}, 30000));
	}

	@Test
	public void arrowsTurnSpreadsAndRotationKeepsPage() {
		Sfogliatore sfogliatore = open();
		// Three pages in landscape give two items: the cover alone, then pages 1 and 2 as one
		// spread, as position and position2 of item 1 confirm below.
		assertEquals(2, Sfogliatore.adapter.getCount());
		tap(sfogliatore.findViewById(R.id.imgAvanti));
		assertTrue(host.runUntil(() -> Sfogliatore.viewPager.getCurrentItem() == 1 && page(1) != null, 5000));
		assertEquals(1, page(1).position);
		assertEquals(2, page(1).position2);
		// onConfigurationChanged is called by hand after the qualifiers change; portrait has one
		// page per item, so the count becomes 3 and item 1 now holds page 1 alone, the left page
		// of the spread that was shown.
		RuntimeEnvironment.setQualifiers("xlarge-port");
		sfogliatore.onConfigurationChanged(sfogliatore.getResources().getConfiguration());
		assertTrue(host.runUntil(() -> Sfogliatore.adapter.getCount() == 3 && Sfogliatore.viewPager.getAdapter() == Sfogliatore.adapter, 5000));
		assertEquals(1, Sfogliatore.viewPager.getCurrentItem());
		assertEquals(1, page(1).position);
	}

	@Test
	public void pageIsDrawnFromItsPdf() {
		open();
		tap(Sfogliatore.sfogliatore.findViewById(R.id.imgAvanti));
		assertTrue(host.runUntil(() -> page(1) != null && page(1).bPagina1 != null && page(1).bPagina2 != null, 20000));
		// The right page of the first spread must render at 1024 by 723, and its centre pixel must
		// not be white, showing the PDF's content reached the bitmap.
		Bitmap right = page(1).bPagina2;
		assertEquals(1024, right.getHeight());
		assertEquals(723, right.getWidth());
		int centre = right.getPixel(right.getWidth() / 2, right.getHeight() / 2);
		assertTrue("the page's own colour, not a blank page", (centre & 0xffffff) != 0xffffff);
	}

	@Test
	public void doubleTapZoomsWithSharpPatch() {
		open();
		ZoomLayout zoomLayout = page(0);
		// Draws once so the page has been through a frame before it is touched.
		frame();
		long t = SystemClock.uptimeMillis();
		float x = zoomLayout.getWidth() / 2f, y = zoomLayout.getHeight() / 2f;
		// Two down/up pairs 100 ms apart at the centre form a double tap.
		zoomLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		zoomLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
		zoomLayout.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
		zoomLayout.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 130, MotionEvent.ACTION_UP, x, y, 0));
		// The zoom renders a sharper patch in the background; the wait ends when the patch and the
		// first image's rect both exist.
		assertTrue(host.runUntil(() -> ZoomLayout.patch != null && zoomLayout.intImg1 != null, 20000));
		assertTrue(zoomLayout.mScaleFactor > 1.5);
		// The patch is as wide as the first image scaled by the zoom factor, within one pixel for
		// the int truncation; for example a 700 px image at factor 2.0 gives 1400.
		assertEquals((int) (zoomLayout.intImg1.width() * zoomLayout.mScaleFactor), ZoomLayout.patch.getWidth(), 1);
	}

	@Test
	public void thumbnailTapJumpsToPage() {
		Sfogliatore sfogliatore = open();
		sfogliatore.findViewById(R.id.btn_thumb).performClick();
		// Gives the thumbnail strip time to slide in.
		host.runUntil(() -> false, 500);
		View strip = sfogliatore.findViewById(R.id.pagerPreview);
		assertEquals(View.VISIBLE, ((View) strip.getParent()).getVisibility());
		assertTrue(Preview.isVisible());
		ViewGroup list = (ViewGroup) strip;
		// One thumbnail per page.
		assertEquals(3, list.getChildCount());
		// The third thumbnail is page 2, which in landscape lies in spread item 1; choosing it
		// must also hide the strip.
		tap(list.getChildAt(2));
		assertTrue(host.runUntil(() -> Sfogliatore.viewPager.getCurrentItem() == 1, 5000));
		assertFalse(Preview.isVisible());
	}

	@Test
	public void bookmarkReopensAtItsPage() {
		Sfogliatore sfogliatore = open();
		tap(sfogliatore.findViewById(R.id.imgAvanti));
		// Both CURRENT_PAGE and the pager child are awaited so that the bookmark records the
		// spread and not the cover.
		assertTrue(host.runUntil(() -> frame() && Sfogliatore.CURRENT_PAGE == 1 && page(1) != null, 5000));
		sfogliatore.findViewById(R.id.btn_bookmark).performClick();
		assertEquals(1, Sfogliatore.BOOKMARK_PAGE);
		// Leaving and reopening the same issue must land on the bookmarked item, with
		// BOOKMARK_PAGE still 1.
		sfogliatore.onBackPressed();
		open();
		assertEquals(1, Sfogliatore.viewPager.getCurrentItem());
		assertEquals(1, Sfogliatore.BOOKMARK_PAGE);
	}

	@Test
	public void selectedAreaMasksItsWholePageAlone() {
		open();
		assertTrue(host.runUntil(() -> frame() && page(1) != null && page(1).bPagina2 != null, 20000));
		ZoomLayout cover = page(0), spread = page(1);
		// Snapshot of the spread before anything is selected, compared with the spread after the
		// turn.
		Bitmap plain = Bitmap.createBitmap(spread.getWidth(), spread.getHeight(), Bitmap.Config.ARGB_8888);
		spread.draw(new Canvas(plain));
		cover.listener.clearGeometrie(false); // with nothing selected yet
		// The centre of the cover's first hot zone.
		Rect area = Sfogliatore.timone.pagine.get(0).geometrie.get(0).getRect();
		OpenIssue.tap(cover, area.centerX(), area.centerY());
		frame();
		// the cover sits more than 200 px from the left; the mask still reaches its right and bottom edges
		assertTrue(cover.img1.left > 200);
		// right - 1 and bottom - 1 are the last pixel inside the image rect; alpha 200 there, with
		// the image starting past x = 200, rules out a mask shifted by the page's offset.
		assertEquals(200, Color.alpha(ZoomLayout.bSelezionata.getPixel(cover.img1.right - 1, cover.img1.bottom - 1)));
		// a search result turns to the next spread, which shows without the cover's mask
		OpenIssue.turnTo(host, 1);
		frame();
		Bitmap shown = Bitmap.createBitmap(spread.getWidth(), spread.getHeight(), Bitmap.Config.ARGB_8888);
		spread.draw(new Canvas(shown));
		// The spread must be pixel-identical to its look before the selection.
		assertTrue(plain.sameAs(shown));
		OpenIssue.tap(spread, spread.getWidth() / 2, spread.getHeight() / 2); // a tap ends the selection
		assertNull(ZoomLayout.selezionata);
	}

	@Test
	public void brightnessSliderDimsWindow() {
		Sfogliatore sfogliatore = open();
		sfogliatore.findViewById(R.id.btn_brightness).performClick();
		SeekBar slider = sfogliatore.getWindow().getDecorView().findViewById(R.id.brightnessLevel);
		slider.setProgress(50);
		// Progress 50 gives 0.5, but 5 gives 0.2 rather than 0.05, so low settings do not map
		// linearly onto screen brightness.
		assertEquals(0.5f, sfogliatore.getWindow().getAttributes().screenBrightness, 0.001f);
		slider.setProgress(5);
		assertEquals(0.2f, sfogliatore.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void newsstandButtonStopsReaderAndIssueReopensOffline() {
		Sfogliatore sfogliatore = open();
		Caricamento caricamento = sfogliatore.caricamento;
		sfogliatore.findViewById(R.id.btn_newsstand).performClick();
		// Leaving must finish the reader, start the splash screen, clear the status timer, let the
		// loading thread end and unbind every bound service.
		assertTrue(sfogliatore.isFinishing());
		assertEquals(SplashScreen.class.getName(), shadowOf(host.app).peekNextStartedActivity().getComponent().getClassName());
		assertNull(Sfogliatore.checkServiceStatus);
		assertTrue(host.runUntil(() -> !caricamento.isAlive(), 5000));
		assertTrue(shadowOf(host.app).getUnboundServiceConnections().containsAll(shadowOf(host.app).getBoundServiceConnections()));
		// With the server down, the issue must still open with all three pages from the files the
		// first open wrote.
		Host.serverDown(true);
		open();
		assertEquals(3, Sfogliatore.timone.pagine.size());
	}

	@Test
	public void backOnTheLoaderStopsALoadWaitingOfflineForTheSearchDatabase() {
		open();
		// After leaving, the search database is deleted and the server taken down, so the next
		// load waits for a file it cannot download.
		Sfogliatore.sfogliatore.onBackPressed();
		assertTrue(new File(Timone.getFolderTimone(), "search.db").delete());
		Host.serverDown(true);
		LoaderSfoglio first = host.last(LoaderSfoglio.class);
		tapCover();
		// A new loader, not the one from the first open.
		assertTrue(host.runUntil(() -> host.last(LoaderSfoglio.class) != first, 30000));
		LoaderSfoglio loader = host.last(LoaderSfoglio.class);
		ProgressBar progress = loader.findViewById(R.id.starter_progress);
		// Once the loader has made some progress it is left 500 ms in its wait; Back must then end
		// its startTimone thread within 5 s.
		assertTrue(host.runUntil(() -> progress.getProgress() > 0, 10000));
		host.runUntil(() -> false, 500);
		loader.onBackPressed();
		assertTrue(host.runUntil(() -> !loader.startTimone.isAlive(), 5000));
	}

	@Test
	public void replyWithoutPageCountLeadsBackToTheNewsstand() throws Exception {
		// Local server on a free port, answering every path with a timone reply that carries an
		// error and no page count.
		HttpServer errore = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		errore.createContext("/", ex -> {
			byte[] reply = "<timone error=\"Numero non disponibile\"/>".getBytes("UTF-8");
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		errore.start();
		try {
			tapCover();
			// FlipConfig.URL_GET_TIMONE is static, so setting it points this load at the local
			// server.
			FlipConfig.URL_GET_TIMONE = "http://127.0.0.1:" + errore.getAddress().getPort() + "/get_timone.php";
			assertTrue(host.runUntil(() -> host.last(LoaderSfoglio.class) != null, 30000));
			// The next activity started must be the splash screen, which leads back to the
			// newsstand.
			Intent next = host.nextStarted(10000);
			assertNotNull(next);
			assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
		} finally {
			// Stopped in finally so that a failed assertion does not leave the port bound.
			errore.stop(0);
		}
	}

	@Test
	public void pageWhosePdfComesAfterGoingOfflineIsStillDrawn() {
		open();
		Pagina page = Sfogliatore.timone.pagine.get(1);
		// Page 1's LOW image must exist before leaving, so its loss below comes only from the
		// deletion.
		assertTrue(host.runUntil(page::esisteLOW, 30000));
		Sfogliatore.sfogliatore.onBackPressed();
		// With page 1's PDF and LOW image both deleted and the server down, the reopened issue
		// tries to render that page without a PDF.
		assertTrue(new File(page.absPDF).delete());
		assertTrue(new File(Timone.getFolder(), "IMG/" + page.nomeFile_low + ".jpg").delete());
		Host.serverDown(true);
		open();
		host.runUntil(() -> false, 1000); // its render is tried without the PDF
		// Back online, page 1's LOW image must be made again, showing that the failed render is
		// retried once the PDF arrives.
		Host.serverDown(false);
		assertTrue(host.runUntil(() -> Sfogliatore.timone.pagine.get(1).esisteLOW(), 20000));
	}

	@Test
	public void readerClosedWithoutTheBackKeyStopsItsTimerAndUnbinds() {
		open();
		// Closing through the host ends the reader without onBackPressed; the timer and the
		// service bindings must still be released.
		host.close();
		assertNull(Sfogliatore.checkServiceStatus);
		assertTrue(shadowOf(host.app).getUnboundServiceConnections().containsAll(shadowOf(host.app).getBoundServiceConnections()));
	}

	@Test
	public void afterTheFirstLoadingPassTouchesReachThePagesAndTheToolbar() {
		// The default selector is kept to delegate to, while every selection first waits 300 ms.
		ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				try {
					Thread.sleep(300); // a connection takes a moment, so the reader lays out its loading mask
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return direct.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
		Sfogliatore sfogliatore = open();
		View mask = sfogliatore.findViewById(R.id.mascheraCaricamento);
		// Waits until the first loading pass is over, with the Caricamento thread finished and the
		// mask gone, drawing a frame on each poll.
		assertTrue(host.runUntil(() -> frame() && !sfogliatore.caricamento.isAlive() && mask.getVisibility() == View.GONE, 60000));

		// the article of page 2, on the right of the first spread
		OpenIssue.turnTo(host, 1);
		assertTrue(host.runUntil(() -> page(1) != null && page(1).bPagina1 != null && frame(), 20000));
		Rect area = Sfogliatore.timone.pagine.get(1).geometrie.get(0).getRect();
		// Touches the centre of page 1's first hot zone through the reader's window; an article
		// must open, showing that the page receives touches once loading is over.
		Host.touch(sfogliatore, area.centerX(), area.centerY());
		assertNotNull(host.waitFor(Articolo.class, 5000));
		// The toolbar's note button must respond too, putting the notes list in the window.
		Host.touch(sfogliatore, sfogliatore.findViewById(R.id.btn_note));
		assertNotNull(sfogliatore.getWindow().getDecorView().findViewById(R.id.note_lista_note));
	}
}
