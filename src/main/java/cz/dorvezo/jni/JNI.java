/*
 * Bridges the app to the softphone-jni native library. Most methods are native, and a few Java
 * methods wrap them to place or answer calls, build accounts and write logs. init must run first,
 * because it loads the library before any native method can work. call and
 * answerIncomingCallDefaultCodecsSet follow the same sequence: ask the native side to start the
 * call, optionally start recording, build a CallData that captures the prior audio state, then
 * switch audio through setAudioMode.
 */
package cz.dorvezo.jni;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.forms.data.Account;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.AccountInfo;
import cz.dorvezo.util.BlueToothUtil22;
import cz.dorvezo.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class JNI {
	public static boolean initialized = false;

	public static void init(Observer observer, String dataPath, String pathMusic) {
		try {
			// The white-label settings are optional. If the class or method is absent, the
			// exception is logged with log3, which is plain Java and works before the library
			// loads, and startup continues.
			Class<?> cls = Class.forName("cz.dorvezo.settings.WhitelableSpecificSettings");
			Method method = cls.getMethod("initSettings");
			method.invoke(null);
		} catch(Exception e) {
			JNI.log3(e.toString());
		}
		
		// The library must be loaded before initSoftphone, trafficLog, getApplicationId and
		// makePath, which are all native.
		System.loadLibrary("softphone-jni");
		AndroidUtil.initAli();
		initSoftphone(observer, dataPath, pathMusic);
		JNI.trafficLog("Program started\nAndroid version: " + Settings.osVersionCode + "\nSoftphone version: " + Settings.appVersionCode + "\nApplication: " + JNI.getApplicationId() + "\n");

		JNI.createPathIfDoesNotExist();

		// This is set last, so it stays false if any step above throws.
		initialized = true;
	}

	/**
	 * Makes sure the directory from makePath("") exists. It creates the directory if missing and
	 * replaces a plain file of that name with a directory. It returns false only when deleting
	 * that file or creating the directory fails.
	 */
	public static boolean createPathIfDoesNotExist() {
		String pathName = JNI.makePath("");
		File file = new File(pathName);
		if (! file.exists()) {
			return file.mkdirs();
		} else if (file.isDirectory() == false) {
			if (file.delete() == true) {
				return file.mkdirs();
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Returns 0 for Wi-Fi or when no network is active, and 1 for any other type; the value goes
	 * to callInternal and answerIncomingCall.
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		if (info == null) {
			return 0;
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return 0;
		default:
			return 1;
		}
	}

	public static CallData call(Context context, String accountId, String accountTitle, String number) {
		Util.saveTextDial(number, true);
		CallData callData = null;
		// A null or empty call id means the native side did not start the call, so null is
		// returned before any recording, state or audio change.
		String callId = callInternal(accountId, getNetworkType(context), number);
		if (callId == null || callId.length() == 0) {
			return callData;
		}

		if (PreferenceKeys.getRecordAllCalls() == true) {
			startRecording(callId);
		}
		// Registration takes the fresh native call state, and callStartMilis is reset to 0 for the
		// new call.
		Registration.callState = getCallState(callId);
		Registration.callStartMilis = 0L;
		// CallData must be built before setAudioMode, because it captures the audio mode and
		// speaker state that restoreAudio puts back.
		callData = CallData.getInstance(context, accountId, accountTitle, number, callId, true);
		setAudioMode(callData);
		return callData;
	}

	/**
	 * Returns null if answering fails. The call data uses the default account, and is marked as
	 * incoming.
	 */
	public static CallData answerIncomingCallDefaultCodecsSet(String callId, Context context, String number) {
		boolean callStarted = answerIncomingCall(callId, getNetworkType(context));
		CallData callData = null;
		if (!callStarted) {
			return callData;
		}
		// Recording starts only after answering has succeeded.
		if (PreferenceKeys.getRecordAllCalls() == true) {
			startRecording(callId);
		}
		AccountInfo accountInfo = Util.getDefaultAccountInfo();
		callData = CallData.getInstance(context, accountInfo.mId, accountInfo.mTitle, number, callId, false);
		setAudioMode(callData);
		return callData;
	}

	/**
	 * Below API level Eclair, the audio mode is forced to MODE_IN_CALL. The speaker is switched
	 * only when the wanted state differs from the one captured before the call. Bluetooth SCO
	 * starts only with the speaker off and Bluetooth usable, and mBluetooth is set so that
	 * restoreAudio stops it later.
	 */
	private static void setAudioMode(CallData callData) {
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR) {
			SoftphoneService.audioManagerGlobal.setMode(AudioManager.MODE_IN_CALL);
		}

		if (callData.mSpeaker != callData.mOldSpeakerPhone) {
			SoftphoneService.setSpeakerphoneOn(callData.mSpeaker);
		}

		if (!callData.mSpeaker && Util.canUseBluetooth()) {
			BlueToothUtil22.startBluetoothSco();
			callData.mBluetooth = true;
		}
	}
	
	/**
	 * log2 is native; log3 below writes from Java and needs no loaded library.
	 */
	public native static void log2(String message);
	
	public native static String makePath(String fileName);
	
	public native static void samsungBugAudioChanged();

	public native static void trafficLog(String message);
	
	public native static void setLoggingEnabled();
	
	/**
	 * Appends one line to a fixed file when Settings.loggingEnabled is set. Any exception, such as
	 * an unwritable file, is dropped, so logging never disturbs the caller.
	 */
	public static void log3(String message) {
		if (Settings.loggingEnabled) {
			try {
				final String filename = "/sdcard/log.txt";
				FileOutputStream output = new FileOutputStream(filename, true);			
				OutputStreamWriter writer = new OutputStreamWriter(output, "UTF-8");
				
				Calendar c = Calendar.getInstance();
				int h = c.get(Calendar.HOUR_OF_DAY);
				int m = c.get(Calendar.MINUTE);
				int s = c.get(Calendar.SECOND);
				// Fraction of the current second: at 1234567 ms, 1234.567 minus 1234 gives 0.567,
				// which the format below prints as .567000 after the seconds.
				double time = (c.getTimeInMillis() / 1000.0) - (c.getTimeInMillis() / 1000);

				DecimalFormat dec = new DecimalFormat("#.000000");

				// Hours, minutes and seconds are not zero-padded, so 9:05:03 prints as 9:5:3
				// followed by the fraction.
				writer.write(h + ":" + m + ":" + s + dec.format(time) + " " + message + "\n");
				writer.close();
				output.close();
			} catch (Exception e) {

			}
		}
	}
	
	public native static void clearLog();
	
	public native static String getLog();

	public native static void setMute(boolean mute);

	public native static void pauseRecording(String callId);
	public native static boolean playWavFile(String fileName, int position);
	public native static void stopPlayback();
	public native static boolean isPlaybackFile();
	public native static int[] getWavFileInfo(String wavFilePath);
	public native static void setCurrentPlaybackPosition(int position); 

	public native static int getCurrentPlaybackPosition();

	public native static void silenceVoiceUnit(Runnable task);

	public native static void restoreVoiceUnit();

	public native static void postRegistration(String username, String host);

	public native static void updateAll(boolean forceRegistration);

	public native static void updateAccount(String accountId, boolean force);

	public native static void triggerSettingsChanged();

	public native static HashMap<String, String> getEmptyAccount();

	public native static int[] getVoiceMail(String accountId);

	public native static void postCall(String username, String remoteUsername);

	public native static boolean hangUp(String callId);

	public native static void unregisterAll();

	public native static boolean isAddonEnabled(String addon);

	public native static void setAddonEnabled(String addon, boolean enable);

	public native static String getG729AddonId();

	public native static long getHistoryVersion();

	public native static long[] getChangedHistoryIds();

	public native static CallHistoryRecord[] getAllHistory();

	public native static CallHistoryRecord getCallRecord(String callId);

	public native static CallHistoryRecord getHistory(long id);

	public native static String getOptionValue(String name);

	public native static void setOptionValue(String name, String value);

	public native static String getApplicationId();

	public native static int getRegistrationState(String accountId);

	public native static int getActiveCallCount();

	public native static CodecInfo[] getAllCodecs();

	public native static String[] getAccounts();

	public native static int getAccountCount();

	public native static String getAccountId(int index);

	public native static String getAccount(String accountId);

	public native static void deleteAccount(String accountId);

	public native static String createAccount(String baseXml, HashMap<String, Node> values, String accountId, boolean isNew,
		boolean decode, boolean disabled, boolean autoFillDefaults);

	public native static int[] getEnabledAccounts();

	public native static int getCallState(String callId);

	public native static CallStatistics getCallStatistics(String callId);

	public native static void startRecording(String callId);

	public native static void rejectIncomingCall(String callId);

	public native static String getCodec(String callId);

	public native static void setHold(String callId, boolean onHold);

	public native static Contact getContact(String callId);

	public native static String accountFromAccounts(String imei, int index);

	public native static String imeiLoginString(String imei);

	public native static String base64DesEncode(String number);

	public native static String base64DesDecode(String number);

	public native static void dtmfOff();

	public native static void dtmfOn(byte number);

	public native static boolean saveSipLog(String fileName);

	public native static boolean postSipLog(String url, String data, HttpsCallback callback);

	public native static String sha1HexaString(byte[] array);

	public native static boolean getHttps(String url, HttpsCallback callback);

	public native static String createEditPlist(String accountId);

	/**
	 * Builds a new account from flat XML. Each top-level element becomes a value keyed by its
	 * name, layered over the native empty-account defaults and the properties of the template
	 * file.
	 */
	public static String createNewAccountFromSimpleXml(String xml) {
		HashMap<String, Node> defaultValues = Util.convertMap(getEmptyAccount());
		// Collect the top-level values of the simple XML
		Tree tree = new Tree();
		tree.load(xml);
		HashMap<String, Node> accountValues = new HashMap<String, Node>();
		List<Tree> children = tree.getChildren();
		Iterator<Tree> iterator = children.iterator();
		while (iterator.hasNext()) {
			Tree child = iterator.next();
			// Each child's name and data go into a new Node before tree.delete() is called.
			accountValues.put(child.getName(), new Node(child.getName(), child.getData()));
		}
		tree.delete();

		// Fill the defaults from the account template
		String account = Util.readFile(JNI.makePath("accounttemplate.plist"));
		String id = Util.generateId();
		Tree template = new Tree();
		template.load(account);
		// Template properties fill the defaults, then Account.add merges the parsed values in. The
		// account is created as a new one, with a newly generated id.
		Util.addPropsToDefaultValues(template, defaultValues);
		template.delete();
		Account.add(defaultValues, accountValues);
		// The template text is passed as the base XML, together with the merged values and the new
		// id.
		return createAccount(account, defaultValues, id, true, false, false, true);
	}

	public native static void createAccountSimple(String xml);

	public native static String getDefaultAccountId();

	public native static void setDefaultAccountId(String accountId);

	public native static String getBalanceForAccount(String accountId);

	public native static boolean postHttps(String url, String data, HttpsCallback callback);

	public native static boolean notifyIncomingRinging(String callId);

	/**
	 * initSoftphone and callInternal are private, so outside code reaches them only through init
	 * and call.
	 */
	private native static void initSoftphone(Observer observer, String dataPath, String pathMusic);
	
	protected native static boolean answerIncomingCall(String callId, int networkType);
	
	private native static String callInternal(String accountId, int networkType, String number);

	public native static void callLogDeleteWavWithId(long id);

	public native static void callLogDeleteRecordWithId(long id);

	public native static void callLogDeleteAll();

	public native static void savePersistentData();

}
