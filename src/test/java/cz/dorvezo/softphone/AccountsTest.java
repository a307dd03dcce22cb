package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cz.dorvezo.AppTestCase;
import cz.dorvezo.forms.data.Account;
import cz.dorvezo.forms.gui.CodecsFormActivity;
import cz.dorvezo.forms.gui.FormActivityBase;
import cz.dorvezo.forms.gui.FormElementGuiBase;
import cz.dorvezo.forms.gui.FormPriorityList;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.stubs.ProviderListServer;
import cz.dorvezo.util.Util;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountsTest extends AppTestCase {
	/** Stores an account in the engine as a saved form would; returns its id. */
	static String account(String title, String incomingDisabled, boolean disabled) {
		HashMap<String, String> m = JNI.getEmptyAccount();
		m.put("title", title);
		m.put("username", title.toLowerCase());
		m.put("host", "sip.example");
		m.put("incomingDisabled", incomingDisabled);
		String id = Util.generateId();
		assertNull(JNI.createAccount("<account/>", Util.convertMap(m), id, true, false, disabled, true));
		JNI.savePersistentData();
		idle();
		return id;
	}

	static <T extends View> List<T> all(View v, Class<T> c, List<T> r) {
		if (c.isInstance(v)) r.add(c.cast(v));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) all(((ViewGroup)v).getChildAt(i), c, r);
		}
		return r;
	}

	static <T extends View> List<T> all(Activity a, Class<T> c) {
		return all(a.getWindow().getDecorView(), c, new ArrayList<T>());
	}

	static View field(Activity form, String key) {
		for (View v : all(form, View.class)) {
			if (v instanceof FormElementGuiBase && key.equals(((FormElementGuiBase)v).getXmlTag())) return v;
		}
		throw new AssertionError("no field " + key);
	}

	static void type(Activity form, String key, String text) {
		((EditText)field(form, key)).setText(text);
	}

	static void press(Activity a, String label) {
		for (Button b : all(a, Button.class)) {
			if (b.getText().toString().equals(label)) {
				b.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no button " + label + " in" + texts(a.getWindow().getDecorView()));
	}

	static int drawable(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	static String value(String id, String key) {
		return Util.get(new Account(JNI.getAccount(id)).mMap, key);
	}

	/** Hands the result the finished child set back to the activity that started it for result. */
	static void returnResult(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		Intent request = shadowOf(parent).peekNextStartedActivityForResult().intent;
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	static DialerActivity dialer(MainTabActivity main) {
		return (DialerActivity)main.getCurrentActivity();
	}

	static String topBar(MainTabActivity main) {
		return ((TextView)dialer(main).findViewById(R.id.main_tab_dialing_left_top_text)).getText().toString().trim();
	}

	/** The user comes back to the main screen: it pauses and resumes, as when a screen above it closes. */
	static void backToMain(MainTabActivity main) {
		ReflectionHelpers.callInstanceMethod(main, "onPause");
		ReflectionHelpers.callInstanceMethod(main, "onResume");
		idle();
	}

	static SipAccountsActivity openAccounts(MainTabActivity main) {
		dialer(main).findViewById(R.id.dial_settings).performClick();
		SettingsActivity settings = next(dialer(main), SettingsActivity.class);
		settings.findViewById(R.id.settings_sip_accounts).performClick();
		return next(settings, SipAccountsActivity.class);
	}

	@Test
	public void settingsHubOpensItsScreens() {
		MainTabActivity main = launch();
		dialer(main).findViewById(R.id.dial_settings).performClick();
		SettingsActivity settings = next(dialer(main), SettingsActivity.class);
		int[] buttons = { R.id.settings_sip_accounts, R.id.settings_preferences, R.id.settings_sip_log, R.id.settings_about, R.id.settings_addons };
		Class<?>[] screens = { SipAccountsActivity.class, PreferencesActivity.class, SipLogActivity.class, AboutActivity.class, AddOnsActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			settings.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void accountListMarksDefaultAndIncomingAndTapMakesDefault() {
		MainTabActivity main = launch();
		String home = account("Home", "0", false);
		String work = account("Work", "1", false);
		account("Old", "0", true);
		backToMain(main);
		assertEquals("Home", topBar(main));

		SipAccountsActivity list = openAccounts(main);
		LinearLayout enabled = list.findViewById(R.id.sip_accounts_enabled);
		assertEquals(" Home Work", texts(enabled));
		assertEquals(" Old", texts(list.findViewById(R.id.sip_accounts_disabled)));
		LinearLayout workRow = (LinearLayout)enabled.getChildAt(1);
		assertEquals(R.drawable.grayout, drawable((ImageView)((ViewGroup)enabled.getChildAt(0)).getChildAt(0)));
		assertEquals(R.drawable.empty, drawable((ImageView)workRow.getChildAt(0)));
		List<ImageView> homeIcons = all(enabled.getChildAt(0), ImageView.class, new ArrayList<ImageView>());
		assertEquals(R.drawable.grayin, drawable(homeIcons.get(1)));
		assertEquals(R.drawable.empty, drawable(all(workRow, ImageView.class, new ArrayList<ImageView>()).get(1)));
		assertEquals(3, all(list, ImageButton.class).size());

		all(workRow, TextView.class, new ArrayList<TextView>()).get(0).performClick();
		idle();
		assertEquals(work, JNI.getDefaultAccountId());
		workRow = (LinearLayout)enabled.getChildAt(1);
		assertEquals(R.drawable.grayout, drawable((ImageView)workRow.getChildAt(0)));
		assertEquals("Work", shadowOf(list.getSystemService(android.app.NotificationManager.class)).getAllNotifications().get(0)
				.extras.getString("android.title"));
		list.finish();
		backToMain(main);
		assertEquals("Work", topBar(main));
		assertTrue(home.length() > 0);
	}

	@Test
	public void addAccountFromProviderListAndGenericForm() throws Exception {
		ProviderListServer server = new ProviderListServer();
		NewAccountListActivity.providersUrl = server.url("/providers");
		try {
			MainTabActivity main = launch();
			// With no account the dialer's provider icon starts account creation.
			dialer(main).findViewById(R.id.dial_provider).performClick();
			SettingsActivity settings = next(dialer(main), SettingsActivity.class);
			SipAccountsActivity accounts = next(settings, SipAccountsActivity.class);
			NewAccountListActivity list = next(accounts, NewAccountListActivity.class);
			TableLayout table = list.findViewById(R.id.providers_table);
			for (int i = 0; i < 200 && Data().size() < 2; i++) {
				Thread.sleep(20);
				idle();
			}
			idle();
			assertEquals(" New SIP account Alpha Voice Beta Call", texts(table));
			assertNotNull(((ImageView)((TableRow)table.getChildAt(2)).getChildAt(0)).getDrawable());

			// Back opens no form.
			list.onBackPressed();
			returnResult(accounts, list);
			assertNull(shadowOf(accounts).getNextStartedActivity());

			// The second provider: its form with the hidden host, saved with the user's name.
			accounts.findViewById(R.id.sip_accounts_add_new).performClick();
			list = next(accounts, NewAccountListActivity.class);
			((TableLayout)list.findViewById(R.id.providers_table)).getChildAt(2).performClick();
			returnResult(accounts, list);
			FormActivityBase form = next(accounts, FormActivityBase.class);
			assertTrue(texts(form.getWindow().getDecorView()).startsWith(" Beta Call Username Password"));
			type(form, "username", "bob");
			press(form, "OK");
			assertTrue(form.isFinishing());
			String id = JNI.getDefaultAccountId();
			assertEquals("sip.beta.example", value(id, "host"));
			assertEquals("Beta Call", value(id, "title"));
			assertEquals("bob", value(id, "username"));

			// The generic row: the form from newaccount.plist; a refused account keeps the form.
			accounts.findViewById(R.id.sip_accounts_add_new).performClick();
			list = next(accounts, NewAccountListActivity.class);
			((TableLayout)list.findViewById(R.id.providers_table)).getChildAt(0).performClick();
			returnResult(accounts, list);
			form = next(accounts, FormActivityBase.class);
			type(form, "title", "Office");
			type(form, "host", "pbx.example");
			press(form, "OK");
			AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
			assertEquals("Please enter the username.", shadowOf(dialog).getMessage().toString());
			assertTrue(!form.isFinishing());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			type(form, "username", "carol");
			press(form, "OK");
			assertTrue(form.isFinishing());
			assertEquals(2, JNI.getAccounts().length);
			ReflectionHelpers.callInstanceMethod(accounts, "onResume");
			assertEquals(" Beta Call Office", texts(accounts.findViewById(R.id.sip_accounts_enabled)));
			backToMain(main);
			assertEquals("Beta Call", topBar(main));
			assertEquals(View.VISIBLE, dialer(main).findViewById(R.id.dial_button_call).getVisibility());
		} finally {
			server.stop();
		}
	}

	private static List<?> Data() {
		return cz.dorvezo.config.Data.preconfiguredProviders == null ? new ArrayList<Object>() : cz.dorvezo.config.Data.preconfiguredProviders;
	}
}
