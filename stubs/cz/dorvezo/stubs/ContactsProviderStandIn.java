// Stands in for the phone's contacts provider (authority com.android.contacts), which can't be
// had under Robolectric: a small in-memory phone book serving what cz.dorvezo.provider.Contact and
// ContactListActivity ask for.
//   contacts, contacts/<id>, contacts/lookup/<key>[/<id>]: _id, lookup, display_name,
//     has_phone_number
//   contacts/<id>/photo: data15 (query: one row, or none without a photo) and openAssetFile
//     (null without a photo)
//   data/phones, data/phones/<id>, data/<id>: _id, contact_id, lookup, display_name, mimetype,
//     data1 (number), data2 (type), data3 (label), is_primary, is_super_primary
//   phone_lookup/<number>: _id (contact id), lookup, display_name, type, label, number; numbers
//     compare by their digits
// Selections are "column=?" or "column=value" terms joined by AND; a sort order is one column,
// ASC or DESC. update of a phone row sets or clears its default flag (is_primary and
// is_super_primary together; setting it clears the contact's other numbers); delete removes a
// contact. Every change notifies content://com.android.contacts, which all cursors watch, and
// the cursors run their query again on requery(). PhoneApplication registers it for every run;
// it starts empty, and tests and the start example fill it with addContact/addPhone.
package cz.dorvezo.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactsProviderStandIn extends ContentProvider {

	private static final int CONTACTS = 1;
	private static final int CONTACT = 2;
	private static final int CONTACT_LOOKUP = 3;
	private static final int CONTACT_PHOTO = 4;
	private static final int PHONES = 5;
	private static final int PHONE = 6;
	private static final int PHONE_LOOKUP = 7;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACT);
		MATCHER.addURI(a, "contacts/lookup/*", CONTACT_LOOKUP);
		MATCHER.addURI(a, "contacts/lookup/*/#", CONTACT_LOOKUP);
		MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/phones/#", PHONE);
		MATCHER.addURI(a, "data/#", PHONE);
		MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
	}

	private static final String[] CONTACT_COLUMNS = {
		"_id", "lookup", "display_name", "has_phone_number"
	};
	private static final String[] PHOTO_COLUMNS = { "data15" };
	private static final String[] PHONE_COLUMNS = {
		"_id", "contact_id", "lookup", "display_name", "mimetype",
		"data1", "data2", "data3", "is_primary", "is_super_primary"
	};
	private static final String[] LOOKUP_COLUMNS = {
		"_id", "lookup", "display_name", "type", "label", "number"
	};

	private static final class Person {
		long id;
		String key;
		String name;
		byte[] photo;
		final List<PhoneRow> phones = new ArrayList<PhoneRow>();
	}

	private static final class PhoneRow {
		long id;
		String number;
		int type;
		String label;
		boolean primary;
	}

	/** Contacts in insertion order; ids shared by contacts and phone rows, from 1. */
	private static final List<Person> sPeople = new ArrayList<Person>();
	private static long sNextId = 1;
	/** The registered instance, whose context sends the change notifications. */
	private static ContactsProviderStandIn sInstance;

	// ---- helpers for tests and the start example ----

	/**
	 * Adds a contact with the given numbers, each of type mobile; photo is the encoded image
	 * (PNG/JPEG bytes) or null. Returns the contact id.
	 */
	public static long addContact(String name, byte[] photo, String... numbers) {
		long id;
		synchronized (ContactsProviderStandIn.class) {
			Person p = new Person();
			p.id = id = sNextId++;
			p.key = "key" + p.id;
			p.name = name;
			p.photo = photo;
			sPeople.add(p);
			for (String number : numbers)
				addPhoneRow(p, number, Phone.TYPE_MOBILE, null);
		}
		notifyChange();
		return id;
	}

	/**
	 * Adds a number to contact contactId; label is the custom label (type TYPE_CUSTOM) or null.
	 * Returns the phone row's _id, as makeDefault takes it.
	 */
	public static long addPhone(long contactId, String number, int type, String label) {
		long id;
		synchronized (ContactsProviderStandIn.class) {
			id = addPhoneRow(findPerson(contactId), number, type, label);
		}
		notifyChange();
		return id;
	}

	/** The contact's lookup key, as in contacts/lookup/<key>/<id>; null when it does not exist. */
	public static synchronized String getLookupKey(long contactId) {
		Person p = findPerson(contactId);
		return p == null ? null : p.key;
	}

	/** Empties the phone book. */
	public static void reset() {
		synchronized (ContactsProviderStandIn.class) {
			sPeople.clear();
			sNextId = 1;
		}
		notifyChange();
	}

	private static long addPhoneRow(Person p, String number, int type, String label) {
		PhoneRow row = new PhoneRow();
		row.id = sNextId++;
		row.number = number;
		row.type = type;
		row.label = label;
		p.phones.add(row);
		return row.id;
	}

	private static void notifyChange() {
		if (sInstance != null)
			sInstance.getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
	}

	// ---- the provider ----

	@Override
	public boolean onCreate() {
		// Each run starts with an empty phone book.
		synchronized (ContactsProviderStandIn.class) {
			sPeople.clear();
			sNextId = 1;
			sInstance = this;
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		LiveCursor cursor = new LiveCursor(uri, projection, selection, selectionArgs, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return cursor;
	}

	/**
	 * Null for every URI here, whereas the phone's contacts provider returns a MIME type, such as
	 * the contact directory type for contacts and the contact item type for contacts/<id>.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Every insert throws here, whereas the phone's contacts provider takes new rows through
	 * raw_contacts and data and then builds the contacts from them.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("stand-in: no insert, use addContact: " + uri);
	}

	/**
	 * Sets (a value of 1 in is_primary or is_super_primary) or clears the default flag of one
	 * phone row.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (match(uri) != PHONE)
			throw new UnsupportedOperationException("stand-in: no update of " + uri);
		synchronized (ContactsProviderStandIn.class) {
			long id = Long.parseLong(uri.getLastPathSegment());
			// Either flag sets or clears both flags here, and the selection is ignored. The
			// phone's provider applies the selection, and it sets is_super_primary only when that
			// flag is asked for.
			Integer primary = values.getAsInteger(Phone.IS_PRIMARY);
			if (primary == null)
				primary = values.getAsInteger(Phone.IS_SUPER_PRIMARY);
			Person p = findPersonOfPhone(id);
			if (p == null || primary == null)
				return 0;
			for (PhoneRow row : p.phones) {
				if (row.id == id)
					row.primary = primary != 0;
				else if (primary != 0)
					row.primary = false;
			}
		}
		notifyChange();
		return 1;
	}

	/**
	 * Deletes the contact of contacts/<id> or of a lookup URI.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		if (match != CONTACT && match != CONTACT_LOOKUP)
			throw new UnsupportedOperationException("stand-in: no delete of " + uri);
		synchronized (ContactsProviderStandIn.class) {
			if (!sPeople.remove(findContact(match, uri)))
				return 0;
		}
		notifyChange();
		return 1;
	}

	/**
	 * The photo of contacts/<id>/photo as a file, null when the contact has none.
	 */
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		if (match(uri) != CONTACT_PHOTO)
			throw new FileNotFoundException(uri.toString());
		byte[] photo;
		synchronized (ContactsProviderStandIn.class) {
			Person p = findPerson(Long.parseLong(uri.getPathSegments().get(1)));
			photo = p == null ? null : p.photo;
		}
		if (photo == null)
			return null;
		try {
			File file = File.createTempFile("photo", null, getContext().getCacheDir());
			FileOutputStream out = new FileOutputStream(file);
			out.write(photo);
			out.close();
			return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
	}

	private static int match(Uri uri) {
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("stand-in: unknown URI " + uri);
		return match;
	}

	private static Person findPerson(long id) {
		for (Person p : sPeople) {
			if (p.id == id)
				return p;
		}
		return null;
	}

	private static Person findPersonOfPhone(long phoneId) {
		for (Person p : sPeople) {
			for (PhoneRow row : p.phones) {
				if (row.id == phoneId)
					return p;
			}
		}
		return null;
	}

	/** contacts/<id> by id, contacts/lookup/<key>[/<id>] by key. */
	private static Person findContact(int match, Uri uri) {
		if (match == CONTACT)
			return findPerson(Long.parseLong(uri.getLastPathSegment()));
		String key = uri.getPathSegments().get(2);
		for (Person p : sPeople) {
			if (p.key.equals(key))
				return p;
		}
		return null;
	}

	/** A number's digits; a number without digits (e.g. a SIP address) stays whole. */
	private static String digits(String number) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < number.length(); ++i) {
			if (Character.isDigit(number.charAt(i)))
				b.append(number.charAt(i));
		}
		return b.length() == 0 ? number : b.toString();
	}

	private static Map<String, Object> contactRow(Person p) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("_id", p.id);
		row.put("lookup", p.key);
		row.put("display_name", p.name);
		row.put("has_phone_number", p.phones.isEmpty() ? 0 : 1);
		return row;
	}

	private static Map<String, Object> phoneRow(Person p, PhoneRow phone) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("_id", phone.id);
		row.put("contact_id", p.id);
		row.put("lookup", p.key);
		row.put("display_name", p.name);
		row.put("mimetype", Phone.CONTENT_ITEM_TYPE);
		row.put("data1", phone.number);
		row.put("data2", phone.type);
		row.put("data3", phone.label);
		row.put("is_primary", phone.primary ? 1 : 0);
		row.put("is_super_primary", phone.primary ? 1 : 0);
		return row;
	}

	private static Map<String, Object> lookupRow(Person p, PhoneRow phone) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("_id", p.id);
		row.put("lookup", p.key);
		row.put("display_name", p.name);
		row.put("type", phone.type);
		row.put("label", phone.label);
		row.put("number", phone.number);
		return row;
	}

	/**
	 * Runs a query against the current phone book.
	 */
	private static synchronized MatrixCursor select(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		String[] columns;
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		switch (match) {
			case CONTACTS:
				columns = CONTACT_COLUMNS;
				for (Person p : sPeople)
					rows.add(contactRow(p));
				break;
			case CONTACT:
			case CONTACT_LOOKUP: {
				columns = CONTACT_COLUMNS;
				Person p = findContact(match, uri);
				if (p != null)
					rows.add(contactRow(p));
				break;
			}
			case CONTACT_PHOTO: {
				columns = PHOTO_COLUMNS;
				Person p = findPerson(Long.parseLong(uri.getPathSegments().get(1)));
				if (p != null && p.photo != null) {
					Map<String, Object> row = new HashMap<String, Object>();
					row.put("data15", p.photo);
					rows.add(row);
				}
				break;
			}
			case PHONES:
			case PHONE: {
				columns = PHONE_COLUMNS;
				long id = match == PHONE ? Long.parseLong(uri.getLastPathSegment()) : 0;
				for (Person p : sPeople) {
					for (PhoneRow phone : p.phones) {
						if (match == PHONES || phone.id == id)
							rows.add(phoneRow(p, phone));
					}
				}
				break;
			}
			default: {
				columns = LOOKUP_COLUMNS;
				// Numbers match here only when their digits are exactly equal, so "+420 601 234
				// 567" and "601234567" do not match. The phone's provider compares numbers loosely
				// and matches such a pair.
				String wanted = digits(uri.getLastPathSegment());
				for (Person p : sPeople) {
					for (PhoneRow phone : p.phones) {
						if (digits(phone.number).equals(wanted))
							rows.add(lookupRow(p, phone));
					}
				}
				break;
			}
		}

		List<String> known = Arrays.asList(columns);
		if (projection == null)
			projection = columns;
		for (String column : projection) {
			if (!known.contains(column))
				throw new IllegalArgumentException("stand-in: no column " + column + " in " + uri);
		}

		if (selection != null) {
			int argument = 0;
			for (String term : selection.split("(?i)\\s+AND\\s+")) {
				String[] parts = term.split("=", 2);
				String column = parts[0].trim();
				String value = parts[1].trim();
				if (!known.contains(column))
					throw new IllegalArgumentException("stand-in: no column " + column + " in " + uri);
				if (value.equals("?"))
					value = selectionArgs[argument++];
				for (Iterator<Map<String, Object>> i = rows.iterator(); i.hasNext(); ) {
					// Each stored value is compared as text from String.valueOf, so a null column
					// equals the literal value "null". In the phone's SQL provider, "column=null"
					// is never true.
					if (!value.equals(String.valueOf(i.next().get(column))))
						i.remove();
				}
			}
		}

		if (sortOrder != null) {
			// "column [COLLATE LOCALIZED] [ASC|DESC]"; text is compared like AlphabetIndexer does.
			String[] words = sortOrder.trim().split("\\s+");
			final String column = words[0];
			final boolean descending = words[words.length - 1].equalsIgnoreCase("DESC");
			final Collator collator = Collator.getInstance();
			collator.setStrength(Collator.PRIMARY);
			Collections.sort(rows, new Comparator<Map<String, Object>>() {
				public int compare(Map<String, Object> row1, Map<String, Object> row2) {
					Object a = row1.get(column), b = row2.get(column);
					int result;
					if (a == null || b == null)
						result = (a == null ? 0 : 1) - (b == null ? 0 : 1);
					else if (a instanceof Number && b instanceof Number)
						result = Long.compare(((Number) a).longValue(), ((Number) b).longValue());
					else
						result = collator.compare(a.toString(), b.toString());
					return descending ? -result : result;
				}
			});
		}

		MatrixCursor cursor = new MatrixCursor(projection, rows.size());
		for (Map<String, Object> row : rows) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; ++i)
				values[i] = row.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	/**
	 * A cursor over the rows of its query that runs the query again on requery(), as a provider's
	 * SQLite cursor does; the rows sit in a MatrixCursor.
	 */
	private static final class LiveCursor extends AbstractCursor {

		private final Uri mUri;
		private final String[] mProjection;
		private final String mSelection;
		private final String[] mSelectionArgs;
		private final String mSortOrder;
		private MatrixCursor mRows;

		LiveCursor(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			mUri = uri;
			mProjection = projection;
			mSelection = selection;
			mSelectionArgs = selectionArgs;
			mSortOrder = sortOrder;
			mRows = select(uri, projection, selection, selectionArgs, sortOrder);
		}

		@Override
		public boolean requery() {
			MatrixCursor old = mRows;
			mRows = select(mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);
			old.close();
			moveToPosition(-1);
			return super.requery();
		}

		@Override
		public void close() {
			super.close();
			mRows.close();
		}

		private MatrixCursor row() {
			mRows.moveToPosition(getPosition());
			return mRows;
		}

		@Override
		public int getCount() {
			return mRows.getCount();
		}

		@Override
		public String[] getColumnNames() {
			return mRows.getColumnNames();
		}

		@Override
		public String getString(int column) {
			return row().getString(column);
		}

		@Override
		public short getShort(int column) {
			return row().getShort(column);
		}

		@Override
		public int getInt(int column) {
			return row().getInt(column);
		}

		@Override
		public long getLong(int column) {
			return row().getLong(column);
		}

		@Override
		public float getFloat(int column) {
			return row().getFloat(column);
		}

		@Override
		public double getDouble(int column) {
			return row().getDouble(column);
		}

		@Override
		public byte[] getBlob(int column) {
			return row().getBlob(column);
		}

		@Override
		public int getType(int column) {
			return row().getType(column);
		}

		@Override
		public boolean isNull(int column) {
			return row().isNull(column);
		}
	}
}
