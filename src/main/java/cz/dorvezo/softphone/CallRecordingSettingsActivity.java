/*
 * Edits the call recording options held by the native layer: three on/off flags and how long
 * recordings are kept. On create, the controls are loaded from JNI.getOptionValue. The checkboxes
 * use a string-to-boolean conversion and the spinner uses an integer parse. The save button writes
 * the values back through JNI.setOptionValue, signals the change, persists the data and closes the
 * screen; leaving any other way discards the edits.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

public class CallRecordingSettingsActivity extends SoftphoneActivity
{
	/**
	 * Option keys shared with the native layer; the same names are used for reading and for
	 * writing.
	 */
	public static final String RECORD_ALL_CALLS = "recordAllCalls";
	public static final String RECORD_MULTICHANNEL = "recordMultichannel";
	public static final String RECORD_WARNING_BEEP = "recordWarningBeep";
	public static final String DELETE_AFTER_WEEKS = "deleteRecordedAudioAfterWeeks";
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		try
		{
			setContentView(R.layout.call_recording_settings);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		Spinner delete_spinner = (Spinner)findViewById(R.id.call_recording_settings_delete_spinner);

		// Seven retention choices, from keeping recordings forever to six months. The spinner
		// selection is saved as an integer string and read back through setSpinner, so reordering
		// these entries changes what already-stored values mean.
		final String[] ORDER_ITEMS = new String[]{ getString(R.string.keep_forever), 
				"1 " + getString(R.string.week), 
				"2 " + getString(R.string.weeks24), 
				"1 " + getString(R.string.month),
				"2 " + getString(R.string.months24),
				"3 " + getString(R.string.months24),
				"6 " + getString(R.string.months5)
		};

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ORDER_ITEMS);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		delete_spinner.setAdapter(adapter);

		Button save_button = (Button)findViewById( R.id.call_recording_settings_save );
		save_button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// read the values from the controls
					JNI.setOptionValue( RECORD_ALL_CALLS, Util.boolean2String(getCheckBoxBoolean(R.id.call_recording_settings_record_all)));
					JNI.setOptionValue( RECORD_MULTICHANNEL, Util.boolean2String(getCheckBoxBoolean(R.id.call_recording_settings_multichannel)));
					JNI.setOptionValue( RECORD_WARNING_BEEP, Util.boolean2String(getCheckBoxBoolean(R.id.call_recording_settings_warning_beep)));
					JNI.setOptionValue( DELETE_AFTER_WEEKS, new Integer(getSpinnerSelection(R.id.call_recording_settings_delete_spinner)).toString());

					// The native side is told about the change, and the data is then saved, both
					// before finish closes the screen.
					JNI.triggerSettingsChanged();
					JNI.savePersistentData();
					
					finish();
				}
			});

		setCheckBox( R.id.call_recording_settings_record_all, Util.string2Boolean(JNI.getOptionValue( RECORD_ALL_CALLS )) );
		setCheckBox( R.id.call_recording_settings_multichannel, Util.string2Boolean(JNI.getOptionValue( RECORD_MULTICHANNEL )) );
		setCheckBox( R.id.call_recording_settings_warning_beep, Util.string2Boolean(JNI.getOptionValue( RECORD_WARNING_BEEP )) );

		try
		{
			// If the stored value is unset or not an integer, new Integer throws
			// NumberFormatException. The exception is swallowed, and the spinner keeps its initial
			// selection.
			setSpinner( R.id.call_recording_settings_delete_spinner, new Integer(JNI.getOptionValue( DELETE_AFTER_WEEKS )).intValue() );
		}
		catch ( NumberFormatException e )
		{
			
		}
	}
}
