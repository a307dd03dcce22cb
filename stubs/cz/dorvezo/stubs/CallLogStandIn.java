// Stands in for the phone's call log provider (authority call_log), which Robolectric lacks: it
// keeps the rows inserted into CallLog.Calls.CONTENT_URI in memory, each with an _id, and query
// returns them all in insert order (selection and sort order are ignored) with the columns asked
// for, or all of _id, number, date, duration, type. PhoneApplication registers it for every run,
// so each test starts with an empty log.
package cz.dorvezo.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog.Calls;

import java.util.ArrayList;
import java.util.List;

public class CallLogStandIn extends ContentProvider {
	private static final String[] COLUMNS = { Calls._ID, Calls.NUMBER, Calls.DATE, Calls.DURATION, Calls.TYPE };

	private final List<ContentValues> mRows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put(Calls._ID, mRows.size() + 1);
		mRows.add(row);
		return ContentUris.withAppendedId(Calls.CONTENT_URI, mRows.size());
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = projection != null ? projection : COLUMNS;
		MatrixCursor c = new MatrixCursor(columns);
		for (ContentValues row : mRows) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
			c.addRow(values);
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return Calls.CONTENT_TYPE;
	}

	/**
	 * Update and delete change nothing and return 0 for any URI here, whereas the phone's call log
	 * provider updates or removes the matching calls and returns how many it changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
