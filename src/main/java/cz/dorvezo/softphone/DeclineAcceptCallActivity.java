package cz.dorvezo.softphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import cz.dorvezo.forms.data.Account;
import cz.dorvezo.jni.CallData;
import cz.dorvezo.jni.CallListener;
import cz.dorvezo.jni.Contact;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.Observer;
import cz.dorvezo.jni.PreferenceKeys;
import cz.dorvezo.jni.Registration;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

/**
 * Called when user currently does not call and incomming
 * call appears. User can decline of accept the call.
 */
public class DeclineAcceptCallActivity extends SoftphoneActivity {

	/**
	 * Intent constatnt for call ID
	 */
	public static final String INTENT_CALL_ID = "INTENT_EXTRA_NUMBER";

	/**
	 * Intent constant for account ID
	 */
	public static final String INTENT_EXTRA_ACCOUNT = "INTENT_EXTRA_ACCOUNT";

	/** Call ID getted passed to this activity. */
	String mCallId;
	
	/** Caller ID. */
	String mNumber = "";
	
	/**
	 * If the CallActivity was started, we should not set normal mode on pause.
	 */
	boolean mDoNotChangeMode = false; 

	@Override
	protected void onPause() {
		// The speakerphone is turned off on leave unless the answer button has already handed the
		// call to CallActivity, which then keeps the audio route as it is.
		if( !mDoNotChangeMode )
			SoftphoneService.setSpeakerphoneOn( false );
		
		if( PreferenceKeys.normalModeFixDefault() )
			JNI.samsungBugAudioChanged();
		

		// This pairs with Util.simpleWakeUp() in onResume, so the screen can sleep again once the
		// dialog is not in front.
		Util.makeSleepPossible();

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Util.simpleWakeUp();
		
		// The speakerphone is on while the call rings here, and onPause turns it off again.
		SoftphoneService.setSpeakerphoneOn( true );		
		
		if( PreferenceKeys.normalModeFixDefault() )
			JNI.samsungBugAudioChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams wmlp = getWindow().getAttributes();

		// Wrap content in both directions, show as a system alert
		// window with no token.
		wmlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wmlp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		wmlp.token = null;
		
		getWindow().setAttributes( wmlp );

		// Dim whatever is behind this window.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );

		// requestWindowFeature must come before setContentView, or Android throws because content
		// was already added.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.decline_answer_call );

		// The starting intent must carry both extras, because getExtras() returns null for an
		// intent without any.
		Bundle b = getIntent().getExtras();
		
		String account = JNI.getAccount( b.getString( INTENT_EXTRA_ACCOUNT ) );
		Account a = new Account( account );
		setTextViewString( R.id.decline_answer_account, Util.get( a.mMap, "title" ) );
		
		mCallId = b.getString( INTENT_CALL_ID );
		Contact c = JNI.getContact( mCallId );
		// With no contact or no username, the number shown stays the empty string.
		if( c != null && c.mUsername != null )
			mNumber = c.mUsername;
		setTextViewString( R.id.decline_answer_number, mNumber );
		
		Button decline = (Button)findViewById( R.id.decline_answer_decline );
		decline.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				JNI.rejectIncomingCall( mCallId );
				Registration.setStandardCallListener();
				finish();
			}
		});
		
		Button answer = (Button)findViewById( R.id.decline_answer_answer );
		answer.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				JNI.log2( "DeclineAcceptActivity - accepting call in the gui" );
				CallData data = JNI.answerIncomingCallDefaultCodecsSet( mCallId, DeclineAcceptCallActivity.this, mNumber );
				// A null result only closes the dialog, and CallActivity is not started.
				if( data == null )
				{
					JNI.log2( "JNI.answerIncomingCallDefaultCodecsSet returns null" );
					Registration.setStandardCallListener();
					finish();
				}
				else{
					// This is set before finish() so the onPause that follows leaves the speakerphone
					// alone for CallActivity.
					mDoNotChangeMode = true;
					CallData.setCallData( data, true );
					startActivity( new Intent( DeclineAcceptCallActivity.this, CallActivity.class ));
					finish();
				}
			}
		});

		JNI.notifyIncomingRinging( mCallId );

		// This replaces any call listener on the shared observer. While the dialog is up, every
		// further incoming call is rejected at once, so only one call rings here. Decline, a missed
		// call and a failed answer put the standard listener back; an answered call leaves it to
		// CallActivity.
		Registration.observer.setOnCallListener( new CallListener() {
			public void onIncomingCall( String accountId, String callId ) {
				JNI.rejectIncomingCall( callId ); // another call reject
			}

			public void onCallStateChanged( String callId, int state ) {
				// The standard handling runs for every call's state change, not only this dialog's
				// call.
				Registration.standardCallCallback( state );
				
				// Close the dialog when this call has ended.
				if( state == Observer.CALL_STATE_INCOMMING_MISSED &&
					 callId.equals( mCallId ))
				{
					Registration.setStandardCallListener();
					finish();
				}
				
			}
		});
	}}
