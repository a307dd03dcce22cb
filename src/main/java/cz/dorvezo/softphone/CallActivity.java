/*
 * Runs the screen for one call. onCreate either places an outgoing call from the number in the
 * intent or reuses the stored CallData of a call that already exists, then builds the views and
 * installs a call listener that follows only that call id. The shared CallData holds the per-call
 * flags (recording, hold, mute, speaker, Bluetooth, lock state) that the buttons toggle, so a
 * reopened screen can rebuild its buttons from it. While the call is established, a Timer posts
 * this activity as a Runnable to the main-thread Handler once a second to refresh elapsed time,
 * recorded time, balance and codec. The screen lock is an overlay plus the fullscreen flag, set by
 * preferences, by the menu or by the proximity sensor.
 */
package cz.dorvezo.softphone;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.dorvezo.components.SquareLayout;
import cz.dorvezo.jni.CallData;
import cz.dorvezo.jni.CallListener;
import cz.dorvezo.jni.Callee;
import cz.dorvezo.jni.CountryCodeRecord;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.Observer;
import cz.dorvezo.jni.PreferenceKeys;
import cz.dorvezo.jni.Registration;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.util.AccountInfo;
import cz.dorvezo.util.BlueToothUtil22;
import cz.dorvezo.util.Code2flag;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/*
 * show call.xml
 */
public class CallActivity extends SoftphoneActivity implements Runnable, View.OnTouchListener, SensorEventListener {
	/**
	 * Menu id for the unlock entry that onPrepareOptionsMenu adds by hand; onOptionsItemSelected
	 * handles it alongside the ids inflated from call_menu.
	 */
	private static final int UNLOCK_SCREEN = 1;
	/**
	 * Group and key under which setSpeakerphone stores the chosen speaker route through
	 * saveBooleanProperty.
	 */
	public static final String CALL_PROPERTIES = "CALL_PROPERTIES";
	public static final String PROPERTY_AUDIO_ROUTE = "PROPERTY_AUDIO_ROUTE";

	/**
	 * Null whenever no refresh is running; startTimer and stopTimer are the only places that
	 * create or cancel it.
	 */
	Timer mTimer;
	Handler mHandler;
	ImageButton mButton0, mButton1, mButton2, mButton3, mButton4, mButton5, mButton6, mButton7, mButton8, mButton9;
	ImageButton mButtonAsta, mButtonHash;
	View mRecordButton, mHoldButton, mSpeakerButton, mMuteButton;
	SquareLayout mDtmfLayout, mButtonLayout, mVolumeLayout;
	TextView mBalance, mCodec, mCountry;
	ImageView mFlag, mRecordIcon;
	LinearLayout mCountryLayout, mRetryGoneLayout;
	/**
	 * The call this screen follows; Retry replaces it with the newly placed call, and the call
	 * listener compares against its mCallId.
	 */
	CallData mCallData;

	/**
	 * mDtmf and mVolume record which panel currently replaces the six-button panel, and the back
	 * key restores it. timerStopped makes run() ignore a tick that was posted just before the
	 * timer was cancelled.
	 */
	boolean mDtmf = false, mVolume = false, timerStopped = false;
	private SensorManager mSensorManager;
	private Sensor mProximity;
	/**
	 * Combined with the proximitySensor preference to choose between sensor-driven locking and a
	 * fixed lock once the call is established.
	 */
	private boolean isProximity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		// A data URI means a number to dial here; without one, the call already exists and its
		// data is stored.
		if (i.getData() != null) { // outgoing call, otherwise incoming call was already created
			// Only one active call is allowed; the user gets a dialog instead, and this screen
			// closes before anything is dialed.
			if (JNI.getActiveCallCount() > 0) { // do not alow two calls
				startActivity(new Intent(this, DialogActivity.class).putExtra(DialogActivity.INTENT_EXTRA_ID, DialogActivity.DIALOG_CONCURRENT_CALL));
				finish();
				return;
			}
			AccountInfo accounInfo = Util.getDefaultAccountInfo();
			if (accounInfo == null) {
				JNI.log2("error: CallActivity, Util.getDefaultAccountInfo() == null");
				finish();
				return;
			}
			// JNI.call returns the new call's data, or null when the call cannot be made; the null
			// case ends the screen below.
			String s = PhoneNumberUtils.getNumberFromIntent(i, this);
			mCallData = JNI.call(this, accounInfo.mId, accounInfo.mTitle, s);

			// For an account of type "gv" the call is placed, then a dialog is shown instead of
			// this screen.
			if (accounInfo.mType.equals("gv")) {
				startActivity(new Intent(this, DialogActivity.class).putExtra(DialogActivity.INTENT_EXTRA_ID, DialogActivity.DIALOG_GOOGLE_VOICE_CALL));
				finish();
				return;
			}
			if (mCallData != null) {
				CallData.setCallData(mCallData, true);
			}

			// After this, a later getIntent().getData() check in this instance no longer sees a
			// number to dial.
			i.setData(null);
		} else {
			// May return null, which the check below handles by closing the screen.
			mCallData = CallData.getCallDataAcceptOld();
		}
		if (mCallData == null) {
			JNI.log2("error: CallActivity, mCallData == null");
			finish();
			return;
		}

