package it.taldalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.UnpaidBillingService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

	public Host() {
		try {
			Server.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Intent render = new Intent(IRenderCotto.class.getName()).setPackage(app.getPackageName());
		Service renderCotto = Robolectric.buildService(RenderCotto.class, render).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(render,
				new ComponentName(app, RenderCotto.class), renderCotto.onBind(render));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(UnpaidBillingService.BIND_ACTION).setPackage(UnpaidBillingService.BILLING_PACKAGE),
				new ComponentName(UnpaidBillingService.BILLING_PACKAGE, UnpaidBillingService.class.getName()),
				new UnpaidBillingService());
	}

	/** Takes the replacement server down, or brings it back. */
	public static void serverDown(boolean down) {
		System.setProperty(Server.DOWN, Boolean.toString(down));
	}

	/**
	 * Runs the main looper, starting what the app asks for, until done holds or ms pass.
	 * @return whether done held
	 */
	public boolean runUntil(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		long last = System.currentTimeMillis();
		while (true) {
			// The device's clock runs with the real one, so animations, frames and delayed posts go on.
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedActivity()) != null)
				start(intent);
			// Robolectric records a bind as a start too; bound services answer through their registered binders.
			while ((intent = shadowOf(app).getNextStartedService()) != null)
				if (intent.getComponent() != null)
					Robolectric.buildService(serviceClass(intent), intent).create().startCommand(0, 1);
			if (done.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Starts the activity that intent names, or hands intent to the system when it names none of the app's. */
	public Activity start(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			system.add(intent);
			return null;
		}
		try {
			Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			shown.add(activity);
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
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
}
