/*
 * Callback that receives the registration notification built for the default account.
 */
package cz.dorvezo.jni;

public interface RegistrationListener {
    public void onRegistrationStateChanged(RegistrationNotification notification);
}
