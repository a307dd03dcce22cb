/*
 * Shared helpers that hold the little app-wide state kept outside the engine: one lazily created
 * wake lock, the registration notification under a single id, and small private preference files
 * for the dial text and the installation code. Conversions between plain maps and maps of Node,
 * together with the "1"/"0" boolean encoding, keep form and engine values in one format. Most
 * helpers reach the system through SoftphoneService.getInstance, so they need the service to be
 * created first.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;

import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.forms.data.Account;
import cz.dorvezo.forms.gui.FormActivityBase;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.RegistrationNotification;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.MainTabActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers shared by the screens, the engine glue and the forms. Helpers without a Context
 * parameter use the running SoftphoneService.
 */
public class Util {
	private static final String TRUE = "1";
	private static final String FALSE = "0";

	/**
	 * Every notify uses this id, so each registration update replaces the previous notification
	 * instead of adding one.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * One preferences file holds both dial numbers, under the two keys below.
	 */
	private static final String CALL_PREFERENCES = "CALL_PREFERENCES";
	private static final String LAST_CALL_NUMBER = "LAST_CALL_NUMBER";
	private static final String LAST_DIALED_NUMBER = "LAST_DIALED_NUMBER";

	/**
	 * Preferences file and key holding the code made by getLicense.
	 */
	private static final String LICENSE_PREFERENCES = "LICENSE_PREFERENCES";
	private static final String LICENSE_CODE = "LICENSE_CODE";

	/**
	 * Child of an account tree whose children are the default values of the account keys.
	 */
	private static final String DEFAULTS = "defaults";

	/**
	 * Screen wake lock of simpleWakeUp; not reference counted, so one release undoes any number
	 * of acquires.
	 */
	private static PowerManager.WakeLock mWakeLock;

	/**
	 * Basic value stored under key, or null when the map or the key is missing.
	 */
	public static String get(Map<String, Node> m, String key) {
		if (m == null) return null;
		Node n = m.get(key);
		if (n == null) return null;
		return n.getBasicValue();
	}

	/**
	 * key -> value becomes key -> basic Node; a null value becomes "".
	 */
	public static HashMap<String, Node> convertMap(Map<String, ?> m) {
		HashMap<String, Node> r = new HashMap<String, Node>();
		for (Iterator<String> i = m.keySet().iterator(); i.hasNext();) {
			String key = i.next();
			Object value = m.get(key);
			// Values become text through toString; for example, Integer 5060 is stored as the
			// basic node "5060".
			r.put(key, new Node(key, (value == null) ? "" : value.toString()));
		}
		return r;
	}

	/**
	 * Puts each child of the tree's defaults element, e.g. <defaults><host>sip.example</host></defaults>,
	 * into m under its tag name. A tree without that element adds nothing.
	 */
	public static void addPropsToDefaultValues(Tree t, HashMap<String, Node> m) {
		Tree defaults = t.getFirstChild(DEFAULTS);
		if (defaults == null) return;
		for (Iterator<Tree> i = defaults.getChildren().iterator(); i.hasNext();) {
			Tree c = i.next();
			// Each default becomes a Node built from the child's own text; a tag that appears
			// twice keeps its last value, because put overwrites.
			m.put(c.getName(), new Node(c.toString()));
		}
	}

	/**
	 * Whole file as UTF-8 text, or null when it cannot be read.
	 */
	public static String readFile(String path) {
		try {
			InputStream in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			JNI.log2("Util.readFile(" + path + ") " + e.toString());
			return null;
		}
	}

	/**
	 * New unique account id.
	 */
	public static String generateId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * "1" and "true" (any case) are true; null and anything else false.
	 */
	public static boolean string2Boolean(String s) {
		// For example, "TRUE" and "1" give true, while "yes" and "0" give false.
		return s != null && (s.equals(TRUE) || s.equalsIgnoreCase("true"));
	}

	/**
	 * "1" or "0", which string2Boolean reads back.
	 */
	public static String boolean2String(boolean b) {
		return b ? TRUE : FALSE;
	}

	/**
	 * Form check box value: only "1" is true.
	 */
	public static boolean string2Boolean01(String s) {
		// Unlike string2Boolean, "true" is false here.
		return TRUE.equals(s);
	}

	/**
	 * Boolean engine option of that name; false when it is not set.
	 */
	public static boolean getBooleanPreference(String key) {
		return string2Boolean(JNI.getOptionValue(key));
	}

