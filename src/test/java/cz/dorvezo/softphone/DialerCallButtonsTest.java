package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.stubs.ShadowJNI;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DialerCallButtonsTest extends CallTestCase {
	/** Types the number without calling. */
	static void type(DialerActivity d, String digits) {
		for (char c : digits.toCharArray()) d.findViewById(R.id.dial_button_1 + c - '1').performClick();
	}

	@Test
	public void voicemailBadgeAndButton() {
		DialerActivity dialer = start("sip");
		assertFalse(CallActivityTest.shown(dialer, R.id.dial_voice_mail_note));
		ShadowJNI.setVoiceMailCount("a1", 3);
		idle();
		assertTrue(CallActivityTest.shown(dialer, R.id.dial_voice_mail_note));
		assertEquals("3", CallActivityTest.text(dialer, R.id.dial_voice_mail_note));
		dialer.findViewById(R.id.dial_button_vm).performClick();
		CallActivity call = open(dialer, CallActivity.class);
		assertEquals("*97", CallActivityTest.text(call, R.id.call_number));
		assertEquals("*97", JNI.getContact(ShadowJNI.getLastCallId()).mUsername);
		ShadowJNI.setVoiceMailCount("a1", 0);
		idle();
		assertFalse(CallActivityTest.shown(dialer, R.id.dial_voice_mail_note));
	}

	@Test
	public void gsmSmsAndAddContactGoToSystemApps() {
		DialerActivity dialer = start("sip");
		type(dialer, "123");
		dialer.findViewById(R.id.dial_button_gsm).performClick();
		Intent i = started(dialer);
		assertEquals(Intent.ACTION_CALL + " tel:123 com.android.phone.OutgoingCallBroadcaster", i.getAction() + " " + i.getData() + " " + i.getComponent().getClassName());
		dialer.findViewById(R.id.dial_button_sms).performClick();
		i = started(dialer);
		assertEquals(Intent.ACTION_VIEW + " sms:123", i.getAction() + " " + i.getData());
		dialer.findViewById(R.id.dial_button_add).performClick();
		i = started(dialer);
		assertEquals(ContactsContract.Intents.Insert.ACTION + " " + ContactsContract.Contacts.CONTENT_URI + " 123",
				i.getAction() + " " + i.getData() + " " + i.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertNull(ShadowJNI.getLastCallId());
	}

	@Test
	public void exitUnregistersAndHideCloses() {
		DialerActivity dialer = start("sip");
		shadowOf(dialer).clickMenuItem(R.id.menu_dialer_hide);
		assertTrue(mMain.get().isFinishing());
		assertEquals(5, JNI.getRegistrationState("a1"));

		dialer = start("sip");
		shadowOf(dialer).clickMenuItem(R.id.menu_dialer_exit);
		AlertDialog exit = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		exit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(mMain.get().isFinishing());
		assertEquals(5, JNI.getRegistrationState("a1"));
		SoftphoneService service = SoftphoneService.getInstance();
		shadowOf(dialer).clickMenuItem(R.id.menu_dialer_exit);
		exit = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, JNI.getRegistrationState("a1"));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
