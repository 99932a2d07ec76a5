/*
 * Helpers for reader tests: they open issue MAG 201505 through the phone newsstand, turn pages,
 * finish animations, draw a page and send taps to it. Page turns call the static
 * Sfogliatore.impostaPagina and then pump main-looper time and scroll frames until CURRENT_PAGE
 * matches. All helpers act on Sfogliatore's static state, so only one reader can be in use at a
 * time, and leave() should end each test.
 */
package it.taldalor.sfogliatore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.time.Duration;

import org.robolectric.Robolectric;

import it.taldalor.Host;
import it.taldalor.edicolasmartphone.Edicola;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.flipper.sfogliatore.GalleryChangePage;
import it.taldalor.telnomex.SplashScreen;

/** Opens the free issue MAG 201505 from the phone newsstand, as a tap on its cover does, and waits for the reader. */
public class OpenIssue {

	public static Sfogliatore mag201505(Host host) {
		// Sets the static catalogue the newsstand reads, built by SplashScreen.initIssues on a
		// throwaway activity.
		Edicola.setAvailIssues(SplashScreen.initIssues(Robolectric.buildActivity(Activity.class).get()));
		Edicola edicola = (Edicola) host.start(new Intent(host.app, Edicola.class).putExtra("ONLINE", true));
		// Opens with the same keys a cover tap passes, then waits up to 60 s for the reader.
		Edicola.apriIssue(edicola, "MAG", "NAZ", "201505", "1", "2015-05-01T00:00:00", "1");
		return host.waitFor(Sfogliatore.class, 60000);
	}

	/** Leaves the reader as the back key does, so that its threads end before the next test. */
	public static void leave() {
		// No reader open means nothing to leave.
		if (Sfogliatore.sfogliatore != null)
			Sfogliatore.sfogliatore.onBackPressed();
	}

	/** Plays the running view animations of root's tree to their end, as the screen's frames would. */
	public static void endAnimations(View root) {
		Animation animation = root.getAnimation();
		// Views with no animation, or one that has already ended, are skipped.
		if (animation != null && !animation.hasEnded()) {
			Transformation t = new Transformation();
			// The first call starts the animation now; the second, one millisecond past its
			// duration hint, applies its final transformation and ends it.
			animation.getTransformation(SystemClock.uptimeMillis(), t);
			animation.getTransformation(SystemClock.uptimeMillis() + animation.computeDurationHint() + 1, t);
		}
		// Recurses so that animations on children anywhere in the tree also finish.
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				endAnimations(((ViewGroup) root).getChildAt(i));
	}

	/** Turns the reader to pager item n, as a swipe does. */
	public static boolean turnTo(Host host, int n) {
		Sfogliatore.impostaPagina(n);
		return scrollsTo(host, n);
	}

	/** Plays the pager's scroll frames until it rests on item n, for at most 5 s; whether it does. */
	public static boolean scrollsTo(Host host, int n) {
		// Each poll advances the main looper by 300 ms and runs one scroll step, then checks the
		// current page, for at most 5 s.
		return host.runUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			Sfogliatore.viewPager.computeScroll();
			return Sfogliatore.CURRENT_PAGE == n;
		}, 5000);
	}

	/** Turns to page index p (portrait) and waits until its image shows, then draws it once as the screen does. */
	public static ZoomLayout showPage(Host host, int p) {
		turnTo(host, p);
		// Waits up to 30 s for the page's ZoomLayout to exist and have bPagina1 set.
		host.runUntil(() -> GalleryChangePage.findZoomlayout(p) != null && GalleryChangePage.findZoomlayout(p).bPagina1 != null, 30000);
		ZoomLayout page = GalleryChangePage.findZoomlayout(p);
		// Drawing onto an offscreen bitmap of the page's size runs its drawing code; createBitmap
		// needs a laid-out page with nonzero width and height.
		page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
		return page;
	}

	/** A single tap at x, y of page, as its gesture detector reports it. */
	public static void tap(ZoomLayout page, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// The event goes straight to onSingleTapConfirmed, so the detector's wait for a second tap
		// never happens.
		page.listener.onSingleTapConfirmed(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}
}
