/*
 * Holds a title, username and domain; JNI.getContact returns one for a call.
 */
package cz.dorvezo.jni;

public class Contact {
	public String mTitle;
	public String mUsername;
	public String mDomain;

	public Contact(String title, String username, String domain) {
		mTitle = title;
		mUsername = username;
		mDomain = domain;
	}
}
