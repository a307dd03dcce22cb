/*
 * Base class for receivers of softphone events. It defines the numeric call and registration
 * states and helpers that map each state to a localized name. Subclasses must handle registration,
 * call state and voicemail events, and incoming calls are rejected unless onIncomingCall is
 * overridden.
 */
package cz.dorvezo.jni;

import android.content.Context;

import cz.dorvezo.softphone.R;

public abstract class Observer
{
	// call state		
	public final static int CALL_STATE_UNKNOWN = 0;
	public final static int CALL_STATE_TRYING = 1;
	
	public final static int CALL_STATE_RINGING = 2;
	public final static int CALL_STATE_BUSY = 3;
	public final static int CALL_STATE_INCOMMING_RINGING = 4;
	public final static int CALL_STATE_INCOMMING_IGNORED = 5;
	public final static int CALL_STATE_INCOMMING_REJECTED = 6;
	public final static int CALL_STATE_INCOMMING_MISSED = 7;
	public final static int CALL_STATE_ESTABLISHED = 8;
	public final static int CALL_STATE_ERROR = 9;
	public final static int CALL_STATE_UNAUTHORIZED = 10;
	public final static int CALL_STATE_TERMINATED = 11;

	/**
	 * Registration states run from 0 to 8, matched one to one by getRegistrationStateName.
	 */
	public final static int REGISTRATION_STATE_NONE = 0;
	public final static int REGISTRATION_STATE_DISCOVERING = 1;
	public final static int REGISTRATION_STATE_NOT_REGISTERED = 2;
	public final static int REGISTRATION_STATE_PUSH_HANDSHAKE = 3;
	public final static int REGISTRATION_STATE_REGISTERIG = 4;
	public final static int REGISTRATION_STATE_REGISTERED = 5;
	public final static int REGISTRATION_STATE_UNREGISTERIG = 6;
	public final static int REGISTRATION_STATE_UNATHORIZED = 7;
	public final static int REGISTRATION_STATE_ERROR = 8;
	
	/**
	 * Maps a registration state to its string resource. Any value outside 0 to 8 returns "?"
	 * before the context is used.
	 */
	public static String getRegistrationStateName(int registrationState, Context context) {		
		int resIdentifier = -1;
		switch (registrationState) {
		case REGISTRATION_STATE_NONE:
			resIdentifier = R.string.reg_state_unknown;
			break;

		case REGISTRATION_STATE_DISCOVERING:
			resIdentifier = R.string.reg_state_discovering;
			break;

		case REGISTRATION_STATE_NOT_REGISTERED:			
			resIdentifier = R.string.reg_state_not_registered;
			break;

		case REGISTRATION_STATE_PUSH_HANDSHAKE:
			resIdentifier = R.string.reg_state_push_handshake;
			break;

		case REGISTRATION_STATE_REGISTERIG:
			resIdentifier = R.string.reg_state_registering;
			break;

		case REGISTRATION_STATE_REGISTERED:
			resIdentifier = R.string.reg_state_registered;
			break;

		case REGISTRATION_STATE_UNREGISTERIG:
			resIdentifier = R.string.reg_state_unregistering;
			break;

		case REGISTRATION_STATE_UNATHORIZED:
			resIdentifier = R.string.reg_state_unauthorized;
			break;

		case REGISTRATION_STATE_ERROR:
			resIdentifier = R.string.reg_state_error;
			break;

		default:			
			return "?";
		}
		
		return context.getResources().getString(resIdentifier).toString();
	}
	
	/**
	 * Maps a call state to its string resource, returning "?" for any value outside 0 to 11 before
	 * the context is used.
	 */
	public static String getCallStateName(int callState, Context context) {
		int resIdentifier = -1;
		switch (callState) {
		case CALL_STATE_UNKNOWN:
			resIdentifier = R.string.state_unknown;
			break;

		case CALL_STATE_TRYING:
			resIdentifier = R.string.state_trying;
			break;

		case CALL_STATE_RINGING:
			resIdentifier = R.string.state_ringing;
			break;
			
		case CALL_STATE_BUSY:
			resIdentifier = R.string.state_busy;
			break;
			
		// Incoming ringing reuses the outgoing ringing label, so both show the same text.
		case CALL_STATE_INCOMMING_RINGING:
			resIdentifier = R.string.state_ringing;
			break;
			
		case CALL_STATE_INCOMMING_IGNORED:
			resIdentifier = R.string.state_incoming_ignored;
			break;
			
		case CALL_STATE_INCOMMING_REJECTED:
			resIdentifier = R.string.state_incoming_rejected;
			break;
			
		case CALL_STATE_INCOMMING_MISSED:
			resIdentifier = R.string.state_incoming_missed;
			break;
			
		case CALL_STATE_ESTABLISHED:
			resIdentifier = R.string.state_established;
			break;
			
		case CALL_STATE_ERROR:
			resIdentifier = R.string.state_error;
			break;
			
		case CALL_STATE_UNAUTHORIZED:
			resIdentifier = R.string.state_unauthorized;
			break;
			
		case CALL_STATE_TERMINATED:
			resIdentifier = R.string.state_terminate;
			break;
			
		default:
			return "?";
		}
		
		return context.getResources().getString(resIdentifier).toString();		
	}
	
	/**
	 * Each subclass must handle these events; state carries one of the constants above, which the
	 * name helpers turn into text.
	 */
	public abstract void onRegistrationStateChanged(String accountId, int state);
	public abstract void onCallStateChanged(String callId, int state);
		
	public abstract void onVoiceMail(String accountId);
		
	/**
	 * The default rejects every incoming call through JNI.rejectIncomingCall; a subclass that
	 * wants to answer must override this.
	 */
	public void onIncomingCall(String accountId, String callId)
	{
		JNI.rejectIncomingCall(callId);
	}
}
