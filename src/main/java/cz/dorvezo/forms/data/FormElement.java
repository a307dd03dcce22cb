package cz.dorvezo.forms.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered key/value pairs. Duplicate keys are kept, and lookups return the first match.
 */
public class FormElement extends Value {
	public List<KeyValue> mAttrs = new  ArrayList<KeyValue> ();
	
	public void addKey(String k) { mAttrs.add(new KeyValue(k, null)); }
	/**
	 * Fills the value of the most recently added key. Calling it before any addKey throws.
	 */
	public void setValue(Value v) { mAttrs.get(mAttrs.size()-1).mValue = v; }

	/**
	 * Returns string array values or null if value cannot be returned as string array
	 */
	public List<String> getArrayStringValue(String key) {
		Value v=getValue(key);
		if (v == null) return null;
		if (v instanceof ArrayString) {
			return ((ArrayString)v).mElements;
		}
		return null;
	}
	
	/**
	 * Returns string value or null if value cannot be returned as string
	 */
	public String getStringValue(String key) {
		Value v=getValue(key);
		if (v == null) return null;
		if (v instanceof StringValue) {
			return ((StringValue)v).mString;
		}
		return null;
	}
	
	/**
	 * Returns boolean value or null if value cannot be returned as boolean
	 */
	public Boolean getBooleanValue(String key) {
		Value v=getValue(key);
		if (v == null) return null;
		// Only TrueValue and FalseValue count. A string such as "1" yields null.
		if (v instanceof TrueValue) return new Boolean(true);
		if (v instanceof FalseValue) return new Boolean(false);
		return null;
	}
	
	/**
	 * Returns boolean value or def if value cannot be returned as boolean
	 */
	public boolean getBooleanValueDefault(String key, boolean def) {
		Boolean b=getBooleanValue(key);
		return (b == null) ? def : b.booleanValue();
	}

	public Value getValue(String key) {
		// Linear scan in insertion order.
		for (int i = 0; i < mAttrs.size(); i++) {
			KeyValue kv = mAttrs.get(i);
			if (kv.mKey.equals(key)) return kv.mValue;
		}
		return null;
	}
}
