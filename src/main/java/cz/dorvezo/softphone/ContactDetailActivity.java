/*
 * Shows one contact's phone numbers, given a contact lookup URI in the starting intent. From here
 * the user can call a number, make a number the default, or edit or delete the contact. onStart
 * queries the phone rows whose contact id is the URI's last path segment, and onStop closes that
 * cursor. A ContentObserver on the cursor reloads or re-resolves the contact when the data
 * changes, and finishes the activity when the contact is gone. PhoneAdapter collapses each query
 * result into one PhoneItem per distinct number, while a back-to-call button is shown whenever a
 * call exists.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.jni.CallData;
import cz.dorvezo.jni.Registration;
import cz.dorvezo.provider.Contact;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class ContactDetailActivity extends ListActivity {

	/**
	 * Column positions within PROJECTION; the two must stay in the same order.
	 */
	private static final int ID_COLUMN_INDEX = 0;
	private static final int KEY_COLUMN_INDEX = 1;
	private static final int NAME_COLUMN_INDEX = 2;
	private static final int TYPE_COLUMN_INDEX = 3;
	private static final int LABEL_COLUMN_INDEX = 4;
	private static final int NUMBER_COLUMN_INDEX = 5;
	private static final int PRIMARY_COLUMN_INDEX = 6;

	private static final int DIALOG_DELETE_CONTACT = 1;

	private static final String[] PROJECTION = new String[]
			{
				"_id",
				Contact.Phone.KEY,
				Contact.Phone.NAME,
				Contact.Phone.TYPE,
				Contact.Phone.LABEL,
				Contact.Phone.NUMBER,
				Contact.Phone.PRIMARY
			};

	/**
	 * Selects one contact's phone rows. Its single argument is filled in createCursor from the
	 * lookup URI's last path segment.
	 */
	private static final String SELECTION = new StringBuilder()
		.append(Contact.Phone.CONTACT_ID).append("=?")
		.toString();

	private static final String ORDER = new StringBuilder()
		.append(Contact.Phone.NUMBER).append(" ASC")
		.toString();

	private static final int MENU_CALL_NUMBER = 1;
	private static final int MENU_DEFAULT_NUMBER = 2;

	private Uri mLookupUri;
	private Cursor mCursor;
	private ContentObserver mContentObserver;
	private ContentResolver mContentResolver;
	private ImageView mPhotoView;
	private TextView mNameView;
	private View mButtonBackToCall;
	
	private PhoneAdapter mAdapter;
	private PhoneItem mSelectedItem;

	/**
	 * Receives the result of the edit started from the options menu. A returned intent with no
	 * data URI ends the activity; otherwise its URI becomes the lookup URI used the next time the
	 * cursor is created.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			mLookupUri = data.getData();
			if (mLookupUri == null)
				finish();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mLookupUri = getIntent().getData();
		if (mLookupUri == null) {
			finish();
			return;
		}

		setContentView(R.layout.contact_detail);
		getListView().setOnCreateContextMenuListener(this);

		mPhotoView = (ImageView) findViewById(R.id.photo);
		mNameView = (TextView) findViewById(R.id.name);
		// Runs through a Handler created on the main thread. A failed requery has already closed
		// the old cursor, so a fresh lookup and query are tried, and the activity finishes only if
		// those fail too. A new cursor needs its own observer registration.
		mContentObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				if (!reloadCursor(mCursor)) {
					mCursor = updateCursor();
					if (mCursor == null) {
						finish();
						return;
					} else {
						mCursor.registerContentObserver(mContentObserver);
					}
				}
				bindContact();
				mAdapter.changeCursor(mCursor);
			}
		};
		mContentResolver = getContentResolver();
		mAdapter = new PhoneAdapter(this, R.layout.contact_detail_item, R.id.action);
		setListAdapter(mAdapter);
		
		mButtonBackToCall = findViewById(R.id.button_back_to_call);
		mButtonBackToCall.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				startActivity( new Intent( ContactDetailActivity.this, CallActivity.class ) );
			}
		});
		
		// One entry per class, so a later instance replaces this runnable. It holds a reference to
		// this activity until onDestroy removes it.
		Registration.listeners.put( ContactDetailActivity.class, new Runnable() {
			public void run() {
				ContactDetailActivity.this.mButtonBackToCall.setVisibility(View.GONE);				
			}
		} );
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The stored lookup URI is tried first. It is re-resolved through updateCursor only if it
		// yields no matching rows.
		mCursor = createCursor();
		if (mCursor == null) {
			mCursor = updateCursor();
			if (mCursor == null) {
				finish();
				return;
			}
		}
		mCursor.registerContentObserver(mContentObserver);
		bindContact();
		mAdapter.changeCursor(mCursor);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		Registration.setStandardCallListener();
		// The back-to-call button is visible only while CallData reports a current call.
		mButtonBackToCall.setVisibility( CallData.getCallData()!=null?View.VISIBLE:View.GONE );
	}
	@Override
	protected void onStop() {
		super.onStop();
		// The cursor lives only between onStart and onStop. A fresh query in onStart picks up any
		// changes made while the activity was stopped.
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Registration.listeners.remove(ContactDetailActivity.class);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_DELETE_CONTACT:
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.delete)
					.setMessage(R.string.alert_delete_contact)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The observer is detached first, so the delete does not set off a
							// reload of a contact that is about to vanish.
							mCursor.unregisterContentObserver(mContentObserver);
							mContentResolver.delete(mLookupUri, null, null);
							finish();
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
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.contact_detail, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.menu_edit_contact:
				startActivityForResult(new Intent(Intent.ACTION_EDIT, mLookupUri), 0);
				result = true;
				break;
			case R.id.menu_delete_contact:
				showDialog(DIALOG_DELETE_CONTACT);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The long-pressed item is kept for onContextItemSelected, which runs later without a
		// position of its own. Making a number the default is offered only when it is not already
		// primary.
		mSelectedItem = mAdapter.getItem(adapterMenuInfo.position);
		menu.setHeaderTitle(mSelectedItem.number);
		menu.add(Menu.NONE, MENU_CALL_NUMBER, Menu.NONE, R.string.menu_call_contact);
		if (mSelectedItem.primary == false)
			menu.add(Menu.NONE, MENU_DEFAULT_NUMBER, Menu.NONE, R.string.menu_make_default_number);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case MENU_CALL_NUMBER:
				Contact.call(this, mSelectedItem.number);
				result = true;
				break;
			case MENU_DEFAULT_NUMBER:
				Contact.Phone.makeDefault(mContentResolver, mSelectedItem.id);
				result = true;
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
		}
		return result;
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Contact.call(this, mAdapter.getItem(position).number);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
			case KeyEvent.KEYCODE_CALL:
				// The call key calls the contact through its lookup URI rather than through a
				// chosen number.
				Contact.call(this, mLookupUri);
				result = true;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}

	/**
	 * Assumes mCursor is on its first row, which checkCursor guarantees, and takes the name from
	 * that row. The portrait falls back to a placeholder when the contact has no photo.
	 */
	private void bindContact() {

		InputStream photoInputStream = null;

		photoInputStream = Contact.Utils.getPhoto(mContentResolver, Contact.Utils.getContactUri(mLookupUri));
		
		if (photoInputStream == null) {
			mPhotoView.setImageResource(R.drawable.empty_portrait);
		} else {
			try {
				mPhotoView.setImageBitmap(BitmapFactory.decodeStream(photoInputStream));
				photoInputStream.close();
			} catch (IOException e) {
			}
		}
		mNameView.setText(mCursor.getString(NAME_COLUMN_INDEX));
	}
	private Cursor updateCursor() {
		// A null lookup URI means the contact could no longer be resolved. Callers treat the
		// resulting null cursor as a reason to finish.
		mLookupUri = Contact.Utils.getLookupUri(mContentResolver, mLookupUri);
		return mLookupUri == null ? null : createCursor();
	}
	private Cursor createCursor() {
		Cursor cursor = mContentResolver.query(
				Contact.Phone.CONTENT_URI,
				PROJECTION,
				SELECTION,
				new String[] { mLookupUri.getLastPathSegment() },
				ORDER
		);
		// A cursor with no rows, or one that fails the key check, is closed here. Callers
		// therefore receive either a cursor positioned on its first row or null.
		if (cursor == null)
			return null;
		if (!checkCursor(cursor)) {
			cursor.close();
			return null;
		}
		return cursor;
	}
	private boolean reloadCursor(Cursor cursor) {
		// Used by the observer. On either failure the cursor is already closed, so the caller must
		// replace it.
		if (!cursor.requery()) {
			cursor.close();
			return false;
		}
		if (!checkCursor(cursor)) {
			cursor.close();
			return false;
		}
		return true;
	}
	private boolean checkCursor(Cursor cursor) {
		boolean ok;
		if (!cursor.moveToFirst()) {
			ok = false;
		} else {
			List<String> pathSegments = mLookupUri.getPathSegments();
			// For a four-segment lookup URI, the third segment must equal the KEY column of the
			// first row. For example, with segments [a, b, k1, 42], a row whose key is k2 is
			// rejected even though contact id 42 matched. URIs of any other shape only need one
			// row.
			if (pathSegments.size() == 4 && !cursor.getString(KEY_COLUMN_INDEX).equals(pathSegments.get(2)))
				ok = false;
			else
				ok = true;
		}
		return ok;
	}

	private final class PhoneAdapter extends ArrayAdapter<PhoneItem> {

		public PhoneAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}
		public void changeCursor(Cursor cursor) {
			// Notifications are suppressed while clearing and adding, so the list redraws once, at
			// notifyDataSetChanged.
			setNotifyOnChange(false);
			clear();
			// The do-while reads the current row before advancing, which relies on the cursor
			// already being on its first row.
			do {
				long id = cursor.getLong(ID_COLUMN_INDEX);
				int type = cursor.getInt(TYPE_COLUMN_INDEX);
				String label = cursor.getString(LABEL_COLUMN_INDEX);
				String number = cursor.getString(NUMBER_COLUMN_INDEX);
				boolean primary = cursor.getInt(PRIMARY_COLUMN_INDEX) != 0;

				int index = 0;
				for (; index < getCount(); ++index)
				{
					PhoneItem item = getItem(index);
					// Numbers that PhoneNumberUtils.compare treats as equal share one item. Their
					// primary flags are ORed, and the type with the lower precedence value wins,
					// along with its label. Example: an item of precedence 3 meeting a duplicate
					// of precedence 1 takes the duplicate's type and label; a duplicate of
					// precedence 5 changes nothing.
					if (!PhoneNumberUtils.compare(number, item.number))
						continue;
					item.primary |= primary;
					if (Contact.Phone.getTypePrecedence(item.type) > Contact.Phone.getTypePrecedence(type)) {
						item.type = type;
						item.label = label;
					}
					break;
				}
				// The loop reached the end without a match, so this number is new.
				if (index == getCount())
					add(new PhoneItem(id, type, label, number, primary));
			} while (cursor.moveToNext());
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// ArrayAdapter writes the item's toString() into the action text view; bindView then
			// fills in the number and the primary marker.
			View v = super.getView(position, convertView, parent);
			bindView(v, getItem(position));
			return v;
		}
		public void bindView(View view, PhoneItem item) {
			ViewHolder holder = getViewHolder(view);
			holder.number.setText(item.number);
			holder.primary.setVisibility(item.primary ? View.VISIBLE : View.GONE);
		}

		private ViewHolder getViewHolder(View view) {
			// The holder is cached in the view's tag, so recycled rows skip the findViewById
			// lookups.
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.number = (TextView) view.findViewById(R.id.number);
				holder.primary = (ImageView) view.findViewById(R.id.primary);
				view.setTag(holder);
			}
			return holder;
		}

		private final class ViewHolder {
			public TextView number;
			public ImageView primary;
		}
	}

	/**
	 * One distinct number of the contact. id is the phone row the item was first built from, and
	 * it is the row passed to makeDefault.
	 */
	private final class PhoneItem {

		public long id;
		public int type;
		public String label;
		public String number;
		public boolean primary;

		public PhoneItem(long id, int type, String label, String number, boolean primary) {
			this.id = id;
			this.type = type;
			this.label = label;
			this.number = number;
			this.primary = primary;
		}
		@Override
		public String toString() {
			// Text for the action view: the call_number format filled with the localized label for
			// this type.
			return String.format(getString(R.string.call_number), Contact.Utils.getPhoneLabel(ContactDetailActivity.this, type, label).toString());
		}
	}
}
