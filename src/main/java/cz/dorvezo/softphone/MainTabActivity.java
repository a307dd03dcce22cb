/*
 * Main screen of the app: it starts SoftphoneService and builds four tabs, each hosting its own
 * activity. It forwards an incoming-call intent to MoveToFrontActivity, both when it is first
 * created and when the running activity receives a new intent. On every resume it puts the
 * standard call listener back into Registration, but only once Registration reports it is
 * initialized.
 */
package cz.dorvezo.softphone;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import cz.dorvezo.controlls.TabCaptionView;
import cz.dorvezo.jni.Registration;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.util.MoveToFrontActivity;

/**
 * Launcher: hosts the Dialer, Contacts, History and Quick dial tabs and starts the service.
 * Registration starts it again for an incoming call, with the account and call id as extras.
 */
public class MainTabActivity extends TabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab);
		// Runs on every creation; calling startService while the service is already running does
		// not create a second instance.
		startService(new Intent(this, SoftphoneService.class));

		addTab("dialer", R.string.dialer, R.drawable.tab_dialer, DialerActivity.class);
		addTab("contacts", R.string.contacts, R.drawable.tab_contacts, ContactListActivity.class);
		addTab("history", R.string.history, R.drawable.tab_history, HistoryListActivity.class);
		addTab("quick_dial", R.string.quick_dial, R.drawable.tab_quick_dial, QuickDialTableActivity.class);
		showIncomingCall(getIntent());
	}

	private void addTab(String tag, int text, int icon, Class<?> activity) {
		// Icons are 32 dp, given to TabCaptionView in pixels.
		int size = (int)(32 * getResources().getDisplayMetrics().density);
		TabHost.TabSpec spec = getTabHost().newTabSpec(tag);
		TabCaptionView caption = new TabCaptionView(this, getString(text), getResources().getDrawable(icon), size, size);
		caption.setBackgroundResource(R.drawable.tab);
		spec.setIndicator(caption);
		// Each tab's content is a whole activity launched by the TabHost, not a view inflated
		// here.
		spec.setContent(new Intent(this, activity));
		getTabHost().addTab(spec);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An already running main screen gets the call intent here instead of through onCreate.
		showIncomingCall(intent);
	}

	/**
	 * Hands the incoming call's extras on to the answer dialog once, so a relaunch does not show
	 * it again.
	 */
	private void showIncomingCall(Intent intent) {
		// Only intents carrying INTENT_EXTRA_NUMBER are calls; a plain launcher intent returns
		// here without starting anything.
		if (intent.getStringExtra("INTENT_EXTRA_NUMBER") == null) return;
		Intent i = new Intent(this, MoveToFrontActivity.class);
		// All extras are copied, so the account and call id travel with the number.
		i.putExtras(intent.getExtras());
		startActivity(i);
		setIntent(new Intent(this, MainTabActivity.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The answer dialog and the call screen replace the call listener; the main screen
		// uses the standard one.
		if (Registration.initialized) Registration.setStandardCallListener();
	}
}
