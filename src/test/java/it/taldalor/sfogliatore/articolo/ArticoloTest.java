/*
 * Checks the article screen that opens when a hot zone of page 1 or 2 of MAG 201505 is tapped. It
 * covers the title, the text pushed into the bundled HTML page, the photo gallery and text size,
 * then favourites, sharing, and hiding the gallery when there are no photos. tapArticle shows a
 * page, taps the centre of one of its geometrie rects and waits for Articolo. favourite reads the
 * preferiti table of the configuration database that the star writes. Each test opens the reader
 * itself, and leaveReader closes it afterwards.
 */
package it.taldalor.sfogliatore.articolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.taldalor.Host;
import it.taldalor.sfogliatore.OpenIssue;
import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.telnomex.R;

@RunWith(RobolectricTestRunner.class)
public class ArticoloTest {

	/** Taps the centre of hot zone number zone of page index p; the article that opens. */
	static Articolo tapArticle(Host host, int p, int zone) {
		ZoomLayout page = OpenIssue.showPage(host, p);
		Rect area = Sfogliatore.timone.pagine.get(p).geometrie.get(zone).getRect();
		OpenIssue.tap(page, area.centerX(), area.centerY());
		return host.waitFor(Articolo.class, 5000);
	}

	@After
	public void leaveReader() {
		OpenIssue.leave();
	}

	@Test
	public void tapOnArticleShowsItsTextPhotosAndTextSize() {
		Host host = new Host();
		OpenIssue.mag201505(host);
		// the article's last photo has no caption (null)
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Timone.pathDB, null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("ALTER TABLE foto RENAME TO foto_prima");
		db.execSQL("CREATE TABLE foto AS SELECT id, articolo, path, NULLIF(descrizione, 'Gli ingredienti') AS descrizione FROM foto_prima");
		db.close();
		Articolo articolo = tapArticle(host, 1, 0);
		assertEquals("Pasta al pomodoro", ((TextView) articolo.findViewById(R.id.articolo_txttitolo)).getText().toString());
		WebView web = (WebView) articolo.findViewById(R.id.articolo_webview);
		assertEquals("file:///android_asset/index_smart.html", shadowOf(web).getLastLoadedUrl());
		// The shadow WebView runs no page, so page-finished is fired by hand to make the article
		// push its text through javascript:setTesti.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/index_smart.html");
		host.runUntil(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:setTesti("), 2000);
		String js = shadowOf(web).getLastLoadedUrl();
		// The text must be in the call, which ends with the author and the size 18.
		assertTrue(js, js.contains("sugo di pomodoro") && js.contains("\"Redazione\", \"18\")"));
		// The resize link must be handled without hiding the text.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "dsh://article.resize/");
		assertEquals(View.VISIBLE, web.getVisibility());
		ViewPager gallery = (ViewPager) articolo.findViewById(R.id.articolo_foto_gallery);
		host.runUntil(() -> gallery.getAdapter() != null && gallery.getChildCount() > 0
				&& ((ImageView) gallery.getChildAt(0).findViewById(R.id.articolo_foto)).getDrawable() != null, 10000);
		assertEquals(2, gallery.getAdapter().getCount());
		assertNotNull(((ImageView) gallery.getChildAt(0).findViewById(R.id.articolo_foto)).getDrawable());
		articolo.findViewById(R.id.article_btn_aplus).performClick();
		// After setTesti passed 18, A+ sends 21, a step of 3, as a quoted string.
		assertEquals("javascript:increaseTextSize('21')", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void starAddsArticleToFavouritesAndRemovesIt() {
		Host host = new Host();
		OpenIssue.mag201505(host);
		Articolo articolo = tapArticle(host, 1, 0);
		ImageView star = (ImageView) articolo.findViewById(R.id.article_btn_favorites);
		// The first click must store the article's title and show the "on" star; the second must
		// remove the row and show the "off" star.
		star.performClick();
		assertEquals("Pasta al pomodoro", favourite(articolo, "101"));
		assertEquals(R.drawable.article_toolbar_favorites_on, shadowOf(star.getDrawable()).getCreatedFromResId());
		star.performClick();
		assertEquals(null, favourite(articolo, "101"));
		assertEquals(R.drawable.article_toolbar_favorites_off, shadowOf(star.getDrawable()).getCreatedFromResId());
	}

	/** The title of the favourite art_id of the open issue, or null. */
	private static String favourite(Articolo articolo, String artid) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Timone.getPathDBConfigurazione(articolo), null, SQLiteDatabase.OPEN_READONLY);
		// Matches one article of this issue by art_id; the first row's title, or null when there
		// is none.
		try (Cursor c = db.rawQuery("SELECT titolo FROM preferiti WHERE testata = ? AND issue = ? AND art_id = ?", new String[] { "MAG", "201505", artid })) {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			db.close();
		}
	}

	@Test
	public void shareSendsTheArticleLinkToFacebookTwitterAndMail() {
		Host host = new Host();
		OpenIssue.mag201505(host);
		Articolo articolo = tapArticle(host, 1, 0);
		articolo.findViewById(R.id.article_btn_share).performClick();
		assertEquals(View.VISIBLE, articolo.findViewById(R.id.articolo_mascheracondividi).getVisibility());
		articolo.findViewById(R.id.btn_facebook).performClick();
		articolo.findViewById(R.id.btn_email).performClick();
		articolo.findViewById(R.id.btn_twitter).performClick();
		// All three intents are recorded in host.system: the mail as a chooser wrapping it in
		// EXTRA_INTENT, the other two with a URL as their data, which is how the loop tells them
		// apart.
		host.runUntil(() -> host.system.size() == 3, 10000);
		assertEquals(3, host.system.size());
		String facebook = null, tweet = null;
		Intent mail = null;
		for (Intent sent : host.system)
			if (Intent.ACTION_CHOOSER.equals(sent.getAction()))
				mail = sent.getParcelableExtra(Intent.EXTRA_INTENT);
			else if (sent.getDataString().startsWith("https://twitter.com/"))
				tweet = sent.getDataString();
			else
				facebook = sent.getDataString();
		assertTrue(facebook, facebook.startsWith("http://share.example/get_share2.php?")
				&& facebook.contains("type=facebook&mode=2&testata=MAG&edizione=NAZ&issue=201505&versione=1&artid=101"));
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Pasta al pomodoro", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Si cuoce la pasta"));
		// The tweet carries the title unencoded and the article link percent-encoded, id 101.
		assertTrue(tweet, tweet.startsWith("https://twitter.com/intent/tweet?source=webclient&text=Pasta al pomodoro&url=http")
				&& tweet.contains("web%2Farticle.php%3Fid%3D101"));
	}

	@Test
	public void articleWithoutPhotosHidesTheGallery() {
		Host host = new Host();
		OpenIssue.mag201505(host);
		Articolo articolo = tapArticle(host, 2, 0);
		// Page 2's article has no photos: its gallery container is gone and the screen stays open
		// instead of finishing.
		assertEquals(View.GONE, articolo.findViewById(R.id.articolo_container_fotogallery).getVisibility());
		assertFalse(articolo.isFinishing());
	}
}
