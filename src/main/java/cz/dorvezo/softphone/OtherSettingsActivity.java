/*
 * Shows the Other settings screen as checkboxes filled from stored boolean options, and writes
 * them back through JNI when saved. onCreate first checks for a proximity sensor and then fills
 * the checkboxes. The proximity checkbox is enabled only while a sensor exists and the call-screen
 * lock box is checked, and a listener on the lock box keeps that rule in step. Save pushes four
 * values to JNI, signals the change and persists it, copies the two reboot flags into a private
 * SharedPreferences file, updates the account notification, and closes the screen.
 */
package cz.dorvezo.softphone;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.RegistrationNotification;
import cz.dorvezo.jni.SoftphoneObserver;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

/**
 * Class used to present 'Other' settings screen and modify user settings of this part
 */
public class OtherSettingsActivity extends SoftphoneActivity
{
    /**
     * Read once in onCreate; it decides both whether the proximity checkbox can be used and
     * whether it can start checked.
     */
    private boolean isProximity;	// flag indicating availability of proximity sensor
    
    /**
     * These keys are used both to write options through JNI and to read them back with
     * Util.getBooleanPreference, so both sides must use the same string.
     */
    public static final String LOCK_CALL_SCREEN = "lockCallScreen";
    public static final String PROXIMITY_SENSOR = "proximitySensor";

	/**
	 * Called once when activity is created first time
	 * @param savedInstanceState state saved between activity creations (not used here)
	 */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.isProximity = Util.isProximitySensor();

        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.other);

        Button save = (Button) findViewById(R.id.other_save);
        save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // JNI options are stored as strings, so each checkbox state is converted with
                // Util.boolean2String.
                JNI.setOptionValue(LOCK_CALL_SCREEN, Util.boolean2String(getCheckBoxBoolean(R.id.other_lock_in_call)));
                JNI.setOptionValue("rebootStart", Util.boolean2String(getCheckBoxBoolean(R.id.other_reboot_start)));
                JNI.setOptionValue(PROXIMITY_SENSOR, Util.boolean2String(getCheckBoxBoolean(R.id.other_use_proximity_sensor)));

                boolean notify = getCheckBoxBoolean(R.id.other_reboot_notify);
                JNI.setOptionValue("rebootNotify", Util.boolean2String(notify));

                // All options are set before the change is signalled and saved, so the signal and
                // the saved data both see the new values.
                JNI.triggerSettingsChanged();
                JNI.savePersistentData();

                // The two reboot flags are also kept in their own private preferences file, so
                // code reading that file sees the values just saved; commit writes them before the
                // screen finishes.
                SharedPreferences prefs = getSharedPreferences("BOOT_RECEIVER_PREFERENCES", MODE_PRIVATE);
                SharedPreferences.Editor e = prefs.edit();

                e.putBoolean("rebootStart", getCheckBoxBoolean(R.id.other_reboot_start));
                e.putBoolean("rebootNotify", notify);
                e.commit();

                // With notifications off, any shown notifications are cleared; otherwise a
                // notification for the default account's current registration state is built and
                // posted at once.
                if(!notify)
                    Util.clearNotifications(OtherSettingsActivity.this);
                else
                {
                    String id = JNI.getDefaultAccountId();
                    int state = JNI.getRegistrationState(id);
                    RegistrationNotification n = SoftphoneObserver.createDefaultAccountNotification(id, state);
                    Util.simpleNotify(OtherSettingsActivity.this, n);
                }

                finish();
            }
        });

        boolean lock = Util.getBooleanPreference(LOCK_CALL_SCREEN);
        setCheckBox(R.id.other_lock_in_call, lock);

        CheckBox prox = (CheckBox) findViewById(R.id.other_use_proximity_sensor);
        // The starting enabled state follows the same rule as the listener below.
        prox.setEnabled(this.isProximity && lock);

        CheckBox lockCb = (CheckBox) findViewById(R.id.other_lock_in_call);
        lockCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked)
            {
                CheckBox prox = (CheckBox) findViewById(R.id.other_use_proximity_sensor);
                prox.setEnabled(isProximity && checked);
            }
        });

        // The box starts checked only if the stored value is true and a sensor exists. On a device
        // without a sensor it stays unchecked and disabled, so saving writes false.
        setCheckBox(R.id.other_use_proximity_sensor, Util.getBooleanPreference(PROXIMITY_SENSOR) && this.isProximity);
        setCheckBox(R.id.other_reboot_start, Util.getBooleanPreference("rebootStart"));
        setCheckBox(R.id.other_reboot_notify, Util.getBooleanPreference("rebootNotify"));
    }
}
