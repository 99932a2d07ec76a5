/*
 * Starts the app's launcher activity in a Host. It then polls the host in 250 ms slices and saves
 * each screen that has stayed listed for six seconds. The loop stops once a screen whose class is
 * named Edicola has been saved, or once 90 s have passed. The screen qualifier is set before the
 * host is built, and the output folder is emptied before the launch, so only this run's PNGs
 * remain.
 */
package it.taldalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app from its launcher under Robolectric, the app's host, and is not part of the test
 * run: the README's start command runs it. A tablet-sized screen unless -Dscreen=phone. The host
 * runs the main looper, starts each activity and service that the app asks for, and saves a PNG
 * of each screen it shows under target/screens/; it stops once the newsstand has shown, or after
 * a time limit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	/**
	 * Both values are milliseconds of wall-clock time: the limit for the whole run, and how long a
	 * screen must have been listed before it is saved.
	 */
	private static final long LIMITE = 90000, ATTESA_SCHERMATA = 6000;

	@Test
	public void avvia() throws IOException {
		if (!"phone".equals(System.getProperty("screen")))
			RuntimeEnvironment.setQualifiers("xlarge-land");
		Host host = new Host();
		File cartella = new File("target/screens");
		cartella.mkdirs();
		for (File vecchia : cartella.listFiles())
			vecchia.delete();
		host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));

		Map<Activity, Long> apparse = new HashMap<>();
		long fine = System.currentTimeMillis() + LIMITE;
		boolean edicola = false;
		while (!edicola && System.currentTimeMillis() < fine) {
			// The condition is never met, so the host runs for the full 250 ms before the shown
			// list is checked again.
			host.runUntil(() -> false, 250);
			for (Activity activity : host.shown) {
				apparse.putIfAbsent(activity, System.currentTimeMillis());
				Long da = apparse.get(activity);
				// For example, an activity first seen at time t is saved on the first pass at or
				// after t + 6000 ms.
				if (da != null && System.currentTimeMillis() - da >= ATTESA_SCHERMATA) {
					// The file name starts with the screen's position in host.shown, so the screen
					// at position 0 gives a name beginning with 0-.
					salva(activity, new File(cartella, host.shown.indexOf(activity) + "-" + activity.getClass().getName() + ".png"));
					apparse.put(activity, null);
					// The loop ends only after the pass in which the Edicola screen itself has
					// been saved.
					edicola |= activity.getClass().getSimpleName().equals("Edicola");
				}
			}
		}
		System.out.println(edicola ? "The newsstand has shown; screens in " + cartella : "Time limit reached");
	}

	private static void salva(Activity activity, File file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so a window that has not been laid out
		// still gets a 1×1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		// The first frame starts the screen's animations (fade-ins begin transparent): a second
		// frame, a second later, shows them done, as a person would see them. A frame's time is
		// the window's drawing time, which only a real frame would set.
		Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
		for (int frame = 0; frame < 2; frame++) {
			// The first frame idles the looper for zero seconds and the second for one second,
			// which advances the clock so that posted animation steps run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(frame));
			ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
			// Both frames are drawn into the same bitmap, the second over the first.
			decor.draw(new Canvas(bitmap));
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The quality argument is ignored for lossless PNG.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + file);
	}
}
