// The application object of every Robolectric run (robolectric.properties, application=): it
// makes the run look like the phone the app expects by registering ContactsProviderStandIn, the
// stand-in for the phone's contacts provider, under authority com.android.contacts.
package cz.dorvezo.stubs;

import android.app.Application;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

public class PhoneApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
	}
}
