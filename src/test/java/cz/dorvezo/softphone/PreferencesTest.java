package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import cz.dorvezo.AppTestCase;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.PreferenceKeys;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreferencesTest extends AppTestCase {
	static PreferencesActivity openPreferences(MainTabActivity main) {
		DialerActivity dialer = (DialerActivity)main.getCurrentActivity();
		dialer.findViewById(R.id.dial_settings).performClick();
		SettingsActivity settings = next(dialer, SettingsActivity.class);
		settings.findViewById(R.id.settings_preferences).performClick();
		return next(settings, PreferencesActivity.class);
	}

	static <T extends Activity> T open(PreferencesActivity p, int button, Class<T> screen) {
		p.findViewById(button).performClick();
		return next(p, screen);
	}

	static boolean checked(Activity a, int id) {
		return ((CheckBox)a.findViewById(id)).isChecked();
	}

	static void check(Activity a, int id, boolean on) {
		((CheckBox)a.findViewById(id)).setChecked(on);
	}

	static void save(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
		assertTrue(a.isFinishing());
	}

	static int notifications() {
		return shadowOf((NotificationManager)RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
				.getAllNotifications().size();
	}

	/** Sets each screen's values, checks live volume and boosts, then that each screen shows them again. */
	private static void setEach(PreferencesActivity p) {
		SoundSettingsActivity sound = open(p, R.id.preferences_sound, SoundSettingsActivity.class);
		check(sound, R.id.sound_settings_remember_audio, true);
		check(sound, R.id.sound_settings_key_beep, true);
		((SeekBar)sound.findViewById(R.id.sound_settings_output_volume_seek_bar)).setProgress(3);
		((SeekBar)sound.findViewById(R.id.sound_settings_input_boost_seek_bar)).setProgress(4);
		((SeekBar)sound.findViewById(R.id.sound_settings_output_boost_seek_bar)).setProgress(2);
		assertEquals(3, SoftphoneService.audioManagerGlobal.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		assertEquals(5, PreferenceKeys.getVolumeBoostMicrophone());
		assertEquals(3, PreferenceKeys.getVolumeBoostPlayback());
		save(sound, R.id.sound_settings_save);

		OtherSettingsActivity other = open(p, R.id.preferences_other, OtherSettingsActivity.class);
		check(other, R.id.other_lock_in_call, true);
		check(other, R.id.other_reboot_start, true);
		save(other, R.id.other_save);

		LoggingSettingsActivity logging = open(p, R.id.preferences_logging, LoggingSettingsActivity.class);
		check(logging, R.id.log_log_sip, true);
		check(logging, R.id.log_log_sdcard, true);
		save(logging, R.id.log_save);
		assertTrue(Settings.loggingEnabled);

		CallRecordingSettingsActivity recording = open(p, R.id.preferences_call_recording, CallRecordingSettingsActivity.class);
		check(recording, R.id.call_recording_settings_record_all, true);
		((Spinner)recording.findViewById(R.id.call_recording_settings_delete_spinner)).setSelection(5);
		save(recording, R.id.call_recording_settings_save);
		assertEquals("5", JNI.getOptionValue("deleteRecordedAudioAfterWeeks"));
	}

	private static void assertShown(PreferencesActivity p) {
		SoundSettingsActivity sound = open(p, R.id.preferences_sound, SoundSettingsActivity.class);
		assertTrue(checked(sound, R.id.sound_settings_remember_audio) && checked(sound, R.id.sound_settings_key_beep));
		assertTrue(!checked(sound, R.id.sound_settings_bluetooth));
		assertEquals(4, ((SeekBar)sound.findViewById(R.id.sound_settings_input_boost_seek_bar)).getProgress());
		assertEquals(2, ((SeekBar)sound.findViewById(R.id.sound_settings_output_boost_seek_bar)).getProgress());
		OtherSettingsActivity other = open(p, R.id.preferences_other, OtherSettingsActivity.class);
		assertTrue(checked(other, R.id.other_lock_in_call) && checked(other, R.id.other_reboot_start) && checked(other, R.id.other_reboot_notify));
		LoggingSettingsActivity logging = open(p, R.id.preferences_logging, LoggingSettingsActivity.class);
		assertTrue(checked(logging, R.id.log_log_sip) && checked(logging, R.id.log_log_sdcard));
		CallRecordingSettingsActivity recording = open(p, R.id.preferences_call_recording, CallRecordingSettingsActivity.class);
		assertTrue(checked(recording, R.id.call_recording_settings_record_all));
		assertEquals(5, ((Spinner)recording.findViewById(R.id.call_recording_settings_delete_spinner)).getSelectedItemPosition());
		assertTrue(PreferenceKeys.getRecordAllCalls());
	}

	@Test
	public void preferencesShowAgainAndAfterRestart() {
		MainTabActivity main = launch();
		PreferencesActivity p = openPreferences(main);
		setEach(p);
		assertShown(p);
		main = AccountsTest.restart(this, main);
		assertTrue(Settings.loggingEnabled);
		assertShown(openPreferences(main));
	}

	@Test
	public void notificationSwitchAndStartOnBoot() {
		MainTabActivity main = launch();
		AccountsTest.account("Home", "0", false);
		AccountsTest.backToMain(main);
		assertEquals(1, notifications());
		PreferencesActivity p = openPreferences(main);
		OtherSettingsActivity other = open(p, R.id.preferences_other, OtherSettingsActivity.class);
		check(other, R.id.other_reboot_notify, false);
		save(other, R.id.other_save);
		assertEquals(0, notifications());
		other = open(p, R.id.preferences_other, OtherSettingsActivity.class);
		assertTrue(!checked(other, R.id.other_reboot_notify));
		check(other, R.id.other_reboot_notify, true);
		check(other, R.id.other_reboot_start, true);
		save(other, R.id.other_save);
		assertEquals(1, notifications());

		// The phone boots: the service starts only while "start on boot" is chosen.
		Application app = RuntimeEnvironment.getApplication();
		main.finish();
		SoftphoneService.getInstance().onDestroy();
		resetApp();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(SoftphoneService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		other = open(openPreferences(launch()), R.id.preferences_other, OtherSettingsActivity.class);
		check(other, R.id.other_reboot_start, false);
		save(other, R.id.other_save);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
