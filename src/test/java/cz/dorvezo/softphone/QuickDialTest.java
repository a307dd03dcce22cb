package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import cz.dorvezo.AppTestCase;
import cz.dorvezo.stubs.ContactsProviderStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static cz.dorvezo.softphone.HistoryTest.dialed;
import static cz.dorvezo.softphone.HistoryTest.menu;
import static cz.dorvezo.softphone.HistoryTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuickDialTest extends AppTestCase {
	static QuickDialTableActivity quickDialTab(MainTabActivity main) {
		((TabWidget)main.findViewById(android.R.id.tabs)).getChildTabViewAt(3).performClick();
		idle();
		return (QuickDialTableActivity)main.getCurrentActivity();
	}

	static View slot(Activity table, int slot) {
		return table.findViewById(slot);
	}

	static int image(View v, int id) {
		return shadowOf(((ImageView)v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Taps a slot; returns the editor it opened. */
	static QuickDialEditActivity edit(QuickDialTableActivity table, int slot) {
		slot(table, slot).performClick();
		ShadowActivity.IntentForResult i = shadowOf(table).getNextStartedActivityForResult();
		assertEquals(slot, i.requestCode);
		return Robolectric.buildActivity(QuickDialEditActivity.class, i.intent).setup().get();
	}

	/** The editor closes; its result goes to the table. */
	static void close(QuickDialEditActivity editor, QuickDialTableActivity table, int slot) {
		assertTrue(editor.isFinishing());
		shadowOf(table).receiveResult(new Intent(table, QuickDialEditActivity.class), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();
	}

	static void type(Activity a, int id, String text) {
		((EditText)a.findViewById(id)).setText(text);
	}

	@Test
	public void quickDialSlotsAreEditedCalledAndCleared() {
		long bob = ContactsProviderStandIn.addContact("Bob", null, "+420 222");
		ContactsProviderStandIn.addPhone(bob, "+420 333", android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK, null);
		QuickDialTableActivity table = quickDialTab(launch());
		assertEquals(" Empty", texts(slot(table, 4)));
		assertEquals(android.R.drawable.ic_menu_add, image(slot(table, 4), R.id.photo));

		QuickDialEditActivity editor = edit(table, 4);
		assertEquals(" Mobile", texts(editor.findViewById(R.id.label)));
		editor.findViewById(R.id.save).performClick();
		assertEquals("Enter a name.", ((EditText)editor.findViewById(R.id.name)).getError().toString());
		assertEquals("Enter a number.", ((EditText)editor.findViewById(R.id.number)).getError().toString());
		assertFalse(editor.isFinishing());

		// name, number and label from a contact with two numbers: the chooser picks the second
		assertTrue(menu(editor, R.id.menu_contacts));
		ShadowActivity.IntentForResult contacts = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, contacts.intent.getAction());
		ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class, contacts.intent).setup().get();
		idle();
		HistoryTest.tap(list.getListView(), 0);
		assertTrue(list.isFinishing());
		shadowOf(editor).receiveResult(contacts.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(numbers).clickOnItem(1);
		assertEquals("Bob Work +420 333", (texts(editor.findViewById(R.id.name)) + texts(editor.findViewById(R.id.label)) + texts(editor.findViewById(R.id.number))).trim());
		// label: a phone type, then a custom one
		editor.findViewById(R.id.label).performClick();
		AlertDialog labels = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Select label", shadowOf(labels).getTitle().toString());
		shadowOf(labels).clickOnItem(2);
		assertEquals(" Work", texts(editor.findViewById(R.id.label)));
		editor.findViewById(R.id.label).performClick();
		shadowOf(labels).clickOnItem(labels.getListView().getAdapter().getCount() - 1);
		AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)shadowOf(custom).getView()).setText("Office");
		custom.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(" Office", texts(editor.findViewById(R.id.label)));

		// photo from the picker, removed, picked again
		editor.findViewById(R.id.photo).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		Bitmap photo = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertTrue(menu(editor, R.id.menu_remove_icon));
		assertEquals(R.drawable.ic_menu_add_picture, image(editor.getWindow().getDecorView(), R.id.photo));
		assertFalse(menu(editor, R.id.menu_remove_icon));
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));

		editor.findViewById(R.id.save).performClick();
		close(editor, table, 4);
		assertEquals(" Bob Office", texts(slot(table, 4)));
		assertTrue(new File(table.getFilesDir(), "QuickDial.4").exists());

		slot(table, 4).performClick();
		assertEquals("+420 333", dialed());

		// edit mode: every slot marked, a filled slot opens the editor, Back ends it
		assertTrue(menu(table, R.id.menu_edit));
		for (int i = 0; i < 9; i++) assertEquals(View.VISIBLE, slot(table, i).findViewById(R.id.edit).getVisibility());
		assertFalse(menu(table, R.id.menu_edit));
		editor = edit(table, 4);
		assertEquals("Bob", texts(editor.findViewById(R.id.name)).trim());
		assertTrue(menu(editor, R.id.menu_clear));
		close(editor, table, 4);
		assertEquals(" Empty", texts(slot(table, 4)));
		assertFalse(new File(table.getFilesDir(), "QuickDial.4").exists());
		table.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, slot(table, 0).findViewById(R.id.edit).getVisibility());
		assertTrue(menu(table, R.id.menu_edit));
	}

	/** Fills a slot in the editor: name, number, and a custom label unless label is null. */
	static void fill(QuickDialTableActivity table, int slot, String name, String number, String label) {
		QuickDialEditActivity editor = edit(table, slot);
		type(editor, R.id.name, name);
		type(editor, R.id.number, number);
		if (label != null) {
			editor.findViewById(R.id.label).performClick();
			AlertDialog labels = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(labels).clickOnItem(labels.getListView().getAdapter().getCount() - 1);
			AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
			((EditText)shadowOf(custom).getView()).setText(label);
			custom.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		}
		editor.findViewById(R.id.save).performClick();
		close(editor, table, slot);
	}

	@Test
	public void slotsSurviveInQuickDialXml() throws Exception {
		launch();
		QuickDialTableActivity table = Robolectric.buildActivity(QuickDialTableActivity.class).setup().get();
		fill(table, 0, "Ann", "100", "");
		fill(table, 8, "Bea", "200", "Home & <Work>");
		table = Robolectric.buildActivity(QuickDialTableActivity.class).setup().get();
		assertEquals(" Ann| Bea Home & <Work>", texts(slot(table, 0)) + "|" + texts(slot(table, 8)));
		fill(table, 1, "Cid", "300", null);
		table = Robolectric.buildActivity(QuickDialTableActivity.class).setup().get();
		assertEquals(" Ann| Cid Mobile| Bea Home & <Work>", texts(slot(table, 0)) + "|" + texts(slot(table, 1)) + "|" + texts(slot(table, 8)));
		slot(table, 8).performClick();
		assertEquals("200", dialed());
		String xml = new String(java.nio.file.Files.readAllBytes(new File(table.getFilesDir(), "QuickDial.xml").toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<item id=\"1\"><name>Cid</name><label>Mobile</label><number>300</number></item>"));
	}
}
