/*
 * Lists contacts through a managed cursor and a SectionCursorAdapter that uses the name column.
 * Binding a row runs a synchronous phone query for the label of the contact's default number and
 * tags the row's call button with the contact's lookup URI; tapping the button passes that URI to
 * Contact.call. Tapping a row either returns the contact URI to a picking caller or opens
 * ContactDetailActivity with the lookup URI, depending on the intent's action.
 */
package cz.dorvezo.softphone;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.components.SectionCursorAdapter;
import cz.dorvezo.provider.Contact;

/**
 * The contacts tab: the contacts that have phone numbers, sorted by name under alphabetical
 * section headers. A row opens ContactDetailActivity, its call button calls the contact's default
 * number. Started with ACTION_PICK, a tapped contact is returned instead: RESULT_OK with the
 * contact URI, whose last path segment is the contact id.
 */
public final class ContactListActivity extends ListActivity {

	/**
	 * These indexes must match the order of PROJECTION.
	 */
	private static final int ID_COLUMN_INDEX = 0;
	private static final int KEY_COLUMN_INDEX = 1;
	private static final int NAME_COLUMN_INDEX = 2;

	private static final String[] PROJECTION = new String[]
			{
				Contacts._ID,
				Contacts.LOOKUP_KEY,
				Contacts.DISPLAY_NAME
			};

	/**
	 * Contacts without any number are filtered out by the query itself.
	 */
	private static final String SELECTION = Contacts.HAS_PHONE_NUMBER + "=1";

	/**
	 * COLLATE LOCALIZED sorts the names by the device locale's rules rather than by raw character
	 * value.
	 */
	private static final String ORDER = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

	/**
	 * The phone rows of one contact, for the label of its default number.
	 */
	private static final String[] PHONE_PROJECTION = new String[]
			{
				Contact.Phone.TYPE,
				Contact.Phone.LABEL,
				Contact.Phone.PRIMARY
			};

	/**
	 * The single "?" is bound to the contact id, as a string, in getDefaultLabel.
	 */
	private static final String PHONE_SELECTION = Contact.Phone.CONTACT_ID + "=?";

	private ContactAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list);

		// The activity deactivates the managed cursor on stop and requeries it on restart; the
		// adapter requeries it when the provider reports a change.
		Cursor cursor = managedQuery(Contact.CONTENT_URI, PROJECTION, SELECTION, null, ORDER);
		mAdapter = new ContactAdapter(this);
		// The section methods need the cursor, so it is set before the list sees the adapter.
		mAdapter.changeCursor(cursor);
		setListAdapter(mAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (Intent.ACTION_PICK.equals(getIntent().getAction())) {
			// id is the row's _id, which is the contact id because the adapter runs on the
			// contacts cursor.
			setResult(RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Contact.CONTENT_URI, id)));
			finish();
		} else {
			// getItem returns the cursor moved to that position, so the key read here belongs to
			// the tapped row.
			Cursor cursor = (Cursor) mAdapter.getItem(position);
			startActivity(new Intent(this, ContactDetailActivity.class)
				.setData(Contact.Utils.getLookupUri(id, cursor.getString(KEY_COLUMN_INDEX))));
		}
	}

	/**
	 * The label of the number Contact.call dials for the contact: the primary one, else the first.
	 * Null without numbers.
	 */
	private CharSequence getDefaultLabel(long contactId) {
		CharSequence label = null;
		// Runs on the UI thread, one provider query for every bound row.
		Cursor phones = getContentResolver().query(Contact.Phone.CONTENT_URI, PHONE_PROJECTION,
			PHONE_SELECTION, new String[] { String.valueOf(contactId) }, null);
		if (phones == null)
			return null;
		while (phones.moveToNext()) {
			// Makes the same choice as Contact.Phone.getDefaultNumber: the first row is kept and a
			// primary row overrides it and ends the scan, so rows Home and Mobile (primary) give
			// "Mobile".
			boolean primary = phones.getInt(2) != 0;
			if (label == null || primary)
				label = Contact.Utils.getPhoneLabel(this, phones.getInt(0), phones.getString(1));
			if (primary)
				break;
		}
		phones.close();
		return label;
	}

	private final class ContactAdapter extends SectionCursorAdapter implements View.OnClickListener {

		public ContactAdapter(Context context) {
			super(context, R.layout.contact_item, NAME_COLUMN_INDEX);
		}

		@Override
		protected ViewHolder getViewHolder(View root, ViewHolder vh) {
			ContactViewHolder holder = new ContactViewHolder();
			holder.name = (TextView) root.findViewById(R.id.name);
			holder.label = (TextView) root.findViewById(R.id.label);
			holder.call = root.findViewById(R.id.call);
			// One listener, the adapter itself, serves every call button; each button's target
			// comes from the tag set in bindView.
			holder.call.setOnClickListener(this);
			return super.getViewHolder(root, holder);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ContactViewHolder holder = (ContactViewHolder) getViewHolder(view);
			long id = cursor.getLong(ID_COLUMN_INDEX);
			holder.name.setText(cursor.getString(NAME_COLUMN_INDEX));
			// A null label, from a contact whose phones are gone, leaves the label empty.
			holder.label.setText(getDefaultLabel(id));
			// The call button calls the contact through its URI, resolved to the default number.
			holder.call.setTag(Contact.Utils.getLookupUri(id, cursor.getString(KEY_COLUMN_INDEX)));
		}

		public void onClick(View view) {
			// The tag is the Uri set in bindView, so Contact.call takes its Uri branch and
			// resolves the default number.
			Contact.call(ContactListActivity.this, view.getTag());
		}

		private final class ContactViewHolder extends ViewHolder {
			public TextView name;
			public TextView label;
			public View call;
		}
	}
}
