/*
 * Lets the user switch logging to the SD card and SIP traffic logging on or off. Both checkboxes
 * start from stored preferences. On save, both values go to the native layer as option strings,
 * only the SD-card flag is written to the private preference file, and the native side is told to
 * apply logging, refresh settings and save its persistent data before the screen closes.
 */
package cz.dorvezo.softphone;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

/**
 * GUI to configure logging options.
 */
public class LoggingSettingsActivity extends SoftphoneActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.logging);
        Button save = (Button) findViewById(R.id.log_save);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                /*
                 * Set values from form elements.
                 */
                Settings.loggingEnabled = getCheckBoxBoolean(R.id.log_log_sdcard);
                // The SIP traffic flag goes only to the native option, never to the preference
                // file below.
                JNI.setOptionValue(SIP_TRAFFIC_LOGGING, Util
                        .boolean2String(getCheckBoxBoolean(R.id.log_log_sip)));
                JNI.setOptionValue(LOG_SDCARD, Util
                        .boolean2String(Settings.loggingEnabled));

                //
                // Persist logging preferences
                //
                SharedPreferences prefs = getSharedPreferences(LOGGING_PREFERENCES, MODE_PRIVATE);
                SharedPreferences.Editor e = prefs.edit();
                e.putBoolean(LOG_SDCARD, Settings.loggingEnabled);
                // commit writes synchronously before the native calls that follow.
                e.commit();

                /*
                 * Force activation of logging.
                 */
                JNI.setLoggingEnabled();
                // Runs after both options are set, so the refresh sees the new values.
                JNI.triggerSettingsChanged();
                JNI.savePersistentData();
                finish();
            }
        });

        // Checkbox states are read by the same keys passed to JNI.setOptionValue.
        setCheckBox(R.id.log_log_sdcard, Util.getBooleanPreference(LOG_SDCARD));
        setCheckBox(R.id.log_log_sip, Util.getBooleanPreference(SIP_TRAFFIC_LOGGING));
    }

    public static final String LOGGING_PREFERENCES = "LOGGING_PREFERENCES";

    public static final String LOG_SDCARD = "logSdcard";
    public static final String SIP_TRAFFIC_LOGGING = "sipTrafficLogging";

}
