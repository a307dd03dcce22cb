/*
 * Text field bound to an XML tag whose typed text is passed through the account management save
 * hook before it is returned as the value.
 */
package cz.dorvezo.forms.gui;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import cz.dorvezo.settings.Settings;

/**
 * Form EditText extension
 */
public class FormEditText extends EditText implements FormElementGuiBase {
	private String mTag;
	
	public FormEditText(Context c, String tag) {
		super(c);
		mTag = tag;
	}
	
	public void validatorError() throws FormValidatorException { }
	public String getValue() { return Settings.accountManagement.saveValue(mTag, getText().toString()); }
	public String getXmlTag() { return mTag; }

	public View getView() {
		return this;
	}
}
