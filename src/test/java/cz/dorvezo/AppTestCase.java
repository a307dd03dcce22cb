package cz.dorvezo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dorvezo.config.Data;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.Registration;
import cz.dorvezo.jni.SoftphoneObserver;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.shop.Shop;
import cz.dorvezo.softphone.DialerActivity;
import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.NewAccountListActivity;
import cz.dorvezo.stubs.ContactsProviderStandIn;
import cz.dorvezo.stubs.ShadowJNI;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: each starts from a fresh engine and fresh app statics (Robolectric keeps
 * static fields for the whole sandbox), and launches the app as the launcher would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	@Before
	public void resetApp() {
		// The engine stub is reset first, so that the flags and listeners cleared after it
		// describe a fresh engine.
		ShadowJNI.reset();
		ContactsProviderStandIn.reset();
		JNI.initialized = false;
		Registration.initialized = false;
		Registration.listeners.clear();
		// A new observer, so no callback registered by an earlier test is kept.
		Registration.observer = new SoftphoneObserver();
		// With mInstance cleared, SoftphoneService.getInstance returns null until a test creates
		// the service.
		ReflectionHelpers.setStaticField(SoftphoneService.class, "mInstance", null);
		Settings.whitelabel = false;
		Settings.loggingEnabled = false;
		// URLs that tests may redirect are restored to the app's defaults, and the Data cache is
		// emptied so the provider list is downloaded again.
		NewAccountListActivity.providersUrl = NewAccountListActivity.PROVIDERS_URL;
		Data.preconfiguredProvidersTree = null;
		Data.preconfiguredProviders = null;
		Shop.shopUrl = Shop.SHOP_URL;
		DialerActivity.ignoreOnResume = false;
	}

	/** Launches MainTabActivity from the launcher intent and creates the service it starts. */
	public static MainTabActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		// The same intent the launcher would use, resolved from the manifest.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup drives the activity through create, start, resume and visible.
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, launcher).setup().get();
		startService();
		return main;
	}

	/**
	 * Creates SoftphoneService if an activity asked for it and none runs, then runs what the main
	 * looper has due.
	 */
	public static void startService() {
		// getNextStartedService removes the queued intent, so each request creates at most one
		// service.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		SoftphoneService running = SoftphoneService.getInstance();
		// A service is created only when none exists or the existing one stopped itself, e.g.
		// after exitWithUnregisterAll.
		if (service != null && (running == null || shadowOf(running).isStoppedBySelf())) {
			// Flags 0 and start id 1 stand for a first, plain start.
			Robolectric.buildService(SoftphoneService.class, service).create().startCommand(0, 1);
		}
		idle();
	}

	public static void idle() {
		// Runs every task already due on the main looper, such as posted UI updates.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity the given one started last, resumed and visible. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		// Activities started with the application context are checked first, then those started by
		// the given activity.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (i == null) i = shadowOf(from).getNextStartedActivity();
		if (i == null || !i.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " started, got " + i);
		}
		T a = Robolectric.buildActivity(expected, i).setup().get();
		idle();
		return a;
	}

	/** The texts a view shows, in layout order, skipping hidden views. */
	public static String texts(View v) {
		// Hidden or missing views contribute nothing.
		if (v == null || v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) {
			CharSequence t = ((TextView)v).getText();
			// Each text gets a leading space and its line breaks become spaces; for example, tabs
			// "Dialer" and "Contacts" give " Dialer Contacts".
			return t.length() == 0 ? "" : " " + t.toString().replace('\n', ' ').trim();
		}
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup)v;
			for (int i = 0; i < g.getChildCount(); i++) s.append(texts(g.getChildAt(i)));
		}
		return s.toString();
	}
}
