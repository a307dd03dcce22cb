// Stands in for the native engine libsoftphone-jni, which can't be had: there is no thread
// storage or environment to set up, and no C functions for cThraed to call.
package cz.dorvezo.stubs;

import cz.dorvezo.ali.AndroidUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidUtil.class)
public class ShadowAndroidUtil {
	@Implementation
	protected static void initAliEnviroment() {
	}

	@Implementation
	protected static void initAliThreadStorage() {
	}

	@Implementation
	protected static void cThraed(long c_function, long c_ptr) {
	}
}
