/*
 * Drives the app under Robolectric as a device would. The constructor starts the local Server and
 * registers binders for the render and billing bind intents. runUntil then alternates looper time
 * with launching whatever the app queued, while start, touch, last and waitFor let a test act and
 * inspect. Create a Host first and call close at the end.
 */
package it.taldalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.vending.billing.UnpaidBillingService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import it.taldalor.sfogliatore.render.service.IRenderCotto;
import it.taldalor.sfogliatore.render.service.RenderCotto;
import stubs.server.Server;

/**
 * The device's part under Robolectric, for the tests and the launcher: it starts the replacement
 * server, runs the main looper, starts each activity and service that the app asks for with the
 * Intent it gave, and hands the app's bound services (and the billing stand-in) their binders.
 */
public class Host {

	public final Application app = RuntimeEnvironment.getApplication();
	/** The activities started, oldest first. */
	public final List<Activity> shown = new ArrayList<>();
	/** The intents that the app handed to the system (to another app: a browser, a mail client...). */
	public final List<Intent> system = new ArrayList<>();
	/**
	 * One controller per started activity, in the same order as shown, kept so that close can
	 * drive each one through the rest of its lifecycle.
	 */
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

	public Host() {
		try {
			// A server that fails to start aborts the Host, wrapped as unchecked so callers need
			// not handle a checked exception.
			Server.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// The package's own info is read once here, on the main thread, before any of the app's
		// threads reads it.
		try {
			app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// An Intent with the interface's name as action and the app's package; a bindService with
		// an equal Intent receives the render service's binder.
		Intent render = new Intent(IRenderCotto.class.getName()).setPackage(app.getPackageName());
		// Built and created once, here, so every bind shares this one instance and the binder from
		// its onBind.
		Service renderCotto = Robolectric.buildService(RenderCotto.class, render).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(render,
				new ComponentName(app, RenderCotto.class), renderCotto.onBind(render));
		// Binds to the billing package's action get a fresh UnpaidBillingService, which is itself
		// the binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(UnpaidBillingService.BIND_ACTION).setPackage(UnpaidBillingService.BILLING_PACKAGE),
				new ComponentName(UnpaidBillingService.BILLING_PACKAGE, UnpaidBillingService.class.getName()),
				new UnpaidBillingService());
	}

	/**
	 * Takes the replacement server out of this JVM's reach, or brings it back: while it is down,
	 * every URL connection of the app goes to a proxy where nothing listens, and is refused.
	 */
	public static void serverDown(boolean down) {
		// Restoring brings back the selector saved when the class was loaded, whatever it was at
		// that time.
		if (!down) {
			ProxySelector.setDefault(RAGGIUNGIBILE);
			return;
		}
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
	}

	/**
	 * Captured at class initialisation, before any call to serverDown can replace the default.
	 */
	private static final ProxySelector RAGGIUNGIBILE = ProxySelector.getDefault();

	/**
	 * Runs the main looper, its clock keeping pace with real time, starting what the app asks
	 * for, until done holds or ms pass.
	 * @return whether done held
	 */
	public boolean runUntil(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		long before = System.currentTimeMillis();
		while (true) {
			long now = System.currentTimeMillis();
			// The clock moves by the real time since the last round, so a message posted 500 ms
			// ahead runs after about 500 ms of waiting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - before));
			before = now;
			// Robolectric gives the newest request first: they are carried out oldest first.
			LinkedList<Intent> richieste = new LinkedList<>();
			Intent intent;
			// getNextStartedActivity removes each intent it returns, so every request is started
			// only once.
			while ((intent = shadowOf(app).getNextStartedActivity()) != null)
				richieste.addFirst(intent);
			for (Intent activity : richieste)
				start(activity);
			// The list is reused for services, so the activity intents must be cleared from it
			// first.
			richieste.clear();
			while ((intent = shadowOf(app).getNextStartedService()) != null)
				richieste.addFirst(intent);
			for (Intent service : richieste)
				if (service.getComponent() != null) // one without is a bind, answered by a registered binder
					Robolectric.buildService(serviceClass(service), service).create().startCommand(0, 1);
			// Checked after the starts, so a condition met by an activity started in this round
			// ends the loop at once.
			if (done.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				// The short sleep lets the app's background threads run between rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Starts the activity that intent names, or hands intent to the system when it names none of the app's. */
	public Activity start(Intent intent) {
		ComponentName component = intent.getComponent();
		// Implicit intents go to system even when the app itself could answer them.
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			system.add(intent);
			return null;
		}
		try {
			Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
			// setup drives the new activity through create, start and resume until it is visible.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			controllers.add(controller);
			shown.add(controller.get());
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A finger's tap at x, y of activity's window, dispatched through the activity as the screen does; then runs what it posted. */
	public static void touch(Activity activity, float x, float y) {
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// A view posts its click on ACTION_UP instead of running it at once, so idling the looper
		// is what actually calls the listener.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger's tap on the centre of v, through activity's window. */
	public static void touch(Activity activity, View v) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		// Example: a 300x80 view at window position (100, 200) is tapped at (250, 240).
		touch(activity, xy[0] + v.getWidth() / 2f, xy[1] + v.getHeight() / 2f);
	}

	/** Closes the activities that are still open, newest first, as the system does when the app goes away. */
	public void close() {
		for (int i = controllers.size() - 1; i >= 0; i--)
			if (!controllers.get(i).get().isDestroyed())
				controllers.get(i).pause().stop().destroy();
	}

	/** The newest activity of class cls that was started, or null. */
	public <T extends Activity> T last(Class<T> cls) {
		for (int i = shown.size() - 1; i >= 0; i--)
			if (cls.isInstance(shown.get(i)))
				return cls.cast(shown.get(i));
		return null;
	}

	/** Runs the looper until an activity of class cls has started, for at most ms; returns it or null. */
	public <T extends Activity> T waitFor(Class<T> cls, long ms) {
		// last can also find an activity started before this call, and then runUntil returns at
		// once.
		runUntil(() -> last(cls) != null, ms);
		return last(cls);
	}

	private Class<? extends Service> serviceClass(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the main looper, starting nothing, until the app asks for an activity, for at most ms;
	 * returns that Intent, taken off the queue, or null.
	 */
	public Intent nextStarted(long ms) {
		long end = System.currentTimeMillis() + ms;
		Intent intent;
		// Unlike runUntil, this loop never advances the looper clock, so only messages already due
		// run. The returned intent is taken off the queue, so a later runUntil will not start it.
		while ((intent = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return null;
			}
		}
		return intent;
	}
}
