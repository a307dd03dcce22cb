/*
 * Drop-down bound to an XML tag that shows translated titles and reports the value at the same
 * index as the chosen title, so titles and values must be parallel lists.
 */
package cz.dorvezo.forms.gui;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import cz.dorvezo.util.Translator;

import java.util.List;

/**
 * FormSpinner extension
 */
public class FormSpinner extends Spinner implements FormElementGuiBase {
	private String mTag;
	private List<String> mTitles;
	private List<String> mValues;
	
	public FormSpinner(Context c, String tag, List<String> titles, List<String> values) {
		super(c);
		mTag = tag;
		this.mTitles = titles;
		this.mValues = values;
		
		String[] arrayTitles = new String[mTitles.size()];
		for (int i = 0; i < mTitles.size(); i++) {
			String title = mTitles.get(i);
			// Each title is first resolved through FormActivityBase.getString and then translated
			// before it goes into the adapter's array.
			arrayTitles[i] = Translator.translate(FormActivityBase.getString(title));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, arrayTitles);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.setAdapter(adapter);
	}


	public void validatorError() throws FormValidatorException { }
	public String getValue() { 
		int sel = this.getSelectedItemPosition();
		// Selecting position 2 returns mValues.get(2), so values must have at least as many
		// entries as titles.
		return mValues.get(sel);
	}
	public String getXmlTag() { return mTag; }

	public View getView() {
		return this;
	}
}
