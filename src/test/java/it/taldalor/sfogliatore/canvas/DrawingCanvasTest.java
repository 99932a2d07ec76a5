/*
 * Checks that a pencil stroke on a page is saved as that page's image layer and shown again. The
 * test picks the red pen and feeds moves straight to the page's gesture listener through onScroll.
 * It draws the page once and turns the pencil off, after which 1_evid.jpg must exist for page
 * index 1. It then reopens the issue and finds the stroke in canvasSurface, and in landscape
 * checks that the spread's canvas spans both pages.
 */
package it.taldalor.sfogliatore.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import it.taldalor.Host;
import it.taldalor.sfogliatore.OpenIssue;
import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.flipper.sfogliatore.GalleryChangePage;
import it.taldalor.telnomex.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingCanvasTest {

	@After
	public void leaveReader() {
		OpenIssue.leave();
	}

	@Test
	public void strokeIsSavedWhereItWasDrawnAndShowsAgain() {
		Host host = new Host();
		Sfogliatore s = OpenIssue.mag201505(host);
		ZoomLayout page = OpenIssue.showPage(host, 1);
		s.findViewById(R.id.btn_pencil).performClick();
		s.findViewById(R.id.button_rosso).performClick();
		Rect img = page.img1;
		int x = img.centerX(), y = img.centerY();
		long now = SystemClock.uptimeMillis();
		MotionEvent start = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y - 40, 0);
		for (int dy = -40; dy <= 40; dy += 10)
			page.listener.onScroll(start, MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y + dy, 0), 0, -10);
		page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
		s.findViewById(R.id.btn_pencil).performClick();

		File saved = new File(Timone.getFolder() + "/1_evid.jpg");
		assertTrue(saved.exists());
		Bitmap layer = BitmapFactory.decodeFile(saved.getPath());
		// Layer pixels are read relative to img1 because the layer covers only the page image;
		// alpha is forced opaque before comparing with red, and 20 px right of the line must stay
		// fully transparent.
		assertEquals(Color.RED, layer.getPixel(x - img.left, y - img.top) | 0xFF000000);
		assertEquals(0, Color.alpha(layer.getPixel(x - img.left + 20, y - img.top)));
		// drawing again starts in black, the colour the bar shows
		s.findViewById(R.id.btn_pencil).performClick();
		assertEquals(Color.BLACK, page.canvasSurface.paint.getColor());
		s.findViewById(R.id.btn_pencil).performClick();

		OpenIssue.leave();
		host = new Host();
		OpenIssue.mag201505(host);
		ZoomLayout again = OpenIssue.showPage(host, 1);
		// The saved layer loads in the background after the page shows.
		host.runUntil(() -> again.canvasSurface.canvasBitmap != null, 5000);
		assertNotNull(again.canvasSurface.canvasBitmap);
		assertEquals(Color.RED, again.canvasSurface.canvasBitmap.getPixel(x - img.left, y - img.top) | 0xFF000000);

		// in landscape the page is the left of a spread whose right page has no strokes saved
		OpenIssue.leave();
		RuntimeEnvironment.setQualifiers("land");
		host = new Host();
		OpenIssue.mag201505(host);
		OpenIssue.turnTo(host, 1);
		// The spread's canvas must be as wide as both page images together, for example 1000 px
		// for two 500 px pages, although only the left page has strokes saved.
		assertTrue(host.runUntil(() -> {
			ZoomLayout spread = GalleryChangePage.findZoomlayout(1);
			return spread != null && !spread.isSinglePage && spread.canvasSurface != null && spread.canvasSurface.canvasBitmap != null
					&& spread.canvasSurface.canvasBitmap.getWidth() == spread.img1.width() + spread.img2.width();
		}, 10000));
	}
}
