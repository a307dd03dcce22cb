package cz.dorvezo.forms.data;

import cz.dorvezo.AppTestCase;
import cz.dorvezo.ali.xml.Tree;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class Tree2FormElementTest extends AppTestCase {
	@Test
	public void plistEdgeCases() {
		Tree t = new Tree();
		assertTrue(t.load("<plist>\n <dict>\n  <!-- c --><stray/>\n  <key>S</key> <string>a</string>\n  <key>N</key><integer>x</integer>\n"
				+ "  <key>F</key><false/>\n  <key>T</key><true/>\n  <key>L</key><array><string>1</string><integer>2</integer></array>\n"
				+ "  <key>D</key><array><dict><key>k</key><string>v</string></dict><string>skipped</string></array>\n"
				+ "  <key>E</key><array/>\n  <key>S</key><string>second</string>\n  <key>last</key>\n </dict>\n <dict/>\n</plist>"));
		FormElement f = Tree2FormElement.convertPlist(t);
		assertEquals("a", f.getStringValue("S"));
		assertNull(f.getValue("N"));
		assertNull(f.getBooleanValue("F"));
		assertTrue(f.getBooleanValueDefault("T", false));
		assertEquals(Arrays.asList("1", "2"), f.getArrayStringValue("L"));
		ArrayFormElement d = (ArrayFormElement)f.getValue("D");
		assertEquals(1, d.mElements.size());
		assertEquals("v", d.mElements.get(0).getStringValue("k"));
		assertTrue(f.getValue("E") instanceof ArrayFormElement);
		assertEquals(8, f.mAttrs.size());
		// An account tree: the plist whose tag matches, or null.
		assertTrue(t.load("<p><plist tag=\"editaccount\"><dict><key>x</key><string>e</string></dict></plist>"
				+ "<plist tag=\"newaccount\"><dict><key>x</key><string>n</string></dict></plist></p>"));
		assertEquals("n", Tree2FormElement.convertAccount(t, "newaccount").getStringValue("x"));
		assertNull(Tree2FormElement.convertAccount(t, null));
	}
}
