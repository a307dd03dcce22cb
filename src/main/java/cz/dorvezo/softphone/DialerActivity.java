/*
 * Runs the dialer tab: keypad buttons, a long press on zero and typed hardware keys add characters
 * to the dial field, while touch events on the same keys start and stop key tones. The call, GSM
 * and SMS buttons act on the field's number, and with an empty field they reload the last called
 * number instead. Registration and voicemail listeners on the shared observer keep the account
 * header, call button visibility and voicemail badge current; they are set in onCreate and cleared
 * in onDestroy. The field is filled from preferences on creation and handed to Util for saving on
 * destruction.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.components.TextViewWithSwKeyboard;
import cz.dorvezo.forms.data.Account;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.Observer;
import cz.dorvezo.jni.Registration;
import cz.dorvezo.jni.RegistrationListener;
import cz.dorvezo.jni.RegistrationNotification;
import cz.dorvezo.jni.SoftphoneObserver;
import cz.dorvezo.jni.VoiceMailListener;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.Code2flag;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

/**
 * Dialer screen of the application.
 */
public class DialerActivity extends SoftphoneActivity implements
	View.OnClickListener,
	View.OnTouchListener {

	/**
	 * When set, the next onResume() does nothing and clears this flag.
	 */
	public static boolean ignoreOnResume = false;
	
	/** Dial text edit control. */
	TextViewWithSwKeyboard mTextDial;
	/** Buttons for dialing. */
	ImageButton mButton0, mButton1, mButton2, mButton3, mButton4, mButton5, mButton6, mButton7, mButton8, mButton9, mButtonAsta, mButtonHash, mButtonAdd, mButtonDelete, mButtonCall,
		mButtonCallGsm,
		mButtonSMS,
		mButtonVoiceMail;
	/**
	 * Flag of the selected region.
	 */
	ImageView mFlag;
	
	/**
	 * Shows selected region.
	 */
	TextView mCountry;
	
	/**
	 * This is a layout with flag and country name.
	 */
	LinearLayout mCountryLayout;
	
	/**
	 * When user ecides to delete all the phone numbers, enable user to do that.
	 */
	ImageView mScross;
	
	/**
	 * Listener, which will be called, if user clicks on the account name
	 * or icon. It allows user to select default account.
	 */
	View.OnClickListener mSelectProviderListener;
	
	/**
	 * Listener, which will be listener, if user has not any account.
	 * It shows setteings and directs user to the
	 * 'new account' dialog.
	 */
	View.OnClickListener mNewProviderListener;
	
	/**
	 * Hands the current field text to Util with the same last flag that loadTextDial uses;
	 * onDestroy calls it with false, matching the loadTextDial(false) in onCreate.
	 */
	private void saveTextDial( boolean last ) {
		Util.saveTextDial( mTextDial.getText(), last );
	}

	private void loadTextDial( boolean last )
	{
		// Reads the private CALL_PREFERENCES store: last selects LAST_CALL_NUMBER, otherwise
		// LAST_DIALED_NUMBER, and a missing key yields an empty field.
		SharedPreferences pref = getSharedPreferences( "CALL_PREFERENCES", MODE_PRIVATE );
		String number = pref.getString( last ? "LAST_CALL_NUMBER" : "LAST_DIALED_NUMBER", "" );
		mTextDial.setText( number );
	}
	
	/**
	 * We need to call EditText listener
	 * to clear the flag.
	 */
	public void dialingField()
	{
		// Re-runs the field's change listener so the flag row and clear cross are refreshed from
		// the current text without editing it.
		mTextDial.callChangeListener();
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.dialer );
		
		View background = findViewById( R.id.dial_layout );

		mScross = (ImageView)findViewById( R.id.dial_scross ); 
		mCountryLayout = (LinearLayout)findViewById( R.id.dial_country_layout );
		mFlag = (ImageView)findViewById( R.id.dial_flag );
		mCountry = (TextView)findViewById( R.id.dial_country );
		
		mTextDial = (TextViewWithSwKeyboard)findViewById( R.id.dial_text );
		// Every change in the dial field refreshes the country row and shows the clear cross only
		// while the number is non-empty.
		mTextDial.setChangeListener( new TextViewWithSwKeyboard.ChangeInterface() {
			public void changed(boolean isEdit, String number, String country) {
				updateScrossAndFlag( country, number.length() == 0 );
		}});

		// Starts with the number stored under LAST_DIALED_NUMBER, or an empty field if there is
		// none.
		loadTextDial( false );
		
		// Routes key presses from the views under the dial layout into the dial field.
		Util.setOnKeyListenerToAll(background,
			new View.OnKeyListener() {
				public boolean onKey( View v, int keyCode, KeyEvent event) {
					if( event.getAction() != KeyEvent.ACTION_DOWN )
						return false;
					// Only key-down events with a printable character are consumed; getUnicodeChar
					// gives 0 for keys such as back or arrows, and anything below 0x20 returns
					// false so the normal key handling still runs.
					char c = (char)event.getUnicodeChar();
					if( c < 0x20 )
						return false;
					mTextDial.addChar( c );
					return true;
				}
			}, mTextDial.getEditText() );
		
		Button buttonSettings = (Button) findViewById( R.id.dial_settings );

		buttonSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Settings open only once the service reports ready; a tap before that is ignored.
				if( !SoftphoneService.isReady() )
					return;

				Intent i = new Intent();
				i.setClass(getParent(), SettingsActivity.class);
				DialerActivity.this.startActivity( i );
			}
		});

		mButton0 = (ImageButton) findViewById( R.id.dial_button_0 );
		mButton1 = (ImageButton) findViewById( R.id.dial_button_1 );
		mButton2 = (ImageButton) findViewById( R.id.dial_button_2 );
		mButton3 = (ImageButton) findViewById( R.id.dial_button_3 );
		mButton4 = (ImageButton) findViewById( R.id.dial_button_4 );
		mButton5 = (ImageButton) findViewById( R.id.dial_button_5 );
		mButton6 = (ImageButton) findViewById( R.id.dial_button_6 );
		mButton7 = (ImageButton) findViewById( R.id.dial_button_7 );
		mButton8 = (ImageButton) findViewById( R.id.dial_button_8 );
		mButton9 = (ImageButton) findViewById( R.id.dial_button_9 );
		mButtonAsta = (ImageButton) findViewById( R.id.dial_button_asta );
		mButtonHash = (ImageButton) findViewById( R.id.dial_button_hash );

		// Both casts run inside try; if a layout gives these views another type, the cast throws,
		// the field stays null and the null checks below skip their listeners.
		try
		{
		   mButtonDelete = (ImageButton) findViewById( R.id.dial_button_delete );
		   mButtonAdd = (ImageButton) findViewById( R.id.dial_button_add );
		}catch(ClassCastException e ){
			// These views may be of another type in some layouts.
		}
		mButtonCall = (ImageButton) findViewById( R.id.dial_button_call );
		mButtonCallGsm = (ImageButton) findViewById( R.id.dial_button_gsm );
		mButtonSMS = (ImageButton) findViewById( R.id.dial_button_sms );
		mButtonVoiceMail = (ImageButton) findViewById( R.id.dial_button_vm );

		if( mButtonVoiceMail != null )
		{
			 // Dials the default account's voiceMailNumber over SIP; a failure while reading the
			 // account is only logged, and with no number nothing is dialled.
			 mButtonVoiceMail.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String number = null;
					try
					{
						Account a = new Account( JNI.getAccount( JNI.getDefaultAccountId() ));
						number = Util.get( a.mMap, "voiceMailNumber" );
					}catch( Exception e ){
						JNI.log2( "can not call voice" );
					}
					if( number != null )
						sipCall( number );
				}
			});
		}

		if( mButtonAdd != null )
		{
			mButtonAdd.setOnClickListener(new View.OnClickListener() {
				public void onClick( View v ) {
					// Opens the contact insert screen with the current field text prefilled as the
					// phone number.
					startActivity( new Intent( Contact.Insert.ACTION, Contact.CONTENT_URI ).putExtra( Contact.Insert.PHONE,
						mTextDial.getText() ) );
				}
			} );
		}

		mButton0.setOnClickListener( this );
		// Long press on zero adds '+' for an international prefix; returning true consumes the
		// press so the regular click does not also add '0'.
		mButton0.setOnLongClickListener( new View.OnLongClickListener() {
			public boolean onLongClick( View v )
			{
				addNumberChar('+');
				return true;
			}
		} );

		mButton1.setOnClickListener( this );
		mButton2.setOnClickListener( this );
		mButton3.setOnClickListener( this );
		mButton4.setOnClickListener( this );
		mButton5.setOnClickListener( this );
		mButton6.setOnClickListener( this );
		mButton7.setOnClickListener( this );
		mButton8.setOnClickListener( this );
		mButton9.setOnClickListener( this );
		mButtonAsta.setOnClickListener( this );
		mButtonHash.setOnClickListener( this );
		
		// The same keys also get onTouch, which plays a tone while pressed; it returns false, so
		// the click listener still adds the character.
		mButton0.setOnTouchListener( this );
		mButton1.setOnTouchListener( this );
		mButton2.setOnTouchListener( this );
		mButton3.setOnTouchListener( this );
		mButton4.setOnTouchListener( this );
		mButton5.setOnTouchListener( this );
		mButton6.setOnTouchListener( this );
		mButton7.setOnTouchListener( this );
		mButton8.setOnTouchListener( this );
		mButton9.setOnTouchListener( this );
		mButtonAsta.setOnTouchListener( this );
		mButtonHash.setOnTouchListener( this );

		mSelectProviderListener = new View.OnClickListener() {
			public void onClick(View v) {
				// The provider chooser opens only when settings allow switching accounts;
				// otherwise the tap does nothing.
				if( Settings.accountManagement.allowSwitchAccounts() )
				{
					Intent i = new Intent();
					i.setClass(getParent(), ProvidersDialogActivity.class);
					DialerActivity.this.startActivity( i );
				}
			}
		};

		// Opens settings with the CreateProvidersActivity extra; updateRegistrationState chooses
		// between this and mSelectProviderListener by provider count.
		if( mNewProviderListener == null )
			mNewProviderListener = new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(getParent(), SettingsActivity.class);
					i.putExtra( "CreateProvidersActivity", true );
					DialerActivity.this.startActivity( i );
				}
			};
		
		if( mButtonCall != null )
			mButtonCall.setOnClickListener( new View.OnClickListener() {
				public void onClick( View v ) {
					String number = mTextDial.getText();
					// With an empty field the first press only reloads the last called number; a
					// second press dials it.
					if( number.length() == 0 )
						loadTextDial( true );
					else
						sipCall( number );
				}}
			);

		if( mButtonCallGsm != null )
			mButtonCallGsm.setOnClickListener( new View.OnClickListener() {
				public void onClick( View v ) {
					String number = mTextDial.getText();
               if( number.length() == 0 )
               {
                  loadTextDial( true );
               }
               else
               {
                  Uri callUri = Uri.fromParts("tel", number, null);
                  // First targets the system phone app's outgoing-call broadcaster directly; if
                  // that start throws, for example because the component does not exist on the
                  // device, a plain ACTION_CALL intent lets the system pick a dialer.
                  try {
                     Intent callIntent = new Intent(Intent.ACTION_CALL, callUri);
                     callIntent.setComponent(new ComponentName("com.android.phone",
                           "com.android.phone.OutgoingCallBroadcaster"));
                     startActivity(callIntent);
                  } catch (Exception e) {
                     Intent callIntent = new Intent(Intent.ACTION_CALL, callUri);
                     startActivity(callIntent);
                  }
               }
         }}
      	);


		if( mButtonSMS != null )
		{
			mButtonSMS.setOnClickListener( new View.OnClickListener() {
				public void onClick( View v) {
					String number = mTextDial.getText();
		      	if( number.length() == 0 )
		      		loadTextDial( true );
		      	else {
					   // Opens a messaging app for the number through an sms: URI; an empty field
					   // behaves as with the call button.
					   final Intent sendIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "sms:" + number ) );
                  DialerActivity.this.startActivity( sendIntent );
		      	}
		      }
		   });
		}

		if( mButtonDelete != null )
		{

			mButtonDelete.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					mTextDial.deleteChar();
				}
			} );
		}
		
		mScross.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// Clears the whole number at once.
				mTextDial.setText("");
			}});

		mTextDial.requestFocus();

		// Both listeners replace whatever is set on the shared Registration observer and stay
		// active until onDestroy sets them to null.
		Registration.observer.setOnRegistrationListener( new RegistrationListener() {
			public void onRegistrationStateChanged(RegistrationNotification notification) {
				updateRegistrationState( notification );
			}
		} );

		Registration.observer.setOnVoiceMailListener( new VoiceMailListener() {
			public void onVoiceMail( String accountID ) {
				updateVoiceMailState();
			}
		} );
	}

	private void sipCall( String number )
	{
		// Clears the field before handing the number to Contact.call, so the dialer is empty after
		// the call starts.
		mTextDial.setText("");
		Contact.call( this, number );
	}

	@Override
	public void onResume() {
		super.onResume();

		// One-shot skip: setting ignoreOnResume suppresses the next refresh, and the flag is reset
		// here so later resumes refresh normally.
		if( ignoreOnResume )
		{
			ignoreOnResume = false;
			return;
		}
		// Without a ready service no notification is built and the header keeps its previous
		// state.
		if( !SoftphoneService.isReady() )
			return;

		// Builds the notification for the default account, redraws the header from it and passes
		// it to Util.simpleNotify.
		RegistrationNotification r = SoftphoneObserver.createDefaultAccountNotification();

		updateRegistrationState( r );
		Util.simpleNotify( this, r );
	}

	public void onClick( View v ) {
		// Maps the clicked view to its character by identity; '?' remains only for a view that is
		// none of the twelve keys.
		char c = '?';
		if( v == mButton0 )
			c = '0';
		else if( v == mButton1 )
			c = '1';
		else if( v == mButton2 )
			c = '2';
		else if( v == mButton3 )
			c = '3';
		else if( v == mButton4 )
			c = '4';
		else if( v == mButton5 )
			c = '5';
		else if( v == mButton6 )
			c = '6';
		else if( v == mButton7 )
			c = '7';
		else if( v == mButton8 )
			c = '8';
		else if( v == mButton9 )
			c = '9';
		else if( v == mButtonAsta )
			c = '*';
		else if( v == mButtonHash )
			c = '#';
		addNumberChar( c );
	}

	public boolean onTouch( View v, MotionEvent event ) {
		// ACTION_UP stops the tone; ACTION_DOWN starts one for the key's character only when the
		// keyTones option is true. Other actions, such as a cancelled touch, change nothing.
		if( event.getAction() == MotionEvent.ACTION_UP )
		{
			JNI.dtmfOff();
		}
		else if( event.getAction() == MotionEvent.ACTION_DOWN )
		{
			// -1 marks a view that is not a key; every key character is ASCII, so it fits in a
			// byte.
			byte c = -1;
			if( v == mButton0 )
				c = '0';
			else if( v == mButton1 )
				c = '1';
			else if( v == mButton2 )
				c = '2';
			else if( v == mButton3 )
				c = '3';
			else if( v == mButton4 )
				c = '4';
			else if( v == mButton5 )
				c = '5';
			else if( v == mButton6 )
				c = '6';
			else if( v == mButton7 )
				c = '7';
			else if( v == mButton8 )
				c = '8';
			else if( v == mButton9 )
				c = '9';
			else if( v == mButtonAsta )
				c = '*';
			else if( v == mButtonHash )
				c = '#';
			if( c != -1 && Util.string2Boolean(JNI.getOptionValue( "keyTones" )) )
			{
				JNI.dtmfOn( c );
			}
		}
		
		// Returning false leaves the event unconsumed, so the button still shows its pressed state
		// and receives the click.
		return false;
	}

	public void updateRegistrationState( RegistrationNotification r )
	{
		TextView topText = (TextView)findViewById( R.id.main_tab_dialing_left_top_text );
		ImageView leftImageButton = (ImageView)findViewById( R.id.dial_provider );

		// Call and voicemail buttons are shown only when the notification says the account can
		// call; GONE also frees their space.
		if( mButtonCall != null )
			mButtonCall.setVisibility( r.mCanCall ? View.VISIBLE : View.GONE );

		if( Settings.voiceMail && mButtonVoiceMail != null )
			mButtonVoiceMail.setVisibility( r.mCanCall ? View.VISIBLE : View.GONE );

		String extra = "";

		// With balance display on, a registered account named Home shows " Home" plus a new line
		// with its balance at text size 10, and any other state shows " Home" at size 15; with it
		// off the size is left as laid out.
		if( Settings.addBalance )
		{
			if( r.mRegState == Observer.REGISTRATION_STATE_REGISTERED )
			{
				extra = "\n" + JNI.getBalanceForAccount( r.mAccountId );
				topText.setTextSize( 10 );
			}
			else
			{
				topText.setTextSize( 15 );
			}
		}

		topText.setText( " " + r.mAccountName + extra );
		leftImageButton.setImageResource( r.mDialerIconResource );
		// Tapping the provider icon offers account switching when at least one provider exists,
		// otherwise it opens account creation.
		leftImageButton.setOnClickListener( r.mProvidersCount > 0 ? mSelectProviderListener : mNewProviderListener );

		updateVoiceMailState();
	}
	
	private void updateVoiceMailState()
	{
		
		if( Settings.voiceMail )
		{
			// Runs only when voicemail is enabled and the default account id is non-empty; the
			// first array element is taken as the message count and a null array counts as zero,
			// so {3, ...} shows a badge of 3 and 0 hides it.
			String def = JNI.getDefaultAccountId();
			if( def != null && def.length() != 0 )
			{
				int mail[] = JNI.getVoiceMail( def );
				int cnt = 0;
				if( mail != null )
					cnt = mail[ 0 ];
				TextView v = ( TextView )findViewById( R.id.dial_voice_mail_note );
				v.setVisibility( cnt > 0 ? View.VISIBLE : View.GONE );
				if( cnt > 0 )
				{
					v.setText( String.valueOf( cnt ) );
				}
			}
		}
	}

	private void updateScrossAndFlag( String country, boolean empty ) {
		// A null country hides the whole row; a flag resource of 0 means no image, so the name is
		// shown without a flag.
		if( country == null )
			mCountryLayout.setVisibility( View.INVISIBLE );
		else
		{
			mCountry.setText( country ); 
			int id = Code2flag.getFlagResource( country );
			if( id != 0 )
			{
				mFlag.setVisibility( View.VISIBLE );
				mFlag.setImageResource( id );
			}
			else
			{
				mFlag.setVisibility( View.INVISIBLE );					
			}
			
			mCountryLayout.setVisibility( View.VISIBLE );
		}
		
		mScross.setVisibility( empty ? View.INVISIBLE : View.VISIBLE );
	}

	private void addNumberChar(char c) {
		// Each added character is written to the traffic log before it reaches the field.
		JNI.trafficLog("Dorvezo dialing, char '" + c + "'\n");
		mTextDial.addChar(c);
	}
	
	@Override
	protected void onDestroy()
	{
		// Clears the observer listeners so callbacks stop reaching this activity, then saves the
		// field with last set to false.
		Registration.observer.setOnRegistrationListener( null );
		Registration.observer.setOnVoiceMailListener( null );
		saveTextDial( false );
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		 getMenuInflater().inflate(R.menu.dialer_menu, menu);
		 return super.onCreateOptionsMenu(menu);
	}

	private void onMenuExit() {
		// Exit unregisters all accounts through Util and closes the parent; Hide only closes the
		// parent; Cancel just dismisses the dialog.
		new AlertDialog.Builder( this )
				.setTitle( getResources().getString( R.string.really_exit ) )
				.setMessage( getResources().getString( R.string.exit_warning ) )
				.setPositiveButton( getResources().getString( R.string.exit), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Util.exitWithUnregisterAll();
						getParent().finish();
					}
				})
				.setNeutralButton( getResources().getString( R.string.hide), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						getParent().finish();
					}
				})
				.setNegativeButton( getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create().show();
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	      switch( item.getItemId() )
	      {
	         case R.id.menu_dialer_exit:
	            onMenuExit();
	            return true;
	         case R.id.menu_dialer_hide:
	            getParent().finish();
	            return true;
	         default:
	            return super.onOptionsItemSelected( item );
	      }
	}
}
