package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;

import cz.dorvezo.AppTestCase;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.stubs.ContactsProviderStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static cz.dorvezo.softphone.HistoryTest.contextMenu;
import static cz.dorvezo.softphone.HistoryTest.dialed;
import static cz.dorvezo.softphone.HistoryTest.menu;
import static cz.dorvezo.softphone.HistoryTest.started;
import static cz.dorvezo.softphone.HistoryTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w360dp-h1400dp")
public class ContactsTest extends AppTestCase {
	/** The rows a list shows, "[texts]" each, shown section headers included. */
	static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) s.append('[').append(texts(list.getChildAt(i)).trim()).append(']');
		return s.toString();
	}

	static String lookup(long id) {
		return "content://com.android.contacts/contacts/lookup/" + ContactsProviderStandIn.getLookupKey(id) + "/" + id;
	}

	@Test
	public void contactsTabListsContactsWithNumbersUnderLetters() {
		long bob = ContactsProviderStandIn.addContact("Bob", null, "+420 222");
		ContactsProviderStandIn.addContact("Zoe", null);
		long adam = ContactsProviderStandIn.addContact("Adam", null, "200");
		Contact.Phone.makeDefault(RuntimeEnvironment.getApplication().getContentResolver(), ContactsProviderStandIn.addPhone(adam, "300", Phone.TYPE_WORK, null));
		ContactsProviderStandIn.addContact("alice", null, "100");
		MainTabActivity main = launch();
		((TabWidget)main.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
		idle();
		ContactListActivity contacts = (ContactListActivity)main.getCurrentActivity();
		ListView list = contacts.getListView();
		assertEquals("[A Adam Work][alice Mobile][B Bob Mobile]", rows(list));

		tap(list, 2);
		Intent detail = started();
		assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(lookup(bob), detail.getDataString());
		list.getChildAt(0).findViewById(R.id.call).performClick();
		assertEquals("300", dialed());

		ContactListActivity pick = Robolectric.buildActivity(ContactListActivity.class, new Intent(Intent.ACTION_PICK)).setup().get();
		idle();
		tap(pick.getListView(), 1);
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		assertEquals("content://com.android.contacts/contacts/" + (adam + 3), shadowOf(pick).getResultIntent().getDataString());
	}

	@Test
	public void contactDetailCallsSetsDefaultEditsAndDeletes() {
		launch();
		HistoryTest.account();
		long bob = ContactsProviderStandIn.addContact("Bob", null, "333", "+420 222");
		ActivityController<ContactDetailActivity> c = Robolectric.buildActivity(ContactDetailActivity.class,
				new Intent().setData(Uri.parse(lookup(bob)))).setup();
		ContactDetailActivity d = c.get();
		idle();
		ListView list = d.getListView();
		assertEquals("Bob", texts(d.findViewById(R.id.name)).trim());
		assertEquals("[Call Mobile +420 222][Call Mobile 333]", rows(list));
		tap(list, 1);
		assertEquals("333", dialed());

		assertEquals("333|Call contact|Make default number", contextMenu(list, 1, "Make default number"));
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.primary).getVisibility());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.primary).getVisibility());
		assertEquals("333|Call contact", contextMenu(list, 1, "Call contact"));
		assertEquals("333", dialed());
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL));
		assertEquals("333", dialed());

		// back to call: shown while a call is on
		Robolectric.buildActivity(CallActivity.class, new Intent(d, CallActivity.class).setData(Uri.parse("tel:444"))).setup();
		c.pause().resume();
		d.findViewById(R.id.button_back_to_call).performClick();
		Intent back = started();
		assertEquals(CallActivity.class.getName(), back.getComponent().getClassName());
		assertNull(back.getData());

		assertTrue(menu(d, R.id.menu_edit_contact));
		Intent edit = started();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(lookup(bob), edit.getDataString());
		assertTrue(menu(d, R.id.menu_delete_contact));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete|This contact will be deleted.", shadowOf(confirm).getTitle() + "|" + shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(d.isFinishing());
		assertNull(ContactsProviderStandIn.getLookupKey(bob));
	}

	@Test
	public void equalNumbersShareOneRow() {
		long bob = ContactsProviderStandIn.addContact("Bob", null);
		ContactsProviderStandIn.addPhone(bob, "+420 222", Phone.TYPE_HOME, null);
		long second = ContactsProviderStandIn.addPhone(bob, "+420222", Phone.TYPE_MOBILE, null);
		ContactsProviderStandIn.addPhone(bob, "+420 223", Phone.TYPE_CUSTOM, "Cottage");
		Contact.Phone.makeDefault(RuntimeEnvironment.getApplication().getContentResolver(), second);
		ContactDetailActivity d = Robolectric.buildActivity(ContactDetailActivity.class, new Intent().setData(Uri.parse(lookup(bob)))).setup().get();
		idle();
		assertEquals("[Call Mobile +420 222][Call Cottage +420 223]", rows(d.getListView()));
		assertEquals(View.VISIBLE, d.getListView().getChildAt(0).findViewById(R.id.primary).getVisibility());
	}
}
