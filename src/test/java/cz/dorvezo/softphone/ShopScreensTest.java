/*
 * Tests the about screen, the licence code, buying and restoring the G.729 add-on, coupons and the
 * white-label reports against a ShopServerStandIn. The server is started and set as Shop.shopUrl
 * before each test and stopped after it. Shop requests run on threads the screens start, so
 * andWaitForShop joins the new threads after a click and then runs the main looper, where the
 * answers are applied. Results are read through JNI.isAddonEnabled and through the locked or
 * unlocked drawables and buy layouts the screens show.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.AppTestCase;
import cz.dorvezo.forms.gui.CodecsFormActivity;
import cz.dorvezo.forms.gui.FormActivityBase;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.shop.Shop;
import cz.dorvezo.stubs.ShadowJNI;
import cz.dorvezo.stubs.ShopServerStandIn;
import cz.dorvezo.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About, add-ons, coupons and the white-label reports, with the shop's stand-in server. */
public class ShopScreensTest extends AppTestCase {
	/**
	 * Product id carried in the buy, check and coupon requests the tests assert on.
	 */
	private static final String G729 = "cz.dorvezo.softphone.g729";
	private ShopServerStandIn mShop;

	@Before
	public void startShop() throws Exception {
		mShop = new ShopServerStandIn();
		// Set before any screen runs, so every shop request goes to this test's server.
		Shop.shopUrl = mShop.url;
	}

	@After
	public void stopShop() {
		// A test that replaces mShop leaves the newest server to be stopped here.
		mShop.stop();
	}

	/** From the dialer: Settings, then the settings button given. */
	static <T extends Activity> T openSettings(MainTabActivity main, int button, Class<T> screen) {
		Activity dialer = main.getCurrentActivity();
		// Settings is reached from the dialer tab's settings button; next then takes the activity
		// it started.
		dialer.findViewById(R.id.dial_settings).performClick();
		SettingsActivity settings = next(dialer, SettingsActivity.class);
		settings.findViewById(button).performClick();
		return next(settings, screen);
	}

