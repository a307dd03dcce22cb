/*
 * Pairs a dict key with its parsed value in two public fields that the constructor fills.
 */
package cz.dorvezo.forms.data;

/**
 * One key of a plist dict with its value. The value may be null.
 */
public class KeyValue {
	public String mKey;
	public Value mValue;

	public KeyValue(String key, Value value) {
		mKey = key;
		mValue = value;
	}
}
