package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TabWidget;
import android.widget.TextView;

import cz.dorvezo.AppTestCase;
import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.jni.CallHistoryRecord;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.stubs.ContactsProviderStandIn;
import cz.dorvezo.stubs.ShadowJNI;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w360dp-h1400dp")
public class HistoryTest extends AppTestCase {
	@Before
	public void runTasksInline() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** A SIP account "Home" (id a1), stored as the forms store one; it becomes the default. */
	static void account() {
		HashMap<String, Node> v = new HashMap<String, Node>();
		v.put("title", new Node("title", "Home"));
		v.put("username", new Node("username", "alice"));
		v.put("host", new Node("host", "sip.example.org"));
		JNI.createAccount("<account/>", v, "a1", true, false, false, false);
		JNI.savePersistentData();
		idle();
	}

	/** An outgoing call to number: answered and talked for seconds (recorded if asked), else busy. */
	static void call(String number, int seconds, boolean record) {
		String id = JNI.call(RuntimeEnvironment.getApplication(), "a1", "Home", number).mCallId;
		if (record) JNI.startRecording(id);
		if (seconds > 0) {
			ShadowJNI.remoteAnswers(id);
			idle();
			ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
			ShadowJNI.remoteHangsUp(id);
		} else {
			ShadowJNI.remoteBusy(id);
		}
		idle();
	}

	static HistoryListActivity historyTab(MainTabActivity main) {
		((TabWidget)main.findViewById(android.R.id.tabs)).getChildTabViewAt(2).performClick();
		idle();
		return (HistoryListActivity)main.getCurrentActivity();
	}

