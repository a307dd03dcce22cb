/*
 * Receives native softphone events and turns them into app effects. When the call held in CallData
 * ends, it restores audio and clears CallData, optionally posts whitelabel call data, forwards the
 * event to the call listener, and writes missed or terminated calls into the Android call log.
 * Registration changes produce a RegistrationNotification only for the default account; it is
 * shown through Util.simpleNotify and then passed to the registration listener. An incoming call
 * is rejected when more than one call is active, and otherwise forwarded. Each of the three
 * listener slots holds a single listener, and its setter replaces it.
 */
package cz.dorvezo.jni;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog.Calls;

import cz.dorvezo.forms.data.Account;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.shop.Shop;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Util;

public class SoftphoneObserver extends Observer {
    @Override
    public void onCallStateChanged(String callId, int newCallState) {
        CallData callData = CallData.getCallData();
        // Only the call currently held in CallData is cleaned up; events for other call ids skip
        // this block.
        if (callData != null && callData.mCallId != null && callId.equals(CallData.getCallData().mCallId)) {
        	if (newCallState == CALL_STATE_TERMINATED || newCallState == CALL_STATE_ERROR || 
        			newCallState == CALL_STATE_BUSY || newCallState == CALL_STATE_INCOMMING_MISSED ||
        			newCallState == CALL_STATE_UNAUTHORIZED || newCallState == CALL_STATE_INCOMMING_IGNORED || 
        			newCallState == CALL_STATE_INCOMMING_REJECTED 
        			) {
        		// The call screen may be gone (Home), so the audio route is put back here too.
        		callData.restoreAudio();
        		// CallData is cleared before mCallListener runs below, so that listener already
        		// finds no CallData for the ended call.
        		CallData.setCallData(null, false);
        	}
        }
        // Whitelabel posting uses the default account's username, not the call's account; Shop
        // decides whether to post and then records that it did.
        if (Settings.whitelabel && (newCallState == CALL_STATE_ESTABLISHED)) {
        	String defAccountId = JNI.getDefaultAccountId();
        	Account account = new Account(JNI.getAccount(defAccountId));
        	String username = Util.get(account.mMap, "username");
        	if (Shop.shouldWhitelablePostCall(username)) {
	        	Contact c = JNI.getContact(callId);
	        	JNI.postCall(username, c.mUsername);
	        	Shop.saveWhitelableUserCall(username);
	        }
        }
        // The listener is notified after the cleanup and the whitelabel post, and before the
        // call-log insert.
        if (mCallListener != null) mCallListener.onCallStateChanged(callId, newCallState);
        // store the finished call in the system call log
        if(newCallState == CALL_STATE_INCOMMING_MISSED || newCallState == CALL_STATE_TERMINATED) {
        	// No record means nothing is written to the call log.
        	CallHistoryRecord record = JNI.getCallRecord(callId);
        	if(record != null) {
        		ContentValues contentValues = new ContentValues();
        		contentValues.put(Calls.DATE, record.time);
        		contentValues.put(Calls.DURATION, record.duration);
        		contentValues.put(Calls.NUMBER, record.number);
				// A direction other than these two leaves Calls.TYPE unset.
				switch(record.direction) {
				case CallHistoryRecord.DIRECTION_INCOMING:
	        		if(record.result == CallHistoryRecord.RESULT_MISSED)
	        			contentValues.put(Calls.TYPE, Calls.MISSED_TYPE);
	        		else
	        			contentValues.put(Calls.TYPE, Calls.INCOMING_TYPE);
					break;
				case CallHistoryRecord.DIRECTION_OUTGOING:
					contentValues.put(Calls.TYPE, Calls.OUTGOING_TYPE);
					break;
				}
    			// This needs a running SoftphoneService instance for its content resolver.
    			SoftphoneService.getInstance().getContentResolver().insert(Calls.CONTENT_URI, contentValues);
        	}
        }
    }
    
