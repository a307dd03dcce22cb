// Stands in for the native engine libsoftphone-jni, which can't be had: the PreferenceKeys
// natives. Record-all and remember-route mirror the engine options kept by ShadowJNI; the volume
// boosts (1..8) are kept and saved there too.
package cz.dorvezo.stubs;

import cz.dorvezo.jni.PreferenceKeys;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PreferenceKeys.class)
public class ShadowPreferenceKeys {
	@Implementation
	public static boolean getRecordAllCalls() {
		return ShadowJNI.isOptionOn("recordAllCalls");
	}

	@Implementation
	public static boolean getRememberLastCallAudioRoute() {
		return ShadowJNI.isOptionOn("rememberLastCallAudioRoute");
	}

	@Implementation
	public static void setVolumeBoostMicrophone(int volumeBoostMicrophone) {
		ShadowJNI.setVolumeBoost(true, volumeBoostMicrophone);
	}

	@Implementation
	public static int getVolumeBoostMicrophone() {
		return ShadowJNI.sBoostMicrophone;
	}

	@Implementation
	public static void setVolumeBoostPlayback(int volumeBoostPlayback) {
		ShadowJNI.setVolumeBoost(false, volumeBoostPlayback);
	}

	@Implementation
	public static int getVolumeBoostPlayback() {
		return ShadowJNI.sBoostPlayback;
	}
}
