/*
 * Wraps a plist string's text in a public field set at construction.
 */
package cz.dorvezo.forms.data;

/**
 * Text of a plist string element.
 */
public class StringValue extends Value {
	public String mString;

	public StringValue(String s) {
		mString = s;
	}
}
