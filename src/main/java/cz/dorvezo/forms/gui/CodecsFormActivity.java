/*
 * Fills the priority lists with every codec the native layer reports, payload number as key and
 * display name as value at matching indexes; params is not consulted.
 */
package cz.dorvezo.forms.gui;

import cz.dorvezo.forms.data.FormElement;
import cz.dorvezo.jni.CodecInfo;
import cz.dorvezo.jni.JNI;

import java.util.List;

public class CodecsFormActivity extends FormActivityBase {
	protected void fillPriorityLists(List<String> possibleKeys, List<String> possibleValues, FormElement params) {
		CodecInfo[] codecs = JNI.getAllCodecs();

		possibleKeys.clear();
		possibleValues.clear();
		
		for (int i = 0; i < codecs.length; i++) {
			possibleKeys.add(codecs[i].mPayloadNumber);
			possibleValues.add(codecs[i].mDisplayName);
		}
	}
}
