/*
 * Checks that each preference screen saves its check boxes, seek bars and spinner, shows them
 * again on reopening and after an app restart, and that the notification and start-on-boot options
 * take effect. The SCREENS table drives the generic open and save helpers by row index. The tests
 * branch on fixed indexes: 0 for sound, 1 for other and 3 for call recording.
 */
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

import static cz.dorvezo.softphone.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PreferencesTest extends AppTestCase {
	/** Per screen: its button, class, Save button and the check boxes the test turns on. */
	static final Object[][] SCREENS = {
		{ preferences_sound, SoundSettingsActivity.class, sound_settings_save, new int[] { sound_settings_remember_audio, sound_settings_key_beep } },
		{ preferences_other, OtherSettingsActivity.class, other_save, new int[] { other_lock_in_call, other_reboot_start, other_reboot_notify } },
		{ preferences_logging, LoggingSettingsActivity.class, log_save, new int[] { log_log_sip, log_log_sdcard } },
		{ preferences_call_recording, CallRecordingSettingsActivity.class, call_recording_settings_save, new int[] { call_recording_settings_record_all } },
	};

	static PreferencesActivity openPreferences(MainTabActivity main) {
		return AccountsTest.openSettings(main, settings_preferences, PreferencesActivity.class);
	}

	static Activity open(PreferencesActivity p, int screen) {
		// Column 0 comes back as a boxed Integer because the table is Object[][], hence the cast.
		p.findViewById((Integer)SCREENS[screen][0]).performClick();
		return next(p, (Class<? extends Activity>)SCREENS[screen][1]);
	}

	static CheckBox box(Activity a, int id) {
		return (CheckBox)a.findViewById(id);
	}

	static SeekBar bar(Activity a, int id) {
		return (SeekBar)a.findViewById(id);
	}

	static void save(Activity a, int screen) {
		a.findViewById((Integer)SCREENS[screen][2]).performClick();
		idle();
		// Saving must finish the screen; the tests then reopen the next screen from the same
		// PreferencesActivity.
		assertTrue(a.isFinishing());
	}

	static int notifications() {
		// Counts all notifications currently posted, so tests compare absolute numbers: 1 while
		// the notify option is on, 0 after it is cleared.
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().size();
	}

	@Test
	public void preferencesShowAgainAndAfterRestart() {
		MainTabActivity main = launch();
		PreferencesActivity p = openPreferences(main);
		for (int s = 0; s < SCREENS.length; s++) {
			Activity a = open(p, s);
			for (int id : (int[])SCREENS[s][3]) box(a, id).setChecked(true);
			if (s == 0) {
				// Volume and boosts apply at once.
				bar(a, sound_settings_output_volume_seek_bar).setProgress(3);
				bar(a, sound_settings_input_boost_seek_bar).setProgress(4);
				bar(a, sound_settings_output_boost_seek_bar).setProgress(2);
				assertEquals(3, SoftphoneService.audioManagerGlobal.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
				assertEquals(5, PreferenceKeys.getVolumeBoostMicrophone());
				assertEquals(3, PreferenceKeys.getVolumeBoostPlayback());
			}
			// Position 5 is stored as the option value "5", asserted just after the loop.
			if (s == 3) ((Spinner)a.findViewById(call_recording_settings_delete_spinner)).setSelection(5);
			save(a, s);
		}
		assertTrue(Settings.loggingEnabled);
		assertEquals("5", JNI.getOptionValue("deleteRecordedAudioAfterWeeks"));
		// Round 0 checks the values in the running app and then restarts; round 1 checks them
		// again after that restart.
		for (int round = 0; round < 2; round++) {
			for (int s = 0; s < SCREENS.length; s++) {
				Activity a = open(p, s);
				for (int id : (int[])SCREENS[s][3]) assertTrue(box(a, id).isChecked());
				if (s == 0) {
					assertEquals(4, bar(a, sound_settings_input_boost_seek_bar).getProgress());
					assertEquals(2, bar(a, sound_settings_output_boost_seek_bar).getProgress());
				}
				if (s == 3) assertEquals(5, ((Spinner)a.findViewById(call_recording_settings_delete_spinner)).getSelectedItemPosition());
			}
			assertTrue(PreferenceKeys.getRecordAllCalls());
			// restart returns a new main activity, so PreferencesActivity is opened again from it
			// before the next round.
			main = AccountsTest.restart(this, main);
			assertTrue(Settings.loggingEnabled);
			p = openPreferences(main);
		}
	}

	@Test
	public void notificationSwitchAndStartOnBoot() {
		MainTabActivity main = launch();
		AccountsTest.account("Home", "0", false);
		AccountsTest.backToMain(main);
		// With one account present and the notify option on by default, exactly one notification
		// is posted.
		assertEquals(1, notifications());
		PreferencesActivity p = openPreferences(main);
		Activity other = open(p, 1);
		box(other, other_reboot_notify).setChecked(false);
		save(other, 1);
		assertEquals(0, notifications());
		other = open(p, 1);
		assertTrue(!box(other, other_reboot_notify).isChecked());
		box(other, other_reboot_notify).setChecked(true);
		box(other, other_reboot_start).setChecked(true);
		save(other, 1);
		assertEquals(1, notifications());

		// The phone boots: the service starts only while "start on boot" is chosen.
		Application app = RuntimeEnvironment.getApplication();
		// Finishing main, destroying the service and resetting the app leaves the boot broadcast
		// as the only thing that can start the service.
		main.finish();
		SoftphoneService.getInstance().onDestroy();
		resetApp();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// getNextStartedService consumes the intent, so the later assertNull sees only starts made
		// after the option is cleared.
		assertEquals(SoftphoneService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The app was reset, so main is launched again before the preferences are reached.
		other = open(openPreferences(launch()), 1);
		box(other, other_reboot_start).setChecked(false);
		save(other, 1);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
