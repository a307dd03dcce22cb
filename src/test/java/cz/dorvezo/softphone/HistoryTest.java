/*
 * Tests the history tab, the history detail screen and the recording player, on calls made through
 * call or added to ShadowJNI's history. Rows are read as bracketed texts, newest first;
 * consecutive calls to one number fold into a group row with a count that a tap expands, and
 * removing rows merges groups that become neighbours. Detail and recording screens are built from
 * the intents the list starts, and their lifecycle is driven by hand so the tests can check that
 * closing releases the cursor, the listener and playback.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Intents.Insert;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import cz.dorvezo.jni.CallHistoryRecord;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.Registration;
import cz.dorvezo.stubs.ContactsProviderStandIn;
import cz.dorvezo.stubs.ShadowJNI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends Screens {
	/**
	 * Switches to tab 2 and returns its list; calling it again after visiting another tab switches
	 * back.
	 */
	static ListView history(MainTabActivity main) {
		return ((HistoryListActivity)tab(main, 2)).getListView();
	}

	@Test
	public void historyTabGroupsCallsAndActsOnThem() {
		MainTabActivity main = launch();
		account();
		long bob = ContactsProviderStandIn.addContact("Bob", null, "+420 222");
		call("111", 5, true);
		call("111", 0, false);
		call("+420222", 65, false);
		ListView list = history(main);
		// Bob's number is matched despite the missing space and shown as he stores it, then the
		// two 111 calls form one group; only the group shows the recording mark.
		assertEquals("[Bob Mobile +420 222 Answered][111 (2)]", rows(list));
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.recording).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.recording).getVisibility());

		// A tap inserts the group's calls below it, newest first, and marks its icon expanded; a
		// second tap folds them again.
		tap(list, 1);
		assertEquals("[Bob Mobile +420 222 Answered][111 (2)][111 Busy][111 Answered]", rows(list));
		assertTrue(Arrays.toString(list.getChildAt(1).findViewById(R.id.icon).getDrawableState()).contains("" + android.R.attr.state_expanded));
		tap(list, 1);
		assertEquals("[Bob Mobile +420 222 Answered][111 (2)]", rows(list));

		// Tab 0 is visited and tab 2 entered again so the new 333 call shows at the top.
		tab(main, 0);
		call("333", 0, false);
		history(main);
		assertEquals("[333 Busy][Bob Mobile +420 222 Answered][111 (2)]", rows(list));

		// Row 1's call button dials Bob's number as the contact stores it, with its space.
		list.getChildAt(1).findViewById(R.id.call).performClick();
		assertEquals("+420 222", dialed());
		assertEquals("333|Call 333|Create contact|Remove from history", contextMenu(list, 0, "Call 333"));
		assertEquals("333", dialed());
		contextMenu(list, 0, "Create contact");
		Intent create = started();
		assertEquals(Insert.ACTION + " 333", create.getAction() + " " + create.getStringExtra(Insert.PHONE));
		// A row matched to a contact has the contact's name as menu title and offers View contact
		// instead of Create contact.
		assertEquals("Bob|Call +420 222|View contact|Remove from history", contextMenu(list, 1, "View contact"));
		assertEquals(ContactsTest.lookup(bob), started().getDataString());
		// The Call key dials the selected row; focus and selection are set and the looper idled
		// first so that row 2, the 111 group, is selected.
		list.requestFocus();
		list.setSelection(2);
		idle();
		main.getCurrentActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL));
		assertEquals("111", dialed());

		// Removing Bob's row leaves three stored calls: 111 twice and 333.
		contextMenu(list, 1, "Remove from history");
		assertEquals("[333 Busy][111 (2)]", rows(list));
		assertEquals(3, JNI.getAllHistory().length);
		// Clearing empties the list, shows the empty view and leaves no stored calls.
		assertTrue(menu(main.getCurrentActivity(), R.id.menu_clear_history));
		assertEquals("", rows(list));
		assertEquals(View.VISIBLE, main.getCurrentActivity().findViewById(android.R.id.empty).getVisibility());
		assertEquals(0, JNI.getAllHistory().length);
	}

	@Test
	public void historyDetailShowsTheCallAndActs() {
		MainTabActivity main = launch();
		account();
		long bob = ContactsProviderStandIn.addContact("Bob", null, "+420 222");
		call("111", 125, true);
		call("+420222", 0, false);
		ListView list = history(main);

		// Row 0 is the latest call, the busy one to Bob, so the detail shows Busy with the failed
		// icon.
		tap(list, 0);
		HistoryDetailActivity d = Robolectric.buildActivity(HistoryDetailActivity.class, started()).setup().get();
		assertEquals("Outgoing call Busy", texts(d.findViewById(R.id.type)).trim() + texts(d.findViewById(R.id.duration)));
		assertEquals(R.drawable.ic_call_failed, image(d.getWindow().getDecorView(), R.id.icon));
		// A known number offers View contact; the unknown 111 below offers Create contact and,
		// having a recording, Play recording.
		assertEquals("[Call Bob Mobile +420 222][View contact]", rows(d.getListView()));
		tap(d.getListView(), 1);
		assertEquals(ContactsTest.lookup(bob), started().getDataString());
		tap(d.getListView(), 0);
		assertEquals("+420 222", dialed());

		tap(list, 1);
		Intent intent = started();
		ActivityController<HistoryDetailActivity> c = Robolectric.buildActivity(HistoryDetailActivity.class, intent).setup();
		d = c.get();
		// 125 seconds show as 02:05.
		assertEquals(" 02:05", texts(d.findViewById(R.id.duration)));
		assertTrue(texts(d.findViewById(R.id.time)).length() > 5);
		// With no contact the photo is the empty portrait.
		assertEquals(R.drawable.empty_portrait, image(d.getWindow().getDecorView(), R.id.photo));
		assertEquals("[Call again 111][Create contact][Play recording]", rows(d.getListView()));
		tap(d.getListView(), 0);
		assertEquals("111", dialed());
		tap(d.getListView(), 1);
		assertEquals("111", started().getStringExtra(Insert.PHONE));
		tap(d.getListView(), 2);
		// Play recording passes the recording path stored in history record 1 as EXTRA_WAV_FILE.
		String wav = JNI.getHistory(1).recording;
		assertEquals(wav, started().getStringExtra(RecordingActivity.EXTRA_WAV_FILE));

		// A call to 444 plus a pause and resume of the detail makes the back-to-call button show;
		// the remote hang-up later hides it.
		Robolectric.buildActivity(CallActivity.class, new Intent(d, CallActivity.class).setData(Uri.parse("tel:444"))).setup();
		c.pause().resume();
		View back = d.findViewById(R.id.button_back_to_call);
		back.performClick();
		assertEquals("CallActivity null", startedActivity());
		ShadowJNI.remoteHangsUp(ShadowJNI.getLastCallId());
		idle();
		assertEquals(View.GONE, back.getVisibility());

		// Deleting the recording drops the Play row, clears the record's path and removes the
		// file.
		assertTrue(menu(d, R.id.menu_delete_recording));
		assertEquals("[Call again 111][Create contact]", rows(d.getListView()));
		assertNull(JNI.getHistory(1).recording);
		assertFalse(new File(wav).exists());
		// Removing the record closes the screen with a result to the tab, whose list then holds
		// only Bob's call.
		assertTrue(menu(d, R.id.menu_remove_history));
		close(d, main.getCurrentActivity(), intent);
		assertEquals("[Bob Mobile +420 222 Busy]", rows(list));
		assertNull(JNI.getHistory(1));
		c.pause().stop().destroy(); // the closed screen lets go of its lookup and its listener
		// Reads the private mCursor field to check that destroying the screen closed it.
		assertTrue(((Cursor)ReflectionHelpers.getField(d, "mCursor")).isClosed());
		assertFalse(Registration.listeners.containsKey(HistoryDetailActivity.class));
	}

	@Test
	public void recordingPlaysSeeksOpensCopiesAndMails() throws Exception {
		launch();
		account();
		// A 150 second recorded call gives the player a known length, 02:30.
		call("111", 150, true);
		String wav = JNI.getHistory(1).recording;
		ActivityController<RecordingActivity> c = Robolectric.buildActivity(RecordingActivity.class, new Intent().putExtra(RecordingActivity.EXTRA_WAV_FILE, wav)).setup();
		RecordingActivity r = c.get();
		View position = r.findViewById(R.id.recording_position), play = r.findViewById(R.id.recording_play);
		assertEquals(" 02:30 00:00", texts(r.findViewById(R.id.recording_duration)) + texts(position));

		play.performClick();
		assertEquals(" Stop", texts(play));
		// The clock moves 10 seconds while the real one-second sleep leaves time for work outside
		// the looper; idle then applies the update, so 00:10 shows.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		Thread.sleep(1100);
		idle();
		assertEquals(" 00:10", texts(position));
		// Right-key presses step the seeker until progress reaches 50, which lands at 01:15, half
		// of 02:30.
		SeekBar seek = r.findViewById(R.id.recording_seeker);
		while (seek.getProgress() < 50) seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(" 01:15", texts(position));
		// The engine's position for 75 seconds is 150 * 16000 / 2 = 1,200,000, i.e. 16000 units
		// per second.
		assertEquals(150 * 16000 / 2, JNI.getCurrentPlaybackPosition());
		play.performClick();
		assertEquals(" Play", texts(play));
		Thread.sleep(1100);
		idle();

		r.findViewById(R.id.recording_open).performClick();
		Intent open = started();
		assertEquals(Intent.ACTION_VIEW + " file://" + wav, open.getAction() + " " + open.getDataString());
		r.findViewById(R.id.recording_mail).performClick();
		// Mail wraps the send intent in another intent's EXTRA_INTENT, with the WAV as its stream.
		Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " file://" + wav, mail.getAction() + " " + mail.getParcelableExtra(Intent.EXTRA_STREAM));

		r.findViewById(R.id.recording_copy).performClick();
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		// The save dialog's text field takes the target path, and the copy must match the
		// original's length.
		File copy = new File(r.getCacheDir(), "copy.wav");
		((EditText)shadowOf(save).getView()).setText(copy.getPath());
		ok(save);
		assertEquals("File copied.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(new File(wav).length(), copy.length());

		play.performClick(); // closing the screen stops the playback
		c.pause().stop().destroy();
		assertFalse(JNI.isPlaybackFile());

		// The first 44 bytes of the recording are its WAV header.
		byte[] header = Arrays.copyOf(Files.readAllBytes(new File(wav).toPath()), 44);
		Arrays.fill(header, 40, 44, (byte)0); // a recording with no data plays to its end at once
		Files.write(copy.toPath(), header);
		r = Robolectric.buildActivity(RecordingActivity.class, new Intent().putExtra(RecordingActivity.EXTRA_WAV_FILE, copy.getPath())).setup().get();
		play = r.findViewById(R.id.recording_play);
		play.performClick();
		Thread.sleep(1100);
		idle();
		// After the same wait the player is back at Play with position 00:00.
		assertEquals(" Play 00:00", texts(play) + texts(r.findViewById(R.id.recording_position)));
	}

	@Test
	public void removingRowsRegroupsTheirNeighbours() {
		for (String n : "C C C A D D A B A A".split(" ")) ShadowJNI.addHistory(CallHistoryRecord.DIRECTION_OUTGOING, CallHistoryRecord.RESULT_BUSY, n, 0, 0); // oldest first
		ListView list = history(launch());
		// Newest first, runs of one number fold: the two A's at the end make A (2), while the
		// single B between A's splits them.
		assertEquals("[A (2)][B Busy][A Busy][D (2)][A Busy][C (3)]", rows(list));
		tap(list, 0);
		assertEquals("[A (2)][A Busy][A Busy][B Busy][A Busy][D (2)][A Busy][C (3)]", rows(list));
		// Row 3 after expanding is B; removing it joins the expanded A's and the next A into A
		// (3).
		contextMenu(list, 3, "Remove from history");
		assertEquals("[A (3)][D (2)][A Busy][C (3)]", rows(list));
		// Removing the D (2) group removes both its calls, so A (3) and the next A join into A
		// (4).
		contextMenu(list, 1, "Remove from history");
		assertEquals("[A (4)][C (3)]", rows(list));
		tap(list, 1);
		contextMenu(list, 2, "Remove from history");
		assertEquals("[A (4)][C (2)][C Busy][C Busy]", rows(list));
		// A group left with one call shows as a plain row, not as (1).
		contextMenu(list, 3, "Remove from history");
		assertEquals("[A (4)][C Busy]", rows(list));
		assertEquals(5, JNI.getAllHistory().length);
	}

	@Test
	public void eachResultHasItsIcon() {
		int[][] calls = { { 1, 1 }, { 2, 16 }, { 1, 2 }, { 1, 4 }, { 2, 8 }, { 2, 32 }, { 2, 64 }, { 1, 128 }, { 2, 128 }, { 0, 0 } };
		// Added in reverse so the newest record is index 0 and row i shows number i.
		for (int i = calls.length - 1; i >= 0; i--) ShadowJNI.addHistory(calls[i][0], calls[i][1], "" + i, 0, 0);
		ListView list = history(launch());
		int[] icons = new int[calls.length];
		for (int i = 0; i < calls.length; i++) icons[i] = image(list.getChildAt(i), R.id.icon);
		int in = R.drawable.ic_call_incoming, out = R.drawable.ic_call_outgoing, missed = R.drawable.ic_call_missed, failed = R.drawable.ic_call_failed;
		// Each row's icon comes from its direction and result pair, e.g. {2, 8} shows failed and
		// Busy, while {1, 128} and {2, 128} both read Error but take missed and failed; {0, 0}
		// gets no icon.
		assertArrayEquals(new int[] { in, out, missed, missed, failed, failed, failed, missed, failed, 0 }, icons);
		assertEquals("[0 Accepted][1 Answered][2 Missed][3 Rejected][4 Busy][5 Unanswered][6 Canceled][7 Error][8 Error][9 Unknown]", rows(list));
	}
}