	/** Runs a click that asks the shop, waits for the threads it started, then runs the main looper. */
	private static void andWaitForShop(Runnable click) throws InterruptedException {
		// Snapshots the live threads, so only threads started by the click are joined.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		click.run();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only new threads with default "Thread-" names are joined, each for at most 10
			// seconds; the test goes on after that even if one is still running.
			if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(10000);
		}
		// Runs the main looper after the joins, so answers the threads posted there are applied
		// before asserting.
		idle();
	}

	private static int imageOf(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/** The view showing the text, below root. */
	private static TextView find(View root, String text) {
		// Depth-first search in child order for an exact full-text match; returns null if no view
		// matches.
		if (root instanceof TextView && ((TextView)root).getText().toString().equals(text)) return (TextView)root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)root).getChildCount(); i++) {
				TextView t = find(((ViewGroup)root).getChildAt(i), text);
				if (t != null) return t;
			}
		}
		return null;
	}

	@Test
	public void aboutShowsVersionSystemModelLicenceLinkAndCredits() {
		AboutActivity about = openSettings(launch(), R.id.settings_about, AboutActivity.class);
		View normal = about.findViewById(R.id.about_normal_layout);
		String shown = texts(normal);
		// The whole shown text is the assertion message, so a failure prints what the screen
		// displayed.
		assertTrue(shown, shown.contains("version") && shown.contains(android.os.Build.VERSION.RELEASE)
				&& shown.contains(android.os.Build.MODEL) && shown.contains(Util.getLicense()));
		about.findViewById(R.id.about_link).performClick();
		Intent browser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.softphone-vendor.example", browser.getDataString());
		about.findViewById(R.id.about_credits).performClick();
		// The credits button swaps the two layouts, and the normal button swaps them back.
		assertEquals(View.GONE, normal.getVisibility());
		assertEquals(View.VISIBLE, about.findViewById(R.id.about_credits_layout).getVisibility());
		about.findViewById(R.id.about_normal).performClick();
		assertEquals(View.VISIBLE, normal.getVisibility());
		assertEquals(View.GONE, about.findViewById(R.id.about_credits_layout).getVisibility());
	}

	@Test
	public void licenceCodeStaysTheSameAcrossCallsAndScreens() {
		MainTabActivity main = launch();
		String code = Util.getLicense();
		// The code is four groups of four uppercase hex digits joined by hyphens, and a second
		// call returns the same code.
		assertTrue(code, code.matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"));
		assertEquals(code, Util.getLicense());
		AddOnsActivity addons = openSettings(main, R.id.settings_addons, AddOnsActivity.class);
		addons.findViewById(R.id.addons_g729).performClick();
		AddOnDetailsActivity details = next(addons, AddOnDetailsActivity.class);
		details.findViewById(R.id.addondetails_buy_pc).performClick();
		BuyWithPCActivity pc = next(details, BuyWithPCActivity.class);
		// The buy-on-PC screen shows the same code the app computed before.
		assertEquals(code, ((TextView)pc.findViewById(R.id.buy_with_pc_code)).getText().toString());
	}

	@Test
	public void addOnIsBoughtInTheBrowserOrOnThePcAndRestoredFromTheShop() throws Exception {
		Settings.whitelabel = true;
		MainTabActivity main = launch();
		Activity dialer = main.getCurrentActivity();
		dialer.findViewById(R.id.dial_settings).performClick();
		SettingsActivity settings = next(dialer, SettingsActivity.class);
		settings.findViewById(R.id.settings_addons).performClick();
		// The add-ons screen is built by its own controller so the test can later pause, stop and
		// destroy it; leaving the screen that way sends the second shop check.
		ActivityController<AddOnsActivity> addonsScreen = Robolectric.buildActivity(AddOnsActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		final AddOnsActivity addons = addonsScreen.get();

		addons.findViewById(R.id.addons_g729).performClick();
		AddOnDetailsActivity details = next(addons, AddOnDetailsActivity.class);
		assertEquals("G.729 codec", ((TextView)details.findViewById(R.id.addondetails_title)).getText().toString());
		assertEquals(R.drawable.locked, imageOf((ImageView)details.findViewById(R.id.addondetails_enabled)));
		assertEquals(View.VISIBLE, details.findViewById(R.id.addondetails_buy_layout).getVisibility());
		details.findViewById(R.id.addondetails_buy_android).performClick();
		Intent browser = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The buy link is built from the shop URL in use, the product id and this device's licence
		// code.
		assertEquals(mShop.url + "/buy?product=" + G729 + "&code=" + Util.getLicense(), browser.getDataString());
		details.findViewById(R.id.addondetails_buy_pc).performClick();
		BuyWithPCActivity pc = next(details, BuyWithPCActivity.class);
		// The PC screen shows the constant Shop.SHOP_URL, not the shopUrl the test set.
		assertEquals(Shop.SHOP_URL, ((TextView)pc.findViewById(R.id.buy_with_pc_url)).getText().toString());

		// not bought yet: Restore asks the shop, which answers unpaid
		andWaitForShop(() -> addons.findViewById(R.id.addons_restore).performClick());
		// Exactly one request was made, and an unpaid answer leaves the add-on disabled.
		assertEquals(1, mShop.requests().size());
		assertFalse(JNI.isAddonEnabled(JNI.getG729AddonId()));
		// bought in the browser; leaving the add-ons screen asks the shop again
		mShop.markBought(Util.getLicense(), G729);
		andWaitForShop(() -> addonsScreen.pause().stop().destroy());
		// The check request names the licence code and the product list; after a bought answer the
		// add-on becomes enabled.
		assertEquals("/check?code=" + Util.getLicense() + "&products=" + G729, mShop.requests().get(1));
		assertTrue(JNI.isAddonEnabled(JNI.getG729AddonId()));

		settings.findViewById(R.id.settings_addons).performClick();
		AddOnsActivity again = next(settings, AddOnsActivity.class);
		again.findViewById(R.id.addons_g729).performClick();
		details = next(again, AddOnDetailsActivity.class);
		// Once enabled, details shows the unlocked drawable and hides the buy options.
		assertEquals(R.drawable.unlocked, imageOf((ImageView)details.findViewById(R.id.addondetails_enabled)));
		assertEquals(View.GONE, details.findViewById(R.id.addondetails_buy_layout).getVisibility());

		// the account form's codec list: G.729a can be moved now
		settings.findViewById(R.id.settings_sip_accounts).performClick();
		FormActivityBase form = next(settings, FormActivityBase.class);
		// Fields are located by their visible label because the form builds its views dynamically.
		find(form.getWindow().getDecorView(), "Codecs for Wi-Fi").performClick();
		CodecsFormActivity codecs = next(form, CodecsFormActivity.class);
		ViewGroup row = (ViewGroup)find(codecs.getWindow().getDecorView(), "G.729a").getParent();
		assertEquals(3, row.getChildCount());
		// Child 0 is the label just found; the two controls after it must be enabled now that the
		// add-on is on.
		assertTrue(row.getChildAt(1).isEnabled() && row.getChildAt(2).isEnabled());
	}

	@Test
	public void shopAnswersSetTheAddOnAndFailuresLeaveIt() throws Exception {
		AddOnsActivity addons = openSettings(launch(), R.id.settings_addons, AddOnsActivity.class);
		View restore = addons.findViewById(R.id.addons_restore);
		mShop.markBought(Util.getLicense(), G729);
		andWaitForShop(() -> restore.performClick());
		assertTrue(JNI.isAddonEnabled(JNI.getG729AddonId()));
		// the shop can't be reached: null lists, the add-on stays as it was
		mShop.stop();
		// With the server stopped the request fails, and the add-on keeps its enabled state.
		andWaitForShop(() -> restore.performClick());
		assertTrue(JNI.isAddonEnabled(JNI.getG729AddonId()));
		// another code bought it, not this one: an empty bought list locks it again
		mShop = new ShopServerStandIn();
		// Shop.shopUrl is set again so requests reach the new server.
		Shop.shopUrl = mShop.url;
		// Bought under a different licence code, so the answer for this device's code lists
		// nothing bought and the add-on is locked again.
		mShop.markBought("0000-0000-0000-0000", G729);
		andWaitForShop(() -> restore.performClick());
		assertFalse(JNI.isAddonEnabled(JNI.getG729AddonId()));
	}

	@Test
	public void couponScreenFromTheAccountFormRefusesActivatesAndRefusesAUsedCode() throws Exception {
		Settings.whitelabel = true;
		MainTabActivity main = launch();
		Activity dialer = main.getCurrentActivity();
		dialer.findViewById(R.id.dial_settings).performClick();
		SettingsActivity settings = next(dialer, SettingsActivity.class);
		settings.findViewById(R.id.settings_sip_accounts).performClick();
		// peek leaves the intent queued for next(), and it is kept to route the form's result back
		// later.
		Intent formIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		FormActivityBase form = next(settings, FormActivityBase.class);
		View root = form.getWindow().getDecorView();
		EditText username = null;
		ViewGroup fields = (ViewGroup)find(root, "Username").getParent();
		for (int i = 0; i < fields.getChildCount(); i++) {
			// The last EditText among the label's siblings is taken as the username field.
			if (fields.getChildAt(i) instanceof EditText) username = (EditText)fields.getChildAt(i);
		}
		assertNotNull(username);
		username.setText("alice");
		find(root, "Coupons").performClick();
		// The Coupons button finishes the form with RESULT_COUPONS, and the account being edited
		// has already been stored.
		assertTrue(form.isFinishing());
		assertEquals(FormActivityBase.RESULT_COUPONS, shadowOf(form).getResultCode());
		assertEquals(1, JNI.getAccounts().length);
		// Delivering the result makes settings start CouponActivity.
		shadowOf(settings).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		CouponActivity coupons = next(settings, CouponActivity.class);

		assertEquals("Invalid coupon code.", enterCoupon(coupons, "FREE-G729"));
		// Only the prefix is checked, so the request may carry further parameters after the
		// product.
		assertTrue(mShop.requests().get(0), mShop.requests().get(0).startsWith("/coupon?code=" + Util.getLicense() + "&product=" + G729));
		assertFalse(JNI.isAddonEnabled(JNI.getG729AddonId()));

		// Robolectric prepares a managed dialog only once, so each answer is read on a new screen.
		mShop.makeCouponValid(Util.getLicense(), "FREE-G729");
		coupons = Robolectric.buildActivity(CouponActivity.class).setup().get();
		assertEquals("Coupon activated.", enterCoupon(coupons, "FREE-G729"));
		assertTrue(JNI.isAddonEnabled(JNI.getG729AddonId()));
		assertEquals(R.drawable.unlocked, imageOf((ImageView)coupons.findViewById(R.id.coupondetails_enabled)));
		assertEquals(View.GONE, coupons.findViewById(R.id.coupondetails_buy_layout).getVisibility());

		// The add-on's flag is lost: the used coupon does not unlock it again.
		JNI.setAddonEnabled(JNI.getG729AddonId(), false);
		coupons = Robolectric.buildActivity(CouponActivity.class).setup().get();
		assertEquals("This coupon has already been used.", enterCoupon(coupons, "FREE-G729"));
		assertFalse(JNI.isAddonEnabled(JNI.getG729AddonId()));
	}

	/** Opens the G.729 details, enters the coupon and returns the shop's answer as shown. */
	private static String enterCoupon(CouponActivity coupons, String coupon) throws InterruptedException {
		coupons.findViewById(R.id.coupons_g729).performClick();
		assertEquals("G.729 codec", ((TextView)coupons.findViewById(R.id.coupondetails_title)).getText().toString());
		assertEquals(R.drawable.locked, imageOf((ImageView)coupons.findViewById(R.id.coupondetails_enabled)));
		coupons.findViewById(R.id.coupondetails_buy_android).performClick();
		final AlertDialog enter = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Coupon code", shadowOf(enter).getTitle().toString());
		((EditText)shadowOf(enter).getView()).setText(coupon);
		// The idle() inside the click lets work queued by the OK button start the request thread
		// before the thread scan, so andWaitForShop can find and join it.
		andWaitForShop(() -> {
			enter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		});
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Result", shadowOf(result).getTitle().toString());
		// The message of the result dialog is the shop's answer as the screen phrases it.
		return shadowOf(result).getMessage().toString();
	}

	@Test
	public void whiteLabelReportsEachUserOnce() throws Exception {
		Settings.whitelabel = true;
		MainTabActivity main = launch();
		JNI.createNewAccountFromSimpleXml("<account><username>alice</username><host>sip.vendor.example</host></account>");
		idle();
		// updateAll produces the registration, which is the first report.
		JNI.updateAll(true);
		idle();
		Activity dialer = main.getCurrentActivity();
		for (int i = 0; i < 2; i++) {
			// Dials "5" and calls it twice; each call is answered and hung up.
			dialer.findViewById(R.id.dial_button_5).performClick();
			dialer.findViewById(R.id.dial_button_call).performClick();
			next(dialer, CallActivity.class);
			ShadowJNI.remoteAnswers(ShadowJNI.getLastCallId());
			idle();
			ShadowJNI.remoteHangsUp(ShadowJNI.getLastCallId());
			idle();
		}
		// Two calls but only two reports, the registration and one call, so the second call by the
		// same user is not reported.
		assertEquals(2, ShadowJNI.getReports().size());
		assertEquals("registration alice sip.vendor.example", ShadowJNI.getReports().get(0));
		assertTrue(ShadowJNI.getReports().get(1), ShadowJNI.getReports().get(1).startsWith("call alice 5"));
	}
}
