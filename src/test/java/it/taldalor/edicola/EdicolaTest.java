/*
 * Each test opens the online tablet newsstand with the splash's catalogue and resets the shelf's
 * static selection to the first item. It then waits until the first issue's cover holds a bitmap.
 * The tests read the views: the shelf's items, the issue pager with its row of dots, the promo
 * page and the advert, and paging back and forth. They also cover the shelf selection after a
 * reload, the weblink item that opens Magazine and its store link, and the web and info buttons.
 * The helpers cover and pallinoBianco tie the pager's pages and dots to catalogue positions.
 */
package it.taldalor.edicola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import it.taldalor.Host;
import it.taldalor.edicola.pager.ViewPagerEdicola;
import it.taldalor.edicola.scaffale.AdapterScaffale;
import it.taldalor.telnomex.R;
import it.taldalor.telnomex.SplashScreen;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class EdicolaTest {

	private Host host;
	private Edicola edicola;

	/** Opens the newsstand online, with the catalogue fetched as the splash fetches it. */
	@Before
	public void apri() {
		host = new Host();
		Edicola.setAvailIssues(SplashScreen.initIssues(Robolectric.buildActivity(Activity.class).get()));
		// The selection is static, so without this reset one test's choice would carry into the
		// next.
		AdapterScaffale.setPosizioneSelezionata(0);
		edicola = (Edicola) host.start(new Intent(host.app, Edicola.class).putExtra("ONLINE", true));
		// The first cover's image arrives later; up to 60 s are allowed, and the result of the
		// wait is not asserted.
		host.runUntil(() -> cover(0).getDrawable() instanceof BitmapDrawable, 60000);
	}

	@After
	public void close() {
		host.close();
	}

	private ViewGroup scaffale() {
		// The shelf's items are children of the horizontal list's first child, not of the list
		// itself.
		return (ViewGroup) ((ViewGroup) edicola.findViewById(R.id.edicola_horizontal_listview)).getChildAt(0);
	}

	private ViewPagerEdicola pager() {
		return (ViewPagerEdicola) edicola.findViewById(R.id.edicola_pager);
	}

	/** The cover of the pager's page for the issue at position. */
	private ImageView cover(int position) {
		for (int i = 0; i < pager().getChildCount(); i++) {
			View page = pager().getChildAt(i);
			TextView descrizione = (TextView) page.findViewById(R.id.txt_issue_descrizione);
			// A page is matched by comparing its description text with the issue at that position
			// in the catalogue's first shelf item.
			if (descrizione.getText().toString().equals(Edicola.getAvailIssues().getItemsScaffale().get(0).getIssues().get(position).getIssue_descrizione()))
				return (ImageView) page.findViewById(R.id.itempager_img_cover_bg);
		}
		// With no matching page, a detached ImageView is returned; its drawable is null, so waits
		// on it read false instead of failing.
		return new ImageView(edicola);
	}

	private int pallinoBianco() {
		LinearLayout pallini = (LinearLayout) edicola.findViewById(R.id.container_pallini);
		// The white dot marks the current page, and -1 means no dot is white.
		for (int i = 0; i < pallini.getChildCount(); i++)
			if (shadowOf(((ImageView) pallini.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.pallino_edicola_bianco)
				return i;
		return -1;
	}

	@Test
	public void browseShelfAndIssuePager() {
		// The shelf has two titled items and a third that shows the store image.
		assertEquals(3, scaffale().getChildCount());
		assertEquals("La Rivista", ((TextView) scaffale().getChildAt(0).findViewById(R.id.itemscaffale_text)).getText().toString());
		assertEquals("Speciali", ((TextView) scaffale().getChildAt(1).findViewById(R.id.itemscaffale_text)).getText().toString());
		assertEquals(View.VISIBLE, scaffale().getChildAt(2).findViewById(R.id.img_store).getVisibility());

		int numeri = pager().getAdapter().getCount();
		assertTrue(numeri >= 3);
		// There is one dot for each issue in the pager.
		assertEquals(numeri, ((LinearLayout) edicola.findViewById(R.id.container_pallini)).getChildCount());
		assertEquals(0, pallinoBianco());
		assertEquals("http://covers.example/files/promo.html", shadowOf((WebView) edicola.findViewById(R.id.itempager_img_promo)).getLastLoadedUrl());
		assertEquals(View.VISIBLE, edicola.findViewById(R.id.edicola_adv).getVisibility());

		// To the last issue and back: the first issue's cover shows again.
		for (int pagina = 1; pagina < numeri; pagina++) {
			// Pages one step at a time without animation, giving the host 300 ms after each step.
			pager().setCurrentItem(pagina, false);
			host.runUntil(() -> false, 300);
		}
		assertEquals(numeri - 1, pallinoBianco());
		pager().setCurrentItem(0, false);
		// Back on page 0, the first cover must be visible and hold a bitmap again; the wait allows
		// up to 30 s.
		host.runUntil(() -> cover(0).getVisibility() == View.VISIBLE && cover(0).getDrawable() instanceof BitmapDrawable, 30000);
		assertEquals(View.VISIBLE, cover(0).getVisibility());
		assertTrue(((BitmapDrawable) cover(0).getDrawable()).getBitmap() != null);
		assertEquals(0, pallinoBianco());
	}

	@Test
	public void newsstandKeepsTheMagazineSelectedAfterPaging() {
		pager().setCurrentItem(2, false);
		host.runUntil(() -> false, 300);
		// The reload follows paging to the third issue, and the shelf selection must still be the
		// first item.
		edicola.reloadEdicola();
		host.runUntil(() -> false, 500);
		assertEquals(0, AdapterScaffale.getPosizioneSelezionata());
	}

	@Test
	public void weblinkOpensMagazineAndItsLink() {
		// The third shelf item is the weblink.
		scaffale().getChildAt(2).performClick();
		Magazine magazine = host.waitFor(Magazine.class, 30000);
		assertNotNull(magazine);
		assertEquals("Altre app", ((TextView) magazine.findViewById(R.id.txt_titolo)).getText().toString());
		assertFalse(((TextView) magazine.findViewById(R.id.txt_descrizione)).getText().toString().isEmpty());
		ImageView copertina = (ImageView) magazine.findViewById(R.id.img_cover);
		host.runUntil(() -> copertina.getDrawable() != null, 30000);
		assertNotNull(copertina.getDrawable());

		magazine.findViewById(R.id.btn_googleplay).performClick();
		// The store button's intent is read from host.system once that list is no longer empty.
		host.runUntil(() -> !host.system.isEmpty(), 10000);
		Intent link = host.system.get(0);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Edicola.getAvailIssues().getItemsScaffale().get(2).getWeblink_link(), link.getDataString());
	}

	@Test
	public void webAndInfoButtonsOpenTheirPages() {
		edicola.findViewById(R.id.edicola_button_web).performClick();
		edicola.findViewById(R.id.edicola_button_info).performClick();
		// The two clicks open two pages: with the newsstand at index 0, the web page is at index 1
		// and the info page at index 2.
		host.runUntil(() -> host.shown.size() >= 3, 30000);
		WebView web = (WebView) host.shown.get(1).findViewById(R.id.webchild_webview);
		WebView info = (WebView) host.shown.get(2).findViewById(R.id.webchild_webview);
		// Only the prefix is compared, since further parameters follow the ampersand.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://edicola.example/get_servizi.php?type=web&"));
		assertTrue(shadowOf(info).getLastLoadedUrl().startsWith("http://edicola.example/get_guida.php?type=info&"));
	}
}
