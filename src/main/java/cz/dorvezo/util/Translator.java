/*
 * Reverse lookup over the generated R.string fields: a text equal to some src_X string is replaced
 * by the string X, resolved through the service's resources.
 */
package cz.dorvezo.util;

import android.content.Context;
import android.content.res.Resources;

import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.softphone.R;

import java.lang.reflect.Field;

/**
 * Localises the English texts of the plist forms. Each known text is a string src_X whose
 * translation is the string X.
 */
public class Translator {
	private static final String SOURCE_PREFIX = "src_";

	/**
	 * Returns the translation of s, or s itself when there is none or no service to read
	 * resources from.
	 */
	public static String translate(String s) {
		Context context = SoftphoneService.getInstance();
		if (context == null) return s;
		Resources res = context.getResources();
		// Every call scans all string fields by reflection; the first src_ string whose text
		// equals s wins.
		for (Field f : R.string.class.getFields()) {
			String name = f.getName();
			if (!name.startsWith(SOURCE_PREFIX)) continue;
			try {
				if (s.equals(res.getString(f.getInt(null)))) {
					// Dropping the prefix gives the name of the pair; for example, src_cancel
					// leads to cancel.
					int id = R.string.class.getField(name.substring(SOURCE_PREFIX.length())).getInt(null);
					return res.getString(id);
				}
			} catch (Exception e) {
				// A name without its pair or its resource is skipped.
			}
		}
		return s;
	}
}
