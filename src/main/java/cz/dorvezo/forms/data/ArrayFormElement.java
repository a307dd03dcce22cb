/*
 * Collects parsed dict elements by appending each one to a public list that callers read directly.
 */
package cz.dorvezo.forms.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A plist array of dicts, in document order. Null entries are kept.
 */
public class ArrayFormElement extends Value {
	public List<FormElement> mElements = new ArrayList<FormElement>();

	public void add(FormElement e) {
		mElements.add(e);
	}
}
