package cz.dorvezo.forms.data;

import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.jni.JNI;

import java.util.Iterator;
import java.util.List;

/**
 * Converts values from tree to FormElement based data
 */
public class Tree2FormElement {
	/**
	 * Returns null if the root does not convert to a FormElement. The cast failure is logged.
	 */
	public static FormElement convertPlist(Tree tree) {
		FormElement r=null;
		try {
			r=(FormElement)convertRecursive(tree);
		} catch (ClassCastException e) {
			JNI.log2("Tree2FormElement " + e.toString());
		}
		return r;
	}
	
	/**
	 * Converts parsed XML of an account to FormElement
	 * @param t XML parsed
	 * @param expect Attribute "tag" of <plist> tag
	 * @return FormElement of the matching plist or null
	 */
	public static FormElement convertAccount(Tree t, String expect) {
		if (t == null) return null;
		// Picks the first plist child whose tag attribute equals expect. Returns null if there is
		// none.
		Tree accountTree=t.getFirstChildWithAttribute("plist", "tag", expect);
		if (accountTree == null) return null;
		return convertPlist(accountTree);
	}
	
	/**
	 * Tags other than those tested here convert to null.
	 */
	private static Value convertRecursive(Tree tree) {
		String s=tree.getName();
		if (s.equals("plist")) return convertRecursivePlist(tree);
		if (s.equals("array")) return convertRecursiveArray(tree);
		if (s.equals("dict")) return convertRecursiveDict(tree);
		if (s.equals("string")) return new StringValue(tree.getData());
		if (s.equals("true")) return new TrueValue();
		if (s.equals("false")) return new FalseValue();
		if (s.equals("integer")) 
			try {
				// A malformed integer is logged and converts to null.
				return new IntValue(tree.getData());
			} catch (NumberFormatException e) {
				JNI.log2("Tree2FormElement " + e.toString());
				return null;
			}
		
		return null;
	}
	
	private static FormElement convertRecursiveDict(Tree tree) {
		FormElement r=new FormElement();
		
		Iterator<Tree> i = tree.getChildren().iterator();
		while (i.hasNext()) {
			Tree k = i.next();
			// A trailing child with no following value is dropped.
			if (!i.hasNext()) break;
			// A non-key element is skipped, and the next child is tried as a key.
			if (!k.getName().equals("key")) continue;
			String key=k.getData();
			Tree value = i.next();
			Value v = convertRecursive(value);
			// A null conversion is still stored, so the key exists with a null value.
			r.addKey(key);
			r.setValue(v);
		}
		
		return r;
	}
	
	/**
	 * Converts array either to string array (if first item is string) or to array of form elements
	 */
	private static Value convertRecursiveArray(Tree tree) {
		String s;
		List<Tree> l=tree.getChildren();
		Iterator<Tree> i = l.iterator();
		
		
		
		// Only the first child decides the array type. An empty array becomes a form-element
		// array.
		if (l.isEmpty() || !l.get(0).getName().equals("string")) {
			ArrayFormElement r=new ArrayFormElement();
			
			while (i.hasNext()) {
				Tree d = i.next();
				try {
					// A null result is cast without error and added as null. Non-dict results are
					// logged and skipped.
					FormElement c=(FormElement)convertRecursive(d);
					r.add(c);
				} catch (ClassCastException e) {
					JNI.log2(e.toString());
				}
			}
			return r;
		} 
		
		ArrayString r = new ArrayString();
		while (i.hasNext()) {
			Tree d = i.next();
			// Later children are read as string data whatever their tag.
			s=d.getData();
			r.add(s);
		}
		return r;
	}
	
	
	
	private static FormElement convertRecursivePlist(Tree tree) {
		// Only the first dict inside the plist is converted.
		Tree dict = tree.getFirstChild("dict");
		return convertRecursiveDict(dict);
	}
}
