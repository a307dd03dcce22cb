/*
 * A TextView that takes its text colour from the form_text colour resource when it is constructed;
 * everything else keeps TextView's defaults.
 */
package cz.dorvezo.forms.gui;

import android.content.Context;
import android.widget.TextView;

import cz.dorvezo.softphone.R;

/**
 * Label of a form row, in the form text colour.
 */
public class FormTextView extends TextView {
	public FormTextView(Context context) {
		super(context);
		setTextColor(context.getResources().getColor(R.color.form_text));
	}
}
