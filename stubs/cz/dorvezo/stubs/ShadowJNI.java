// Stands in for the native engine libsoftphone-jni, which can't be had: every native of
// cz.dorvezo.jni.JNI. Options, accounts, the default account, add-ons, volume boosts and the call
// history are kept in memory and saved to <dataPath>/engine.properties. Registration and calls are
// simulated: events reach the Observer posted to the main looper, and the remote side of a call is
// driven by the public static control methods below (remoteAnswers, incomingCall, ...), which
// tests call as the network would.
package cz.dorvezo.stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.jni.CallHistoryRecord;
import cz.dorvezo.jni.CallStatistics;
import cz.dorvezo.jni.CodecInfo;
import cz.dorvezo.jni.Contact;
import cz.dorvezo.jni.HttpsCallback;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.Observer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Element;

@Implements(JNI.class)
public class ShadowJNI {
	/** When set, postSipLog sends to this URL instead of the one in the code (a local stand-in server). */
	public static String uploadUrlOverride;

	private static final CodecInfo[] CODECS = {
		new CodecInfo("PCMU", "PCMU", CodecInfo.QUALITY_GOOD, 64000, "0"),
		new CodecInfo("PCMA", "PCMA", CodecInfo.QUALITY_GOOD, 64000, "8"),
		new CodecInfo("GSM", "GSM", CodecInfo.QUALITY_LOW, 13200, "3"),
		new CodecInfo("G.722", "G722", CodecInfo.QUALITY_HIGH, 64000, "9"),
		new CodecInfo("iLBC", "iLBC", CodecInfo.QUALITY_GOOD, 13330, "102"),
		new CodecInfo("G.729a", "G729", CodecInfo.QUALITY_GOOD, 8000, "18"),
		new CodecInfo("Speex", "Speex", CodecInfo.QUALITY_GOOD, 15000, "97"),
	};
	private static final String G729 = "g729";
	// Recordings: 8 kHz, 16-bit mono.
	private static final int BYTES_PER_SECOND = 16000;

	private static class Call {
		String mId, mAccountId, mNumber, mRecordingPath;
		int mState, mDirection, mNetworkType;
		boolean mHold, mMuted, mRecording, mRinging;
		StringBuilder mDtmf = new StringBuilder();
		long mTime, mEstablished, mHistoryId, mRecordedMs, mRecordStart;
		CallHistoryRecord mRecord;
	}

	private static Observer sObserver;
	private static String sDataPath, sMusicPath;
	private static StringBuffer sLog = new StringBuffer();
	private static Map<String, String> sOptions = new HashMap<String, String>();
	// id -> account XML, in getAccounts order
	private static Map<String, String> sAccounts = new LinkedHashMap<String, String>();
	private static String sDefaultAccountId = "";
	private static Map<String, Boolean> sAddons = new HashMap<String, Boolean>();
	static int sBoostMicrophone = 1, sBoostPlayback = 1;
	private static Map<String, Integer> sRegStates = new HashMap<String, Integer>();
	// id -> the state the registrar answers instead of REGISTERED (7 unauthorized, 8 error)
	private static Map<String, Integer> sRefusals = new HashMap<String, Integer>();
	private static Map<String, Integer> sVoiceMail = new HashMap<String, Integer>();
	private static Map<String, Call> sCalls = new LinkedHashMap<String, Call>();
	private static int sCallCounter;
	private static boolean sMuted;
	private static StringBuilder sTones = new StringBuilder();
	private static List<CallHistoryRecord> sHistory = new ArrayList<CallHistoryRecord>();
	private static long sHistoryVersion, sNextHistoryId = 1;
	private static Set<Long> sChangedIds = new LinkedHashSet<Long>();
	private static List<String> sReports = new ArrayList<String>();
	private static Thread sHttpThread;
	private static String sPlayFile;
	private static boolean sPlaying;
	private static int sPlayOffset;
	private static long sPlayStart;

