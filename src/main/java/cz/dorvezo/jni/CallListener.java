/*
 * Declares two callbacks: one for call state changes and one for incoming calls.
 */
package cz.dorvezo.jni;

public interface CallListener {
	void onCallStateChanged(String callId, int state);
	void onIncomingCall(String accountId, String callId);
}
