package cz.dorvezo.forms.gui;

import android.view.View;

/**
 * A form widget bound to one account key.
 */
public interface FormElementGuiBase {
	/**
	 * Value saved under the key.
	 */
	public String getValue();

	/**
	 * The account key (plist Key) of this widget.
	 */
	public String getXmlTag();

	/**
	 * The widget itself.
	 */
	public View getView();
}
