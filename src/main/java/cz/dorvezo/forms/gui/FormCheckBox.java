/*
 * Check box bound to an XML tag that stores its state as "1" when checked and "0" otherwise.
 */
package cz.dorvezo.forms.gui;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

/**
 * Checkbox to represent xml element
 */
public class FormCheckBox extends CheckBox implements FormElementGuiBase {
	private String mTag;
	
	public static final String NO="0";
	public static final String YES="1";
	
	public FormCheckBox(Context context, String tag) { 
		super(context); 
		mTag = tag; 
	}
	
	public void validatorError() throws FormValidatorException { }
	
	/**
	 * Only exactly "1" checks the box; null, "0" or "true" leave it unchecked.
	 */
	public void setValue(String s) { setChecked((s != null && s.equals(YES))); }
	public String getValue() { return isChecked() ? YES : NO; }
	public String getXmlTag() { return mTag; }

	public View getView() {
		return this;
	}
}
