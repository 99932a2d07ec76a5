package it.taldalor.sfogliatore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import it.taldalor.Host;
import it.taldalor.db.DBArchivio;
import it.taldalor.edicola.Edicola;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.flipper.preview.Preview;
import it.taldalor.sfogliatore.render.coda.CodaRender;
import it.taldalor.sfogliatore.render.service.RenderService;
import it.taldalor.telnomex.R;
import it.taldalor.telnomex.SplashScreen;

/** The reader on a tablet, opened from the newsstand's cover against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SfogliatoreTest {

	private Host host;

	@Before
	public void setUp() {
		ShadowLog.stream = System.out;
		Host.serverDown(false);
		host = new Host();
	}

	@After
	public void tearDown() {
		Host.serverDown(false);
		if (Sfogliatore.sfogliatore != null)
			Sfogliatore.sfogliatore.onBackPressed();
	}

	static void shot(Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Taps the cover of MAG 201505 on the tablet newsstand and waits for its first page to show. */
	private Sfogliatore open() {
		Edicola.setAvailIssues(SplashScreen.initIssues(Robolectric.buildActivity(Activity.class).get()));
		Edicola edicola = (Edicola) host.start(new Intent(host.app, Edicola.class).putExtra("ONLINE", true));
		Edicola.apriIssue(edicola, "MAG", "NAZ", "201505", "1", "2015-05-01T00:00:00", "1");
		int before = host.shown.size();
		host.runUntil(() -> host.shown.size() > before && host.last(Sfogliatore.class) != null
				&& host.shown.indexOf(host.last(Sfogliatore.class)) >= before, 30000);
		Sfogliatore sfogliatore = host.last(Sfogliatore.class);
		assertNotNull(sfogliatore);
		assertTrue(host.runUntil(() -> page(0) != null && page(0).bPagina1 != null, 20000));
		return sfogliatore;
	}

	private static ZoomLayout page(int item) {
		for (int i = 0; i < Sfogliatore.viewPager.getChildCount(); i++)
			if (((ZoomLayout) Sfogliatore.viewPager.getChildAt(i)).realPosition == item)
				return (ZoomLayout) Sfogliatore.viewPager.getChildAt(i);
		return null;
	}

	private void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		host.runUntil(() -> false, 300);
	}

	@Test
	public void loadWritesIssueAndOpensReader() throws Exception {
		Sfogliatore sfogliatore = open();
		LoaderSfoglio loader = host.last(LoaderSfoglio.class);
		assertNotNull(((android.widget.ImageView) loader.findViewById(R.id.starter_cover)).getDrawable());
		File folder = new File(Timone.getFolderTimone());
		assertTrue(new File(folder, "Timone.xml").exists());
		assertTrue(new File(folder, "search.db").exists());
		assertTrue(new File(Timone.getFolder(), "arrichimenti.xml").exists());
		assertTrue(DBArchivio.isInArchivio(sfogliatore, "MAG", "NAZ", "201505", "1", "x"));
		assertEquals(3, Sfogliatore.timone.pagine.size());
		assertTrue(host.runUntil(() -> {
			for (it.taldalor.sfogliatore.timone.pagine.Pagina p : Sfogliatore.timone.pagine)
				if (!new File(p.absPDF).exists() || !new File(p.pathPreview).exists() || !p.esisteLOW())
					return false;
			return true;
		}, 30000));
		shot(loader, "loader");
		shot(sfogliatore, "reader");
	}
}
