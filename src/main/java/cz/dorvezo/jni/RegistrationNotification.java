/*
 * Plain data holder for the default account's registration state, display name, icons and call
 * permissions.
 */
package cz.dorvezo.jni;

public class RegistrationNotification {
    public int mRegState;
    public String mAccountId;
    public String mAccountName;
    public int mProvidersCount;
    public String mRegistrationName;
    public int mDialerIconResource;
    public int mTopBarIconResource;
    public boolean mCanCall;
    public boolean mIncomingDisabled;
}