	/**
	 * Milliseconds as "mm:ss", or "h:mm:ss" from one hour on, e.g. 125000 gives "02:05".
	 */
	public static String getHumanReadableTime(long ms) {
		// Trace for 3725000 ms: s = 3725 and h = 1, minutes = 62 % 60 = 2, seconds = 5, giving
		// "1:02:05"; below one hour the minutes are not wrapped.
		long s = ms / 1000;
		long h = s / 3600;
		if (h > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", h, (s / 60) % 60, s % 60);
		}
		return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
	}

	/**
	 * Id, title and type of the default account, or null when there is none.
	 */
	public static AccountInfo getDefaultAccountInfo() {
		String id = JNI.getDefaultAccountId();
		// An empty id counts as no default account, the same as null.
		if (id == null || id.length() == 0) return null;
		Account account = new Account(JNI.getAccount(id));
		// An account whose Account object has no map yields no info.
		if (account.mMap == null) return null;
		AccountInfo info = new AccountInfo();
		info.mId = id;
		info.mTitle = get(account.mMap, "title");
		info.mType = account.mType;
		return info;
	}

	public static boolean canUseBluetooth() {
		return BlueToothUtil22.canUseBluetooth();
	}

	/**
	 * True when the device has a proximity sensor.
	 */
	public static boolean isProximitySensor() {
		SensorManager sm = (SensorManager) SoftphoneService.getInstance().getSystemService(Context.SENSOR_SERVICE);
		return sm.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
	}

