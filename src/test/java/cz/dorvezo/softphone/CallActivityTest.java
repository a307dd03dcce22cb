/*
 * Robolectric tests of the in-call screen, driven from the dialer while ShadowJNI plays the remote
 * side of each call by answering, hanging up, being busy or failing. Each test dials through the
 * inherited helpers, opens the call screen that gets started, moves the engine's call state, and
 * lets queued work run with settle before checking the views, the audio routing and the engine's
 * call data. Some steps need real time to pass as well as scheduled time, because timers and
 * recordings are checked in whole seconds. The tests also cover reopening a running call from
 * other screens, the lock and volume panels, refusals when a call is already active, and how a
 * Bluetooth headset gets and gives up the audio.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.Contacts;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.Observer;
import cz.dorvezo.jni.PreferenceKeys;
import cz.dorvezo.stubs.ContactsProviderStandIn;
import cz.dorvezo.stubs.ShadowJNI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallActivityTest extends CallTestCase {
	@Test
	public void outgoingCallShowsContactStatesTimeAndEnds() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A small real PNG is stored as the contact photo, so the call screen must decode it into
		// a BitmapDrawable.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		long jana = ContactsProviderStandIn.addContact("Jana Novak", png.toByteArray(), "+420603123456");
		DialerActivity dialer = start("sip");
		dial(dialer, "+420603123456");
		CallActivity call = open(dialer, CallActivity.class);
		String c = ShadowJNI.getLastCallId();
		// The dialed number is matched to the contact, so the screen shows the contact's name, and
		// the number's country code produces the CZE label and a flag.
		assertEquals("Jana Novak", text(call, R.id.call_number));
		assertTrue(((ImageView)call.findViewById(R.id.call_photo)).getDrawable() instanceof BitmapDrawable);
		assertEquals("CZE", text(call, R.id.call_country));
		assertTrue(shown(call, R.id.call_flag));
		assertEquals("Office", text(call, R.id.call_provider));
		assertEquals(JNI.getCodec(c), text(call, R.id.call_codec));
		assertEquals("Ringing", text(call, R.id.call_state));
		ShadowJNI.remoteAnswers(c);
		settle();
		assertEquals("Connected", text(call, R.id.call_state));
		// A real 1.1 s sleep followed by settle moves the call timer past one whole second, so it
		// reads 00:01.
		Thread.sleep(1100);
		settle();
		assertEquals("00:01", text(call, R.id.call_time));
		click(call, R.id.call_end_call);
		settle();
		assertTrue(call.isDestroyed());
		assertEquals(Observer.CALL_STATE_TERMINATED, JNI.getCallState(c));
		// Ending the call writes an outgoing entry with the dialed number into the system call
		// log.
		Cursor log = call.getContentResolver().query(Calls.CONTENT_URI, null, null, null, null);
		assertTrue(log.moveToFirst());
		assertEquals("+420603123456", log.getString(log.getColumnIndex(Calls.NUMBER)));
		assertEquals(Calls.OUTGOING_TYPE, log.getInt(log.getColumnIndex(Calls.TYPE)));

		ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, new Intent(Intent.ACTION_VIEW,
				Contacts.getLookupUri(jana, ContactsProviderStandIn.getLookupKey(jana)))).setup().get();
		// The call key on a contact's detail screen starts a call to that contact's number, which
		// becomes the new call's username.
		detail.onKeyDown(KeyEvent.KEYCODE_CALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL));
		call = open(detail, CallActivity.class);
		assertEquals("Jana Novak", text(call, R.id.call_number));
		assertEquals("+420603123456", JNI.getContact(ShadowJNI.getLastCallId()).mUsername);
	}

	/** The view lies within the screen (Robolectric's default is 320x470 dp). */
	static boolean onScreen(Activity a, int id) {
		View v = a.findViewById(id);
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		// Compares the view's bottom edge with the window height; a control pushed below the
		// screen fails this even when it is VISIBLE.
		return xy[1] + v.getHeight() <= a.getWindow().getDecorView().getHeight();
	}

	@Test
	public void remoteEndBusyRetryAndBackToCall() {
		DialerActivity dialer = start("sip");
		dial(dialer, "123");
		CallActivity call = open(dialer, CallActivity.class);
		ShadowJNI.remoteHangsUp(ShadowJNI.getLastCallId());
		settle();
		// A remote hang-up before answer closes the call screen on its own.
		assertTrue(call.isDestroyed());

		dial(dialer, "123");
		call = open(dialer, CallActivity.class);
		ShadowJNI.remoteBusy(ShadowJNI.getLastCallId());
		settle();
		assertEquals("Busy", text(call, R.id.call_state));
		// After busy, the End button is replaced by the retry and close layout, which must still
		// fit on the screen.
		assertFalse(shown(call, R.id.call_end_call));
		assertTrue(shown(call, R.id.call_retry_gone_layout));
		assertTrue(onScreen(call, R.id.call_retry_gone_layout));
		click(call, R.id.call_retry);
		String retried = ShadowJNI.getLastCallId();
		// Retry places a new call, and the count shows the busy call is no longer active.
		assertEquals(1, JNI.getActiveCallCount());
		assertEquals("Calling…", text(call, R.id.call_state));
		assertTrue(shown(call, R.id.call_end_call));
		assertTrue(onScreen(call, R.id.call_end_call));
		assertFalse(shown(call, R.id.call_retry_gone_layout));
		click(call, R.id.call_home);
		settle();
		assertTrue(call.isDestroyed());

		HistoryDetailActivity history = Robolectric.buildActivity(HistoryDetailActivity.class, new Intent(dialer, HistoryDetailActivity.class)
				.putExtra(HistoryDetailActivity.INTENT_EXTRA_ID, JNI.getAllHistory()[0].id)).setup().get();
		assertTrue(shown(history, R.id.button_back_to_call));
		click(history, R.id.button_back_to_call);
		call = open(history, CallActivity.class);
		assertEquals("Ringing", text(call, R.id.call_state));
		ShadowJNI.remoteFails(retried, Observer.CALL_STATE_ERROR);
		settle();
		assertEquals("Call error", text(call, R.id.call_state));
		assertTrue(shown(call, R.id.call_retry_gone_layout));
		JNI.deleteAccount("a1"); // no new call can be made: the ended one stays with its Retry
		click(call, R.id.call_retry);
		assertEquals("Call error", text(call, R.id.call_state));
		assertTrue(shown(call, R.id.call_retry_gone_layout));
		click(call, R.id.call_close);
		settle();
		assertTrue(call.isDestroyed());
	}

	/** Dials 123 from the dialer and has the other side answer; returns the call screen. */
	CallActivity established(DialerActivity dialer) {
		dial(dialer, "123");
		CallActivity call = open(dialer, CallActivity.class);
		ShadowJNI.remoteAnswers(ShadowJNI.getLastCallId());
		settle();
		// The screen is returned with the call already Connected.
		return call;
	}

	static int background(Activity a, int id) {
		// The resource id of the view's background shows which button state is drawn; the _diod
		// variants mark an active toggle.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void holdMuteSpeakerAndRecord() throws Exception {
		DialerActivity dialer = start("sip");
		// Remembering the last audio route makes the next call start on the speaker again.
		JNI.setOptionValue("rememberLastCallAudioRoute", "1");
		AudioManager audio = audio();
		CallActivity call = established(dialer);
		String c = ShadowJNI.getLastCallId();
		click(call, R.id.call_hold);
		click(call, R.id.call_mute);
		click(call, R.id.call_speaker);
		click(call, R.id.call_record);
		assertTrue(ShadowJNI.isOnHold(c));
		assertEquals(R.drawable.selector_call_hold_diod, background(call, R.id.call_hold));
		assertTrue(ShadowJNI.isMuted());
		assertEquals(R.drawable.selector_call_mute_diod, background(call, R.id.call_mute));
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(R.drawable.selector_call_speaker_diod, background(call, R.id.call_speaker));
		assertTrue(ShadowJNI.isRecording(c));
		assertTrue(shown(call, R.id.call_record_icon));
		Thread.sleep(1100);
		// Both real time and the scheduler's clock are advanced, so the recording timer reaches
		// 00:01.
		pass(Duration.ofMillis(1100));
		assertEquals("00:01", text(call, R.id.call_record_time));
		click(call, R.id.call_hold);
		click(call, R.id.call_record);
		assertFalse(ShadowJNI.isOnHold(c));
		assertEquals(R.drawable.selector_call_hold, background(call, R.id.call_hold));
		assertFalse(ShadowJNI.isRecording(c));
		assertFalse(shown(call, R.id.call_record_icon));
		click(call, R.id.call_end_call);
		settle();
		// Ending the call turns the speaker off even though the route is remembered for the next
		// call.
		assertFalse(audio.isSpeakerphoneOn());
		File wav = new File(JNI.getCallRecord(c).recording);
		assertEquals(wav.getPath(), JNI.getAllHistory()[0].recording);
		// The recording must hold at least a 44-byte WAV header plus 16000 bytes of audio from the
		// recorded second.
		assertTrue(wav.length() >= 44 + 16000);

		call = established(dialer);
		// The remembered route puts the new call on the speaker without any click.
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(R.drawable.selector_call_speaker_diod, background(call, R.id.call_speaker));
		// the call goes on behind Home and ends there
		click(call, R.id.call_home);
		settle();
		ShadowJNI.remoteHangsUp(ShadowJNI.getLastCallId());
		settle();
		assertFalse(audio.isSpeakerphoneOn());
	}

	/** What the options menu offers now, as the system prepares it before showing it. */
	static String menu(Activity a) {
		Menu m = new RoboMenu(a);
		// onPrepareOptionsMenu is what fills the items here, so the titles follow the screen's
		// current lock state.
		a.onPrepareOptionsMenu(m);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < m.size(); i++) s.append(i == 0 ? "" : ", ").append(m.getItem(i).getTitle());
		return s.toString();
	}

	/** Leaves the call screen by Home and comes back by the contact detail's "back to call". */
	CallActivity homeAndBack(CallActivity call) {
		click(call, R.id.call_home);
		settle();
		// Any contact detail screen offers back to call while a call runs; Petr is just a contact
		// to open.
		long id = ContactsProviderStandIn.addContact("Petr", null, "555");
		Uri contact = Contacts.getLookupUri(id, ContactsProviderStandIn.getLookupKey(id));
		ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, new Intent(Intent.ACTION_VIEW, contact)).setup().get();
		assertTrue(shown(detail, R.id.button_back_to_call));
		click(detail, R.id.button_back_to_call);
		return open(detail, CallActivity.class);
	}

	@Test
	public void keypadVolumePanelAndLock() {
		DialerActivity dialer = start("sip");
		CallActivity call = established(dialer);
		String c = ShadowJNI.getLastCallId();
		click(call, R.id.call_keypad);
		assertTrue(shown(call, R.id.call_dtmf_butons));
		assertFalse(shown(call, R.id.call_square_butons));
		ViewGroup pad = (ViewGroup)((ViewGroup)call.findViewById(R.id.call_dtmf_butons)).getChildAt(0);
		// Child i sits in row i / 3 at column i % 3; for example, i = 10 is row 3, column 1, the 0
		// key.
		for (int i = 0; i < 12; i++) { // rows 1 2 3, 4 5 6, 7 8 9, * 0 #
			View key = ((ViewGroup)pad.getChildAt(i / 3)).getChildAt(i % 3);
			// A press needs both a down and an up event before the tone is sent.
			key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		}
		assertEquals("123456789*0#", ShadowJNI.getDtmf(c));
		// Back closes the keypad and brings back the normal buttons instead of leaving the screen.
		call.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shown(call, R.id.call_square_butons));
		assertFalse(shown(call, R.id.call_dtmf_butons));

		assertEquals("Volume settings, Lock screen", menu(call));
		shadowOf(call).clickMenuItem(R.id.menu_call_volume_settings);
		assertTrue(shown(call, R.id.call_volume));
		((SeekBar)call.findViewById(R.id.output_volume_seek_bar)).setProgress(2);
		((SeekBar)call.findViewById(R.id.output_boost_seek_bar)).setProgress(4);
		((SeekBar)call.findViewById(R.id.input_boost_seek_bar)).setProgress(7);
		AudioManager audio = audio();
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		// The boost bars store progress plus one: progress 4 is saved as 5 and progress 7 as 8,
		// while the volume bar maps straight to the stream volume.
		assertEquals(5, PreferenceKeys.getVolumeBoostPlayback());
		assertEquals(8, PreferenceKeys.getVolumeBoostMicrophone());
		call.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(shown(call, R.id.call_volume));

		shadowOf(call).clickMenuItem(R.id.menu_call_lock);
		assertTrue(shown(call, R.id.call_lock_layout));
		assertEquals("Unlock screen", menu(call));
		// While locked, the only item offered is Unlock screen, clicked here by its id 1.
		shadowOf(call).clickMenuItem(1);
		assertFalse(shown(call, R.id.call_lock_layout));
		assertEquals("Volume settings, Lock screen", menu(call));
	}

	@Test
	public void lockStateRules() {
		DialerActivity dialer = start("sip");
		JNI.setOptionValue("lockCallScreen", "1");
		CallActivity call = established(dialer);
		assertTrue(shown(call, R.id.call_lock_layout));
		// A lock removed by hand stays off after leaving and returning during the same call.
		shadowOf(call).clickMenuItem(1);
		call = homeAndBack(call);
		assertFalse(shown(call, R.id.call_lock_layout));
		ShadowJNI.remoteHangsUp(ShadowJNI.getLastCallId());
		settle();

		call = established(dialer);
		// A new call is locked again, since the option applies afresh to each established call.
		assertTrue(shown(call, R.id.call_lock_layout));
		ShadowJNI.remoteHangsUp(ShadowJNI.getLastCallId());
		settle();

		JNI.setOptionValue("lockCallScreen", "0");
		call = established(dialer);
		assertFalse(shown(call, R.id.call_lock_layout));
		shadowOf(call).clickMenuItem(R.id.menu_call_lock);
		// With the option off, a lock set by hand also survives Home and back.
		call = homeAndBack(call);
		assertTrue(shown(call, R.id.call_lock_layout));
	}

	/** Dials 123; the call screen gives way to DialogActivity's alert, whose title and message are returned. */
	String refused(DialerActivity dialer) {
		dial(dialer, "123");
		// The call screen opens first and is then replaced by the alert screen, which closes once
		// its positive button is pressed.
		CallActivity call = open(dialer, CallActivity.class);
		DialogActivity dialog = open(call, DialogActivity.class);
		settle();
		assertTrue(call.isDestroyed());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		String shown = shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(dialog.isDestroyed());
		return shown;
	}

	@Test
	public void onlyOneCallGuardAndGoogleVoice() {
		DialerActivity dialer = start("sip");
		CallActivity call = established(dialer);
		String first = ShadowJNI.getLastCallId();
		click(call, R.id.call_home);
		settle();
		// The first call is still established behind Home, so a second dial is refused and no new
		// call is placed.
		assertEquals("Call active: Only one call at a time is possible.", refused(dialer));
		assertEquals(first, ShadowJNI.getLastCallId());
		assertEquals(Observer.CALL_STATE_ESTABLISHED, JNI.getCallState(first));
		JNI.hangUp(first);
		ShadowJNI.incomingCall("a1", "bob");
		settle();
		// An incoming call brings the main tab screen forward and also blocks a new outgoing call.
		assertEquals(MainTabActivity.class.getName(), started(dialer).getComponent().getClassName());
		assertEquals("Call active: Only one call at a time is possible.", refused(dialer));

		JNI.rejectIncomingCall(ShadowJNI.getLastCallId());
		settle();
		account("gv", "g1", "Voice");
		JNI.setDefaultAccountId("g1");
		settle();
		// With a Google Voice account as the default, dialing shows its alert, yet the engine
		// still gets a call to the dialed number.
		assertEquals("Google Voice: Starting a Google Voice call…", refused(dialer));
		assertEquals("123", JNI.getContact(ShadowJNI.getLastCallId()).mUsername);
	}

	@Test
	public void endStatesOfAnOutgoingCall() {
		DialerActivity dialer = start("sip");
		AudioManager audio = audio();
		JNI.setOptionValue("rememberLastCallAudioRoute", "1");
		for (int state : new int[] { Observer.CALL_STATE_BUSY, Observer.CALL_STATE_INCOMMING_IGNORED, Observer.CALL_STATE_INCOMMING_REJECTED,
				Observer.CALL_STATE_INCOMMING_MISSED, Observer.CALL_STATE_ERROR, Observer.CALL_STATE_UNAUTHORIZED, Observer.CALL_STATE_TERMINATED }) {
			CallActivity call = established(dialer);
			// The speaker is forced on and the audio mode set by hand, so each end state must
			// restore both itself.
			if (!audio.isSpeakerphoneOn()) click(call, R.id.call_speaker);
			audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
			ShadowJNI.remoteFails(ShadowJNI.getLastCallId(), state);
			settle();
			assertFalse(audio.isSpeakerphoneOn());
			assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
			// Only TERMINATED closes the screen by itself; the loop stops there, since a closed
			// screen has no Close button left.
			assertEquals(state == Observer.CALL_STATE_TERMINATED, call.isDestroyed());
			if (state == Observer.CALL_STATE_TERMINATED) break;
			assertFalse(shown(call, R.id.call_end_call));
			// Retry is offered only for busy and error, not for ignored, rejected, missed or
			// unauthorized.
			assertEquals(state == Observer.CALL_STATE_BUSY || state == Observer.CALL_STATE_ERROR, shown(call, R.id.call_retry_gone_layout));
			click(call, R.id.call_close);
			settle();
			assertTrue(call.isDestroyed());
		}
	}

	/** The system reports the Bluetooth audio link's new state. */
	static void sco(int state) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
				.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
		idle();
	}

	@Test
	public void bluetoothHeadsetTakesTheCallAndIsReleasedAtTheEnd() {
		DialerActivity dialer = start("sip");
		JNI.setOptionValue("supportBluetooth", "1");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(headset).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)));
		shadowOf(adapter).setBondedDevices(Collections.singleton(headset));
		AudioManager audio = audio();
		shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
		CallActivity call = established(dialer);
		// SCO is requested as soon as the call is established; the broadcast that follows confirms
		// the link.
		assertTrue(audio.isBluetoothScoOn());
		sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
		click(call, R.id.call_speaker);
		assertFalse(audio.isBluetoothScoOn());
		sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
		// The speaker is checked only after three seconds of scheduled time have run past the
		// link's disconnect.
		pass(Duration.ofSeconds(3));
		assertTrue(audio.isSpeakerphoneOn());
		click(call, R.id.call_speaker);
		assertFalse(audio.isSpeakerphoneOn());
		// Turning the speaker off hands the audio back to the headset.
		assertTrue(audio.isBluetoothScoOn());
		sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
		click(call, R.id.call_end_call);
		settle();
		pass(Duration.ofSeconds(3));
		// After the call ends, neither the headset nor the speaker keeps the audio once the
		// delayed work has run.
		assertFalse(audio.isBluetoothScoOn());
		assertFalse(audio.isSpeakerphoneOn());
	}
}
