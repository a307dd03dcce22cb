/*
 * Settings menu whose buttons open the account, preference, SIP log, about and add-on screens.
 * When the account limit is exactly one, the accounts button opens the single-account dialog
 * instead of the account list. The CreateProvidersActivity extra forwards straight to the account
 * list with the same extra, and a RESULT_FIRST_USER result, whatever its request code, opens
 * CouponActivity.
 */
package cz.dorvezo.softphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

public class SettingsActivity extends SoftphoneActivity {
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_FIRST_USER) {
			Intent i = new Intent();
			i.setClass(this, CouponActivity.class);
			startActivity(i);
		}
	}

	protected void onResume() {
		super.onResume();
		// Checked on every resume, so the add-ons button is hidden whenever the flag is off.
		if (!Settings.addonsInSettings) {
			findViewById(R.id.settings_addons).setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Called before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings);
		if (Settings.accountManagement.getMaxAccountCount() == 1) {
			Button b = (Button) findViewById(R.id.settings_sip_accounts);
			b.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {					
					Util.startWhitelableAccountDialog(SettingsActivity.this, false);
				}
			});			
		} else {
			setStartActivityButton(R.id.settings_sip_accounts, SipAccountsActivity.class);
		}
		
		setStartActivityButton(R.id.settings_preferences, PreferencesActivity.class);
		setStartActivityButton(R.id.settings_sip_log, SipLogActivity.class);
		setStartActivityButton(R.id.settings_about, AboutActivity.class);

		setStartActivityButton(R.id.settings_addons, AddOnsActivity.class);
		
		boolean createProvidersActivity = getIntent().getBooleanExtra("CreateProvidersActivity", false);
		if (createProvidersActivity) {
			Intent i = new Intent();
			i.setClass(this, SipAccountsActivity.class);
			i.putExtra("CreateProvidersActivity", true);
			startActivity(i);
		}
		
	}
}
