// The application object of every Robolectric run (robolectric.properties, application=): it
// makes the run look like the phone the app expects by registering ContactsProviderStandIn, the
// stand-in for the phone's contacts provider, under authority com.android.contacts, and
// CallLogStandIn, the stand-in for its call log, under call_log.
package cz.dorvezo.stubs;

import android.app.Application;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

public class PhoneApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(CallLogStandIn.class, CallLog.AUTHORITY);
	}
}
