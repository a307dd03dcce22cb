/*
 * Robolectric tests that walk the softphone's account screens from end to end: the settings hub,
 * the account list, adding accounts from a provider list or a generic form, editing the codec and
 * DTMF panes, disabling, enabling and deleting, and the dialer's account picker. Each test
 * launches the main tab screen, seeds accounts straight into JNI where it needs them, and drives
 * the UI by clicking views found through depth-first searches of the view tree. It then checks
 * both what the screens show and the account data read back from JNI. Child screens opened for a
 * result don't report back on their own here, so returnResult passes each finished child's result
 * to its parent before the parent is inspected.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import cz.dorvezo.AppTestCase;
import cz.dorvezo.components.OpenWebButton;
import cz.dorvezo.forms.data.Account;
import cz.dorvezo.forms.gui.CodecsFormActivity;
import cz.dorvezo.forms.gui.FormActivityBase;
import cz.dorvezo.forms.gui.FormElementGuiBase;
import cz.dorvezo.forms.gui.FormPriorityList;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.Observer;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.stubs.ProviderListServer;
import cz.dorvezo.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AccountsTest extends AppTestCase {
	/** An account stored as a saved form would; returns its id. */
	static String account(String title, String incomingDisabled, boolean disabled) {
		// Starts from the engine's empty account map and fills in only what the list and form
		// tests read; the username is the lowercased title, so "Home" is stored as "home", which
		// is exactly what the edit test expects to find in the form.
		HashMap<String, String> m = JNI.getEmptyAccount();
		m.put("title", title);
		m.put("username", title.toLowerCase());
		m.put("host", "sip.example");
		m.put("incomingDisabled", incomingDisabled);
		String id = Util.generateId();
		// createAccount returns null when it accepts the account, so a refused account fails the
		// test here rather than in a later, less obvious assertion.
		assertNull(JNI.createAccount("<account/>", Util.convertMap(m), id, true, false, disabled, true));
		// The account is saved and the main looper idled before the id is returned, so listeners
		// have already seen it and a later restart still finds it.
		JNI.savePersistentData();
		idle();
		return id;
	}

	/**
	 * Pre-order depth-first walk that checks v itself before its children, so the result follows
	 * layout order, and index 0 of a row is the first matching view drawn in it.
	 */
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

	/**
	 * Index i counts within that pre-order list; a row with fewer matches throws
	 * IndexOutOfBoundsException, which fails the test.
	 */
	static <T extends View> T nth(View v, Class<T> c, int i) {
		return all(v, c, new ArrayList<T>()).get(i);
	}

	static FormActivityBase edit(SipAccountsActivity list, int listId, int row) {
		// onResume rebuilds the list rows from the current accounts; without it, rows would still
		// show the accounts as they were when the screen was last resumed.
		ReflectionHelpers.callInstanceMethod(list, "onResume");
		// The first ImageButton of a row is its edit button; the list test finds exactly one
		// ImageButton per account row, three for three accounts.
		nth(((ViewGroup)list.findViewById(listId)).getChildAt(row), ImageButton.class, 0).performClick();
		return next(list, FormActivityBase.class);
	}

	static void menu(FormActivityBase form, int item) {
		// A fresh menu is filled through onCreateOptionsMenu each time, so the item is looked up
		// in what the form offers now; idling lets any dialog or finish that follows take effect.
		RoboMenu menu = new RoboMenu(form);
		form.onCreateOptionsMenu(menu);
		form.onOptionsItemSelected(menu.findItem(item));
		idle();
	}

	static void dialog(String message) {
		// Only the most recent dialog is checked, so this must be called right after the step that
		// raises it; the positive button both confirms and closes the dialog.
		AlertDialog d = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(message, shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls at most 200 times at 20 ms, about four seconds, idling the looper each time so
		// results posted from background loads get delivered; it never fails by itself on timeout,
		// and the assertions that follow report it.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		idle();
	}

	static String text(Activity a, String key) {
		return ((EditText)field(a, key)).getText().toString();
	}

	static View field(Activity form, String key) {
		// Fields are matched by their form XML tag, not by their label, so one key finds the same
		// field on any form built from that tag.
		for (View v : all(form, View.class)) {
			if (v instanceof FormElementGuiBase && key.equals(((FormElementGuiBase)v).getXmlTag())) return v;
		}
		throw new AssertionError("no field " + key);
	}

	/**
	 * Casts to EditText, so a key naming a spinner or another non-text element throws
	 * ClassCastException instead of typing.
	 */
	static void type(Activity form, String key, String text) {
		((EditText)field(form, key)).setText(text);
	}

	static void press(Activity a, String label) {
		// Clicks the first Button whose whole label matches exactly; the error carries the label
		// that wasn't found.
		for (Button b : all(a, Button.class)) {
			if (b.getText().toString().equals(label)) {
				b.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError(label);
	}

	static int drawable(ImageView v) {
		// Compares by the resource id a drawable was created from, so tests can assert which icon
		// is shown without comparing bitmaps.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	static String value(String id, String key) {
		// Reads the account back from JNI on every call, so it reflects what the form actually
		// saved, not what the screen holds.
		return Util.get(new Account(JNI.getAccount(id)).mMap, key);
	}

	static void returnResult(Activity parent, Activity child) {
		// The child must already be finishing. Its result code and intent are then delivered
		// against the parent's next started-for-result intent, which is only peeked, so the same
		// request can still be read later.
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

	/** Back on the main screen: it pauses and resumes. */
	static void backToMain(MainTabActivity main) {
		// A pause followed by a resume is what makes the main screen refresh its top bar and
		// dialer state from the current default account.
		ReflectionHelpers.callInstanceMethod(main, "onPause");
		ReflectionHelpers.callInstanceMethod(main, "onResume");
		idle();
	}

	/** The app's process ends and starts again: the engine keeps only its files. */
	static MainTabActivity restart(AppTestCase test, MainTabActivity main) {
		// Finishing the screen, destroying the service and resetting the app drops everything in
		// memory before a fresh launch, so anything still there afterwards came from saved data.
		main.finish();
		SoftphoneService.getInstance().onDestroy();
		test.resetApp();
		return launch();
	}

	static <T extends Activity> T openSettings(MainTabActivity main, int button, Class<T> screen) {
		// Always starts from the dialer's settings button, so each call also checks that the hub
		// is reachable from the main screen.
		dialer(main).findViewById(R.id.dial_settings).performClick();
		SettingsActivity settings = next(dialer(main), SettingsActivity.class);
		settings.findViewById(button).performClick();
		return next(settings, screen);
	}

	static SipAccountsActivity openAccounts(MainTabActivity main) {
		return openSettings(main, R.id.settings_sip_accounts, SipAccountsActivity.class);
	}

	@Test
	public void settingsHubOpensItsScreens() {
		MainTabActivity main = launch();
		dialer(main).findViewById(R.id.dial_settings).performClick();
		SettingsActivity settings = next(dialer(main), SettingsActivity.class);
		int[] buttons = { R.id.settings_sip_accounts, R.id.settings_preferences, R.id.settings_sip_log, R.id.settings_about, R.id.settings_addons };
		Class<?>[] screens = { SipAccountsActivity.class, PreferencesActivity.class, SipLogActivity.class, AboutActivity.class, AddOnsActivity.class };
		// getNextStartedActivity consumes the started intent, so each pass checks only the screen
		// its own button opened, in the same order as the two arrays.
		for (int i = 0; i < buttons.length; i++) {
			settings.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void accountListMarksDefaultAndIncomingAndTapMakesDefault() {
		MainTabActivity main = launch();
		// Home is created first and becomes the default; Work has incoming turned off, and Old is
		// disabled so it lands in the second list.
		account("Home", "0", false);
		String work = account("Work", "1", false);
		account("Old", "0", true);
		backToMain(main);
		assertEquals("Home", topBar(main));

		SipAccountsActivity list = openAccounts(main);
		ViewGroup enabled = list.findViewById(R.id.sip_accounts_enabled);
		assertEquals(" Home Work", texts(enabled));
		assertEquals(" Old", texts(list.findViewById(R.id.sip_accounts_disabled)));
		View homeRow = enabled.getChildAt(0), workRow = enabled.getChildAt(1);
		// The first image of a row marks the default account: Home has it and Work doesn't. The
		// second marks incoming calls, which are on for Home ("0") and off for Work ("1").
		assertEquals(R.drawable.grayout, drawable(nth(homeRow, ImageView.class, 0)));
		assertEquals(R.drawable.empty, drawable(nth(workRow, ImageView.class, 0)));
		assertEquals(R.drawable.grayin, drawable(nth(homeRow, ImageView.class, 1)));
		assertEquals(R.drawable.empty, drawable(nth(workRow, ImageView.class, 1)));
		assertEquals(3, all(list, ImageButton.class).size());

		// Tapping a row's title makes that account the default; its marker moves to row 1, and the
		// newest notification takes Work's title.
		nth(workRow, TextView.class, 0).performClick();
		idle();
		assertEquals(work, JNI.getDefaultAccountId());
		assertEquals(R.drawable.grayout, drawable(nth(enabled.getChildAt(1), ImageView.class, 0)));
		assertEquals("Work", shadowOf(list.getSystemService(android.app.NotificationManager.class)).getAllNotifications().get(0)
				.extras.getString("android.title"));
		list.finish();
		backToMain(main);
		assertEquals("Work", topBar(main));
	}

	@Test
	public void addAccountFromProviderListAndGenericForm() throws Exception {
		ProviderListServer server = new ProviderListServer();
		// A path that the provider server doesn't serve makes the list load fail, so the first
		// pass checks the error row next to the generic New SIP account row.
		NewAccountListActivity.providersUrl = server.url("/missing");
		try {
			MainTabActivity main = launch();
			// With no account the dialer's provider icon starts account creation.
			dialer(main).findViewById(R.id.dial_provider).performClick();
			SettingsActivity settings = next(dialer(main), SettingsActivity.class);
			SipAccountsActivity accounts = next(settings, SipAccountsActivity.class);
			NewAccountListActivity list = next(accounts, NewAccountListActivity.class);
			TableLayout table = list.findViewById(R.id.providers_table);
			// The provider list loads in the background, so the test waits for the error text
			// before comparing the whole table.
			waitFor(() -> texts(table).contains("Cannot"));
			assertEquals(" New SIP account Cannot read the list of providers.", texts(table));

			// Back opens no form.
			list.onBackPressed();
			// Backing out of the list returns a result that must not open any form on the accounts
			// screen.
			returnResult(accounts, list);
			assertNull(shadowOf(accounts).getNextStartedActivity());

			NewAccountListActivity.providersUrl = server.url("/providers");
			accounts.findViewById(R.id.sip_accounts_add_new).performClick();
			list = next(accounts, NewAccountListActivity.class);
			// This time the wait is for the parsed provider data to be stored, after which the
			// table holds the generic row followed by both providers.
			waitFor(() -> cz.dorvezo.config.Data.preconfiguredProviders != null);
			TableLayout providers = list.findViewById(R.id.providers_table);
			assertEquals(" New SIP account Alpha Voice Beta Call", texts(providers));
			assertNotNull(nth(providers.getChildAt(2), ImageView.class, 0).getDrawable());
			list.onBackPressed();
			returnResult(accounts, list);

			// The second provider: its form with the hidden host, saved with the user's name.
			accounts.findViewById(R.id.sip_accounts_add_new).performClick();
			list = next(accounts, NewAccountListActivity.class);
			((TableLayout)list.findViewById(R.id.providers_table)).getChildAt(2).performClick();
			returnResult(accounts, list);
			FormActivityBase form = next(accounts, FormActivityBase.class);
			assertTrue(texts(form.getWindow().getDecorView()).startsWith(" Beta Call Username Password"));
			String logo = server.url("/beta-logo.png");
			// The provider logo is fetched separately, so the form's first image is checked only
			// once the icon is cached for that URL.
			waitFor(() -> cz.dorvezo.config.Data.getPreconfiguredMainIcon(logo) != null);
			assertNotNull(all(form, ImageView.class).get(0).getDrawable());
			type(form, "username", "bob");
			press(form, "OK");
			assertTrue(form.isFinishing());
			// The first account added becomes the default, so its id is read from the default; its
			// host and title come from the provider entry, not from the form.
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
			// A missing username keeps the form open and raises an alert instead of saving.
			assertTrue(!form.isFinishing());
			dialog("Please enter the username.");
			type(form, "username", "carol");
			((Spinner)field(form, "incomingDisabled")).setSelection(1);
			press(form, "OK");
			assertTrue(form.isFinishing());
			assertEquals(2, JNI.getAccounts().length);
			assertEquals(Observer.REGISTRATION_STATE_NOT_REGISTERED, JNI.getRegistrationState(JNI.getAccountId(1)));
			ReflectionHelpers.callInstanceMethod(accounts, "onResume");
			assertEquals(" Beta Call Office", texts(accounts.findViewById(R.id.sip_accounts_enabled)));
			backToMain(main);
			// Adding a second account leaves the first one as the default, so the top bar still
			// shows Beta Call.
			assertEquals("Beta Call", topBar(main));
			assertEquals(R.drawable.conn_indicator_inout, drawable((ImageView)dialer(main).findViewById(R.id.dial_provider)));
			assertEquals(View.VISIBLE, dialer(main).findViewById(R.id.dial_button_call).getVisibility());
		} finally {
			// The server is stopped even when an assertion fails, so it never outlives the test.
			server.stop();
		}
	}

	/**
	 * Row labels joined by spaces, in list order.
	 */
	static String rows(FormPriorityList l) {
		return texts(l).trim();
	}

	/**
	 * which is 0 for the up arrow and 1 for the down arrow of the row at index row, counted from
	 * the list's first child.
	 */
	static void arrow(FormPriorityList l, int row, int which) {
		nth(l.getChildAt(row), ImageButton.class, which).performClick();
	}

	@Test
	public void editFormCodecPanesAndMenuDisableEnableDelete() {
		MainTabActivity main = launch();
		String home = account("Home", "0", false);
		String work = account("Work", "0", false);
		SipAccountsActivity list = openAccounts(main);
		FormActivityBase form = edit(list, R.id.sip_accounts_enabled, 0);
		assertEquals("Home", text(form, "title"));
		assertEquals("home", text(form, "username"));

		press(form, "Codecs for Wi-Fi");
		CodecsFormActivity codecs = next(form, CodecsFormActivity.class);
		List<FormPriorityList> lists = all(codecs, FormPriorityList.class);
		// lists.get(0) holds the enabled codecs in priority order and lists.get(1) the disabled
		// ones.
		assertEquals("G.722 PCMU PCMA", rows(lists.get(0)));
		assertEquals("GSM iLBC G.729a Speex", rows(lists.get(1)));
		// G.729a is locked while its add-on is not bought.
		TableRow g729 = (TableRow)lists.get(1).getChildAt(2);
		assertEquals(R.drawable.locked, drawable(nth(g729, ImageView.class, 0)));
		assertTrue(!nth(g729, ImageButton.class, 0).isEnabled());
		// Trace: PCMU up gives "PCMU G.722 PCMA"; up on the top disabled row moves GSM to the end
		// of the enabled list; PCMA down swaps it below GSM; and down on the last enabled row
		// moves PCMA to the top of the disabled list.
		arrow(lists.get(0), 1, 0);
		arrow(lists.get(1), 0, 0);
		arrow(lists.get(0), 2, 1);
		arrow(lists.get(0), 3, 1);
		assertEquals("PCMU G.722 GSM", rows(lists.get(0)));
		assertEquals("PCMA iLBC G.729a Speex", rows(lists.get(1)));
		press(codecs, "OK");
		returnResult(form, codecs);
		type(form, "title", "Home 2");
		press(form, "OK");
		assertTrue(form.isFinishing());
		assertEquals("Home 2", value(home, "title"));
		// Both orders are saved as comma-separated codec ids in the order the lists showed when OK
		// was pressed.
		assertEquals("0,9,3", value(home, "codecOrder"));
		assertEquals("8,102,18,97", value(home, "disabledCodecOrder"));

		// Disabling the default passes the default to the first enabled account.
		form = edit(list, R.id.sip_accounts_enabled, 0);
		type(form, "username", "");
		// Disabling validates the form first: with the username emptied, the form stays open and
		// the usual alert appears.
		menu(form, R.id.menu_account_disable);
		assertTrue(!form.isFinishing());
		dialog("Please enter the username.");
		type(form, "username", "home");
		menu(form, R.id.menu_account_disable);
		assertTrue(form.isFinishing());
		assertEquals(work, JNI.getDefaultAccountId());
		ReflectionHelpers.callInstanceMethod(list, "onResume");
		assertEquals(" Work", texts(list.findViewById(R.id.sip_accounts_enabled)));
		assertEquals(" Home 2", texts(list.findViewById(R.id.sip_accounts_disabled)));
		// A disabled account is removed from registration entirely, so it reports NONE rather than
		// NOT_REGISTERED.
		assertEquals(Observer.REGISTRATION_STATE_NONE, JNI.getRegistrationState(home));

		// Deleting the default after the confirm dialog; the disabled one is enabled again.
		form = edit(list, R.id.sip_accounts_enabled, 0);
		menu(form, R.id.menu_account_delete);
		dialog("Delete this account?");
		// The extra idle lets the deletion that follows the confirm button finish before the form
		// and account count are checked.
		idle();
		assertTrue(form.isFinishing());
		assertEquals(1, JNI.getAccounts().length);
		// Once Work is deleted, Home is the only enabled account, so enabling it makes it the
		// default, and it registers since its incoming setting is on.
		menu(edit(list, R.id.sip_accounts_disabled, 0), R.id.menu_account_enable);
		assertEquals(home, JNI.getDefaultAccountId());
		assertEquals(Observer.REGISTRATION_STATE_REGISTERED, JNI.getRegistrationState(home));
	}

	@Test
	public void providerIconChoosesTheDefaultAccount() {
		MainTabActivity main = launch();
		account("Home", "0", false);
		String work = account("Work", "1", false);
		backToMain(main);
		dialer(main).findViewById(R.id.dial_provider).performClick();
		// With accounts present, the provider icon opens the account picker instead of starting
		// account creation.
		ProvidersDialogActivity dialog = next(dialer(main), ProvidersDialogActivity.class);
		TableLayout table = dialog.findViewById(R.id.providers_dialog_table);
		assertEquals(" Home Work", texts(table));
		// Picking a row both sets the default and closes the picker.
		nth(table.getChildAt(1), TextView.class, 0).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(work, JNI.getDefaultAccountId());
		backToMain(main);
		assertEquals("Work", topBar(main));
		// Incoming is off for Work: it can call out (state 2).
		assertEquals(Observer.REGISTRATION_STATE_NOT_REGISTERED, JNI.getRegistrationState(work));
		assertEquals(View.VISIBLE, dialer(main).findViewById(R.id.dial_button_call).getVisibility());

		// Accounts and the default account hold after a restart.
		main = restart(this, main);
		assertEquals(work, JNI.getDefaultAccountId());
		assertEquals("Work", topBar(main));
		assertEquals(2, JNI.getAccounts().length);
		assertEquals(Observer.REGISTRATION_STATE_NOT_REGISTERED, JNI.getRegistrationState(work));
	}

	@Test
	public void whitelabelAccountsButtonOpensTheTemplateForm() {
		MainTabActivity main = launch();
		// With whitelabel set, the accounts button skips the list and opens a single form whose
		// host and title come from its template.
		Settings.whitelabel = true;
		dialer(main).findViewById(R.id.dial_settings).performClick();
		SettingsActivity settings = next(dialer(main), SettingsActivity.class);
		settings.findViewById(R.id.settings_sip_accounts).performClick();
		FormActivityBase form = next(settings, FormActivityBase.class);
		type(form, "username", "wendy");
		press(form, "OK");
		assertTrue(form.isFinishing());
		String id = JNI.getDefaultAccountId();
		assertEquals("sip.vendor.example", value(id, "host"));
		assertEquals("SIP account", value(id, "title"));

		// The second time the form edits that one account.
		settings.findViewById(R.id.settings_sip_accounts).performClick();
		form = next(settings, FormActivityBase.class);
		assertEquals("wendy", text(form, "username"));
		type(form, "username", "walter");
		press(form, "OK");
		// The second save edits the same account instead of adding one, so the count stays at 1
		// and the first id now holds the new username.
		assertEquals(1, JNI.getAccounts().length);
		assertEquals("walter", value(id, "username"));
		backToMain(main);
		assertEquals("SIP account", topBar(main));
	}

	@Test
	public void childPanesKeepTheirValuesAndBoughtG729Unlocks() {
		MainTabActivity main = launch();
		String id = account("Home", "0", false);
		// Marking the G.729 add-on as bought before the form opens is what removes the lock from
		// that codec's row.
		JNI.setAddonEnabled(JNI.getG729AddonId(), true);
		FormActivityBase form = edit(openAccounts(main), R.id.sip_accounts_enabled, 0);

		press(form, "Advanced settings");
		FormActivityBase advanced = next(form, FormActivityBase.class);
		type(advanced, "displayName", "Me");
		press(advanced, "OK");
		// Each child pane's values are held in the parent form until its own OK; only the final
		// save further down writes them to the account.
		returnResult(form, advanced);

		press(form, "DTMF mode");
		FormActivityBase dtmf = next(form, FormActivityBase.class);
		List<FormPriorityList> lists = all(dtmf, FormPriorityList.class);
		assertEquals("RFC 2833", rows(lists.get(0)));
		// The only enabled DTMF mode's down arrow is disabled, so the last enabled mode can't be
		// moved out of the list.
		assertTrue(!nth(lists.get(0), ImageButton.class, 1).isEnabled());
		arrow(lists.get(1), 0, 0);
		assertEquals("RFC 2833 In-band", rows(lists.get(0)));
		press(dtmf, "OK");
		returnResult(form, dtmf);

		press(form, "Codecs for 3G");
		CodecsFormActivity codecs = next(form, CodecsFormActivity.class);
		lists = all(codecs, FormPriorityList.class);
		// Bought, G.729a has no lock and moves: up to the top, then into the enabled list.
		assertEquals(2, all(lists.get(1).getChildAt(4), ImageView.class, new ArrayList<ImageView>()).size());
		for (int row = 4; row >= 0; row--) arrow(lists.get(1), row, 0);
		assertEquals("GSM Speex G.729a", rows(lists.get(0)));
		press(codecs, "OK");
		returnResult(form, codecs);

		press(form, "OK");
		assertTrue(form.isFinishing());
		assertEquals("Me", value(id, "displayName"));
		assertEquals("rfc2833,inband", value(id, "dtmfOrder"));
		assertEquals("info", value(id, "disabledDtmfOrder"));
		assertEquals("3,97,18", value(id, "codecOrder3G"));
		assertEquals("0,8,9,102", value(id, "disabledCodecOrder3G"));
		// The Wi-Fi codec order is untouched here, which shows that the 3G pane saves only its own
		// keys.
		assertEquals("9,0,8", value(id, "codecOrder"));
	}

	@Test
	public void webButtonFromALayoutWithoutUrlOpensAnEmptyAddress() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		new OpenWebButton(a, Robolectric.buildAttributeSet().build()).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		// Action and data are joined with a space, so this matches only when the data string is
		// empty; a null data string would print "null".
		assertEquals(Intent.ACTION_VIEW + " ", i.getAction() + " " + i.getDataString());
	}
}
