/*
 * Exposes native call and volume preferences and a default for normalModeFixDefault based on the
 * device model.
 */
package cz.dorvezo.jni;

import android.os.Build;

public class PreferenceKeys {
	/**
	 * Entries are matched as case-sensitive substrings of Build.MODEL.
	 */
	static String[] microphoneTroublePhones = {
		"MB501",
		"Droid",
		"Milestone",
		"MB300",
		"ME600",
		"XT701",
		"MB200",
		"SAMSUNG",
		"SPH-",
		"SGH-",
		"GT-",
	};
	
	public static native boolean getRecordAllCalls();
	public static native boolean getRememberLastCallAudioRoute();
	public native static void setVolumeBoostMicrophone(int volumeBoostMicrophone);
	public native static int getVolumeBoostMicrophone();
	public native static void setVolumeBoostPlayback(int volumeBoostPlayback);
	public native static int getVolumeBoostPlayback();
	
	public static boolean normalModeFixDefault() {
		JNI.log3("normalModeFixDefault() - JAVA");
		// Below API level Eclair the result is false; from Eclair on, it is true as soon as any
		// listed entry occurs in the model.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
			String model = Build.MODEL;
			for (int i = 0; i < microphoneTroublePhones.length; ++i) {
				if (model.contains(microphoneTroublePhones[i])) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
}
