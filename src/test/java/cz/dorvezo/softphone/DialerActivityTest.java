/*
 * Tests the dialer keypad with no account and the dialer's reaction to a refused registration. The
 * first test types through button clicks and reads the field back with spaces removed, since the
 * shown text may contain spaces. The second creates account a1 with CallTestCase.account, makes
 * ShadowJNI report the registrar's refusal, and checks the provider icon, the call button and the
 * notification.
 */
package cz.dorvezo.softphone;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.AppTestCase;
import cz.dorvezo.components.TextViewWithSwKeyboard;
import cz.dorvezo.jni.Observer;
import cz.dorvezo.stubs.ShadowJNI;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DialerActivityTest extends AppTestCase {
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void keypadTypesDeletesAndClearsWithNoProviderShown() {
		MainTabActivity main = launch();
		DialerActivity dialer = (DialerActivity)main.getCurrentActivity();
		TextViewWithSwKeyboard text = (TextViewWithSwKeyboard)dialer.findViewById(R.id.dial_text);

		assertEquals("No provider", ((TextView)dialer.findViewById(R.id.main_tab_dialing_left_top_text)).getText().toString().trim());
		// A long press on 0 enters '+', so the sequence types +420*#.
		dialer.findViewById(R.id.dial_button_0).performLongClick();
		for (int id : new int[] { R.id.dial_button_4, R.id.dial_button_2, R.id.dial_button_0, R.id.dial_button_asta, R.id.dial_button_hash }) {
			dialer.findViewById(id).performClick();
		}
		assertEquals("+420*#", text.getText().replace(" ", ""));
		idle();
		// The number's view is the field's first child; after layout it must be at least one line
		// tall.
		TextView number = (TextView)text.getChildAt(0);
		assertTrue(number.getHeight() + " px for " + number.getLineHeight(), number.getHeight() >= number.getLineHeight());
		dialer.findViewById(R.id.dial_button_delete).performClick();
		assertEquals("+420*", text.getText().replace(" ", ""));
		// The clear cross shows while text remains and hides once the field is cleared.
		assertEquals(View.VISIBLE, dialer.findViewById(R.id.dial_scross).getVisibility());
		dialer.findViewById(R.id.dial_scross).performClick();
		assertEquals("", text.getText());
		assertEquals(View.INVISIBLE, dialer.findViewById(R.id.dial_scross).getVisibility());
	}

	@Test
	public void refusedRegistrationShowsErrorInTopBarAndNotification() {
		MainTabActivity main = launch();
		CallTestCase.account("sip", "a1", "Office");
		idle();
		DialerActivity dialer = (DialerActivity)main.getCurrentActivity();
		ImageView provider = (ImageView)dialer.findViewById(R.id.dial_provider);
		// Before any registrar answer the indicator uses conn_indicator_inout.
		assertEquals(R.drawable.conn_indicator_inout, shadowOf(provider.getDrawable()).getCreatedFromResId());

		// After the refusal the indicator turns to the error icon, the call button goes away, and
		// a notification names the account title Office and the state Unauthorized.
		ShadowJNI.registrarRefuses("a1", Observer.REGISTRATION_STATE_UNATHORIZED);
		idle();
		assertEquals(R.drawable.conn_indicator_err, shadowOf(provider.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, dialer.findViewById(R.id.dial_button_call).getVisibility());
		NotificationManager nm = main.getSystemService(NotificationManager.class);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(R.drawable.phonered, n.getSmallIcon().getResId());
		assertEquals("Office Unauthorized", n.extras.getString(Notification.EXTRA_TITLE) + " " + n.extras.getString(Notification.EXTRA_TEXT));
	}
}
