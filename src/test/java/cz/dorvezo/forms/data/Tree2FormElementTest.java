/*
 * Feeds one plist into Tree2FormElement.convertPlist and checks how odd content is read: comments,
 * a stray element and an empty second dict; an integer that is not a number; booleans; arrays of
 * scalars, of dicts, and empty arrays; a repeated key; and a final key without a value.
 */
package cz.dorvezo.forms.data;

import cz.dorvezo.AppTestCase;
import cz.dorvezo.ali.xml.Tree;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.*;

public class Tree2FormElementTest extends AppTestCase {
	@Test
	public void plistEdgeCases() {
		Tree t = new Tree();
		assertTrue(t.load("<plist>\n <dict>\n  <!-- c --><stray/>\n  <key>S</key> <string>a</string>\n  <key>N</key><integer>x</integer>\n"
				+ "  <key>F</key><false/><key>L</key><array><string>1</string><integer>2</integer></array>\n"
				+ "  <key>D</key><array><dict><key>k</key><string>v</string></dict><string>no</string></array>\n"
				+ "  <key>E</key><array/><key>S</key><string>b</string><key>last</key>\n </dict>\n <dict/>\n</plist>"));
		FormElement f = Tree2FormElement.convertPlist(t);
		assertEquals("a", f.getStringValue("S"));
		// An integer element whose text is not a number gives no value.
		assertNull(f.getValue("N"));
		assertEquals(Boolean.FALSE, f.getBooleanValue("F"));
		assertEquals(Arrays.asList("1", "2"), f.getArrayStringValue("L"));
		ArrayFormElement d = (ArrayFormElement)f.getValue("D");
		assertEquals("v", d.mElements.get(0).getStringValue("k"));
		// Only the dict in D's array becomes an element; the string beside it is dropped.
		assertEquals(1, d.mElements.size());
		assertTrue(f.getValue("E") instanceof ArrayFormElement);
		// Seven is the number of distinct key names (S, N, F, L, D, E, last), so the repeated S is
		// not counted twice, and the first S, "a", is the one kept.
		assertEquals(7, f.mAttrs.size());
	}
}
