package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.Window;

import cz.dorvezo.util.SoftphoneActivity;

/**
 * Lists a generic SIP account and the preconfigured providers. The result code is the chosen
 * row: 0 generic, n > 0 the n-th provider; negative (the default) opens nothing.
 */
public class NewAccountListActivity extends SoftphoneActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.providers);
		// RESULT_CANCELED is 0, which SipAccountsActivity reads as the generic form.
		setResult(RESULT_OK);
	}
}
