/*
 * Runs as a sticky started service whose onCreate publishes the instance, the audio manager and
 * the vibrator through static fields, tracks Bluetooth SCO state with a receiver, fills Settings,
 * and starts or re-registers the engine. Other code reads these statics, so they hold values only
 * after the first onCreate. onDestroy unregisters the receiver but leaves the statics set.
 */
package cz.dorvezo.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.Registration;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.LoggingSettingsActivity;

/**
 * The app's long-lived service: starts the engine and holds the audio objects every screen
 * shares.
 */
public class SoftphoneService extends Service {

	private static SoftphoneService mInstance = null;

	/**
	 * Null until the first onCreate; setSpeakerphoneOn uses it without a check, so it must not be
	 * called before the service has started.
	 */
	public static AudioManager audioManagerGlobal;
	public static Vibrator vibratorGlobal;

	/**
	 * True while Bluetooth SCO audio is connected.
	 */
	public static boolean bluetoothActive = false;

	private BroadcastReceiver mScoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as disconnected, and any state other than CONNECTED, such as
			// CONNECTING or ERROR, clears the flag.
			int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
			bluetoothActive = (state == AudioManager.SCO_AUDIO_STATE_CONNECTED);
		}
	};

	/**
	 * The running service, or the last one after Exit stopped it (screens and engine reports
	 * still use its context); null before the first start.
	 */
	public static SoftphoneService getInstance() {
		return mInstance;
	}

	/**
	 * True once the service runs and the engine is initialized.
	 */
	public static boolean isReady() {
		return mInstance != null && JNI.initialized;
	}

	public static void setSpeakerphoneOn(boolean on) {
		audioManagerGlobal.setSpeakerphoneOn(on);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		audioManagerGlobal = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		vibratorGlobal = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Registered here and unregistered in onDestroy, so bluetoothActive follows SCO only while
		// the service is alive.
		registerReceiver(mScoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));

		Settings.osVersionCode = Build.VERSION.SDK_INT;
		try {
			// If the app's own package cannot be found, the exception is ignored and
			// appVersionCode stays 0.
			Settings.appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// The sd-card log choice of the logging screen holds across restarts.
		Settings.loggingEnabled = getSharedPreferences(LoggingSettingsActivity.LOGGING_PREFERENCES, MODE_PRIVATE)
				.getBoolean(LoggingSettingsActivity.LOG_SDCARD, false);

		// Once the engine runs, a later start (a launch after Exit) registers the enabled accounts again.
		if (!Registration.initialize(this)) JNI.updateAll(true);
		// The tabs come up before the service, so the dialer and the notification are shown the
		// default account's state once the engine is up.
		String id = JNI.getDefaultAccountId();
		Registration.observer.onRegistrationStateChanged(id, JNI.getRegistrationState(id));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY makes the system recreate the service after it is killed and call this
		// again, possibly with a null intent; nothing here reads the intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mScoReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding yields no interface; other code reaches the service through its static members.
		return null;
	}
}
