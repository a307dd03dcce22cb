/*
 * Collects parsed strings by appending each one to a public list that callers read directly.
 */
package cz.dorvezo.forms.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A plist array of strings, in document order.
 */
public class ArrayString extends Value {
	public List<String> mElements = new ArrayList<String>();

	public void add(String s) {
		mElements.add(s);
	}
}
