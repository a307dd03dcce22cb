/*
 * Holds process-wide switches as mutable static fields with build defaults, and readers see
 * whatever was assigned last. For example, SoftphoneService fills osVersionCode, appVersionCode
 * and loggingEnabled in its onCreate, so these hold their defaults until it runs. Flags such as
 * voiceMail, addBalance and addonsInSettings decide what the screens show.
 */
package cz.dorvezo.settings;

import cz.dorvezo.forms.data.AccountManagement;
import cz.dorvezo.forms.gui.FormActivityBase;

/**
 * Static configuration of the build. A white-label build changes it in its
 * WhitelableSpecificSettings.initSettings(), which JNI.init calls by reflection.
 */
public class Settings {
	/**
	 * Single account built from the account template; the shop reports calls and registrations.
	 */
	public static boolean whitelabel = false;

	/**
	 * Hooks for saving and loading account values; never null.
	 */
	public static AccountManagement accountManagement = new AccountManagement();

	/**
	 * Activity that shows the account forms.
	 */
	public static Class<?> formActivity = FormActivityBase.class;

	/**
	 * Class with a public static start(Context) opened by an openInEmbeddedBrowser button, or null.
	 */
	public static Class<?> loginDialogClass = null;

	/**
	 * Key prefix of the second account's fields, or null when there is no second account.
	 */
	public static String secondAccountPrefix = null;

	/**
	 * Title given to the second account.
	 */
	public static String secondAccountName = null;

	/**
	 * The dialer shows the voicemail button and message count.
	 */
	public static boolean voiceMail = true;

	/**
	 * The dialer shows the balance under the account name while registered.
	 */
	public static boolean addBalance = false;

	/**
	 * The settings screen shows the add-ons button.
	 */
	public static boolean addonsInSettings = true;

	/**
	 * JNI.log3 writes its file only when true.
	 */
	public static boolean loggingEnabled = false;

	/**
	 * Android API level and app version code, for the start-up log. Set before JNI.init.
	 */
	public static int osVersionCode;
	/**
	 * Stays 0 when the package manager cannot find the app's own package.
	 */
	public static int appVersionCode;
}
