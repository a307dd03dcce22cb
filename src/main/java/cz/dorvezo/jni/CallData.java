/*
 * Holds the state of one call and the audio settings captured before it, plus a current record and
 * a previous record kept in static fields. getInstance reads the audio mode and speaker state
 * before the call changes them, so that restoreAudio can put them back. setCallData, getCallData
 * and getCallDataAcceptOld are synchronized on the class, so the two static slots always change
 * together.
 */
package cz.dorvezo.jni;

import android.content.Context;

import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.util.BlueToothUtil22;

import java.io.Serializable;
import java.util.Calendar;

public class CallData implements Serializable {
	/**
	 * Values for mLockState; every new instance starts at LOCK_DEFAULT.
	 */
	public static final int LOCK_DEFAULT = 0;
	public static final int LOCK_EXPLICIT_YES = 1;
	public static final int LOCK_EXPLICIT_NO = 2;
	
	private static final long serialVersionUID = 6636427805996237702L;
	private static CallData callData = null;
	private static CallData oldCallData = null;
    public String mCallId;
    public String mNumber;
    public String mAccountId;
    public String mAccountTitle;
    public boolean mOutGoing;
    public boolean mRecording;
    public boolean mHolding;
    public boolean mMuted;
    public boolean mSpeaker;
    public long mRecordedTimeMs;
    /**
     * Set to the creation time, while mRecordedTimeMs starts at zero.
     */
    public long mRecordedTimeStampMs;
    public int mOldMode;
    public boolean mOldSpeakerPhone;
    public int mLockState;
    public boolean mBluetooth;
    
    protected CallData(String accountId, String accountTitle, String number, String callId, boolean outGoing,
    		boolean recording, boolean holding, boolean muted, boolean speaker, int oldMode, boolean oldSpeakerPhone) {
		mAccountId = accountId;
		mAccountTitle = accountTitle;
		mNumber = number;
		mCallId = callId;
		mOutGoing = outGoing;
		mRecording = recording;
		mHolding = holding;
		mMuted = muted;
		mSpeaker = speaker;
		mRecordedTimeMs = 0;
		mRecordedTimeStampMs = Calendar.getInstance().getTimeInMillis();
		mOldMode = oldMode;
		mOldSpeakerPhone = oldSpeakerPhone;
		mLockState = LOCK_DEFAULT;
		mBluetooth = false;
	}
    
    public static CallData getInstance(Context context, String accountId, String accountTitle, String number, String callId, boolean outGoing) {
    	int oldMode = SoftphoneService.audioManagerGlobal.getMode();
    	boolean oldSpeakerPhone = SoftphoneService.audioManagerGlobal.isSpeakerphoneOn();
    	// The saved route turns the speaker on only when the remember-last-route option is also
    	// on. Recording follows the record-all-calls option, and hold and mute start false.
    	boolean lastAudioRoute = context.getSharedPreferences("CALL_PROPERTIES", Context.MODE_PRIVATE).getBoolean("PROPERTY_AUDIO_ROUTE", false) && 
    			PreferenceKeys.getRememberLastCallAudioRoute();
    	return new CallData(accountId, accountTitle, number, callId, outGoing, PreferenceKeys.getRecordAllCalls(), false, false, lastAudioRoute, oldMode, oldSpeakerPhone);
	}
    
    /**
     * Puts back the audio mode and the speaker or Bluetooth route from before the call.
     */
    public void restoreAudio() {
		SoftphoneService.audioManagerGlobal.setMode(mOldMode);
		// mBluetooth is cleared after SCO is stopped, so a second restoreAudio call takes the
		// speakerphone branch instead.
		if (mBluetooth) {
			BlueToothUtil22.stopBluetoothSco(mOldSpeakerPhone);
			mBluetooth = false;
		} else {
			SoftphoneService.setSpeakerphoneOn(mOldSpeakerPhone);
		}
    }
    
    public static synchronized CallData getCallData() {
    	return callData;
    }
    
    public static synchronized CallData getCallDataAcceptOld() {
    	if (callData == null) {
    		return oldCallData;
    	}
    	return callData;
    }
    
    /**
     * With done false, a non-null current record moves to oldCallData first: with A current,
     * setCallData(null, false) leaves A as the old record, and getCallDataAcceptOld still returns
     * A. With done true, the old slot is cleared too.
     */
    public static synchronized void setCallData(CallData callData, boolean done) {
    	if (done) {
    		CallData.oldCallData = null;
    	} else {
    		if (CallData.callData != null) {
    			CallData.oldCallData = CallData.callData;
    		}
    	}
    	CallData.callData = callData;
	}
}
