/*
 * Parses one account's XML, keeping the root's id, type and disabled attributes in fields and
 * mapping each child's tag name to a Node built from that child's XML; static helpers write such a
 * map back as XML and merge two maps.
 */
package cz.dorvezo.forms.data;

import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.jni.JNI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Account as hash map
 */
public class Account {
	/**
	 * hash map to store values of accounts. 
	 * key contains name of xml tag
	 * value contains value 
	 */
	public HashMap<String, Node> mMap;
	
	public Account(String s) {
		Tree t=new Tree();
		// On a failed load only the input is logged, and mMap, mType and mId stay null.
		if (t.load(s)) {
			Map<String, String> a = t.getAttributes();
			String id = a.get("id");
			String disabled = a.get("disabled");
			mType = a.get("type");
			if (mType == null) mType = "";
			mDisabled = (disabled != null && disabled.equals("1"));
			mId = (id != null) ? id : "";
			
			mMap = new HashMap<String, Node>();
			List<Tree> l =t.getChildren();
			Iterator<Tree> i=l.iterator();
			while (i.hasNext()) {
				Tree c=i.next();
				// A repeated tag name overwrites the earlier child, so the last one wins.
				mMap.put(c.getName(),new Node(c.toString()));
			}
			
			t.delete();
		} else {
			JNI.log2("Account(String xml) error");
			JNI.log2(s);
		}
	}
	
	public String mType;
	public boolean mDisabled;
	public String mId;
	public boolean isGsm() {return mType.equals("gsm");}
	
	/**
	 * Generates .plist xml from given hash map
	 */
	public static String map2Xml(HashMap<String, Node> m) {
		StringBuffer s=new StringBuffer();
		// Output order follows HashMap iteration, not the order of the source XML.
		Iterator<String> i=m.keySet().iterator();
		
		while (i.hasNext()) {
			String k=i.next();
			Node n=m.get(k);
			s.append(n.getXmlValue());
			s.append('\n');
		}
		
		return new String(s);
	}
	
	/**
	 * Entries in from replace entries in goTo that have the same key.
	 */
	public static void add(HashMap<String, Node> goTo, HashMap<String, Node> from) {
		Iterator<String> i=from.keySet().iterator();
		while (i.hasNext()) {
			String k=i.next();
			goTo.put(k ,from.get(k));
		}
	}
	
	/**
	 * A missing node and a node without a basic value both give an empty string.
	 */
	public String getNotNull(String name) {
		Node n=mMap.get(name);
		if (n==null) return "";
		String r = n.getBasicValue();
		if (r==null) return "";
		return r;
	}
}
