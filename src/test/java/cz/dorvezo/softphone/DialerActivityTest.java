package cz.dorvezo.softphone;

import android.view.View;
import android.widget.TextView;

import cz.dorvezo.AppTestCase;
import cz.dorvezo.components.TextViewWithSwKeyboard;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DialerActivityTest extends AppTestCase {
	@Test
	public void keypadTypesDeletesAndClearsWithNoProviderShown() {
		MainTabActivity main = launch();
		DialerActivity dialer = (DialerActivity)main.getCurrentActivity();
		TextViewWithSwKeyboard text = (TextViewWithSwKeyboard)dialer.findViewById(R.id.dial_text);

		assertEquals("No provider", ((TextView)dialer.findViewById(R.id.main_tab_dialing_left_top_text)).getText().toString().trim());
		dialer.findViewById(R.id.dial_button_0).performLongClick();
		for (int id : new int[] { R.id.dial_button_4, R.id.dial_button_2, R.id.dial_button_0, R.id.dial_button_asta, R.id.dial_button_hash }) {
			dialer.findViewById(id).performClick();
		}
		assertEquals("+420*#", text.getText().replace(" ", ""));
		dialer.findViewById(R.id.dial_button_delete).performClick();
		assertEquals("+420*", text.getText().replace(" ", ""));
		assertEquals(View.VISIBLE, dialer.findViewById(R.id.dial_scross).getVisibility());
		dialer.findViewById(R.id.dial_scross).performClick();
		assertEquals("", text.getText());
		assertEquals(View.INVISIBLE, dialer.findViewById(R.id.dial_scross).getVisibility());
	}
}
