/*
 * Wraps ContactsContract in static helpers for placing calls, phone labels, lookup URIs, choosing
 * a default number and looking numbers up. Contact.call turns a contact URI into a number through
 * Phone.getDefaultNumber and then starts CallActivity. Phone.getDefault lets the UI pick one of a
 * contact's phone rows, either at once or through a dialog that takes over closing the cursor.
 * Phone.Lookup maps a dialled number to contacts, either synchronously or through an
 * AsyncQueryHandler. No state is kept; every helper works on the resolver or context it is given.
 */
package cz.dorvezo.provider;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;

import cz.dorvezo.softphone.CallActivity;

import java.io.InputStream;

/**
 * Static wrapper over the system contacts provider (ContactsContract). Calls go to CallActivity
 * with a tel: URI as intent data.
 */
public final class Contact {

	public static final Uri CONTENT_URI = Contacts.CONTENT_URI;

	/**
	 * Starts a SIP call. target is a number (String) or a contact URI whose last path segment is
	 * the contact id; for a contact its default number is called (the primary one, else the
	 * first). A contact without numbers starts nothing.
	 */
	public static void call(Context context, Object target) {
		String number;
		// Any target that is not a Uri must be a String, or this cast throws ClassCastException.
		if (target instanceof Uri)
			number = Phone.getDefaultNumber(context.getContentResolver(), (Uri) target);
		else
			number = (String) target;
		// A null number comes from a contact without phone rows or from a failed query, and no
		// CallActivity is started for it.
		if (number == null)
			return;
		// fromParts keeps '#' and '*' in the number; CallActivity reads it back with
		// PhoneNumberUtils.getNumberFromIntent.
		context.startActivity(new Intent(context, CallActivity.class).setData(Uri.fromParts("tel", number, null)));
	}

	/**
	 * new Intent(ACTION, CONTENT_URI).putExtra(PHONE, number) opens the system contact editor.
	 */
	public static final class Insert {
		public static final String ACTION = ContactsContract.Intents.Insert.ACTION;
		public static final String PHONE = ContactsContract.Intents.Insert.PHONE;
	}

	public static final class Utils {

		/**
		 * Lookup keys come with ContactsContract, which this wrapper always uses.
		 */
		public static boolean hasKey() {
			return true;
		}

		/**
		 * The custom label when type is TYPE_CUSTOM and label is not empty, else the name of the
		 * type ("Mobile", ...). Never null.
		 */
		public static CharSequence getPhoneLabel(Context context, int type, CharSequence label) {
			return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, label);
		}

		/**
		 * contacts/lookup/<key>/<id>, or contacts/<id> without a key. The last path segment is the
		 * contact id either way.
		 */
		public static Uri getLookupUri(long contactId, String lookupKey) {
			// Without a lookup key the plain id URI is built; both shapes end in the id, which
			// getContactUri and getDefaultNumber rely on.
			if (lookupKey == null)
				return ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
			return Contacts.getLookupUri(contactId, lookupKey);
		}

		/**
		 * Resolves a possibly stale lookup URI again. Null when the contact is gone.
		 */
		public static Uri getLookupUri(ContentResolver resolver, Uri lookupUri) {
			// lookupContact uses the key to find the contact even when its id has changed, and the
			// result is turned back into a fresh lookup URI.
			Uri contactUri = Contacts.lookupContact(resolver, lookupUri);
			return contactUri == null ? null : Contacts.getLookupUri(resolver, contactUri);
		}