		// The system microphone starts unmuted; the in-call mute button goes through JNI.setMute
		// and CallData.mMuted instead.
		if (SoftphoneService.audioManagerGlobal.isMicrophoneMute()) {
			SoftphoneService.audioManagerGlobal.setMicrophoneMute(false);
		}

		// Must be requested before setContentView, which createMainLayout calls next.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		isProximity = Util.isProximitySensor();

		// Order matters: the layout must exist before createGuiMembers looks up views, and the
		// listeners and initial values need those members.
		createMainLayout();
		createGuiMembers();
		setOnTouchListeners();
		initBasicViews();
		initCountry();

		setSixBttonsListeners();
		initSixBttons();
		setUpSeekBars();

		// An explicit lock chosen from the menu is kept in CallData, so a reopened screen starts
		// locked again.
		if (mCallData.mLockState == CallData.LOCK_EXPLICIT_YES) {
			setScreenLocked(true);
		}

		// When reopening an already established call, the timer starts at once. A default lock
		// applies only if the lockCallScreen preference is set and the proximity sensor is not
		// taking over, meaning the proximitySensor preference together with a device sensor.
		if (Registration.callState == Observer.CALL_STATE_ESTABLISHED) {
			startTimer();
			if (mCallData.mLockState == CallData.LOCK_DEFAULT && Util.getBooleanPreference("lockCallScreen")
					&& !(Util.getBooleanPreference("proximitySensor") && isProximity)) {
				setScreenLocked(true);
			}
		}
		// Replaces the observer's listener for the lifetime of this screen; onDestroy puts the
		// standard listener back.
		Registration.observer.setOnCallListener(new CallListener() {

			@Override
			public void onCallStateChanged(String callId, final int state) {
				// Events for any other call id are ignored.
				if (callId.equals(mCallData.mCallId)) {
					// This updates Registration.callState, which every check below then reads.
					Registration.standardCallCallback(state);
					if (Registration.callState == Observer.CALL_STATE_ESTABLISHED) {
						if (mCallData.mLockState == CallData.LOCK_DEFAULT && Util.getBooleanPreference("lockCallScreen")
								&& !(Util.getBooleanPreference("proximitySensor") && isProximity)) {
							setScreenLocked(true);
						}
						startTimer();
					} else {
						// Only a default lock is lifted automatically; explicit choices from the
						// menu stay as they are.
						if (mCallData.mLockState == CallData.LOCK_DEFAULT) {
							setScreenLocked(false);
						}
						stopTimer();
					}
					updateStateField();

					// call is over: restore the audio routing from before the call
					if (Registration.callState == Observer.CALL_STATE_TERMINATED
							|| Registration.callState == Observer.CALL_STATE_INCOMMING_MISSED
							|| Registration.callState == Observer.CALL_STATE_ERROR
							|| Registration.callState == Observer.CALL_STATE_BUSY
							|| Registration.callState == Observer.CALL_STATE_UNAUTHORIZED
							|| Registration.callState == Observer.CALL_STATE_INCOMMING_IGNORED
							|| Registration.callState == Observer.CALL_STATE_INCOMMING_REJECTED) {
						// In every final state, the audio route from before the call is restored.
						mCallData.restoreAudio();
						// Only a normal termination closes the screen. Busy, error and the other
						// endings keep it open, so updateStateField can show Retry or the close
						// button, and the stored data is cleared with false instead.
						if (Registration.callState == Observer.CALL_STATE_TERMINATED) {
							CallData.setCallData(null, true);
							finish();
						} else {
							CallData.setCallData(null, false);
						}
					}
				}
			}

			@Override
			public void onIncomingCall(String accountId, String callId) {
				// reject all incoming call during this call
				JNI.rejectIncomingCall(callId);
			}

		});

