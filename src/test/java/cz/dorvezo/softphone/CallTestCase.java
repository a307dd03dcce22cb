/*
 * Base for call tests: start launches the main tab screen with the launcher intent, starts the
 * service and creates account a1, so every later step runs on a registered account. dial, click
 * and text drive and read the dialer's views. open turns the intent started last into a running
 * screen and records its controller in mScreens, which settle later walks to destroy finished
 * screens. mMain and mScreens are the shared state, so open must follow the action that started a
 * screen, and settle must follow the actions that finish one.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.AppTestCase;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.util.Util;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Calls need an account and screens that are destroyed once finished, as on a phone. */
abstract class CallTestCase extends AppTestCase {
	/**
	 * Controller of the main tab screen set by start; tests also reuse its intent to build a new
	 * main screen.
	 */
	ActivityController<MainTabActivity> mMain;
	/**
	 * Every screen built by open, in creation order; settle destroys only these, so a screen built
	 * another way is never destroyed here.
	 */
	List<ActivityController<?>> mScreens = new ArrayList<ActivityController<?>>();

	/** Account id with title and voicemail *97, created as the account form does. */
	static void account(String type, String id, String title) {
		HashMap<String, String> v = new HashMap<String, String>();
		v.put("title", title);
		v.put("username", "alice");
		v.put("host", "sip.example.org");
		v.put("voiceMailNumber", "*97");
		// The account XML names only the type, the map carries the form values, and the id becomes
		// the key later passed to JNI.getRegistrationState and ShadowJNI.
		JNI.createAccount("<account type=\"" + type + "\"/>", Util.convertMap(v), id, true, false, false, true);
		JNI.savePersistentData();
	}

	/** Launches the app with a registered account "a1" of the type; returns the dialer. */
	DialerActivity start(String type) {
		Application app = RuntimeEnvironment.getApplication();
		// Built with the launcher intent so the tab screen gets what a home-screen launch would
		// give it; setup runs the lifecycle through resume.
		mMain = Robolectric.buildActivity(MainTabActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		startService();
		account(type, "a1", "Office");
		// Lets the screens react to the new account before the dialer is returned.
		idle();
		return (DialerActivity)mMain.get().getCurrentActivity();
	}

	/** Types the number on the dialer's keypad ('+' by a long press on 0) and presses call. */
	static void dial(DialerActivity d, String number) {
		for (char c : number.toCharArray()) {
			// Maps a key to its button: '+' and '0' share button 0, and other digits count up from
			// dial_button_1, e.g. '5' gives dial_button_1 + 4, which relies on the ids of buttons
			// 1 to 9 being consecutive.
			int id = c == '+' || c == '0' ? R.id.dial_button_0 : c == '*' ? R.id.dial_button_asta : c == '#' ? R.id.dial_button_hash
					: R.id.dial_button_1 + c - '1';
			// '+' needs a long press on 0; a short press types 0.
			if (c == '+') d.findViewById(id).performLongClick();
			else d.findViewById(id).performClick();
		}
		d.findViewById(R.id.dial_button_call).performClick();
	}

	/** Creates the activity started last (by from or the app), not yet idled. */
	<T extends Activity> T open(Activity from, Class<T> expected) {
		Intent i = started(from);
		// Fails when nothing was started or another screen was, naming the intent found.
		if (i == null || !i.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " started, got " + i);
		}
		// The controller is kept so settle can destroy the screen once it finishes.
		ActivityController<T> c = Robolectric.buildActivity(expected, i).setup();
		mScreens.add(c);
		return c.get();
	}

	/** The intent the activity (or the app) started last, or null. */
	static Intent started(Activity from) {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The application's queue is checked before the activity's; each call consumes the intent
		// it returns, so calling again yields the next one or null.
		return i != null ? i : shadowOf(from).getNextStartedActivity();
	}

	static String text(Activity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static AudioManager audio() {
		return (AudioManager)RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Lets the time pass on the main looper. */
	static void pass(Duration d) {
		// Advances the main looper's clock by d and runs the tasks that fall due, e.g. delayed
		// timers.
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	/** Runs the main looper and destroys the screens that finished, as the system would. */
	void settle() {
		// The first idle lets pending finish calls take effect; the second runs the work posted by
		// the destroy callbacks.
		idle();
		for (ActivityController<?> c : mScreens) {
			// Only screens that are finishing and not yet destroyed go through pause, stop and
			// destroy, so a second settle skips screens it already destroyed.
			if (c.get().isFinishing() && !c.get().isDestroyed()) c.pause().stop().destroy();
		}
		idle();
	}
}