    /**
     * Builds the notification for a given account and state; -1 is treated like a state in
     * progress and shown with the program-started text. With zero enabled accounts the result is
     * fixed: the no-provider name, red icons, no calling, and mIncomingDisabled left false.
     */
    static public RegistrationNotification createDefaultAccountNotification(String accountId, int registrationState) {
    	Context context = SoftphoneService.getInstance();
    	RegistrationNotification res = new RegistrationNotification();
    	res.mAccountId = accountId;
    	res.mRegState = registrationState;
    	res.mProvidersCount = JNI.getEnabledAccounts().length;
    	if(res.mProvidersCount == 0) {
        	res.mAccountName = context.getString(R.string.no_provider);
        	res.mCanCall = false;
        	res.mDialerIconResource = R.drawable.conn_indicator_err;
        	res.mRegistrationName = res.mAccountName;
        	res.mTopBarIconResource = R.drawable.phonered;
    	} else {
            Account account = new Account(JNI.getAccount(accountId));
        	res.mAccountName = Util.get(account.mMap, "title");
        	// Calling is allowed in both the registered and the not-registered state; every other
        	// state blocks it.
        	res.mCanCall = (registrationState == REGISTRATION_STATE_REGISTERED || registrationState == REGISTRATION_STATE_NOT_REGISTERED);
            if(res.mAccountName == null) res.mAccountName = "";
            String incomingDisabled = Util.get(account.mMap, "incomingDisabled");
            // Any stored value other than "0" disables incoming calls: "1" gives true, "0" or a
            // missing key gives false.
            res.mIncomingDisabled = (incomingDisabled != null && !incomingDisabled.equals("0")); 
            // With incoming disabled, registered and not-registered share the out/green icons. The
            // branch below gives registered its own inout/green2 pair.
            if(res.mIncomingDisabled) {
            	switch(registrationState) {
            	case -1:
            	case REGISTRATION_STATE_DISCOVERING:
            	case REGISTRATION_STATE_REGISTERIG:
            	case REGISTRATION_STATE_UNREGISTERIG:
                	res.mDialerIconResource = R.drawable.conn_indicator_changing_out;
                	res.mTopBarIconResource = R.drawable.phoneyellow;
            		break;
            	case REGISTRATION_STATE_NOT_REGISTERED:
            	case REGISTRATION_STATE_REGISTERED:
                	res.mDialerIconResource = R.drawable.conn_indicator_out;
                	res.mTopBarIconResource = R.drawable.phonegreen;
            		break;
                default:
                	res.mDialerIconResource = R.drawable.conn_indicator_err;
                	res.mTopBarIconResource = R.drawable.phonered;
                }
            } else {
	            switch(registrationState) {
	            case -1:
	            case REGISTRATION_STATE_DISCOVERING:
	            case REGISTRATION_STATE_REGISTERIG:
	            case REGISTRATION_STATE_UNREGISTERIG:
	            	res.mDialerIconResource = R.drawable.conn_indicator_changing_inout;
	            	res.mTopBarIconResource = R.drawable.phoneyellow2;
	                break;
	            case REGISTRATION_STATE_NOT_REGISTERED:
	            	res.mDialerIconResource = R.drawable.conn_indicator_out;
	            	res.mTopBarIconResource = R.drawable.phonegreen;
	                break;
	            case REGISTRATION_STATE_REGISTERED:
	            	res.mDialerIconResource = R.drawable.conn_indicator_inout;
	            	res.mTopBarIconResource = R.drawable.phonegreen2;
	                break;
	            default:
	            	res.mDialerIconResource = R.drawable.conn_indicator_err;
	            	res.mTopBarIconResource = R.drawable.phonered;
	            }
            }
        	res.mRegistrationName = (registrationState == -1 ?
        			context.getResources().getString(R.string.program_has_been_started).toString() : 
        			Observer.getRegistrationStateName(registrationState, context));
            // Registration state is logged only for account names containing this substring.
            if(res.mAccountName.contains("akr")) {
            	JNI.log3("RegState: " + res.mAccountName + " " + accountId + " " + res.mRegistrationName + " " + 
        				res.mDialerIconResource);
            }
    	}
    	return res;
    }
    
    /**
     * Looks up the default account and its current registration state, then builds the
     * notification for them.
     */
    static public RegistrationNotification createDefaultAccountNotification() {
    	String defAccountId = JNI.getDefaultAccountId();
    	int registrationState = JNI.getRegistrationState(defAccountId);
    	return createDefaultAccountNotification(defAccountId, registrationState);
    }
    
    /**
     * Returns null for any account other than the default one, and the caller then ignores the
     * event.
     */
    static private RegistrationNotification createNotification(String accountId, int registrationState) {
    	RegistrationNotification res = null;
    	String defAccountId = JNI.getDefaultAccountId();
        if(defAccountId != null && defAccountId.equals(accountId)) {
        	res = createDefaultAccountNotification(accountId, registrationState);
        }
		return res;
    }

    @Override
    public void onRegistrationStateChanged(String accountId, int registrationState) {
      	// On registration, the whitelabel post uses the reporting account, and the host falls back
      	// to the proxy value when there is no host.
      	if (Settings.whitelabel && (registrationState == REGISTRATION_STATE_REGISTERED)) {
    		Account account = new Account(JNI.getAccount(accountId));
    		String username = Util.get(account.mMap, "username");
    		if (Shop.shouldWhitelablePostRegistration(username)) {
	    		String host = Util.get(account.mMap, "host");
	    		if (host == null)
	    			host = Util.get(account.mMap, "proxy");
	    		JNI.postRegistration(username, host);
	    		Shop.saveWhitelableUserRegistration(username);
	    	}
    		
        }
    	RegistrationNotification notification = createNotification(accountId, registrationState);
    	if(notification != null) {
    		// The notification is shown first and then handed to the listener.
    		Util.simpleNotify(SoftphoneService.getInstance(), notification);
            if (mRegistrationListener != null) mRegistrationListener.onRegistrationStateChanged(notification);
    	}
    }

    @Override
    public void onVoiceMail(String accountId) {
        if (mVoiceMailListener != null) mVoiceMailListener.onVoiceMail(accountId);
    }

    @Override
    public void onIncomingCall(String accountId,String callId) {
    	// With a count of 2 or more the call is rejected and the listener is never told; with 0 or
    	// 1 it is forwarded.
    	int count = JNI.getActiveCallCount();
    	if(count > 1) {
    		JNI.log2("Rejecting incoming call, getActiveCallCount() = " + count + " > 1. ("  + 
    				accountId + "," + callId+ ")");
    		JNI.rejectIncomingCall(callId);
    	} else {
    		if (mCallListener != null) mCallListener.onIncomingCall(accountId, callId);
    	}
    }

    /**
     * Each setter replaces the single listener in its slot; passing null stops forwarding, because
     * every use checks for null.
     */
    public void setOnVoiceMailListener(VoiceMailListener listener) {
        mVoiceMailListener = listener;
    }

    public void setOnCallListener(CallListener listener) {
        mCallListener = listener;
    }

    public void setOnRegistrationListener(RegistrationListener listener) {
        mRegistrationListener = listener;
    }

    private VoiceMailListener mVoiceMailListener;

    private CallListener mCallListener;

    private RegistrationListener mRegistrationListener;
}