	/** The rows a list shows, one "[texts]" each; dates left out. */
	static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			String t = texts(row);
			TextView date = row.findViewById(R.id.date);
			if (date != null) t = t.replace(" " + date.getText(), "");
			s.append('[').append(t.trim()).append(']');
		}
		return s.toString();
	}

	static void tap(ListView list, int position) {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Long-presses a row and picks the context menu item titled title; returns the menu's items. */
	static String contextMenu(ListView list, int position, String title) {
		list.getChildAt(position).performLongClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		StringBuilder s = new StringBuilder(shadowOf(d).getTitle());
		int pick = -1;
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) {
			String item = d.getListView().getAdapter().getItem(i).toString();
			if (item.equals(title)) pick = i;
			s.append('|').append(item);
		}
		if (pick >= 0) shadowOf(d).clickOnItem(pick);
		idle();
		return s.toString();
	}

	/** Opens the options menu and picks item id; false if the menu or the item is not shown. */
	static boolean menu(Activity a, int id) {
		Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		if (!a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m) || !a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m)) return false;
		MenuItem item = m.findItem(id);
		if (item == null || !item.isVisible()) return false;
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
		return true;
	}

	/** The activity started last; the ones before it are dropped. */
	static Intent started() {
		Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
		return last;
	}

	/** The number of the call started last (CallActivity with a tel: URI). */
	static String dialed() {
		Intent i = started();
		assertEquals(CallActivity.class.getName(), i.getComponent().getClassName());
		return i.getData().getSchemeSpecificPart();
	}

	static int iconOf(View row) {
		Drawable d = ((ImageView)row.findViewById(R.id.icon)).getDrawable();
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void historyTabGroupsCallsShowsContactsAndLaterCalls() {
		MainTabActivity main = launch();
		account();
		ContactsProviderStandIn.addContact("Bob", null, "+420 222");
		call("111", 5, true);
		call("111", 0, false);
		call("+420222", 65, false);
		HistoryListActivity h = historyTab(main);
		ListView list = h.getListView();
		assertEquals("[Bob Mobile +420 222 Answered][111 (2)]", rows(list));
		assertEquals(R.drawable.ic_call_outgoing, iconOf(list.getChildAt(0)));
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.recording).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.recording).getVisibility());

		tap(list, 1);
		assertEquals("[Bob Mobile +420 222 Answered][111 (2)][111 Busy][111 Answered]", rows(list));
		assertTrue(Arrays.toString(list.getChildAt(1).findViewById(R.id.icon).getDrawableState()).contains("" + android.R.attr.state_expanded));
		assertEquals(R.drawable.ic_call_failed, iconOf(list.getChildAt(2)));
		assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.recording).getVisibility());
		tap(list, 1);
		assertEquals("[Bob Mobile +420 222 Answered][111 (2)]", rows(list));

		// a call made from the dialer tab shows at the top when the history tab shows again
		((TabWidget)main.findViewById(android.R.id.tabs)).getChildTabViewAt(0).performClick();
		call("333", 0, false);
		historyTab(main);
		assertEquals("[333 Busy][Bob Mobile +420 222 Answered][111 (2)]", rows(list));
	}

	@Test
	public void historyRowsCallViewCreateRemoveAndClear() {
		MainTabActivity main = launch();
		account();
		long bob = ContactsProviderStandIn.addContact("Bob", null, "+420 222");
		call("111", 5, false);
		call("+420222", 0, false);
		call("333", 0, false);
		HistoryListActivity h = historyTab(main);
		ListView list = h.getListView();
		assertEquals("[333 Busy][Bob Mobile +420 222 Busy][111 Answered]", rows(list));

		list.getChildAt(1).findViewById(R.id.call).performClick();
		assertEquals("+420 222", dialed());
		assertEquals("333|Call 333|Create contact|Remove from history", contextMenu(list, 0, "Call 333"));
		assertEquals("333", dialed());
		contextMenu(list, 0, "Create contact");
		Intent create = started();
		assertEquals(ContactsContract.Intents.Insert.ACTION, create.getAction());
		assertEquals("333", create.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("Bob|Call +420 222|View contact|Remove from history", contextMenu(list, 1, "View contact"));
		Intent view = started();
		assertEquals(ContactDetailActivity.class.getName(), view.getComponent().getClassName());
		assertEquals("content://com.android.contacts/contacts/lookup/key" + bob + "/" + bob, view.getDataString());

		// the call key dials the selected row
		list.requestFocus();
		list.setSelection(2);
		idle();
		h.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL));
		assertEquals("111", dialed());

		tap(list, 2);
		Intent detail = started();
		assertEquals(HistoryDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getLongExtra("id", 0));

		contextMenu(list, 1, "Remove from history");
		assertEquals("[333 Busy][111 Answered]", rows(list));
		assertEquals(2, JNI.getAllHistory().length);
		assertTrue(menu(h, R.id.menu_clear_history));
		assertEquals("", rows(list));
		assertEquals(View.VISIBLE, h.findViewById(android.R.id.empty).getVisibility());
		assertEquals(0, JNI.getAllHistory().length);
	}

	@Test
	public void historyDetailShowsTheCallAndActs() {
		MainTabActivity main = launch();
		account();
		long bob = ContactsProviderStandIn.addContact("Bob", null, "+420 222");
		call("111", 125, true);
		call("+420222", 0, false);
		HistoryListActivity h = historyTab(main);
		ListView list = h.getListView();

		tap(list, 0);
		Intent bobIntent = started();
		HistoryDetailActivity d = Robolectric.buildActivity(HistoryDetailActivity.class, bobIntent).setup().get();
		idle();
		assertEquals("Outgoing call", ((TextView)d.findViewById(R.id.type)).getText().toString());
		assertEquals("Busy", ((TextView)d.findViewById(R.id.duration)).getText().toString());
		assertEquals(R.drawable.ic_call_failed, shadowOf(((ImageView)d.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		assertEquals("[Call Bob Mobile +420 222][View contact]", rows(d.getListView()));
		tap(d.getListView(), 1);
		assertEquals("content://com.android.contacts/contacts/lookup/key" + bob + "/" + bob, started().getDataString());
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL));
		assertEquals("+420 222", dialed());

		tap(list, 1);
		Intent intent = started();
		ActivityController<HistoryDetailActivity> c = Robolectric.buildActivity(HistoryDetailActivity.class, intent).setup();
		d = c.get();
		idle();
		assertEquals("02:05", ((TextView)d.findViewById(R.id.duration)).getText().toString());
		assertEquals(R.drawable.empty_portrait, shadowOf(((ImageView)d.findViewById(R.id.photo)).getDrawable()).getCreatedFromResId());
		assertEquals("[Call again 111][Create contact][Play recording]", rows(d.getListView()));
		tap(d.getListView(), 0);
		assertEquals("111", dialed());
		tap(d.getListView(), 1);
		assertEquals("111", started().getStringExtra(ContactsContract.Intents.Insert.PHONE));
		tap(d.getListView(), 2);
		String wav = JNI.getHistory(1).recording;
		assertEquals(wav, started().getStringExtra(RecordingActivity.EXTRA_WAV_FILE));

		// back to call: shown while a call is on, it returns to the call screen
		CallActivity callScreen = Robolectric.buildActivity(CallActivity.class, new Intent(d, CallActivity.class).setData(Uri.parse("tel:444"))).setup().get();
		c.pause().resume();
		View back = d.findViewById(R.id.button_back_to_call);
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		Intent backIntent = started();
		assertEquals(CallActivity.class.getName(), backIntent.getComponent().getClassName());
		assertEquals(null, backIntent.getData());
		ShadowJNI.remoteHangsUp(ShadowJNI.getLastCallId());
		idle();
		assertEquals(View.GONE, back.getVisibility());

		assertTrue(menu(d, R.id.menu_delete_recording));
		assertEquals("[Call again 111][Create contact]", rows(d.getListView()));
		assertEquals(null, JNI.getHistory(1).recording);
		assertFalse(new File(wav).exists());
		assertTrue(menu(d, R.id.menu_remove_history));
		assertTrue(d.isFinishing());
		shadowOf(h).receiveResult(intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		idle();
		assertEquals("[Bob Mobile +420 222 Busy]", rows(list));
		assertEquals(null, JNI.getHistory(1));
	}

	@Test
	public void recordingPlaysSeeksOpensCopiesAndMails() throws Exception {
		launch();
		account();
		call("111", 150, true);
		String wav = JNI.getHistory(1).recording;
		RecordingActivity r = Robolectric.buildActivity(RecordingActivity.class,
				new Intent().putExtra(RecordingActivity.EXTRA_WAV_FILE, wav)).setup().get();
		TextView position = r.findViewById(R.id.recording_position);
		Button play = r.findViewById(R.id.recording_play);
		assertEquals("02:30", ((TextView)r.findViewById(R.id.recording_duration)).getText().toString());
		assertEquals("00:00", position.getText().toString());

		play.performClick();
		assertEquals("Stop", play.getText().toString());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		Thread.sleep(1100);
		idle();
		assertEquals("00:10", position.getText().toString());
		SeekBar seek = r.findViewById(R.id.recording_seeker);
		while (seek.getProgress() < 50) seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("01:15", position.getText().toString());
		assertEquals(150 * 16000 / 2, JNI.getCurrentPlaybackPosition());
		play.performClick();
		assertEquals("Play", play.getText().toString());
		Thread.sleep(1100);
		idle();

		r.findViewById(R.id.recording_open).performClick();
		Intent open = started();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("file://" + wav, open.getDataString());
		r.findViewById(R.id.recording_mail).performClick();
		Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("file://" + wav, mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		r.findViewById(R.id.recording_copy).performClick();
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		File copy = new File(r.getCacheDir(), "copy.wav");
		((EditText)shadowOf(save).getView()).setText(copy.getPath());
		save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("File copied.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(new File(wav).length(), copy.length());
	}

	static void log(String... numbers) {
		for (String n : numbers) ShadowJNI.addHistory(2, CallHistoryRecord.RESULT_BUSY, n, 0, 0);
	}

	@Test
	public void removingRowsRegroupsTheirNeighbours() {
		log("C", "C", "C", "A", "D", "D", "A", "B", "A", "A"); // oldest first
		ListView list = historyTab(launch()).getListView();
		assertEquals("[A (2)][B Busy][A Busy][D (2)][A Busy][C (3)]", rows(list));
		tap(list, 0);
		assertEquals("[A (2)][A Busy][A Busy][B Busy][A Busy][D (2)][A Busy][C (3)]", rows(list));
		contextMenu(list, 3, "Remove from history");
		assertEquals("[A (3)][D (2)][A Busy][C (3)]", rows(list));
		contextMenu(list, 1, "Remove from history");
		assertEquals("[A (4)][C (3)]", rows(list));
		tap(list, 1);
		contextMenu(list, 2, "Remove from history");
		assertEquals("[A (4)][C (2)][C Busy][C Busy]", rows(list));
		contextMenu(list, 3, "Remove from history");
		assertEquals("[A (4)][C Busy]", rows(list));
		assertEquals(5, JNI.getAllHistory().length);
	}

	@Test
	public void eachResultHasItsIcon() {
		int[][] calls = { { 1, 1 }, { 2, 16 }, { 1, 2 }, { 1, 4 }, { 2, 8 }, { 2, 32 }, { 2, 64 }, { 1, 128 }, { 2, 128 }, { 0, 0 } };
		for (int i = calls.length - 1; i >= 0; i--) ShadowJNI.addHistory(calls[i][0], calls[i][1], "" + i, 0, 0);
		ListView list = historyTab(launch()).getListView();
		int[] icons = new int[calls.length];
		for (int i = 0; i < calls.length; i++) icons[i] = iconOf(list.getChildAt(i));
		int in = R.drawable.ic_call_incoming, out = R.drawable.ic_call_outgoing, missed = R.drawable.ic_call_missed, failed = R.drawable.ic_call_failed;
		assertArrayEquals(new int[] { in, out, missed, missed, failed, failed, failed, missed, failed, 0 }, icons);
		assertEquals("Accepted|Answered|Missed|Rejected|Busy|Unanswered|Canceled|Error|Error|Unknown", rows(list).replaceAll("\\[\\d ", "").replace("]", "|").replaceAll("\\|$", ""));
	}
}
