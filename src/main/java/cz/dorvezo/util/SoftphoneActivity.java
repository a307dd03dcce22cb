/*
 * Base activity whose helpers wire click handlers and read or write widgets found by id in the
 * current content view, so subclasses call them only after setContentView. Each getter and setter
 * casts the found view to the expected widget type, so an id that belongs to another kind of
 * widget fails with ClassCastException.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Base of the app's screens: helpers to wire buttons and to read and set the widgets by id.
 */
public class SoftphoneActivity extends Activity {

	/**
	 * A click on the view starts the given activity.
	 */
	protected void setStartActivityButton(int viewId, final Class<?> activity) {
		findViewById(viewId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The Intent is built at click time, with this activity as its context.
				startActivity(new Intent(SoftphoneActivity.this, activity));
			}
		});
	}

	/**
	 * A click on the view finishes this screen.
	 */
	protected void setFinishButton(int viewId) {
		findViewById(viewId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected boolean getCheckBoxBoolean(int id) {
		return ((CheckBox) findViewById(id)).isChecked();
	}

	protected void setCheckBox(int id, boolean checked) {
		((CheckBox) findViewById(id)).setChecked(checked);
	}

	protected int getSpinnerSelection(int id) {
		// Returns -1 (AdapterView.INVALID_POSITION) when nothing is selected.
		return ((Spinner) findViewById(id)).getSelectedItemPosition();
	}

	protected void setSpinner(int id, int position) {
		((Spinner) findViewById(id)).setSelection(position);
	}

	protected void setTextViewString(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	protected void setTextViewString(int id, int stringResId) {
		((TextView) findViewById(id)).setText(stringResId);
	}

	/**
	 * Stores one boolean in the private preferences file prefsName.
	 */
	protected void saveBooleanProperty(String prefsName, String key, boolean value) {
		SharedPreferences.Editor e = getSharedPreferences(prefsName, MODE_PRIVATE).edit();
		e.putBoolean(key, value);
		// commit writes synchronously, so the value is stored once this method returns.
		e.commit();
	}

	/**
	 * True in landscape orientation.
	 */
	protected boolean isHorizontal() {
		// Portrait, square and undefined orientations all count as not horizontal.
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