		// updateStateField further down sets this button's final visibility from the call state.
		View v = findViewById(R.id.call_end_call);
		if (Registration.callState == Observer.CALL_STATE_ESTABLISHED) {
			v.setVisibility(View.GONE);
		}
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The screen closes right after hanging up, without waiting for the terminated
				// callback.
				JNI.hangUp(mCallData.mCallId);
				CallData.setCallData(null, true);
				finish();
			}
		});
		updateStateField();
		// With callJNI false, only the button, icon and recording timestamps change here;
		// JNI.startRecording is not called.
		if (PreferenceKeys.getRecordAllCalls()) {
			setRecording(true, false);
		}

		// getDefaultSensor returns null on devices without a proximity sensor, so every later use
		// checks mProximity first.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with Util.makeSleepPossible in onPause, so the wake-up lasts only while the
		// screen is in front.
		Util.simpleWakeUp();
		// The sensor is used only in proximity-lock mode. It is registered on each resume and
		// dropped in onPause.
		if (mProximity != null && mCallData.mLockState == CallData.LOCK_DEFAULT && Util.getBooleanPreference("lockCallScreen")
				&& Util.getBooleanPreference("proximitySensor") && isProximity) {
			mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		Util.makeSleepPossible();
		if (mProximity != null) {
			mSensorManager.unregisterListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		// Stopping the timer here prevents further posts to a destroyed activity.
		Registration.setStandardCallListener();
		stopTimer();
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean ret;
		// While the volume panel is open, the default menu is used. Otherwise the menu is rebuilt
		// each time: only Unlock when the screen is locked, else call_menu.
		if (mVolume) {
			ret = super.onPrepareOptionsMenu(menu);
		} else {
			menu.clear();
			if (isScreenLocked()) {
				menu.add(Menu.NONE, UNLOCK_SCREEN, Menu.NONE, getResources().getString(
						R.string.unlock_screen));
				ret = true;
			} else {
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.call_menu, menu);
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case UNLOCK_SCREEN:
			setScreenLocked(false);
			// An explicit lock state makes the state callbacks and onResume stop changing the
			// lock, and the sensor listener is removed so it cannot override the choice.
			mCallData.mLockState = CallData.LOCK_EXPLICIT_NO;
			if (mProximity != null) {
				mSensorManager.unregisterListener(this);
			}
			break;

		case R.id.menu_call_lock: {
			setScreenLocked(true);
			mCallData.mLockState = CallData.LOCK_EXPLICIT_YES;
			if (mProximity != null) {
				mSensorManager.unregisterListener(this);
			}
		}
			break;
		// Swaps in the volume panel; the back key later brings back the six buttons.
		case R.id.menu_call_volume_settings: {
			mButtonLayout.setVisibility(View.GONE);
			mDtmfLayout.setVisibility(View.GONE);
			mVolumeLayout.setVisibility(View.VISIBLE);
			mDtmf = false;
			mVolume = true;
			break;
		}
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * Pressing a keypad button starts its tone and releasing it stops the tone; for example, a
	 * press on mButtonHash sends '#'. Returning false leaves the touch unconsumed, so the button
	 * still handles it.
	 */
	public boolean onTouch(View v, MotionEvent me) {
		if (me.getAction() == MotionEvent.ACTION_UP) {
			JNI.dtmfOff();
		} else if (me.getAction() == MotionEvent.ACTION_DOWN) {
			// -1 marks a view that is not a keypad key, so no tone starts.
			byte b = -1;
			if (v == mButton0) {
				b = '0';
			} else if (v == mButton1) {
				b = '1';
			} else if (v == mButton2) {
				b = '2';
			} else if (v == mButton3) {
				b = '3';
			} else if (v == mButton4) {
				b = '4';
			} else if (v == mButton5) {
				b = '5';
			} else if (v == mButton6) {
				b = '6';
			} else if (v == mButton7) {
				b = '7';
			} else if (v == mButton8) {
				b = '8';
			} else if (v == mButton9) {
				b = '9';
			} else if (v == mButtonAsta) {
				b = '*';
			} else if (v == mButtonHash) {
				b = '#';
			}
			if (b != -1) {
				JNI.dtmfOn(b);
			}
		}
		return false;
	}

	/**
	 * The back key closes an open keypad or volume panel first; only when neither is open does it
	 * reach the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mDtmf) {
				mDtmf = false;
				mButtonLayout.setVisibility(View.VISIBLE);
				mDtmfLayout.setVisibility(View.GONE);
				return true;
			}

			if (mVolume) {
				mVolume = false;
				mButtonLayout.setVisibility(View.VISIBLE);
				mVolumeLayout.setVisibility(View.GONE);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs on the main thread through mHandler once per timer tick, so it may update views
	 * directly.
	 */
	public void run() {
		if (!timerStopped) {
			long now = Calendar.getInstance().getTimeInMillis();
			setTextViewString(R.id.call_time, Util.getHumanReadableTime(now - Registration.callStartMilis));
			// Shows the saved recording time plus the current segment while recording; for
			// example, 30000 ms saved and recording resumed 5000 ms ago shows 35000 ms.
			setTextViewString(R.id.call_record_time, Util.getHumanReadableTime(mCallData.mRecordedTimeMs
					+ ((mCallData.mRecording) ? Calendar.getInstance().getTimeInMillis()
							- mCallData.mRecordedTimeStampMs : 0)));
			mBalance.setText(JNI.getBalanceForAccount(mCallData.mAccountId));
			mCodec.setText(JNI.getCodec(mCallData.mCallId));
		}

	}

	/**
	 * The flag is set before cancelling, and the method is safe to call repeatedly or when no
	 * timer exists.
	 */
	private void stopTimer() {
		JNI.log2("stopTimer");
		timerStopped = true;
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = null;
	}

	private void setRecordingGui(boolean recording) {
		if (recording) {
			mRecordButton.setBackgroundResource(R.drawable.selector_call_record_diod);
			mRecordIcon.setVisibility(View.VISIBLE);
		} else {
			mRecordButton.setBackgroundResource(R.drawable.selector_call_record);
			mRecordIcon.setVisibility(View.INVISIBLE);
		}
	}

	private void setHoldGui(boolean hold) {
		if (hold) {
			mHoldButton.setBackgroundResource(R.drawable.selector_call_hold_diod);
		} else {
			mHoldButton.setBackgroundResource(R.drawable.selector_call_hold);
		}
	}

	private void setMuteGui(boolean mute) {
		if (mute) {
			mMuteButton.setBackgroundResource(R.drawable.selector_call_mute_diod);
		} else {
			mMuteButton.setBackgroundResource(R.drawable.selector_call_mute);
		}
	}

	private void setSpeakerGui(boolean speaker) {
		if (speaker) {
			mSpeakerButton.setBackgroundResource(R.drawable.selector_call_speaker_diod);
		} else {
			mSpeakerButton.setBackgroundResource(R.drawable.selector_call_speaker);
		}
	}

	/**
	 * Cancelling any previous timer first keeps repeated established callbacks from stacking
	 * timers. The first tick runs immediately, then every 1000 ms. The TimerTask runs on the Timer
	 * thread and only posts to the Handler.
	 */
	private void startTimer() {
		stopTimer();
		timerStopped = false;

		mHandler = new Handler();
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.post(CallActivity.this);
			}
		}, new Date(), 1000);
	}

	/**
	 * While Bluetooth is the route, the system speakerphone setting is left alone. Switching the
	 * speaker on stops SCO, and switching it off moves to Bluetooth when Util.canUseBluetooth
	 * allows it. For example, with Bluetooth active and on=true, setSpeakerphoneOn is skipped, the
	 * button shows speaker on, and then SCO stops.
	 */
	private void setSpeakerphone(boolean on) {
		JNI.log2("protected void setSpeakerphone(" + on + ")");
		if (!mCallData.mBluetooth) {
			SoftphoneService.setSpeakerphoneOn(on);
			if (PreferenceKeys.normalModeFixDefault()) {
				JNI.samsungBugAudioChanged();
			}
		}
		setSpeakerGui(on);
		saveBooleanProperty(CALL_PROPERTIES, PROPERTY_AUDIO_ROUTE, on);
		mCallData.mSpeaker = on;
		if (on && mCallData.mBluetooth) {
			mCallData.mBluetooth = false;
			BlueToothUtil22.stopBluetoothSco(true);
		}
		if (!on && Util.canUseBluetooth()) {
			mCallData.mBluetooth = true;
			BlueToothUtil22.startBluetoothSco();
		}
	}

	/**
	 * Pausing adds the elapsed segment to mRecordedTimeMs; both paths then reset the timestamp.
	 * For example, starting at 1000 ms and pausing at 4000 ms adds 3000 ms. With callJNI false,
	 * only local state changes.
	 */
	private void setRecording(boolean record, boolean callJNI) {
		if (!record) {
			if (callJNI)
				JNI.pauseRecording(mCallData.mCallId);
			setRecordingGui(false);
			mCallData.mRecordedTimeMs += Calendar.getInstance().getTimeInMillis() - mCallData.mRecordedTimeStampMs;
		} else {
			if (callJNI)
				JNI.startRecording(mCallData.mCallId);
			setRecordingGui(true);
		}
		mCallData.mRecordedTimeStampMs = Calendar.getInstance().getTimeInMillis();
		mCallData.mRecording = record;
	}

	/**
	 * Each sub-layout is inflated into its container here, so every later findViewById depends on
	 * this running first.
	 */
	private void createMainLayout() {
		setContentView(R.layout.call);
		// isHorizontal() picks call_buttons_vertical and otherwise call_buttons_horizontal.
		LinearLayout buttonXxxLayout = (LinearLayout) findViewById(R.id.call_component_layout);
		getLayoutInflater().inflate(
				isHorizontal() ? R.layout.call_buttons_vertical : R.layout.call_buttons_horizontal, buttonXxxLayout);
		mButtonLayout = (SquareLayout) findViewById(R.id.call_square_butons);
		getLayoutInflater().inflate(R.layout.call_6_buttons, mButtonLayout);
		mDtmfLayout = (SquareLayout) findViewById(R.id.call_dtmf_butons);
		getLayoutInflater().inflate(R.layout.keypad_dtmf, mDtmfLayout);
		mVolumeLayout = (SquareLayout) findViewById(R.id.call_volume);
		getLayoutInflater().inflate(R.layout.call_volume_settings, mVolumeLayout);
		LinearLayout actionButtonsLayout = (LinearLayout) findViewById(R.id.call_action_butons);
		getLayoutInflater().inflate(R.layout.call_action_buttons, actionButtonsLayout);
		mRetryGoneLayout = (LinearLayout) findViewById(R.id.call_retry_gone_layout);
	}

	private void createGuiMembers() {
		mButton0 = (ImageButton) findViewById(R.id.dtmf_button_0);
		mButton1 = (ImageButton) findViewById(R.id.dtmf_button_1);
		mButton2 = (ImageButton) findViewById(R.id.dtmf_button_2);
		mButton3 = (ImageButton) findViewById(R.id.dtmf_button_3);
		mButton4 = (ImageButton) findViewById(R.id.dtmf_button_4);
		mButton5 = (ImageButton) findViewById(R.id.dtmf_button_5);
		mButton6 = (ImageButton) findViewById(R.id.dtmf_button_6);
		mButton7 = (ImageButton) findViewById(R.id.dtmf_button_7);
		mButton8 = (ImageButton) findViewById(R.id.dtmf_button_8);
		mButton9 = (ImageButton) findViewById(R.id.dtmf_button_9);
		mButtonAsta = (ImageButton) findViewById(R.id.dtmf_button_asta);
		mButtonHash = (ImageButton) findViewById(R.id.dtmf_button_hash);
		mRecordButton = findViewById(R.id.call_record);
		mHoldButton = findViewById(R.id.call_hold);
		mSpeakerButton = findViewById(R.id.call_speaker);
		mMuteButton = findViewById(R.id.call_mute);
		mCodec = (TextView) findViewById(R.id.call_codec);
		mBalance = (TextView) findViewById(R.id.call_price);
		mFlag = (ImageView) findViewById(R.id.call_flag);
		mCountry = (TextView) findViewById(R.id.call_country);
		mCountryLayout = (LinearLayout) findViewById(R.id.call_country_layout);
		mRecordIcon = (ImageView) findViewById(R.id.call_record_icon);
	}

	private void setOnTouchListeners() {
		mButton0.setOnTouchListener(this);
		mButton1.setOnTouchListener(this);
		mButton2.setOnTouchListener(this);
		mButton3.setOnTouchListener(this);
		mButton4.setOnTouchListener(this);
		mButton5.setOnTouchListener(this);
		mButton6.setOnTouchListener(this);
		mButton7.setOnTouchListener(this);
		mButton8.setOnTouchListener(this);
		mButton9.setOnTouchListener(this);
		mButtonAsta.setOnTouchListener(this);
		mButtonHash.setOnTouchListener(this);
	}

	/**
	 * Balance and codec are shown at once instead of waiting for the first timer tick. For the
	 * contact lookup, column 0 is used as the contact id and column 2 as the shown text; with no
	 * match, the raw number is shown.
	 */
	private void initBasicViews() {
		mBalance.setText(JNI.getBalanceForAccount(mCallData.mAccountId));
		mCodec.setText(JNI.getCodec(mCallData.mCallId));
		setTextViewString(R.id.call_provider, mCallData.mAccountTitle);
		ContentResolver resolver = getContentResolver();
		Cursor c = Contact.Phone.Lookup.query(resolver, mCallData.mNumber);
		if (c != null) {
			if (c.moveToFirst()) {
				ImageView im = (ImageView) findViewById(R.id.call_photo);
				long contactId = c.getLong(0);
				String s = c.getString(2);
				setTextViewString(R.id.call_number, s);
				im.setBackgroundColor(Color.WHITE);
				// The photo stream is closed after decoding; an IOException is ignored, so the
				// screen keeps the white background.
				InputStream i = Contact.Utils.getPhoto(resolver, ContentUris.withAppendedId(Contact.CONTENT_URI, contactId));
				if (i != null) {
					try {
						im.setImageBitmap(BitmapFactory.decodeStream(i));
						i.close();
					} catch (IOException ex) {
					}
				}
			} else {
				setTextViewString(R.id.call_number, mCallData.mNumber);
			}
			c.close();
		}
	}

	/**
	 * The country is shown only when the record's flag text has at least two characters. The flag
	 * image is hidden when Code2flag has no resource (0), and callee.done() runs on every path.
	 */
	private void initCountry() {
		Callee callee = new Callee(mCallData.mNumber);
		CountryCodeRecord record = callee.getCountryRecord();
		if ((record != null) && (record.mFlag != null) && (record.mFlag.length() >= 2)) {
			mCountry.setText(record.mFlag);
			int resource = Code2flag.getFlagResource(record.mFlag);
			if (resource != 0) {
				mFlag.setVisibility(View.VISIBLE);
				mFlag.setImageResource(resource);
			} else {
				mFlag.setVisibility(View.INVISIBLE);
			}
			mCountryLayout.setVisibility(View.VISIBLE);
		} else {
			mCountryLayout.setVisibility(View.INVISIBLE);
		}
		callee.done();
	}

	/**
	 * Each toggle flips its flag in CallData, updates the button, and then tells the native layer,
	 * so a reopened screen shows the same state.
	 */
	private void setSixBttonsListeners() {
		mRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRecording(!mCallData.mRecording, true);
			}
		});

		mHoldButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallData.mHolding = !mCallData.mHolding;
				setHoldGui(mCallData.mHolding);
				JNI.setHold(mCallData.mCallId, mCallData.mHolding);
			}
		});

		mSpeakerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new value comes from the real system speaker state, not from
				// mCallData.mSpeaker.
				setSpeakerphone(!SoftphoneService.audioManagerGlobal.isSpeakerphoneOn());
			}
		});

		mMuteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallData.mMuted = !mCallData.mMuted;
				setMuteGui(mCallData.mMuted);
				JNI.setMute(mCallData.mMuted);
			}
		});

		View dtmf = findViewById(R.id.call_keypad);
		dtmf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDtmf = true;
				mButtonLayout.setVisibility(View.GONE);
				mDtmfLayout.setVisibility(View.VISIBLE);
			}
		});

		// Only closes the screen; the call itself continues, since nothing is hung up.
		View home = findViewById(R.id.call_home);
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Restores the four toggle buttons from CallData when the screen is created.
	 */
	private void initSixBttons() {
		setRecordingGui(mCallData.mRecording);
		setMuteGui(mCallData.mMuted);
		setHoldGui(mCallData.mHolding);
		setSpeakerGui(mCallData.mSpeaker);
	}

	/**
	 * The boost bars span 0..7 and map to preference values 1..8; for example, a stored boost of 4
	 * shows progress 3. The call-volume bar uses the stream's own index range directly.
	 */
	private void setUpSeekBars() {
		SeekBar callVolume = (SeekBar) findViewById(R.id.output_volume_seek_bar);
		SeekBar microphoneBoost = (SeekBar) findViewById(R.id.input_boost_seek_bar);
		SeekBar playbackBoost = (SeekBar) findViewById(R.id.output_boost_seek_bar);

		int maxVolume = SoftphoneService.audioManagerGlobal.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		int volume = SoftphoneService.audioManagerGlobal.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		callVolume.setMax(maxVolume);
		callVolume.setProgress(volume);

		microphoneBoost.setMax(7);
		microphoneBoost.setProgress(PreferenceKeys.getVolumeBoostMicrophone() - 1);

		playbackBoost.setMax(7);
		playbackBoost.setProgress(PreferenceKeys.getVolumeBoostPlayback() - 1);

		// Listeners are attached after the initial setProgress calls, so setting the starting
		// values does not write them back.
		microphoneBoost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				PreferenceKeys.setVolumeBoostMicrophone(progress + 1);
			}
		});

		playbackBoost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				PreferenceKeys.setVolumeBoostPlayback(progress + 1);
			}
		});

		callVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Flags 0 changes the voice-call stream volume without any extra behaviour such as
				// a system volume panel.
				SoftphoneService.audioManagerGlobal.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
						seekBar.getProgress(), 0);
			}
		});

	}

	/**
	 * The end button shows for established, ringing and trying; Retry shows only for an outgoing
	 * call that ended busy or in error. This runs after every state change, so the Retry listener
	 * is set again each time.
	 */
	private void updateStateField() {
		setTextViewString(R.id.call_state, Observer.getCallStateName(Registration.callState, this));
		View v = findViewById(R.id.call_end_call);
		v.setVisibility((Registration.callState == Observer.CALL_STATE_ESTABLISHED)
				|| (Registration.callState == Observer.CALL_STATE_RINGING)
				|| (Registration.callState == Observer.CALL_STATE_TRYING) ? View.VISIBLE : View.GONE);
		View retryLayout = findViewById(R.id.call_retry);
		if (mCallData.mOutGoing
				&& ((Registration.callState == Observer.CALL_STATE_BUSY) || (Registration.callState == Observer.CALL_STATE_ERROR))) {
			mRetryGoneLayout.setVisibility(View.VISIBLE);
		} else {
			mRetryGoneLayout.setVisibility(View.GONE);
		}
		setFinishButton(R.id.call_close);
		retryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Redials the same number from the same account.
				CallData callData = JNI.call(CallActivity.this, mCallData.mAccountId, mCallData.mAccountTitle,
						mCallData.mNumber);
				// When the new call cannot be made, the screen keeps the ended one and its Retry.
				if (callData == null) return;
				// From here on, the call listener matches the new call id, so the screen follows
				// the new call.
				mCallData = callData;
				CallData.setCallData(mCallData, true);
				mRetryGoneLayout.setVisibility(View.GONE);
				updateStateField();
			}
		});
	}

	/**
	 * The lock state lives only in the overlay's visibility; there is no separate flag.
	 */
	private boolean isScreenLocked() {
		View v = findViewById(R.id.call_lock_layout);
		return (v.getVisibility() != View.GONE);
	}

	/**
	 * While locked, the window goes fullscreen; unlocking clears that flag again.
	 */
	private void setScreenLocked(boolean lock) {
		View v = findViewById(R.id.call_lock_layout);
		v.setVisibility(lock ? View.VISIBLE : View.GONE);

		if (lock) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		return;
	}

	/**
	 * Locks when the sensor reads near and unlocks when it reads far. The lock changes only when
	 * the new reading differs from the current state.
	 */
	public void onSensorChanged(SensorEvent event) {
		if (event.values.length != 0) {
			// A reading above 2 or equal to the maximum range counts as far; for example, 0 locks
			// and 5 unlocks.
			if (event.values[0] > 2 || event.values[0] == mProximity.getMaximumRange()) {
				if (isScreenLocked()) {
					setScreenLocked(false);
				}
			} else {
				if (!isScreenLocked()) {
					setScreenLocked(true);
				}
			}
		}
	}

}
