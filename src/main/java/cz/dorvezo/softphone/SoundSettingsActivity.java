/*
 * Edits sound options: three checkboxes stored as JNI option strings, the voice call volume, and
 * microphone and playback boost levels. The checkboxes are read from JNI on creation and written
 * back only when Save is pressed, followed by a settings-changed trigger and persisting. The
 * volume and boost bars apply each change at once, so those changes hold even if the screen is
 * left without saving.
 */
package cz.dorvezo.softphone;

import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.PreferenceKeys;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

public class SoundSettingsActivity extends SoftphoneActivity {
	
	/**
	 * Option keys for JNI.getOptionValue and JNI.setOptionValue; their values pass through Util's
	 * boolean-string conversion.
	 */
	public static final String SUPPORT_BLUETOOTH = "supportBluetooth";
	public static final String KEY_TONES = "keyTones";
	public static final String REMEMBER_LAST_CALL_AUDIO_ROUTE = "rememberLastCallAudioRoute";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sound_settings);
		
		Button save = (Button) findViewById(R.id.sound_settings_save);
		save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JNI.setOptionValue(REMEMBER_LAST_CALL_AUDIO_ROUTE,
						Util.boolean2String(getCheckBoxBoolean(R.id.sound_settings_remember_audio)));

				JNI.setOptionValue(KEY_TONES, 
						Util.boolean2String(getCheckBoxBoolean(R.id.sound_settings_key_beep)));								
								
				JNI.setOptionValue(SUPPORT_BLUETOOTH, 
						Util.boolean2String(getCheckBoxBoolean(R.id.sound_settings_bluetooth)));
	
				// Triggers the settings change only after all three values are set, and then
				// persists them.
				JNI.triggerSettingsChanged();
				JNI.savePersistentData();
			
				finish();
			}
		});
		
		setCheckBox(R.id.sound_settings_remember_audio, Util.string2Boolean(JNI
				.getOptionValue(REMEMBER_LAST_CALL_AUDIO_ROUTE)));
	
		SeekBar outVolumeBar = (SeekBar)findViewById(R.id.sound_settings_output_volume_seek_bar);
		SeekBar inBoostBar = (SeekBar)findViewById(R.id.sound_settings_input_boost_seek_bar);
		SeekBar outBoostBar = (SeekBar)findViewById(R.id.sound_settings_output_boost_seek_bar);
		
		// The bar range follows the device's voice call stream, so each bar step is one system
		// volume step.
		final int maxOutVolume = SoftphoneService.audioManagerGlobal.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);  
		final int outVolume = SoftphoneService.audioManagerGlobal.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		
		outVolumeBar.setMax(maxOutVolume);
		outVolumeBar.setProgress(outVolume);
		
		// Boost levels 1 to 8 map to bar positions 0 to 7. A stored level of 3 shows at position
		// 2, and moving the bar to 7 stores 8.
		inBoostBar.setMax(7);
		inBoostBar.setProgress(PreferenceKeys.getVolumeBoostMicrophone() - 1);
		
		outBoostBar.setMax(7);
		outBoostBar.setProgress(PreferenceKeys.getVolumeBoostPlayback() - 1);
		
		inBoostBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				PreferenceKeys.setVolumeBoostMicrophone(progress + 1);
			}
		});
		
		outBoostBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				PreferenceKeys.setVolumeBoostPlayback(progress + 1);
			}
		});
		
		outVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {			
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {	
				// Flag 0 changes the volume without showing the system volume panel or playing a
				// sound.
				SoftphoneService.audioManagerGlobal.setStreamVolume(AudioManager.STREAM_VOICE_CALL, seekBar.getProgress(), 0);
			}
		});	
		
		setCheckBox(R.id.sound_settings_key_beep, Util.string2Boolean(JNI
				.getOptionValue(KEY_TONES)));
		
		// The bluetooth option is offered only on API level 8 and above. Older systems get a
		// disabled checkbox with the bluetooth_22 text instead.
		if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.FROYO)
		{
			setCheckBox(R.id.sound_settings_bluetooth, Util.string2Boolean(JNI
					.getOptionValue(SUPPORT_BLUETOOTH)));
		}
		else
		{
			View v = findViewById(R.id.sound_settings_bluetooth);
			v.setEnabled(false);
			setTextViewString(R.id.sound_settings_bluetooth_text, R.string.bluetooth_22);
		}
	}
}