	/** Clears all state (not the files); tests call it in @Before. */
	public static synchronized void reset() {
		uploadUrlOverride = null;
		sObserver = null;
		sDataPath = sMusicPath = null;
		sLog = new StringBuffer();
		sOptions.clear();
		sAccounts.clear();
		sDefaultAccountId = "";
		sAddons.clear();
		sBoostMicrophone = sBoostPlayback = 1;
		sRegStates.clear();
		sRefusals.clear();
		sVoiceMail.clear();
		sCalls.clear();
		sCallCounter = 0;
		sMuted = false;
		sTones.setLength(0);
		sHistory.clear();
		sHistoryVersion = 0;
		sNextHistoryId = 1;
		sChangedIds.clear();
		sReports.clear();
		sHttpThread = null;
		sPlayFile = null;
		sPlaying = false;
		sPlayOffset = 0;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	// ---- lifecycle, paths, persistence

	@Implementation
	public static void initSoftphone(Observer observer, String dataPath, String pathMusic) {
		sObserver = observer;
		sDataPath = dataPath;
		sMusicPath = pathMusic;
		load();
	}

	@Implementation
	public static String makePath(String fileName) {
		return sDataPath + "/" + fileName;
	}

	@Implementation
	public static String getApplicationId() {
		return "cz.dorvezo.softphone";
	}

	@Implementation
	public static void triggerSettingsChanged() {
		// options are read when used
	}

	@Implementation
	public static void savePersistentData() {
		save();
	}

	private static synchronized void save() {
		if (sDataPath == null) return;
		Properties p = new Properties();
		for (Map.Entry<String, String> e : sOptions.entrySet()) p.setProperty("option." + e.getKey(), e.getValue());
		int i = 0;
		for (String xml : sAccounts.values()) p.setProperty("account." + i++, xml);
		p.setProperty("defaultAccount", sDefaultAccountId);
		for (Map.Entry<String, Boolean> e : sAddons.entrySet()) p.setProperty("addon." + e.getKey(), e.getValue() ? "1" : "0");
		p.setProperty("boostMicrophone", "" + sBoostMicrophone);
		p.setProperty("boostPlayback", "" + sBoostPlayback);
		p.setProperty("historyVersion", "" + sHistoryVersion);
		p.setProperty("historyNextId", "" + sNextHistoryId);
		i = 0;
		for (CallHistoryRecord r : sHistory) {
			p.setProperty("history." + i++, r.direction + "\t" + r.result + "\t" + r.time + "\t" + r.id + "\t" + r.duration + "\t"
					+ (r.recording == null ? "" : r.recording) + "\t" + r.number);
		}
		try (OutputStream out = new FileOutputStream(sDataPath + "/engine.properties")) {
			p.store(out, "engine stand-in");
		} catch (Exception e) {
			Log.e("JNI", "save failed", e);
		}
	}

	private static synchronized void load() {
		File file = new File(sDataPath, "engine.properties");
		if (!file.exists()) return;
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (Exception e) {
			Log.e("JNI", "load failed", e);
			return;
		}
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith("option.")) sOptions.put(key.substring(7), p.getProperty(key));
			if (key.startsWith("addon.")) sAddons.put(key.substring(6), p.getProperty(key).equals("1"));
		}
		for (int i = 0; p.getProperty("account." + i) != null; i++) {
			String xml = p.getProperty("account." + i);
			sAccounts.put(ShadowTree.parse(xml).getAttribute("id"), xml);
		}
		sDefaultAccountId = p.getProperty("defaultAccount", "");
		sBoostMicrophone = Integer.parseInt(p.getProperty("boostMicrophone", "1"));
		sBoostPlayback = Integer.parseInt(p.getProperty("boostPlayback", "1"));
		sHistoryVersion = Long.parseLong(p.getProperty("historyVersion", "0"));
		sNextHistoryId = Long.parseLong(p.getProperty("historyNextId", "1"));
		for (int i = 0; p.getProperty("history." + i) != null; i++) {
			String[] f = p.getProperty("history." + i).split("\t", 7);
			sHistory.add(new CallHistoryRecord(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[6], Long.parseLong(f[2]),
					Long.parseLong(f[3]), Long.parseLong(f[4]), f[5].length() == 0 ? null : f[5]));
		}
	}

	// ---- logging

	@Implementation
	public static void log2(String message) {
		Log.d("JNI", message);
	}

	@Implementation
	public static void trafficLog(String message) {
		sLog.append(message);
	}

	/** Appends SIP traffic to the log while option sipTrafficLogging is on. */
	private static void sipLog(String message) {
		if (isOptionOn("sipTrafficLogging")) sLog.append(message);
	}

	@Implementation
	public static void setLoggingEnabled() {
		// sipTrafficLogging is read on each message
	}

	@Implementation
	public static void clearLog() {
		sLog.setLength(0);
	}

	@Implementation
	public static String getLog() {
		return sLog.toString();
	}

	@Implementation
	public static boolean saveSipLog(String path) {
		try (OutputStream out = new FileOutputStream(path)) {
			out.write(getLog().getBytes("UTF-8"));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** POSTs description=<data>&log=<the log> (form-encoded) to uploadUrlOverride, if set, else to url. */
	@Implementation
	public static boolean postSipLog(String url, String data, HttpsCallback callback) {
		try {
			String body = "description=" + URLEncoder.encode(data, "UTF-8") + "&log=" + URLEncoder.encode(getLog(), "UTF-8");
			return http(uploadUrlOverride != null ? uploadUrlOverride : url, body, callback);
		} catch (Exception e) {
			return false;
		}
	}

	@Implementation
	public static boolean getHttps(String url, HttpsCallback callback) {
		return http(url, null, callback);
	}

	@Implementation
	public static boolean postHttps(String url, String data, HttpsCallback callback) {
		return http(url, data, callback);
	}

	/** GET (data null) or POST on a background thread; the callback runs once on the main looper. */
	private static boolean http(final String url, final String data, final HttpsCallback callback) {
		if (url == null || callback == null) return false;
		sHttpThread = new Thread(() -> {
			int code;
			String body;
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				if (data != null) {
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					try (OutputStream out = c.getOutputStream()) {
						out.write(data.getBytes("UTF-8"));
					}
				}
				code = c.getResponseCode();
				InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				if (in != null) {
					in.transferTo(bytes);
					in.close();
				}
				body = bytes.toString("UTF-8");
			} catch (Exception e) {
				code = 0;
				body = e.toString();
			}
			final int fCode = code;
			final String fBody = body;
			post(() -> callback.onResponse(fCode, fBody));
		});
		sHttpThread.start();
		return true;
	}

	/** Waits until the last HTTP request has ended; its callback is then queued on the main looper. */
	public static void joinHttp() throws InterruptedException {
		if (sHttpThread != null) sHttpThread.join();
	}

	// ---- options

	@Implementation
	public static String getOptionValue(String name) {
		if (name.equals("allCodecs")) {
			StringBuilder s = new StringBuilder();
			for (CodecInfo c : CODECS) s.append(s.length() == 0 ? "" : ",").append(c.mPayloadNumber);
			return s.toString();
		}
		// The status-bar notification is on until the user turns it off.
		return sOptions.containsKey(name) || !name.equals("rebootNotify") ? sOptions.get(name) : "1";
	}

	@Implementation
	public static void setOptionValue(String name, String value) {
		if (!name.equals("allCodecs")) sOptions.put(name, value);
	}

	/** An option's boolean value: "1" or "true". */
	static boolean isOptionOn(String name) {
		String v = sOptions.get(name);
		return "1".equals(v) || "true".equals(v);
	}

	static void setVolumeBoost(boolean microphone, int value) {
		if (microphone) sBoostMicrophone = value;
		else sBoostPlayback = value;
		save();
	}

	// ---- accounts

	/** Text of the first child element key of an account, or null. */
	private static String value(String accountXml, String key) {
		Element e = accountXml == null ? null : ShadowTree.parse(accountXml);
		for (org.w3c.dom.Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(key)) return n.getTextContent();
		}
		return null;
	}

	private static boolean isDisabled(String accountXml) {
		Element e = ShadowTree.parse(accountXml);
		return e != null && e.getAttribute("disabled").equals("1");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Implementation
	public static HashMap<String, String> getEmptyAccount() {
		HashMap<String, String> m = new HashMap<String, String>();
		for (String key : new String[] { "title", "username", "password", "host", "proxy", "authUsername", "displayName",
				"voiceMailNumber", "stunServer" }) {
			m.put(key, "");
		}
		m.put("incomingDisabled", "0");
		m.put("expires", "300");
		m.put("transport", "udp");
		m.put("keepAlive", "1");
		m.put("codecOrder", "9,0,8,102");
		m.put("disabledCodecOrder", "3,18,97");
		m.put("codecOrder3G", "3,97,102");
		m.put("disabledCodecOrder3G", "0,8,9,18");
		m.put("dtmfOrder", "rfc2833");
		m.put("disabledDtmfOrder", "inband,info");
		return m;
	}

	@Implementation
	public static synchronized String[] getAccounts() {
		return sAccounts.values().toArray(new String[0]);
	}

	/** The stored SIP accounts and one built-in gsm entry (not listed by getAccounts). */
	@Implementation
	public static synchronized int getAccountCount() {
		return sAccounts.size() + 1;
	}

	@Implementation
	public static synchronized String getAccountId(int index) {
		String[] ids = sAccounts.keySet().toArray(new String[0]);
		return index >= 0 && index < ids.length ? ids[index] : "";
	}

	@Implementation
	public static synchronized int[] getEnabledAccounts() {
		List<Integer> enabled = new ArrayList<Integer>();
		int i = 0;
		for (String xml : sAccounts.values()) {
			if (!isDisabled(xml)) enabled.add(i);
			i++;
		}
		int[] r = new int[enabled.size()];
		for (i = 0; i < r.length; i++) r[i] = enabled.get(i);
		return r;
	}

	@Implementation
	public static synchronized String getAccount(String accountId) {
		String xml = sAccounts.get(accountId);
		return xml != null ? xml : "<account/>";
	}

	/**
	 * Called as (baseXml, values, id, isNew, decode, disabled, flag): stores the account built from
	 * values under id (type from baseXml's root, else "sip"), registers or unregisters it. Returns
	 * null on success, else the message to show.
	 */
	@Implementation
	public static synchronized String createAccount(String baseXml, HashMap<String, Node> values, String id, boolean isNew,
			boolean decode, boolean disabled, boolean flag) {
		Node username = values.get("username");
		Node host = values.get("host");
		if (username == null || username.getBasicValue() == null || username.getBasicValue().trim().length() == 0) {
			return "Please enter the username.";
		}
		if (host == null || host.getBasicValue() == null || host.getBasicValue().trim().length() == 0) {
			return "Please enter the domain.";
		}
		Element base = ShadowTree.parse(baseXml);
		String type = base != null && base.getAttribute("type").length() > 0 ? base.getAttribute("type") : "sip";
		StringBuilder s = new StringBuilder("<account id=\"" + escape(id) + "\"" + (disabled ? " disabled=\"1\"" : "")
				+ " type=\"" + escape(type) + "\">");
		for (String key : new TreeSet<String>(values.keySet())) {
			Node n = values.get(key);
			if (n == null) continue;
			if (n.isBasic()) {
				String v = n.getBasicValue();
				s.append(v == null || v.length() == 0 ? "<" + key + "/>" : "<" + key + ">" + escape(v) + "</" + key + ">");
			} else if (n.getXmlValue() != null) {
				s.append(n.getXmlValue());
			}
		}
		s.append("</account>");
		sAccounts.put(id, s.toString());
		if (disabled) {
			unregister(id);
		} else {
			if (!sAccounts.containsKey(sDefaultAccountId)) sDefaultAccountId = id;
			register(id);
		}
		return null;
	}

	@Implementation
	public static void createAccountSimple(String xml) {
		JNI.createNewAccountFromSimpleXml(xml);
	}

	@Implementation
	public static synchronized void deleteAccount(String accountId) {
		sAccounts.remove(accountId);
		if (sDefaultAccountId.equals(accountId)) sDefaultAccountId = "";
		unregister(accountId);
	}

	@Implementation
	public static synchronized String getDefaultAccountId() {
		return sDefaultAccountId;
	}

	@Implementation
	public static synchronized void setDefaultAccountId(String accountId) {
		sDefaultAccountId = accountId == null ? "" : accountId;
		save();
	}

	@Implementation
	public static String createEditPlist(String accountId) {
		return makePath("editaccount.plist");
	}

	@Implementation
	public static String getBalanceForAccount(String accountId) {
		return "";
	}

	@Implementation
	public static int[] getVoiceMail(String accountId) {
		Integer n = sVoiceMail.get(accountId);
		return new int[] { n == null ? 0 : n };
	}

	@Implementation
	public static synchronized String accountFromAccounts(String imei, int index) {
		String[] accounts = getAccounts();
		return index >= 0 && index < accounts.length ? accounts[index] : null;
	}

	@Implementation
	public static String imeiLoginString(String imei) {
		return imei;
	}

	// ---- registration

	private static void setRegistrationState(String accountId, int state) {
		synchronized (ShadowJNI.class) {
			sRegStates.put(accountId, state);
		}
		if (sObserver != null) sObserver.onRegistrationStateChanged(accountId, state);
	}

	private static synchronized boolean isEnabled(String accountId) {
		String xml = sAccounts.get(accountId);
		return xml != null && !isDisabled(xml);
	}

	/**
	 * Posts REGISTERING then REGISTERED (or the state registrarRefuses set), or only NOT_REGISTERED
	 * ("can call out") with incoming disabled.
	 */
	private static void register(final String accountId) {
		post(() -> {
			if (!isEnabled(accountId)) return;
			String incomingDisabled = value(sAccounts.get(accountId), "incomingDisabled");
			if (incomingDisabled != null && incomingDisabled.length() > 0 && !incomingDisabled.equals("0")) {
				setRegistrationState(accountId, Observer.REGISTRATION_STATE_NOT_REGISTERED);
				return;
			}
			setRegistrationState(accountId, Observer.REGISTRATION_STATE_REGISTERIG);
			sipLog("REGISTER sip:" + value(sAccounts.get(accountId), "host") + " SIP/2.0\n");
			post(() -> {
				if (!isEnabled(accountId)) return;
				Integer refused;
				synchronized (ShadowJNI.class) {
					refused = sRefusals.get(accountId);
				}
				if (refused == null) {
					sipLog("SIP/2.0 200 OK\n");
					setRegistrationState(accountId, Observer.REGISTRATION_STATE_REGISTERED);
				} else {
					sipLog(refused == Observer.REGISTRATION_STATE_UNATHORIZED ? "SIP/2.0 401 Unauthorized\n" : "SIP/2.0 500 Server Error\n");
					setRegistrationState(accountId, refused);
				}
			});
		});
	}

	/**
	 * The registrar refuses the account from now on, with state 7 (unauthorized) or 8 (error); the
	 * account registers again at once, as at a re-registration, and gets that answer.
	 */
	public static synchronized void registrarRefuses(String accountId, int state) {
		sRefusals.put(accountId, state);
		register(accountId);
	}

	/** Posts UNREGISTERING then NONE for an account that is not in state NONE. */
	private static void unregister(final String accountId) {
		post(() -> {
			if (getRegistrationState(accountId) == Observer.REGISTRATION_STATE_NONE) return;
			setRegistrationState(accountId, Observer.REGISTRATION_STATE_UNREGISTERIG);
			post(() -> setRegistrationState(accountId, Observer.REGISTRATION_STATE_NONE));
		});
	}

	@Implementation
	public static synchronized void updateAll(boolean forceRegistration) {
		for (String id : sAccounts.keySet()) updateAccount(id, forceRegistration);
	}

	@Implementation
	public static synchronized void updateAccount(String accountId, boolean force) {
		if (!isEnabled(accountId)) {
			unregister(accountId);
		} else if (force || getRegistrationState(accountId) != Observer.REGISTRATION_STATE_REGISTERED) {
			register(accountId);
		}
	}

	@Implementation
	public static synchronized void unregisterAll() {
		for (String id : sRegStates.keySet()) unregister(id);
	}

	@Implementation
	public static synchronized int getRegistrationState(String accountId) {
		Integer state = sRegStates.get(accountId);
		return state == null ? Observer.REGISTRATION_STATE_NONE : state;
	}

	@Implementation
	public static void postRegistration(String username, String host) {
		sReports.add("registration " + username + " " + host);
	}

	@Implementation
	public static void postCall(String username, String remoteUsername) {
		sReports.add("call " + username + " " + remoteUsername);
	}

	/** What postRegistration and postCall got: "registration <user> <host>", "call <user> <remote>". */
	public static List<String> getReports() {
		return sReports;
	}

	// ---- calls

	private static boolean isEndState(int state) {
		return state == Observer.CALL_STATE_BUSY || state == Observer.CALL_STATE_INCOMMING_IGNORED || state == Observer.CALL_STATE_INCOMMING_REJECTED
				|| state == Observer.CALL_STATE_INCOMMING_MISSED || state == Observer.CALL_STATE_ERROR || state == Observer.CALL_STATE_UNAUTHORIZED || state == Observer.CALL_STATE_TERMINATED;
	}

	private static Call newCall(String accountId, String number, int direction, int state) {
		Call call = new Call();
		call.mId = "c" + ++sCallCounter;
		call.mAccountId = accountId;
		call.mNumber = number;
		call.mDirection = direction;
		call.mState = state;
		call.mTime = System.currentTimeMillis();
		synchronized (ShadowJNI.class) {
			call.mHistoryId = sNextHistoryId++;
		}
		sCalls.put(call.mId, call);
		return call;
	}

	/** The live call DTMF and mute apply to: the newest established one, else the newest live one. */
	private static Call currentCall() {
		Call current = null;
		for (Call c : sCalls.values()) {
			if (!isEndState(c.mState) && (current == null || c.mState == Observer.CALL_STATE_ESTABLISHED || current.mState != Observer.CALL_STATE_ESTABLISHED)) current = c;
		}
		return current;
	}

	/** Moves a call to state (unless it has ended), fills its history record on an end state, tells the observer. */
	private static void setCallState(Call call, int state) {
		if (isEndState(call.mState)) return;
		call.mState = state;
		if (state == Observer.CALL_STATE_ESTABLISHED) call.mEstablished = SystemClock.uptimeMillis();
		if (isEndState(state)) endCall(call, state);
		if (sObserver != null) sObserver.onCallStateChanged(call.mId, state);
	}

	private static void postCallState(final String callId, final int state) {
		final Call call = sCalls.get(callId);
		if (call != null) post(() -> setCallState(call, state));
	}

	private static void endCall(Call call, int state) {
		pauseRecording(call.mId);
		boolean established = call.mEstablished != 0;
		int result;
		if (call.mDirection == CallHistoryRecord.DIRECTION_OUTGOING) {
			result = established ? CallHistoryRecord.RESULT_ANSWERED : state == Observer.CALL_STATE_BUSY ? CallHistoryRecord.RESULT_BUSY
					: state == Observer.CALL_STATE_ERROR || state == Observer.CALL_STATE_UNAUTHORIZED ? CallHistoryRecord.RESULT_ERROR : CallHistoryRecord.RESULT_CANCELLED;
		} else {
			result = established ? CallHistoryRecord.RESULT_ACCEPTED : state == Observer.CALL_STATE_INCOMMING_REJECTED ? CallHistoryRecord.RESULT_REJECTED
					: state == Observer.CALL_STATE_ERROR || state == Observer.CALL_STATE_UNAUTHORIZED ? CallHistoryRecord.RESULT_ERROR : CallHistoryRecord.RESULT_MISSED;
		}
		long duration = established ? (SystemClock.uptimeMillis() - call.mEstablished) / 1000 : 0;
		call.mRecord = new CallHistoryRecord(call.mDirection, result, call.mNumber, call.mTime, call.mHistoryId, duration,
				call.mRecordingPath);
		synchronized (ShadowJNI.class) {
			sHistory.add(0, call.mRecord);
			historyChanged(call.mHistoryId);
		}
	}

	@Implementation
	public static String callInternal(String accountId, int networkType, String number) {
		if (number == null || number.length() == 0 || !sAccounts.containsKey(accountId)) return null;
		final Call call = newCall(accountId, number, CallHistoryRecord.DIRECTION_OUTGOING, Observer.CALL_STATE_TRYING);
		call.mNetworkType = networkType;
		post(() -> {
			sipLog("INVITE sip:" + number + "@" + value(sAccounts.get(accountId), "host") + " SIP/2.0\nSIP/2.0 180 Ringing\n");
			setCallState(call, Observer.CALL_STATE_RINGING);
		});
		return call.mId;
	}

	@Implementation
	public static int getCallState(String callId) {
		Call call = sCalls.get(callId);
		return call == null ? Observer.CALL_STATE_UNKNOWN : call.mState;
	}

	@Implementation
	public static boolean answerIncomingCall(String callId, int networkType) {
		Call call = sCalls.get(callId);
		if (call == null || call.mState != Observer.CALL_STATE_INCOMMING_RINGING) return false;
		call.mNetworkType = networkType;
		postCallState(callId, Observer.CALL_STATE_ESTABLISHED);
		return true;
	}

	/** Ends the call with TERMINATED at once, inside this call (CallActivity closes right after). */
	@Implementation
	public static boolean hangUp(String callId) {
		Call call = sCalls.get(callId);
		if (call == null || isEndState(call.mState)) return false;
		sipLog("BYE sip:" + call.mNumber + " SIP/2.0\n");
		postCallState(callId, Observer.CALL_STATE_TERMINATED);
		return true;
	}

	@Implementation
	public static void rejectIncomingCall(String callId) {
		if (getCallState(callId) == Observer.CALL_STATE_INCOMMING_RINGING) {
			postCallState(callId, Observer.CALL_STATE_INCOMMING_REJECTED);
		}
	}

	@Implementation
	public static boolean notifyIncomingRinging(String callId) {
		Call call = sCalls.get(callId);
		if (call == null || call.mState != Observer.CALL_STATE_INCOMMING_RINGING) return false;
		call.mRinging = true;
		return true;
	}

	@Implementation
	public static int getActiveCallCount() {
		int count = 0;
		for (Call c : sCalls.values()) {
			if (c.mState == Observer.CALL_STATE_TRYING || c.mState == Observer.CALL_STATE_RINGING || c.mState == Observer.CALL_STATE_INCOMMING_RINGING
					|| c.mState == Observer.CALL_STATE_ESTABLISHED) count++;
		}
		return count;
	}

	/** The remote party: a number "user@domain" splits, else the domain is the account's host. */
	@Implementation
	public static Contact getContact(String callId) {
		Call call = sCalls.get(callId);
		if (call == null) return null;
		int at = call.mNumber.indexOf('@');
		String user = at < 0 ? call.mNumber : call.mNumber.substring(0, at);
		String domain = at < 0 ? value(sAccounts.get(call.mAccountId), "host") : call.mNumber.substring(at + 1);
		return new Contact(user, user, domain);
	}

	/** Display name of the first usable codec in the call account's order for its network type. */
	@Implementation
	public static String getCodec(String callId) {
		Call call = sCalls.get(callId);
		if (call == null) return "";
		String key = call.mNetworkType == 0 ? "codecOrder" : "codecOrder3G";
		String order = value(sAccounts.get(call.mAccountId), key);
		if (order == null) order = getEmptyAccount().get(key);
		for (String payload : order.split(",")) {
			for (CodecInfo c : CODECS) {
				if (c.mPayloadNumber.equals(payload.trim()) && (!c.mDisplayName.equals("G.729a") || isAddonEnabled(G729))) {
					return c.mDisplayName;
				}
			}
		}
		return "";
	}

	@Implementation
	public static CallHistoryRecord getCallRecord(String callId) {
		Call call = sCalls.get(callId);
		return call == null ? null : call.mRecord;
	}

	@Implementation
	public static CallStatistics getCallStatistics(String callId) {
		return sCalls.containsKey(callId) ? new CallStatistics() : null;
	}

	@Implementation
	public static void setHold(String callId, boolean onHold) {
		Call call = sCalls.get(callId);
		if (call != null) call.mHold = onHold;
	}

	@Implementation
	public static void setMute(boolean mute) {
		sMuted = mute;
		Call call = currentCall();
		if (call != null) call.mMuted = mute;
	}

	/** Sends the key to the current call if it is established; every key is also kept as a played tone. */
	@Implementation
	public static void dtmfOn(byte number) {
		sTones.append((char) number);
		Call call = currentCall();
		if (call != null && call.mState == Observer.CALL_STATE_ESTABLISHED) call.mDtmf.append((char) number);
	}

	@Implementation
	public static void dtmfOff() {
	}

	@Implementation
	public static void samsungBugAudioChanged() {
	}

	@Implementation
	public static void silenceVoiceUnit(Runnable task) {
		task.run();
	}

	@Implementation
	public static void restoreVoiceUnit() {
	}

	// ---- recording

	@Implementation
	public static void startRecording(String callId) {
		Call call = sCalls.get(callId);
		if (call == null || call.mRecording || isEndState(call.mState)) return;
		if (call.mRecordingPath == null) {
			new File(sMusicPath).mkdirs();
			call.mRecordingPath = sMusicPath + "/call" + call.mHistoryId + ".wav";
		}
		call.mRecording = true;
		call.mRecordStart = SystemClock.uptimeMillis();
		writeWav(call);
	}

	@Implementation
	public static void pauseRecording(String callId) {
		Call call = sCalls.get(callId);
		if (call == null || !call.mRecording) return;
		call.mRecordedMs += SystemClock.uptimeMillis() - call.mRecordStart;
		call.mRecording = false;
		writeWav(call);
	}

	/** Writes the call's recording: a silent 8 kHz 16-bit mono WAV as long as the recorded time (at least one sample). */
	private static void writeWav(Call call) {
		long ms = getRecordedTime(call.mId);
		int data = (int) Math.max(2, ms * BYTES_PER_SECOND / 1000 / 2 * 2);
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(BYTES_PER_SECOND / 2)
				.putInt(BYTES_PER_SECOND).putShort((short) 2).putShort((short) 16);
		b.put("data".getBytes()).putInt(data);
		try (OutputStream out = new FileOutputStream(call.mRecordingPath)) {
			out.write(b.array());
		} catch (Exception e) {
			Log.e("JNI", "recording failed", e);
		}
	}

	// ---- playback

	/** {data length in bytes, bytes per second} from the WAV header; the rate is never zero. */
	@Implementation
	public static int[] getWavFileInfo(String wavFilePath) {
		try (DataInputStream in = new DataInputStream(new FileInputStream(wavFilePath))) {
			byte[] header = new byte[12];
			in.readFully(header);
			int byteRate = 0;
			byte[] id = new byte[4];
			while (true) {
				in.readFully(id);
				int size = Integer.reverseBytes(in.readInt());
				String chunk = new String(id, "US-ASCII");
				if (chunk.equals("data")) {
					return new int[] { size, Math.max(byteRate, 1) };
				}
				if (chunk.equals("fmt ")) {
					in.skipBytes(8);
					byteRate = Integer.reverseBytes(in.readInt());
					in.skipBytes(size - 12);
				} else {
					in.skipBytes(size);
				}
			}
		} catch (Exception e) {
			return new int[] { 1, 1 };
		}
	}

	@Implementation
	public static boolean playWavFile(String fileName, int bytes) {
		if (!new File(fileName).exists()) return false;
		sPlayFile = fileName;
		sPlayOffset = bytes;
		sPlayStart = SystemClock.uptimeMillis();
		sPlaying = true;
		return true;
	}

	@Implementation
	public static void stopPlayback() {
		sPlayOffset = getCurrentPlaybackPosition();
		sPlaying = false;
	}

	@Implementation
	public static boolean isPlaybackFile() {
		// At the end playback stops there, and the position stays at the end.
		if (sPlaying && getCurrentPlaybackPosition() >= getWavFileInfo(sPlayFile)[0]) stopPlayback();
		return sPlaying;
	}

	@Implementation
	public static void setCurrentPlaybackPosition(int bytes) {
		sPlayOffset = bytes;
		sPlayStart = SystemClock.uptimeMillis();
	}

	/** Byte offset: where playback started plus the bytes played since, up to the data length. */
	@Implementation
	public static int getCurrentPlaybackPosition() {
		if (!sPlaying) return sPlayOffset;
		int[] info = getWavFileInfo(sPlayFile);
		return (int) Math.min(info[0], sPlayOffset + (SystemClock.uptimeMillis() - sPlayStart) * info[1] / 1000);
	}

	// ---- history

	private static void historyChanged(long id) {
		sHistoryVersion++;
		if (id != 0) sChangedIds.add(id);
		save();
	}

	@Implementation
	public static synchronized long getHistoryVersion() {
		return sHistoryVersion;
	}

	/** Ids added or changed since the last call of this method. */
	@Implementation
	public static synchronized long[] getChangedHistoryIds() {
		long[] ids = new long[sChangedIds.size()];
		int i = 0;
		for (long id : sChangedIds) ids[i++] = id;
		sChangedIds.clear();
		return ids;
	}

	@Implementation
	public static synchronized CallHistoryRecord[] getAllHistory() {
		return sHistory.toArray(new CallHistoryRecord[0]);
	}

	@Implementation
	public static synchronized CallHistoryRecord getHistory(long id) {
		for (CallHistoryRecord r : sHistory) {
			if (r.id == id) return r;
		}
		return null;
	}

	@Implementation
	public static synchronized void callLogDeleteRecordWithId(long id) {
		CallHistoryRecord r = getHistory(id);
		if (r == null) return;
		sHistory.remove(r);
		historyChanged(0);
	}

	@Implementation
	public static synchronized void callLogDeleteWavWithId(long id) {
		CallHistoryRecord r = getHistory(id);
		if (r == null || r.recording == null) return;
		new File(r.recording).delete();
		r.recording = null;
		historyChanged(id);
	}

	@Implementation
	public static synchronized void callLogDeleteAll() {
		sHistory.clear();
		historyChanged(0);
	}

	/** Logs a finished call as the engine does at a call's end, newest first, without a recording. Returns its id. */
	public static synchronized long addHistory(int direction, int result, String number, long time, long duration) {
		CallHistoryRecord r = new CallHistoryRecord(direction, result, number, time, sNextHistoryId++, duration, null);
		sHistory.add(0, r);
		historyChanged(r.id);
		return r.id;
	}

	// ---- codecs, add-ons, misc

	@Implementation
	public static CodecInfo[] getAllCodecs() {
		return CODECS.clone();
	}

	@Implementation
	public static synchronized boolean isAddonEnabled(String addon) {
		return Boolean.TRUE.equals(sAddons.get(addon));
	}

	@Implementation
	public static synchronized void setAddonEnabled(String addon, boolean enable) {
		sAddons.put(addon, enable);
		save();
	}

	@Implementation
	public static String getG729AddonId() {
		return G729;
	}

	@Implementation
	public static String base64DesEncode(String number) {
		return Base64.getEncoder().encodeToString(number.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	@Implementation
	public static String base64DesDecode(String number) {
		return new String(Base64.getDecoder().decode(number), java.nio.charset.StandardCharsets.UTF_8);
	}

	@Implementation
	public static String sha1HexaString(byte[] array) {
		try {
			StringBuilder s = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(array)) s.append(String.format("%02x", b));
			return s.toString();
		} catch (Exception e) {
			return null;
		}
	}

	// ---- the network side, for tests and the start example

	/** The remote party answers an outgoing call: ESTABLISHED. */
	public static void remoteAnswers(String callId) {
		postCallState(callId, Observer.CALL_STATE_ESTABLISHED);
	}

	/** The remote party is busy: BUSY. */
	public static void remoteBusy(String callId) {
		postCallState(callId, Observer.CALL_STATE_BUSY);
	}

	/** The call fails with state (ERROR 9 or UNAUTHORIZED 10). */
	public static void remoteFails(String callId, int state) {
		postCallState(callId, state);
	}

	/** The remote party hangs up: TERMINATED. */
	public static void remoteHangsUp(String callId) {
		postCallState(callId, Observer.CALL_STATE_TERMINATED);
	}

	/** A call from number comes in on accountId: state INCOMMING_RINGING at once, onIncomingCall posted. Returns the call id. */
	public static String incomingCall(final String accountId, String number) {
		final Call call = newCall(accountId, number, CallHistoryRecord.DIRECTION_INCOMING, Observer.CALL_STATE_INCOMMING_RINGING);
		post(() -> {
			sipLog("INVITE sip:" + value(sAccounts.get(accountId), "username") + " SIP/2.0\nFrom: " + number + "\n");
			if (sObserver != null) sObserver.onIncomingCall(accountId, call.mId);
		});
		return call.mId;
	}

	/** The caller gives up before the call is answered: INCOMMING_MISSED. */
	public static void callerGivesUp(String callId) {
		if (getCallState(callId) == Observer.CALL_STATE_INCOMMING_RINGING) {
			postCallState(callId, Observer.CALL_STATE_INCOMMING_MISSED);
		}
	}

	/** The voicemail box of accountId holds count messages; onVoiceMail posted. */
	public static void setVoiceMailCount(final String accountId, int count) {
		sVoiceMail.put(accountId, count);
		post(() -> {
			if (sObserver != null) sObserver.onVoiceMail(accountId);
		});
	}

	// ---- state kept on calls, for tests

	/** Id of the newest call, or null. */
	public static String getLastCallId() {
		return sCallCounter == 0 ? null : "c" + sCallCounter;
	}

	public static boolean isOnHold(String callId) {
		return sCalls.get(callId).mHold;
	}

	public static boolean isMuted(String callId) {
		return sCalls.get(callId).mMuted;
	}

	/** Microphone mute as last set by setMute. */
	public static boolean isMuted() {
		return sMuted;
	}

	/** DTMF keys sent on the call. */
	public static String getDtmf(String callId) {
		return sCalls.get(callId).mDtmf.toString();
	}

	/** Every key played by dtmfOn since reset, in a call or not (dialer key tones). */
	public static String getTones() {
		return sTones.toString();
	}

	public static boolean isRinging(String callId) {
		return sCalls.get(callId).mRinging;
	}

	public static boolean isRecording(String callId) {
		return sCalls.get(callId).mRecording;
	}

	/** Recorded milliseconds of the call, the running segment included. */
	public static long getRecordedTime(String callId) {
		Call call = sCalls.get(callId);
		return call.mRecordedMs + (call.mRecording ? SystemClock.uptimeMillis() - call.mRecordStart : 0);
	}

	/** The call's WAV file, or null if it was never recorded. */
	public static String getRecordingPath(String callId) {
		return sCalls.get(callId).mRecordingPath;
	}
}
