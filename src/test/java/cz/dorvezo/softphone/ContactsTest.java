/*
 * Tests the contacts tab, the contact detail screen and the quick-dial table on contacts added
 * through ContactsProviderStandIn. Each test builds screens with Robolectric, drives them by
 * clicks, menus and dialogs, and reads back rows, dialed numbers and started intents through the
 * Screens helpers. The quick-dial tests chain screens: edit opens the editor from the table's
 * request, the editor may open the contact list for a pick, and close hands each result back to
 * the screen that asked. The steps must therefore run as edit, change, save, close, and saved
 * slots are checked again on disk.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cz.dorvezo.provider.Contact;
import cz.dorvezo.stubs.ContactsProviderStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends Screens {
	/**
	 * Builds the URI the detail screen is opened with from the contact's lookup key and id; tests
	 * compare started intents against it.
	 */
	static String lookup(long id) {
		return "content://com.android.contacts/contacts/lookup/" + ContactsProviderStandIn.getLookupKey(id) + "/" + id;
	}

	static void makeDefault(long phone) {
		Contact.Phone.makeDefault(RuntimeEnvironment.getApplication().getContentResolver(), phone);
	}

	@Test
	public void contactsTabListsContactsWithNumbersUnderLetters() {
		long bob = ContactsProviderStandIn.addContact("Bob", null, "+420 222");
		// Zoe has no number and is left out; alice sorts between Adam and Bob regardless of case,
		// and a letter header comes only before the first row of each letter, e.g. A before Adam
		// but not before alice.
		ContactsProviderStandIn.addContact("Zoe", null);
		long adam = ContactsProviderStandIn.addContact("Adam", null, "200");
		// Adam's added work number becomes his default, so his row reads Work and its call button
		// dials 300, not 200.
		makeDefault(ContactsProviderStandIn.addPhone(adam, "300", Phone.TYPE_WORK, null));
		ContactsProviderStandIn.addContact("alice", null, "100");
		ListView list = ((ContactListActivity)tab(launch(), 1)).getListView();
		assertEquals("[A Adam Work][alice Mobile][B Bob Mobile]", rows(list));

		// Row 2 is Bob; tapping it opens his details by lookup URI.
		tap(list, 2);
		assertEquals("ContactDetailActivity " + lookup(bob), startedActivity());
		// The call button on row 0 dials Adam's default number without opening the details.
		list.getChildAt(0).findViewById(R.id.call).performClick();
		assertEquals("300", dialed());

	}

	@Test
	public void contactDetailCallsSetsDefaultEditsAndDeletes() {
		launch();
		account();
		long bob = ContactsProviderStandIn.addContact("Bob", null, "333", "+420 222");
		// Opened with Bob's lookup URI, as the tap on the list row started it.
		ActivityController<ContactDetailActivity> c = Robolectric.buildActivity(ContactDetailActivity.class, new Intent().setData(Uri.parse(lookup(bob)))).setup();
		ContactDetailActivity d = c.get();
		ListView list = d.getListView();
		assertEquals(" Bob", texts(d.findViewById(R.id.name)));
		assertEquals("[Call Mobile +420 222][Call Mobile 333]", rows(list));
		tap(list, 1);
		assertEquals("333", dialed());

		// The context menu's title line is the number; choosing Make default number moves the
		// primary mark onto row 1, as the next line checks.
		assertEquals("333|Call contact|Make default number", contextMenu(list, 1, "Make default number"));
		assertEquals(View.GONE + " " + View.VISIBLE, list.getChildAt(0).findViewById(R.id.primary).getVisibility() + " " + list.getChildAt(1).findViewById(R.id.primary).getVisibility());
		assertEquals("333|Call contact", contextMenu(list, 1, "Call contact"));
		assertEquals("333", dialed());

		// A running call to 444 plus a pause and resume of the detail screen makes the
		// back-to-call button available.
		Robolectric.buildActivity(CallActivity.class, new Intent(d, CallActivity.class).setData(Uri.parse("tel:444"))).setup();
		c.pause().resume();
		d.findViewById(R.id.button_back_to_call).performClick();
		// The button brings the call screen forward with no new data.
		assertEquals("CallActivity null", startedActivity());

		assertTrue(menu(d, R.id.menu_edit_contact));
		Intent edit = started();
		assertEquals(Intent.ACTION_EDIT + " " + lookup(bob), edit.getAction() + " " + edit.getDataString());
		assertTrue(menu(d, R.id.menu_delete_contact));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete|This contact will be deleted.", shadowOf(confirm).getTitle() + "|" + shadowOf(confirm).getMessage());
		// Confirming deletes the contact, so its lookup key is gone and the screen is finishing.
		ok(confirm);
		assertTrue(d.isFinishing());
		assertNull(ContactsProviderStandIn.getLookupKey(bob));
	}

	@Test
	public void equalNumbersShareOneRow() {
		long bob = ContactsProviderStandIn.addContact("Bob", null);
		ContactsProviderStandIn.addPhone(bob, "+420 222", Phone.TYPE_HOME, null);
		// +420 222 and +420222 differ only by a space and collapse into one row; the default of
		// the two gives the row its Mobile label and the primary mark.
		makeDefault(ContactsProviderStandIn.addPhone(bob, "+420222", Phone.TYPE_MOBILE, null));
		// A custom type shows its own label, Cottage.
		ContactsProviderStandIn.addPhone(bob, "+420 223", Phone.TYPE_CUSTOM, "Cottage");
		ContactDetailActivity d = Robolectric.buildActivity(ContactDetailActivity.class, new Intent().setData(Uri.parse(lookup(bob)))).setup().get();
		assertEquals("[Call Mobile +420 222][Call Cottage +420 223]", rows(d.getListView()));
		assertEquals(View.VISIBLE, d.getListView().getChildAt(0).findViewById(R.id.primary).getVisibility());
	}

	/** Taps a slot; returns the editor it opened. */
	static QuickDialEditActivity edit(Activity table, int slot) {
		table.findViewById(slot).performClick();
		// The table starts the editor for a result with the slot as request code, which is checked
		// before the editor is built from that intent.
		IntentForResult i = shadowOf(table).getNextStartedActivityForResult();
		assertEquals(slot, i.requestCode);
		return Robolectric.buildActivity(QuickDialEditActivity.class, i.intent).setup().get();
	}

	/** The editor has closed; its result goes to the table. */
	static void close(Activity editor, Activity table) {
		// Passes an intent for QuickDialEditActivity as the request the table made.
		close(editor, table, new Intent(table, QuickDialEditActivity.class));
	}

	/**
	 * Joins the texts of the given views in order, e.g. slots 0 and 8 give " Ann Bea Home &
	 * <Work>".
	 */
	static String text(Activity a, int... ids) {
		String s = "";
		for (int id : ids) s += texts(a.findViewById(id));
		return s;
	}

	@Test
	public void quickDialSlotsAreEditedCalledAndCleared() {
		long bob = ContactsProviderStandIn.addContact("Bob", null, "+420 222");
		ContactsProviderStandIn.addPhone(bob, "+420 333", Phone.TYPE_WORK, null);
		Activity table = tab(launch(), 3);
		// Slot views use the slot number, 0 to 8, as id; an empty slot reads Empty with an add
		// icon.
		assertEquals(" Empty", texts(table.findViewById(4)));
		assertEquals(android.R.drawable.ic_menu_add, image(table.findViewById(4), R.id.photo));

		QuickDialEditActivity editor = edit(table, 4);
		// A new slot starts with the Mobile label.
		assertEquals(" Mobile", text(editor, R.id.label));
		// Saving with no name and no number puts an error on each field.
		editor.findViewById(R.id.save).performClick();
		assertEquals("Enter a name.", ((EditText)editor.findViewById(R.id.name)).getError().toString());
		assertEquals("Enter a number.", ((EditText)editor.findViewById(R.id.number)).getError().toString());

		// from a contact with two numbers: the chooser picks the second
		assertTrue(menu(editor, R.id.menu_contacts));
		IntentForResult contacts = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, contacts.intent.getAction());
		ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class, contacts.intent).setup().get();
		tap(list.getListView(), 0);
		assertEquals("content://com.android.contacts/contacts/" + bob, shadowOf(list).getResultIntent().getDataString());
		// Bob's contact URI goes back to the editor, which then asks which number to take; item 1
		// is the work number +420 333.
		close(list, editor, contacts.intent);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(" Bob Work +420 333", text(editor, R.id.name, R.id.label, R.id.number));

		// label: a phone type (a custom one: fill)
		editor.findViewById(R.id.label).performClick();
		AlertDialog labels = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Select label", shadowOf(labels).getTitle().toString());
		// Item 0 of the label list is Home; it replaces Work while name and number stay.
		shadowOf(labels).clickOnItem(0);
		assertEquals(" Home", text(editor, R.id.label));

		// photo from the picker, removed, picked again
		editor.findViewById(R.id.photo).performClick();
		IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.intent.getAction() + " " + pick.intent.getType());
		// The picker result carries a 96 by 96 bitmap in the data extra.
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, photo);
		// Once a photo is set the remove item works; after removal it fails and the photo shows
		// the add-picture icon.
		assertTrue(menu(editor, R.id.menu_remove_icon));
		assertEquals(R.drawable.ic_menu_add_picture, image(editor.getWindow().getDecorView(), R.id.photo));
		assertFalse(menu(editor, R.id.menu_remove_icon));
		// The photo is picked again so the saved slot keeps one.
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, photo);

		editor.findViewById(R.id.save).performClick();
		close(editor, table);
		assertEquals(" Bob Home", texts(table.findViewById(4)));
		// Saving writes QuickDial.4, named after the slot; clearing the slot later removes it.
		assertTrue(new File(table.getFilesDir(), "QuickDial.4").exists());
		// Outside edit mode a tap dials the slot's number, still +420 333 after the label change.
		table.findViewById(4).performClick();
		assertEquals("+420 333", dialed());

		// edit mode: every slot marked, a filled slot opens the editor, Back ends it
		assertTrue(menu(table, R.id.menu_edit));
		// Edit mode shows the edit mark on all nine slots, and the edit menu item then no longer
		// succeeds.
		for (int i = 0; i < 9; i++) assertEquals(View.VISIBLE, table.findViewById(i).findViewById(R.id.edit).getVisibility());
		assertFalse(menu(table, R.id.menu_edit));
		editor = edit(table, 4);
		assertEquals(" Bob", text(editor, R.id.name));
		assertTrue(menu(editor, R.id.menu_clear));
		close(editor, table);
		assertEquals(" Empty", texts(table.findViewById(4)));
		assertFalse(new File(table.getFilesDir(), "QuickDial.4").exists());
		// Back ends edit mode: the marks hide and the edit item works again.
		table.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, table.findViewById(0).findViewById(R.id.edit).getVisibility());
		assertTrue(menu(table, R.id.menu_edit));
	}

	/** Fills a slot: name, number, a custom label unless null. */
	static void fill(Activity table, int slot, String name, String number, String label) {
		QuickDialEditActivity editor = edit(table, slot);
		((EditText)editor.findViewById(R.id.name)).setText(name);
		((EditText)editor.findViewById(R.id.number)).setText(number);
		// Null keeps the default label; otherwise the last entry of the label list opens a text
		// dialog whose text becomes the label.
		if (label != null) {
			editor.findViewById(R.id.label).performClick();
			AlertDialog labels = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(labels).clickOnItem(labels.getListView().getCount() - 1); // Custom
			((EditText)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(label);
			ok(ShadowAlertDialog.getLatestAlertDialog());
		}
		editor.findViewById(R.id.save).performClick();
		close(editor, table);
	}

	@Test
	public void slotsSurviveInQuickDialXml() throws Exception {
		launch();
		Activity table = Robolectric.buildActivity(QuickDialTableActivity.class).setup().get();
		// An empty custom label shows nothing after the name, so slot 0 reads just Ann.
		fill(table, 0, "Ann", "100", "");
		// The ampersand and angle brackets show that the label comes back from QuickDial.xml
		// unchanged.
		fill(table, 8, "Bea", "200", "Home & <Work>");
		// A new table reads the slots from disk, not from the previous screen.
		table = Robolectric.buildActivity(QuickDialTableActivity.class).setup().get();
		assertEquals(" Ann Bea Home & <Work>", text(table, 0, 8));
		fill(table, 1, "Cid", "300", null);
		table = Robolectric.buildActivity(QuickDialTableActivity.class).setup().get();
		assertEquals(" Ann Cid Mobile Bea Home & <Work>", text(table, 0, 1, 8));
		table.findViewById(8).performClick();
		assertEquals("200", dialed());
		String xml = new String(Files.readAllBytes(new File(table.getFilesDir(), "QuickDial.xml").toPath()), "UTF-8");
		// Slot 1 got the default Mobile label and is stored as an item element keyed by its slot
		// id.
		assertTrue(xml, xml.contains("<item id=\"1\"><name>Cid</name><label>Mobile</label><number>300</number></item>"));
	}
}
