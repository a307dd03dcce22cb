/*
 * Callback told which account reported voicemail.
 */
package cz.dorvezo.jni;

public interface VoiceMailListener {
    public void onVoiceMail(String accountId);
}
