/*
 * Shows the preferences menu without a title bar. Each of its four buttons opens one settings
 * screen through setStartActivityButton, and one of them opens the Other settings screen.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.Window;

import cz.dorvezo.util.SoftphoneActivity;

public class PreferencesActivity extends SoftphoneActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.preferences);

	    setStartActivityButton(R.id.preferences_call_recording, CallRecordingSettingsActivity.class);
        setStartActivityButton(R.id.preferences_sound, SoundSettingsActivity.class);
        setStartActivityButton(R.id.preferences_logging, LoggingSettingsActivity.class);
        setStartActivityButton(R.id.preferences_other, OtherSettingsActivity.class);
    }
}