	/**
	 * Turns the screen on and keeps it on until makeSleepPossible.
	 */
	public static void simpleWakeUp() {
		// Created once and reused by every later call.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) SoftphoneService.getInstance().getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
					"softphone:wakeup");
			// Not reference counted, so repeated acquires need only one release.
			mWakeLock.setReferenceCounted(false);
		}
		// Acquired without a timeout, so the screen stays on until makeSleepPossible.
		mWakeLock.acquire();
	}

	/**
	 * Releases the wake lock of simpleWakeUp, if it is held.
	 */
	public static void makeSleepPossible() {
		if (mWakeLock != null) mWakeLock.release();
	}

	/**
	 * Shows the registration state in the status bar: the icon, the account name and the state
	 * text; a tap opens the main screen. With the rebootNotify option off the notification is
	 * removed instead.
	 */
	public static void simpleNotify(Context context, RegistrationNotification n) {
		// With the option off, every notification of the app is removed, not only the registration
		// one.
		if (!getBooleanPreference("rebootNotify")) {
			clearNotifications(context);
			return;
		}
		Intent intent = new Intent(context, MainTabActivity.class);
		// NEW_TASK is needed because the context may be the service rather than an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// intent on each update.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(n.mTopBarIconResource)
				.setContentTitle(n.mAccountName)
				.setContentText(n.mRegistrationName)
				.setContentIntent(pendingIntent)
				.setOngoing(true)
				.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * Removes the app's notifications.
	 */
	public static void clearNotifications(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes every notification of the app, not just NOTIFICATION_ID.
		nm.cancelAll();
	}

	/**
	 * Stores the number as the last called one (last) or as the text left in the dial field, where
	 * DialerActivity.loadTextDial reads it.
	 */
	public static void saveTextDial(String number, boolean last) {
		SharedPreferences pref = SoftphoneService.getInstance().getSharedPreferences(CALL_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		// The last called number and the text left in the dial field are kept apart, so saving one
		// never overwrites the other.
		e.putString(last ? LAST_CALL_NUMBER : LAST_DIALED_NUMBER, number);
		e.commit();
	}

	/**
	 * Sets the key listener on root and all its descendants, except skip.
	 */
	public static void setOnKeyListenerToAll(View root, View.OnKeyListener listener, View skip) {
		// skip is compared by identity; when skip is a ViewGroup its children still get the
		// listener, because the recursion continues below it.
		if (root != skip) root.setOnKeyListener(listener);
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				setOnKeyListenerToAll(group.getChildAt(i), listener, skip);
			}
		}
	}

	/**
	 * Opens the account form built from the white-label account template. newAccount creates an
	 * account; otherwise the form edits the one SIP account (creating it when there is none) and
	 * is started for result, so that the caller gets RESULT_COUPONS.
	 */
	public static void startWhitelableAccountDialog(Activity activity, boolean newAccount) {
		Intent i = new Intent();
		i.setClass(activity, Settings.formActivity);
		i.putExtra(FormActivityBase.INTENT_EXTRA_PATH, JNI.makePath("accounttemplate.plist"));
		i.putExtra(FormActivityBase.INTENT_EXTRA_PLIST_FILE, false);
		i.putExtra(FormActivityBase.INTENT_EXTRA_PROVIDER_INDEX, 0);
		// A new account never looks up an existing one, so it always gets the NEW_ONLY form.
		Account account = newAccount ? null : getFirstSipAccount();
		if (account == null) {
			i.putExtra(FormActivityBase.INTENT_EXTRA_NEW_ONLY, true);
		} else {
			i.putExtra(FormActivityBase.INTENT_EXTRA_EDIT_ONLY, true);
			i.putExtra(FormActivityBase.INTENT_EXTRA_ID, account.mId);
			i.putExtra(FormActivityBase.INTENT_EXTRA_MENU_ENABLED, !account.mDisabled);
			// The account menu is shown unless account management allows exactly one account.
			i.putExtra(FormActivityBase.INTENT_EXTRA_MENU, Settings.accountManagement.getMaxAccountCount() != 1);
		}
		// Clears the form state before the form activity is started.
		FormActivityBase.requestClear();
		if (newAccount) {
			activity.startActivity(i);
		} else {
			activity.startActivityForResult(i, 0);
		}
	}

	/**
	 * First account that is not the GSM entry, or null.
	 */
	private static Account getFirstSipAccount() {
		String[] accounts = JNI.getAccounts();
		for (int i = 0; i < accounts.length; i++) {
			Account a = new Account(accounts[i]);
			// Entries whose Account has no map are skipped along with the GSM entry.
			if (a.mMap != null && !a.isGsm()) return a;
		}
		return null;
	}

	/**
	 * Unregisters every account and stops the service; the caller closes the screens.
	 */
	public static void exitWithUnregisterAll() {
		JNI.unregisterAll();
		SoftphoneService.getInstance().stopSelf();
	}

	/**
	 * Position of key in list, or -1.
	 */
	public static int getIndex(String key, List<String> list) {
		return list.indexOf(key);
	}

	/**
	 * Copies a file; 0 on success, -1 on failure.
	 */
	public static int copy(String from, String to) {
		try {
			InputStream in = new FileInputStream(from);
			OutputStream out = new FileOutputStream(to);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.close();
			return 0;
		} catch (IOException e) {
			JNI.log2("Util.copy(" + from + ", " + to + ") " + e.toString());
			return -1;
		}
	}

	/**
	 * This installation's code: made of random hex digits on the first call (e.g.
	 * "3F2A-9C1D-77B0-E4A5") and kept in the service's preferences.
	 */
	public static synchronized String getLicense() {
		SharedPreferences pref = SoftphoneService.getInstance().getSharedPreferences(LICENSE_PREFERENCES, Context.MODE_PRIVATE);
		String code = pref.getString(LICENSE_CODE, null);
		// The code is made only when none is stored; synchronized keeps two threads from each
		// storing a different code.
		if (code == null) {
			byte[] bytes = new byte[8];
			new SecureRandom().nextBytes(bytes);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < bytes.length; i++) {
				// A dash comes before bytes 2, 4 and 6, so 8 bytes give four groups of four hex
				// digits.
				if (i > 0 && i % 2 == 0) sb.append('-');
				// Masking with 0xff turns the signed byte into 0..255, so each byte prints as
				// exactly two digits.
				sb.append(String.format(Locale.US, "%02X", bytes[i] & 0xff));
			}
			code = sb.toString();
			SharedPreferences.Editor e = pref.edit();
			e.putString(LICENSE_CODE, code);
			e.commit();
		}
		return code;
	}

	/**
	 * Downloads an image and scales it to maxHeight pixels high, keeping its proportions. The
	 * last parameter is not used.
	 */
	public static Drawable loadAndScaleImage(String url, int maxHeight, boolean b) throws IOException {
		InputStream in = new URL(url).openStream();
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		in.close();
		if (bitmap == null) throw new IOException("Not an image: " + url);
		// The width keeps the aspect ratio with integer division; for example, 100×50 at maxHeight
		// 32 gives 100*32/50 = 64. Smaller images are scaled up the same way.
		int width = bitmap.getWidth() * maxHeight / bitmap.getHeight();
		// Math.max keeps a very tall, narrow image from getting width 0, e.g. 1×100 at 32 gives 0
		// before the clamp.
		bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(width, 1), maxHeight, true);
		// The drawable takes the service's resources, so its density is the device's.
		return new BitmapDrawable(SoftphoneService.getInstance().getResources(), bitmap);
	}

	public static ColorStateList loadColorStateList(int resId, Context context) {
		return context.getResources().getColorStateList(resId);
	}
}
