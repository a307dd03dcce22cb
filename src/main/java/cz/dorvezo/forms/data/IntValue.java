/*
 * Wraps a plist integer, parsed once in the constructor into a public int field.
 */
package cz.dorvezo.forms.data;

/**
 * A plist integer element.
 */
public class IntValue extends Value {
	public int mInt;

	/**
	 * Throws NumberFormatException when the text is not a decimal integer.
	 */
	public IntValue(String s) {
		mInt = Integer.parseInt(s);
	}
}
