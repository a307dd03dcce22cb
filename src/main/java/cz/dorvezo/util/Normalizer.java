/*
 * Strips combining accent marks from a string by decomposing it to NFD and then deleting the
 * marks.
 */
package cz.dorvezo.util;

import android.os.Build;

public final class Normalizer {
    private static final class Java {
        private static String normalize(String accented) {
            return java.text.Normalizer.normalize(accented, java.text.Normalizer.Form.NFD);
        }
    }
    
    private static final class Native {
    	static { System.loadLibrary("normalizer"); }
        private static native String normalize(String accented);
    }
    
    private static String normalize(String accented) {
    	// From Gingerbread on, java.text.Normalizer is used. Older platforms use the native
    	// library, and if loading or calling it throws, the input comes back undecomposed, so its
    	// accents remain.
    	if (Integer.parseInt(Build.VERSION.SDK)>=Build.VERSION_CODES.GINGERBREAD) {
    		return Java.normalize(accented);
    	} else {
    		try {
    			return Native.normalize(accented);
    		} catch (Throwable th) {
    			return accented;
    		}
    	}
    }

    public static String removeAccents(String accented) {
        // For example, "é" decomposes to "e" plus a combining acute accent, which the pattern
        // removes, leaving "e".
        return normalize(accented).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
