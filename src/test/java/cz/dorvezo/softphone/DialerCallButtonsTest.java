/*
 * Tests the dialer's side buttons and menu on the registered sip account that start creates. The
 * voicemail, GSM, SMS and add-contact buttons are checked by the screens or intents they start,
 * read through open and started, and by the call id ShadowJNI records. The exit test steps the
 * service stop, the destroy and the relaunch by hand, in the order the system uses, then checks
 * that the account registers again.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.Observer;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.stubs.ShadowJNI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DialerCallButtonsTest extends CallTestCase {
	/** Types the number (digits 1-9, '*', '#') without calling. */
	static void type(DialerActivity d, String digits) {
		// Unlike dial, handles no '0' or '+' and never presses call; '3' maps to dial_button_1 +
		// 2.
		for (char c : digits.toCharArray()) {
			d.findViewById(c == '*' ? R.id.dial_button_asta : c == '#' ? R.id.dial_button_hash : R.id.dial_button_1 + c - '1').performClick();
		}
	}

	@Test
	public void voicemailBadgeAndButton() {
		DialerActivity dialer = start("sip");
		// The badge stays hidden until the engine reports messages: a count of 3 shows it with
		// that number, and 0 hides it again.
		assertFalse(shown(dialer, R.id.dial_voice_mail_note));
		ShadowJNI.setVoiceMailCount("a1", 3);
		idle();
		assertTrue(shown(dialer, R.id.dial_voice_mail_note));
		assertEquals("3", text(dialer, R.id.dial_voice_mail_note));
		// The voicemail button calls the *97 number set by account, seen both on the call screen
		// and in the engine's contact for the last call.
		click(dialer, R.id.dial_button_vm);
		CallActivity call = open(dialer, CallActivity.class);
		assertEquals("*97", text(call, R.id.call_number));
		assertEquals("*97", JNI.getContact(ShadowJNI.getLastCallId()).mUsername);
		ShadowJNI.setVoiceMailCount("a1", 0);
		idle();
		assertFalse(shown(dialer, R.id.dial_voice_mail_note));
	}

	@Test
	public void gsmSmsAndAddContactGoToSystemApps() {
		DialerActivity dialer = start("sip");
		type(dialer, "*123#");
		// GSM hands the typed number to the system phone component with ACTION_CALL, keeping * and
		// # as typed.
		click(dialer, R.id.dial_button_gsm);
		Intent i = started(dialer);
		assertEquals(Intent.ACTION_CALL + " tel *123# com.android.phone.OutgoingCallBroadcaster",
				i.getAction() + " " + i.getData().getScheme() + " " + i.getData().getSchemeSpecificPart() + " " + i.getComponent().getClassName());
		click(dialer, R.id.dial_button_sms);
		i = started(dialer);
		assertEquals(Intent.ACTION_VIEW + " sms:*123#", i.getAction() + " " + i.getData());
		click(dialer, R.id.dial_button_add);
		i = started(dialer);
		assertEquals(ContactsContract.Intents.Insert.ACTION + " " + ContactsContract.Contacts.CONTENT_URI + " *123#",
				i.getAction() + " " + i.getData() + " " + i.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		// None of these buttons started a SIP call.
		assertNull(ShadowJNI.getLastCallId());
	}

	@Test
	public void exitUnregistersAndHideCloses() {
		DialerActivity dialer = start("sip");
		// Hide finishes the main screen but leaves the account registered.
		shadowOf(dialer).clickMenuItem(R.id.menu_dialer_hide);
		assertTrue(mMain.get().isFinishing());
		assertEquals(Observer.REGISTRATION_STATE_REGISTERED, JNI.getRegistrationState("a1"));

		dialer = start("sip");
		SoftphoneService service = SoftphoneService.getInstance();
		shadowOf(dialer).clickMenuItem(R.id.menu_dialer_exit);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs at most five main looper tasks and stops once the service has stopped itself, so
		// the loop cannot hang and runs no later work.
		for (int i = 0; i < 5 && !shadowOf(service).isStoppedBySelf(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Android destroys the service before the engine reports the accounts unregistered, then
		// the screens; a later launch registers the account again.
		service.onDestroy();
		idle();
		assertTrue(mMain.get().isFinishing());
		assertEquals(Observer.REGISTRATION_STATE_NONE, JNI.getRegistrationState("a1"));
		// The old main screen is destroyed before a new one is built from the same launcher intent
		// and the service is started again.
		mMain.pause().stop().destroy();
		mMain = Robolectric.buildActivity(MainTabActivity.class, mMain.getIntent()).setup();
		startService();
		// Registration comes back and the dialer shows the account title again.
		assertEquals(Observer.REGISTRATION_STATE_REGISTERED, JNI.getRegistrationState("a1"));
		assertEquals("Office", text(mMain.get().getCurrentActivity(), R.id.main_tab_dialing_left_top_text).trim());
	}
}
