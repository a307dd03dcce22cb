/*
 * Declares one native login call that takes two string keys.
 */
package cz.dorvezo.jni;

public class JNI_Vumber {
	public native static void login(String key1, String key2);
}
