/*
 * Shared base for the history, quick dial and contacts screen tests. It runs on a tall screen so
 * lists lay out every row, runs AsyncTasks inline, and provides helpers to create the account,
 * place calls through JNI and ShadowJNI, switch tabs, read list rows, drive menus and read started
 * activities. Helpers that act end with idle(), so the main looper has handled the effect before
 * the caller asserts.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabWidget;
import android.widget.TextView;

import cz.dorvezo.AppTestCase;
import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.stubs.ShadowJNI;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A user on the history, quick dial and contacts screens (tall, for long lists). */
@Config(qualifiers = "w360dp-h1400dp")
abstract class Screens extends AppTestCase {
	@Before
	public void runTasksInline() {
		// AsyncTask bodies run on the calling thread, so list loading finishes within the click or
		// idle() that triggered it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** A SIP account "Home" (id a1), the default. */
	static void account() {
		HashMap<String, Node> v = new HashMap<String, Node>();
		// Each setting becomes a Node keyed by its name in the map passed to createAccount.
		for (String[] kv : new String[][] { { "title", "Home" }, { "username", "alice" }, { "host", "sip.example.org" } }) v.put(kv[0], new Node(kv[0], kv[1]));
		JNI.createAccount("<account/>", v, "a1", true, false, false, false);
		idle();
	}

	/** An outgoing call to number: answered and talked for seconds (recorded if asked), else busy. */
	static void call(String number, int seconds, boolean record) {
		// The call goes through the account made by account(), so that must run first.
		String id = JNI.call(RuntimeEnvironment.getApplication(), "a1", "Home", number).mCallId;
		if (record) JNI.startRecording(id);
		if (seconds > 0) {
			ShadowJNI.remoteAnswers(id);
			idle();
			// The clock advances between answer and hang-up, so the call's length equals seconds.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
			ShadowJNI.remoteHangsUp(id);
		} else {
			ShadowJNI.remoteBusy(id);
		}
		idle();
	}

	static Activity tab(MainTabActivity main, int index) {
		((TabWidget)main.findViewById(android.R.id.tabs)).getChildTabViewAt(index).performClick();
		idle();
		// getCurrentActivity is the activity hosted in the tab just selected.
		return main.getCurrentActivity();
	}

	/** The rows a list shows, "[texts]" each, dates left out. */
	static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView date = list.getChildAt(i).findViewById(R.id.date);
			// When a row has a date view, its text with a leading space is cut out so rows don't
			// depend on the clock; for example "Home 10:05 3" with date "10:05" gives "[Home 3]".
			// Without one, newlines are removed.
			s.append('[').append(texts(list.getChildAt(i)).replace(date == null ? "\n" : " " + date.getText(), "").trim()).append(']');
		}
		return s.toString();
	}

	static void tap(ListView list, int position) {
		// Passes the adapter's item id, so listeners see the same values a real tap gives.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Long-presses a row, picks the context menu item titled pick; returns "title|item|…". */
	static String contextMenu(ListView list, int position, String pick) {
		list.getChildAt(position).performLongClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String s = shadowOf(d).getTitle().toString();
		for (int i = 0; i < d.getListView().getCount(); i++) {
			String item = d.getListView().getItemAtPosition(i).toString();
			// Every item is appended, picked or not: title "T", items A and B, pick B gives
			// "T|A|B" and clicks B.
			if (item.equals(pick)) shadowOf(d).clickOnItem(i);
			s += "|" + item;
		}
		idle();
		return s;
	}

	/** Picks item id of the options menu; false if not shown. */
	static boolean menu(Activity a, int id) {
		// A PopupMenu supplies an empty Menu for the activity to fill in.
		Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		// Returns false when the activity declines to create or prepare the options menu.
		if (!a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m) || !a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m)) return false;
		MenuItem item = m.findItem(id);
		if (item == null || !item.isVisible()) return false;
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
		return true;
	}

	/** The activity caller started has finished; its result goes to caller. */
	static void close(Activity done, Activity caller, Intent started) {
		assertEquals(true, done.isFinishing());
		// Delivers the finished activity's result code and intent to caller, as onActivityResult
		// would receive them.
		shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		idle();
	}

	static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The activity started last; the ones before it are dropped. */
	static Intent started() {
		Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
		return last;
	}

	/** "Class data" of the activity started last. */
	static String startedActivity() {
		Intent i = started();
		// substring(1) drops the leading dot of the short class name, e.g. ".CallActivity" becomes
		// "CallActivity".
		return i.getComponent().getShortClassName().substring(1) + " " + i.getData();
	}

	/** The number of the call started last (CallActivity with a tel: URI). */
	static String dialed() {
		Intent i = started();
		assertEquals(CallActivity.class.getName(), i.getComponent().getClassName());
		return i.getData().getSchemeSpecificPart();
	}

	/** The resource an ImageView shows; 0: none. */
	static int image(View v, int id) {
		Drawable d = ((ImageView)v.findViewById(id)).getDrawable();
		// Otherwise returns the resource id the drawable was created from.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}
}
