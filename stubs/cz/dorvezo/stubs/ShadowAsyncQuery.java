// Stands in for AsyncQueryHandler's worker thread. Robolectric's own shadow runs a query and its
// onQueryComplete inline, inside startQuery; on a phone the answer comes later, as a message to the
// handler with the query's token as its what. This shadow runs the query at once and posts that
// answer to the handler, so it arrives on the next turn of the main looper.
package cz.dorvezo.stubs;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(AsyncQueryHandler.class)
public class ShadowAsyncQuery {
	@RealObject private AsyncQueryHandler mReal;
	private ContentResolver mResolver;

	@Implementation
	protected void __constructor__(ContentResolver resolver) {
		mResolver = resolver;
	}

	@Implementation
	protected void startQuery(final int token, final Object cookie, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String orderBy) {
		// Queries on the calling thread, letting exceptions through; Android uses a worker thread
		// and passes null on failure.
		final Cursor cursor = mResolver.query(uri, projection, selection, selectionArgs, orderBy);
		Message reply = Message.obtain(mReal, () -> ReflectionHelpers.callInstanceMethod(mReal, "onQueryComplete",
				ClassParameter.from(int.class, token), ClassParameter.from(Object.class, cookie),
				ClassParameter.from(Cursor.class, cursor)));
		reply.what = token;
		reply.sendToTarget();
	}

	/** Drops the answers not yet delivered. */
	@Implementation
	protected void cancelOperation(int token) {
		// Unlike Android, which cancels unstarted queries, this drops only replies.
		mReal.removeMessages(token);
	}
}
