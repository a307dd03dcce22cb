/*
 * Turns each account XML string returned by the native layer into a row of id, title,
 * incoming-disabled flag, default flag and GSM flag, and sorts the rows into the enabled or
 * disabled list by the account's disabled attribute.
 */
package cz.dorvezo.forms.data;

import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.jni.JNI;

import java.util.List;

public class ListData {
	public ListData(String id, boolean incomingDisabled, String title,
		boolean def, boolean gsm) {
		super();
		mId = id;
		mIncomingDisabled = incomingDisabled;
		mTitle = title;
		mDef = def;
		mGSM = gsm;
	}
	public String mId;
	public boolean mIncomingDisabled;
	public String mTitle;
	public boolean mDef;
	public boolean mGSM;
	
	/**
	 * Fills enabled and disabled accounts converting xml records to this class
	 * Clears given lists
	 * @param enabled
	 * @param disabled
	 */
	public static void fillLists(List<ListData> enabled, List<ListData> disabled) {
		enabled.clear();
		disabled.clear();
		String s[]=JNI.getAccounts();
		for (int i = 0; i < s.length; i++) {
			Account a = new Account(s[i]);
			Node n;
			String title = null;
			n=a.mMap.get("title");
			if (n != null) title = n.getBasicValue();
			// Accounts with no title element or no title value are shown as "???".
			if (title == null) title = "???";
			
			String incommingDisabledString = null;
			n = a.mMap.get("incomingDisabled");
			if (n != null) {
				incommingDisabledString = n.getBasicValue();
			}
			boolean incommingDisabled = false;
			if (incommingDisabledString != null) {
				// Any value other than "0", including "1" or an empty string, counts as disabled;
				// a missing element counts as enabled.
				incommingDisabled = !incommingDisabledString.equals("0");
			}

			String id = a.mId;
			String def = JNI.getDefaultAccountId();
			// An account is the default only when both ids are non-null and equal.
			boolean isDefault = (id != null && def != null) ? def.equals(id) : false; 
			
			ListData d = new ListData(a.mId, incommingDisabled, title, isDefault, a.isGsm());
			if (a.mDisabled) {
				disabled.add(d);
			} else {
				enabled.add(d);
			}
		}
	}
}