		/**
		 * The contact URI (contacts/<id>) of a lookup or contact URI, taken from its last path
		 * segment.
		 */
		public static Uri getContactUri(Uri uri) {
			// Long.parseLong throws NumberFormatException when the last segment is not numeric,
			// for example a lookup URI that ends in its key.
			return ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(uri.getLastPathSegment()));
		}

		/**
		 * The contact's photo, or null when it has none. The caller closes the stream.
		 */
		public static InputStream getPhoto(ContentResolver resolver, Uri contactUri) {
			return Contacts.openContactPhotoInputStream(resolver, contactUri);
		}
	}

	public static final class Phone {

		public static final Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

		/**
		 * Column names of the phone rows.
		 */
		public static final String KEY = ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY;
		public static final String NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
		public static final String TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;
		public static final String LABEL = ContactsContract.CommonDataKinds.Phone.LABEL;
		public static final String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
		public static final String PRIMARY = ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY;
		public static final String CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;

		/**
		 * Phone types, preferred first. Index 1 (mobile) is the label of a new quick dial item.
		 */
		public static final int[] TYPE_PRECEDENCE = {
			ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM,
			ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
			ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
			ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
			ContactsContract.CommonDataKinds.Phone.TYPE_OTHER
		};

		public interface OnPickListener {
			/**
			 * position is the chosen row of the phone cursor.
			 */
			void onPick(int position);
		}

		/**
		 * The index of type in TYPE_PRECEDENCE; lower wins. Types not listed rank after all of
		 * them.
		 */
		public static int getTypePrecedence(int type) {
			// A linear scan over the five entries; TYPE_HOME returns 2, and an unlisted type such
			// as TYPE_FAX returns 5.
			for (int i = 0; i < TYPE_PRECEDENCE.length; ++i) {
				if (TYPE_PRECEDENCE[i] == type)
					return i;
			}
			// Returning the length puts every unlisted type after all listed ones, with equal rank
			// among themselves.
			return TYPE_PRECEDENCE.length;
		}

		/**
		 * Makes the phone row phoneId (its _id) the contact's default number. The provider clears
		 * the flag on the contact's other numbers and notifies the change.
		 */
		public static void makeDefault(ContentResolver resolver, long phoneId) {
			// IS_SUPER_PRIMARY is set together with IS_PRIMARY so that the row becomes the default
			// for the whole aggregate contact and not only within its raw contact.
			ContentValues values = new ContentValues(2);
			values.put(Data.IS_PRIMARY, 1);
			values.put(Data.IS_SUPER_PRIMARY, 1);
			resolver.update(ContentUris.withAppendedId(Data.CONTENT_URI, phoneId), values, null, null);
		}

		/**
		 * Picks a row of phones, whose columns are found by name (NUMBER, TYPE, LABEL, PRIMARY).
		 * With a single row or a primary one, listener.onPick runs at once and null is returned.
		 * Otherwise a chooser is shown and returned; a choice calls onPick before the dialog is
		 * dismissed, and dismissing it closes phones. Without rows nothing is picked and null is
		 * returned.
		 */
		public static AlertDialog getDefault(Context context, final Cursor phones, final OnPickListener listener) {
			// getColumnIndex returns -1 for a missing column, so the cursor must carry all four
			// columns under these names before the reads below.
			int numberIndex = phones.getColumnIndex(NUMBER);
			int typeIndex = phones.getColumnIndex(TYPE);
			int labelIndex = phones.getColumnIndex(LABEL);
			int primaryIndex = phones.getColumnIndex(PRIMARY);

			int count = phones.getCount();
			// With no rows the listener is never called, and the cursor stays with the caller.
			if (count == 0)
				return null;
			// A single row is picked as position 0 without a dialog; the cursor is not closed on
			// this path or on the primary path.
			if (count == 1) {
				listener.onPick(0);
				return null;
			}
			CharSequence[] items = new CharSequence[count];
			// The scan stops at the first primary row, and labels built before it are discarded;
			// with rows 0 to 2 and row 1 primary, onPick(1) runs after one label has been built.
			for (int i = 0; i < count; ++i) {
				phones.moveToPosition(i);
				if (phones.getInt(primaryIndex) != 0) {
					listener.onPick(i);
					return null;
				}
				// Each item reads "<label>: <number>", for example "Mobile: 123", and its index
				// equals the cursor position that onPick receives.
				items[i] = Utils.getPhoneLabel(context, phones.getInt(typeIndex), phones.getString(labelIndex)) + ": " + phones.getString(numberIndex);
			}

			AlertDialog dialog = new AlertDialog.Builder(context)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onPick(which);
					}
				})
				.create();
			// Once the dialog exists it owns the cursor: any dismissal, whether by a choice or by
			// backing out, closes it, so onPick has to read its row before it returns.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					phones.close();
				}
			});
			dialog.show();
			return dialog;
		}

		/**
		 * The number of the contact's primary phone row, else of its first one; null without
		 * rows. The contact id is the last path segment of contactUri.
		 */
		private static String getDefaultNumber(ContentResolver resolver, Uri contactUri) {
			String number = null;
			// Selects NUMBER and PRIMARY of every phone row whose contact id equals the URI's last
			// path segment, in the provider's default order.
			Cursor cursor = resolver.query(CONTENT_URI, new String[] { NUMBER, PRIMARY },
				CONTACT_ID + "=?", new String[] { contactUri.getLastPathSegment() }, null);
			if (cursor == null)
				return null;
			while (cursor.moveToNext()) {
				// The first row is kept as a fallback and a primary row replaces it; rows A, B
				// (primary) and C give B, while rows A and C give A.
				if (number == null || cursor.getInt(1) != 0)
					number = cursor.getString(0);
				// No later row can replace a primary one, so the loop stops there.
				if (cursor.getInt(1) != 0)
					break;
			}
			cursor.close();
			return number;
		}

		/**
		 * Looks a number up among the contacts' phones. Cursor columns: 0 contact id, 1 lookup
		 * key, 2 name, 3 phone type, 4 phone label, 5 the contact's stored number.
		 */
		public static final class Lookup {

			/**
			 * The order of this array fixes the column indexes listed in the Lookup comment;
			 * changing it shifts them for every caller.
			 */
			private static final String[] PROJECTION = {
				PhoneLookup._ID,
				PhoneLookup.LOOKUP_KEY,
				PhoneLookup.DISPLAY_NAME,
				PhoneLookup.TYPE,
				PhoneLookup.LABEL,
				PhoneLookup.NUMBER
			};

			/**
			 * May return null.
			 */
			public static Cursor query(ContentResolver resolver, String number) {
				return resolver.query(getUri(number), PROJECTION, null, null, null);
			}

			/**
			 * The cookie handed to onQueryComplete is number, unchanged.
			 */
			public static void startQuery(AsyncQueryHandler handler, int token, String number) {
				handler.startQuery(token, number, getUri(number), PROJECTION, null, null, null);
			}

			private static Uri getUri(String number) {
				// Uri.encode escapes characters such as '#' and '/' so the whole number stays one
				// path segment of the filter URI.
				return Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			}
		}
	}
}
