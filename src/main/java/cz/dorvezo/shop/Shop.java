/*
 * Sends GET requests built from shopUrl, the license code and product ids of the form
 * "<application id>.<add-on id>". checkAllServer and activateCoupon each run a single request on a
 * new thread; the first reports to its listener on that thread, and the second posts its callback
 * to the main thread. The white-label flags are booleans in a private SharedPreferences file,
 * keyed by a prefix plus the username. Reading or writing them needs SoftphoneService to have been
 * created.
 */
package cz.dorvezo.shop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cz.dorvezo.jni.HttpsCallback;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Client of the vendor's shop, which sells the add-ons for this installation's code
 * (Util.getLicense()). Also remembers which white-label users were already reported.
 */
public class Shop {
	/**
	 * The shop's address, shown for buying from a computer.
	 */
	public static final String SHOP_URL = "https://shop.vendor.example";

	/**
	 * Base address of the shop requests: page "/buy" and server query "/check".
	 */
	public static String shopUrl = SHOP_URL;

	/**
	 * Applied to both connecting and reading, so a stalled request gives up after about 20 s in
	 * each phase.
	 */
	private static final int TIMEOUT_MS = 20000;
	private static final String PREFERENCES = "SHOP_PREFERENCES";
	/**
	 * Separate prefixes keep one user's call and registration flags under different keys, for
	 * example POSTED_CALL_u1 and POSTED_REGISTRATION_u1.
	 */
	private static final String POSTED_CALL = "POSTED_CALL_";
	private static final String POSTED_REGISTRATION = "POSTED_REGISTRATION_";

	/**
	 * Opens the shop's page for the add-on in the browser, with the product id
	 * (application id, a dot, add-on id) and this installation's code.
	 */
	public static void buyWithBrowser(String addonId, Context context) {
		String product = JNI.getApplicationId() + "." + addonId;
		// Both query values are percent-encoded with Uri.encode, so characters such as '&' or '='
		// in the code cannot split the query.
		Uri uri = Uri.parse(shopUrl + "/buy?product=" + Uri.encode(product) + "&code=" + Uri.encode(Util.getLicense()));
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/**
	 * Asks the shop server in a background thread which of the product ids were bought with this
	 * installation's code: GET shopUrl/check?code=..&products=id1,id2 answers one bought id a
	 * line. The listener is called on that thread, with null lists when the request fails.
	 */
	public static void checkAllServer(final List<String> productIds, final ShopAllAppsCheckListener listener) {
		// Joins the ids with commas and no trailing one: ["a","b"] gives "a,b", and an empty list
		// gives an empty products value; Uri.encode then turns each comma into %2C.
		StringBuffer ids = new StringBuffer();
		for (String id : productIds) {
			if (ids.length() != 0) ids.append(',');
			ids.append(id);
		}
		final String url = shopUrl + "/check?code=" + Uri.encode(Util.getLicense()) + "&products=" + Uri.encode(ids.toString());
		new Thread() {
			public void run() {
				List<String> bought = null;
				List<String> notBought = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(TIMEOUT_MS);
					connection.setReadTimeout(TIMEOUT_MS);
					// Any status other than 200 leaves both lists null, the same as a network
					// failure.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						Set<String> answer = new HashSet<String>();
						BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
						String line;
						while ((line = in.readLine()) != null) {
							// Each line is trimmed and stored in a set, so duplicate lines do not
							// matter and matching is by exact id.
							answer.add(line.trim());
						}
						in.close();
						bought = new ArrayList<String>();
						notBought = new ArrayList<String>();
						// The split follows productIds, not the answer: an id the server returns
						// that was never requested is dropped, and each requested id lands in
						// exactly one list.
						for (String id : productIds) {
							if (answer.contains(id)) bought.add(id);
							else notBought.add(id);
						}
					}
					connection.disconnect();
				} catch (IOException e) {
					// Only IOException is caught here; after it the listener still runs, with null
					// lists.
					JNI.log2("Shop.checkAllServer " + e.toString());
				}
				// Runs on the worker thread, so a listener that touches views has to post to the
				// main thread itself.
				listener.onCheckServerResult(bought, notBought);
			}
		}.start();
	}

	/**
	 * Asks the shop server in a background thread to activate a coupon for the add-on with this
	 * installation's code: GET shopUrl/coupon?code=..&product=..&coupon=.. answers 200 when it is
	 * activated, 404 for an invalid coupon, 409 for a used one. The callback gets the HTTP code (0
	 * when the request fails) on the main thread.
	 */
	public static void activateCoupon(String addonId, String coupon, final HttpsCallback callback) {
		String product = JNI.getApplicationId() + "." + addonId;
		final String url = shopUrl + "/coupon?code=" + Uri.encode(Util.getLicense()) + "&product=" + Uri.encode(product)
				+ "&coupon=" + Uri.encode(coupon);
		new Thread() {
			public void run() {
				// Stays 0 when opening or reading the connection throws, and CouponActivity shows
				// that as an unknown error.
				int code = 0;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(TIMEOUT_MS);
					connection.setReadTimeout(TIMEOUT_MS);
					// Only the status line is used and no body is read, which is why the callback
					// gets an empty string.
					code = connection.getResponseCode();
					connection.disconnect();
				} catch (IOException e) {
					JNI.log2("Shop.activateCoupon " + e.toString());
				}
				final int result = code;
				// A Handler on the main looper moves the callback off the worker thread, so the
				// callback may update the UI directly.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						callback.onResponse(result, "");
					}
				});
			}
		}.start();
	}

	/**
	 * True until saveWhitelableUserCall has recorded this user.
	 */
	public static boolean shouldWhitelablePostCall(String username) {
		// A user who was never recorded reads false, so the answer is true by default.
		return !getPreferences().getBoolean(POSTED_CALL + username, false);
	}

	public static void saveWhitelableUserCall(String username) {
		save(POSTED_CALL + username);
	}

	/**
	 * True until saveWhitelableUserRegistration has recorded this user.
	 */
	public static boolean shouldWhitelablePostRegistration(String username) {
		return !getPreferences().getBoolean(POSTED_REGISTRATION + username, false);
	}

	public static void saveWhitelableUserRegistration(String username) {
		save(POSTED_REGISTRATION + username);
	}

	private static SharedPreferences getPreferences() {
		return SoftphoneService.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static void save(String key) {
		SharedPreferences.Editor e = getPreferences().edit();
		e.putBoolean(key, true);
		// commit writes synchronously and returns after the preference file is updated, so the
		// flag survives if the process is killed right after.
		e.commit();
	}
}
