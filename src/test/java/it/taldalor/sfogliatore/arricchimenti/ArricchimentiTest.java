/*
 * Checks that enrichment icons on the pages of MAG 201505 open the matching screen: a gallery, a
 * video, a web link and a custom HTML page. tapEnrichment shows a page and taps the centre of an
 * enrichment's selezione rect, and each test then waits on the host for the screen that follows.
 * OpenIssue.leave after each test closes the reader that OpenIssue.mag201505 opened.
 */
package it.taldalor.sfogliatore.arricchimenti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.taldalor.Host;
import it.taldalor.edicola.WebChild;
import it.taldalor.sfogliatore.ArricchimentoListino;
import it.taldalor.sfogliatore.OpenIssue;
import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.telnomex.R;

@RunWith(RobolectricTestRunner.class)
public class ArricchimentiTest {

	/** Shows page index p and taps the centre of the icon of its enrichment n. */
	static void tapEnrichment(Host host, int p, int n) {
		ZoomLayout page = OpenIssue.showPage(host, p);
		// The enrichment lists are read at p + 1 while showPage takes the page index; for example
		// index 1 reads entry 2.
		Rect icon = Sfogliatore.timone.arrichimenti.get(p + 1).get(n).selezione;
		OpenIssue.tap(page, icon.centerX(), icon.centerY());
	}

	@After
	public void leaveReader() {
		OpenIssue.leave();
	}

	@Test
	public void galleryAndVideoIconsOpenTheirScreens() {
		Host host = new Host();
		OpenIssue.mag201505(host);
		tapEnrichment(host, 1, 1);
		Arr_Gallery gallery = host.waitFor(Arr_Gallery.class, 5000);
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.foto_gallery);
		assertEquals(2, pager.getAdapter().getCount());
		// The photo loads in the background; the wait comes first so that the assertion below
		// fails only on a real timeout.
		host.runUntil(() -> ((ImageView) pager.getChildAt(0).findViewById(R.id.img_fotogallery)).getDrawable() != null, 10000);
		assertNotNull(((ImageView) pager.getChildAt(0).findViewById(R.id.img_fotogallery)).getDrawable());
		gallery.finish();
		tapEnrichment(host, 1, 0);
		Arr_Video video = host.waitFor(Arr_Video.class, 5000);
		VideoView view = (VideoView) video.findViewById(R.id.video);
		assertTrue(shadowOf(view).getVideoURIString(), shadowOf(view).getVideoURIString().endsWith("video/ricetta.mp4"));
	}

	@Test
	public void linkAndCustomHtmlIconsOpenTheirPages() {
		Host host = new Host();
		OpenIssue.mag201505(host);
		tapEnrichment(host, 0, 0);
		WebChild link = host.waitFor(WebChild.class, 5000);
		assertEquals("http://edicola.example/files/link.html", shadowOf((WebView) link.findViewById(R.id.webchild_webview)).getLastLoadedUrl());
		link.finish();
		// The custom HTML index is written in the background, so its file is awaited; shown is
		// then cleared so that the link's WebChild, still in host.shown, cannot be taken for the
		// new one.
		host.runUntil(() -> new File(ArricchimentoListino.getIndex()).exists(), 20000);
		host.shown.clear();
		tapEnrichment(host, 2, 0);
		WebChild listino = host.waitFor(WebChild.class, 5000);
		assertEquals("file:///" + ArricchimentoListino.getIndex(), shadowOf((WebView) listino.findViewById(R.id.webchild_webview)).getLastLoadedUrl());
	}
}
