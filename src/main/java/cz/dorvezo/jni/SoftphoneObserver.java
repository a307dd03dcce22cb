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

/**
 * Routes native callbacks to the single listener of each kind and writes finished calls to the
 * system call log.
 */
public class SoftphoneObserver extends Observer {
    @Override
    public void onCallStateChanged(String callId, int newCallState) {
        CallData callData = CallData.getCallData();
        // callId must be non-null. The tracked call's data is cleared on the same end states that
        // Registration.standardCallCallback broadcasts.
        if (callData != null && callData.mCallId != null && callId.equals(CallData.getCallData().mCallId)) {
        	if (newCallState == 11 || newCallState == 9 || 
        			newCallState == 3 || newCallState == 7 ||
        			newCallState == 10 || newCallState == 5 || 
        			newCallState == 6 
        			) {
        		// The call screen may be gone (Home), so the audio route is put back here too.
        		callData.restoreAudio();
        		CallData.setCallData(null, false);
        	}
        }
        if (Settings.whitelabel && (newCallState == 8)) {
        	String defAccountId = JNI.getDefaultAccountId();
        	String account = JNI.getAccount(defAccountId);
        	Account akaAccount = new Account(account);
        	String username = Util.get(akaAccount.mMap, "username");
        	if (Shop.shouldWhitelablePostCall(username)) {
	        	// getContact must return a contact here; its mUsername is used without a check.
	        	Contact c = JNI.getContact(callId);
	        	JNI.postCall(username, c.mUsername);
	        	Shop.saveWhitelableUserCall(username);
	        }
        }
        // The call listener runs before the call log insert below.
        if (mCallListener != null) mCallListener.onCallStateChanged(callId, newCallState);
        // store the finished call in the system call log
        if(newCallState == 7 || newCallState == 11) {
        	CallHistoryRecord record = JNI.getCallRecord(callId);
        	if(record != null) {
        		ContentValues contentValues = new ContentValues();
        		contentValues.put(Calls.DATE, record.time);
        		contentValues.put(Calls.DURATION, record.duration);
        		contentValues.put(Calls.NUMBER, record.number);
				switch(record.direction) {
				case 1:
	        		// Direction 1 with result 2 is logged as missed. A direction other than 1 or 2
	        		// leaves Calls.TYPE unset.
	        		if(record.result == 2)
	        			contentValues.put(Calls.TYPE, Calls.MISSED_TYPE);
	        		else
	        			contentValues.put(Calls.TYPE, Calls.INCOMING_TYPE);
					break;
				case 2:
					contentValues.put(Calls.TYPE, Calls.OUTGOING_TYPE);
					break;
				}
    			SoftphoneService.getInstance().getContentResolver().insert(Calls.CONTENT_URI, contentValues);
        	}
        }
    }
    
    /**
     * With no enabled accounts, the given account and state are ignored and a "no provider" red
     * notification is returned.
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
            Account account2 = new Account(JNI.getAccount(accountId));
        	res.mAccountName = Util.get(account2.mMap, "title");
        	// Calling is allowed only in states 5 and 2.
        	res.mCanCall = (registrationState == 5 || registrationState == 2);
            // A missing title becomes empty so the contains() check below cannot hit null.
            if(res.mAccountName == null) res.mAccountName = "";
            String incomingDisabled = Util.get(account2.mMap, "incomingDisabled");
            // An absent value means incoming is enabled; any value other than "0" disables it.
            res.mIncomingDisabled = (incomingDisabled != null && !incomingDisabled.equals("0")); 
            // With incoming disabled, state 5 shows the same icons as 2.
            if(res.mIncomingDisabled) {
            	switch(registrationState) {
            	case -1:
            	case 1:
            	case 4:
            	case 6:
                	res.mDialerIconResource = R.drawable.conn_indicator_changing_out;
                	res.mTopBarIconResource = R.drawable.phoneyellow;
            		break;
            	case 2:
            	case 5:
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
	            case 1:
	            case 4:
	            case 6:
	            	res.mDialerIconResource = R.drawable.conn_indicator_changing_inout;
	            	res.mTopBarIconResource = R.drawable.phoneyellow2;
	                break;
	            case 2:
	            	res.mDialerIconResource = R.drawable.conn_indicator_out;
	            	res.mTopBarIconResource = R.drawable.phonegreen;
	                break;
	            case 5:
	            	res.mDialerIconResource = R.drawable.conn_indicator_inout;
	            	res.mTopBarIconResource = R.drawable.phonegreen2;
	                break;
	            default:
	            	res.mDialerIconResource = R.drawable.conn_indicator_err;
	            	res.mTopBarIconResource = R.drawable.phonered;
	            }
            }
        	// State -1 shows the "started" text instead of a state name.
        	res.mRegistrationName = (registrationState == -1 ?
        			context.getResources().getString(R.string.program_has_been_started).toString() : 
        			Observer.getRegistrationStateName(registrationState, context));
            if(res.mAccountName.contains("akr")) {
            	JNI.log3("RegState: " + res.mAccountName + " " + accountId + " " + res.mRegistrationName + " " + 
        				res.mDialerIconResource);
            }
    	}
    	return res;
    }
    
    static public RegistrationNotification createDefaultAccountNotification() {
    	String defAccountId = JNI.getDefaultAccountId();
    	int registrationState = JNI.getRegistrationState(defAccountId);
    	return createDefaultAccountNotification(defAccountId, registrationState);
    }
    
    /**
     * Returns null for any account except the default, so other accounts never notify.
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
      	if (Settings.whitelabel && (registrationState == 5)) {
    		String account = JNI.getAccount(accountId);
    		Account akaAccount = new Account(account);
    		String username = Util.get(akaAccount.mMap, "username");
    		if (Shop.shouldWhitelablePostRegistration(username)) {
	    		String host = Util.get(akaAccount.mMap, "host");
	    		// Falls back to proxy when host is absent; it may still be null.
	    		if (host == null)
	    			host = Util.get(akaAccount.mMap, "proxy");
	    		JNI.postRegistration(username, host);
	    		Shop.saveWhitelableUserRegistration(username);
	    	}
    		
        }
    	RegistrationNotification notification = createNotification(accountId, registrationState);
    	if(notification != null) {
    		Util.simpleNotify(SoftphoneService.getInstance(), notification);
            if (mRegistrationListener != null) mRegistrationListener.onRegistrationStateChanged(notification);
    	}
    }

    @Override
    public void onVoiceMail(String accountId) {
        if (mVoiceMailListener != null) mVoiceMailListener.onVoiceMail(accountId);
    }

    @Override
    public void onIncomingCall(String accountId,String phoneNumber) {
    	int count = JNI.getActiveCallCount();
    	// With more than one active call the new one is rejected, and the call listener is not
    	// told.
    	if(count > 1) {
    		JNI.log2("Rejecting incoming call, getActiveCallCount() = " + count + " > 1. ("  + 
    				accountId + "," + phoneNumber+ ")");
    		JNI.rejectIncomingCall(phoneNumber);
    	} else {
    		if (mCallListener != null) mCallListener.onIncomingCall(accountId, phoneNumber);
    	}
    }

    /**
     * Each setter replaces the single listener of its kind; null turns that callback off.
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
