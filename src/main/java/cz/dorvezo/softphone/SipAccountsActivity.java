/*
 * Shows SIP accounts in two lists, enabled and disabled, rebuilt from ListData as rows of views
 * each time the screen resumes. Tapping the title of an enabled non-GSM account makes it the
 * default and rebuilds the lists, and each row's edit button opens Settings.formActivity for that
 * account id. The add button and the CreateProvidersActivity intent extra both go through
 * createProvidersActivity. That method shows an error dialog, the whitelabel dialog, or the
 * provider list, and onActivityResult turns the provider list's result code into a new-account
 * form. Settings.whitelabel chooses between template-based and JNI-generated edit forms and ties
 * the add button to the account limit.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cz.dorvezo.forms.data.ListData;
import cz.dorvezo.forms.gui.FormActivityBase;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.RegistrationNotification;
import cz.dorvezo.jni.SoftphoneObserver;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SipAccountsActivity extends SoftphoneActivity {
	/**
	 * Row containers from the sip_accounts layout; fillTables empties and refills them.
	 */
	LinearLayout mEnabledList;
	LinearLayout mDisabledList;
	Button mAddButton;
	private final static int DIALOG_ERROR_NEW_ACCOUNT    = 1;
	
	/**
	 * Data behind the two containers, replaced by ListData.fillLists on every fillTables call.
	 */
	private List<ListData> mEnabled = new ArrayList<ListData>();
	private List<ListData> mDisabled = new ArrayList<ListData>();
	
   	/**
   	 * Returns a new params object on each call, because callers change margins, width and weight
   	 * on the result and a shared object would pass those changes to other views.
   	 */
   	private LinearLayout.LayoutParams wrapWrap()
	{
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}	

   	private LinearLayout.LayoutParams wrapFill()
	{
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
	}
	
	/**
	 * Builds one row from four parts. A 22-pixel left marker shows grayout only for the default
	 * enabled account. A title wrapper with weight 1 takes the spare width and pushes the rest to
	 * the right. An incoming marker shows for enabled accounts that accept incoming calls, and
	 * non-GSM accounts get an edit button. The left marker keeps its width even when it shows the
	 * empty image, so titles line up across rows.
	 */
	private LinearLayout rowFromData(ListData data, boolean enabledAccount)
	{
		LinearLayout row = new LinearLayout(this);

		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setBackgroundColor(0x77FFFFFF);
		
		ImageView leftImage;
		
		leftImage = new ImageView(this);
		leftImage.setImageResource((data.mDef && enabledAccount) ? R.drawable.grayout : R.drawable.empty);
		LayoutParams leftImageLayout = wrapWrap();
		leftImageLayout.leftMargin = 10;
		leftImageLayout.width = 22;
		row.addView(leftImage, leftImageLayout);
		

		TextView text = new TextView(this);
		text.setTypeface(text.getTypeface(), Typeface.BOLD);
		text.setFocusable(true);
		text.setText(data.mTitle);
		LayoutParams textLayout = wrapWrap();
		textLayout.gravity = Gravity.LEFT;
		textLayout.leftMargin = 10;

		
		// Only enabled non-GSM titles are clickable. The click stores the new default through JNI
		// and then rebuilds both lists, so the left marker moves to the chosen row.
		if (enabledAccount && !data.mGSM)
		{
			text.setOnClickListener(new IndexClickListener(data.mId) {
				
				@Override
				public void onClick(View v) {
					JNI.setDefaultAccountId(mId);
					fillTables();
				}
			});
		}
		
		LinearLayout textWrapper = new LinearLayout(this);
		textWrapper.addView(text, textLayout);
		
		LayoutParams textWrapperLayout = wrapWrap();
		textWrapperLayout.weight = 1;
		
		row.addView(textWrapper, textWrapperLayout);
			
		ImageView rightImage = new ImageView(this);
		rightImage.setImageResource((enabledAccount && !data.mIncomingDisabled) ? R.drawable.grayin : R.drawable.empty);
		LinearLayout.LayoutParams rightImageLayout = wrapFill();
		rightImageLayout.gravity = Gravity.RIGHT;
		rightImageLayout.rightMargin = 10;
		LinearLayout.LayoutParams rightImageLayoutIn = wrapFill();
		rightImageLayout.gravity = Gravity.CENTER_VERTICAL;
		LinearLayout rightImageWrapper = new LinearLayout(this);
		rightImageWrapper.setOrientation(LinearLayout.VERTICAL);
		rightImageWrapper.addView(rightImage, rightImageLayoutIn);
		row.addView(rightImageWrapper, rightImageLayout);	
		
		if (!data.mGSM)
		{		
			ImageButton button = new ImageButton(this);
			
			// Converts 48 density-independent units to pixels, for example 72 pixels at density
			// 1.5, so the button has the same physical size on every screen.
			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			button.setLayoutParams(new ViewGroup.LayoutParams((int)(48 * metrics.density), (int)(48 * metrics.density)));
			button.setScaleType(ScaleType.CENTER_INSIDE);
			button.setImageResource(R.drawable.edit);
				
			button.setOnClickListener(new IndexClickListener(data.mId) {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();				
					i.setClass(SipAccountsActivity.this, Settings.formActivity);				
					// Whitelabel builds use the shared account template with the account id and
					// limit it to editing, and they hide the form menu when the limit is exactly
					// one account. Other builds ask JNI for a plist generated for this account.
					if (Settings.whitelabel)
					{
						i.putExtra("INTENT_EXTRA_PATH", JNI.makePath("accounttemplate.plist"));
						i.putExtra("INTENT_EXTRA_EDIT_ONLY", true);
						i.putExtra("INTENT_EXTRA_ID", mId);
						i.putExtra("INTENT_EXTRA_PROVIDER_INDEX", 0);
						i.putExtra("INTENT_EXTRA_PLIST_FILE", false);
						i.putExtra("INTENT_EXTRA_MENU_ENABLED", enabledAccount);
						
						boolean simpleAccountManagement = Settings.accountManagement.getMaxAccountCount() == 1;
						i.putExtra("INTENT_EXTRA_MENU", !simpleAccountManagement);
						
						FormActivityBase.requestClear();
					}
					else
					{
						i.putExtra("INTENT_EXTRA_PATH", JNI.createEditPlist(mId));
						i.putExtra("INTENT_EXTRA_PLIST_FILE", true);
						i.putExtra("INTENT_EXTRA_ID", mId);
						i.putExtra("INTENT_EXTRA_MENU", true);
						i.putExtra("INTENT_EXTRA_MENU_ENABLED", enabledAccount);
					}

					FormActivityBase.requestClear();
					
					startActivity(i);
				}			
			});
			
			row.addView(button);	
		}
		return row;
	}
	
	/**
	 * Rebuilds the screen from current data: it posts the default-account notification, refills
	 * both data lists, clears the containers so rows are not added twice, and adds one row per
	 * account. Called from onResume and after a default-account change.
	 */
	private void fillTables()
	{
		RegistrationNotification r = SoftphoneObserver.createDefaultAccountNotification();
		Util.simpleNotify(this, r);
		
        ListData.fillLists(mEnabled, mDisabled);

		mEnabledList.removeAllViews();
		mDisabledList.removeAllViews();
		
		Iterator<ListData> i = mEnabled.iterator();			
		// One params object serves every row, since none of them is changed after this point; the
		// one-pixel bottom margin leaves a gap between rows.
		LayoutParams tl = wrapWrap();
		tl.bottomMargin = 1;
		tl.width = LayoutParams.FILL_PARENT;
		
		// Counts non-GSM accounts across both lists, which are the accounts the limit below is
		// checked against.
		int nonGSMCount = 0;
		
		while (i.hasNext())
		{
			ListData data = i.next();
			if (!data.mGSM)
				nonGSMCount++;
			
			LinearLayout enabledRow = rowFromData(data, true);
			mEnabledList.addView(enabledRow, tl);
		}
		
		i = mDisabled.iterator();
		while (i.hasNext())
		{
			ListData data = i.next();
			if (!data.mGSM)
				nonGSMCount++;
			
			LinearLayout disabledRow = rowFromData(data, false);
			mDisabledList.addView(disabledRow, tl);
		}
		
		// A limit of zero or less leaves the button enabled. Otherwise the button stays enabled
		// while the count is at most the limit: with limit 2, a count of 2 enables it and a count
		// of 3 disables it.
		if (Settings.whitelabel)
		{
			mAddButton.setEnabled(Settings.accountManagement.getMaxAccountCount() <= 0  ||  nonGSMCount <= Settings.accountManagement.getMaxAccountCount());
		}
	}
	
	/**
	 * Chooses how a new account is added. A limit of -1 skips the check; otherwise the error
	 * dialog appears when the limit equals JNI's account count minus one, for example limit 3 with
	 * a count of 4. Non-whitelabel builds open NewAccountListActivity, and its result reaches
	 * onActivityResult.
	 */
	private void createProvidersActivity()
	{
		Intent i = new Intent();
		
		int maxAcounts = Settings.accountManagement.getMaxAccountCount();
		if (maxAcounts != -1 && maxAcounts == JNI.getAccountCount()-1)
		{
			showDialog(DIALOG_ERROR_NEW_ACCOUNT);
		}
		else if (Settings.whitelabel)
		{
			Util.startWhitelableAccountDialog(this, true);
		}
		else
		{		
			i.setClass(this, NewAccountListActivity.class);
			startActivityForResult(i, 0);
		}
	}
	
	/**
	 * Refills the lists each time the screen returns, so changes made in the form activity appear.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		fillTables();
	}
		
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch(id) {	        
	        case DIALOG_ERROR_NEW_ACCOUNT:
	        	dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.error))
                .setMessage(getResources().getString(R.string.can_not_create_account))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// do nothing
                    }
                })
                .create();
	        	break;        	
	            
	        default:
	            dialog = super.onCreateDialog(id);
	            break;
	    }
	    return dialog;
	}	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);     
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
       	
        setContentView(R.layout.sip_accounts);
 
        mEnabledList = (LinearLayout)findViewById(R.id.sip_accounts_enabled);
        mDisabledList = (LinearLayout)findViewById(R.id.sip_accounts_disabled);
        mAddButton    = (Button)findViewById(R.id.sip_accounts_add_new);
        mAddButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				createProvidersActivity();				
			}
		});
        
        // Callers can set this extra to start the add-account flow as soon as the screen opens.
        boolean createProvidersActivity = getIntent().getBooleanExtra("CreateProvidersActivity", false);
        
        if (createProvidersActivity)
        {
        	createProvidersActivity();
        }
    }    
    
	/**
	 * Handles the result of NewAccountListActivity. Code 0 opens the local new-account plist. A
	 * positive code is passed as the provider index to a remote form limited to new accounts.
	 * Negative codes open nothing.
	 */
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		if (resultCode >= 0)
		{
			Intent i = new Intent();
			i.setClass(this, Settings.formActivity);
			if (resultCode == 0)
			{
				i.putExtra("INTENT_EXTRA_PATH", JNI.makePath("newaccount.plist"));
				i.putExtra("INTENT_EXTRA_PLIST_FILE", true);
			}
			else
			{
				i.putExtra("INTENT_EXTRA_PATH", "http://providers.vendor.example/api/accounts");
				i.putExtra("INTENT_EXTRA_PROVIDER_INDEX", resultCode);
				i.putExtra("INTENT_EXTRA_PLIST_FILE", false);
				i.putExtra("INTENT_EXTRA_NEW_ONLY", true);
			}
			
			FormActivityBase.requestClear();
		
			startActivity(i);
		}
	}    
}
