/*
 * Shows the native call log as a list in which each run of adjacent records that
 * CallHistoryRecord.group accepts becomes one collapsible header row, with its members inserted as
 * child rows below it while it is expanded. QueryTask reads records off the main thread: the full
 * log when the activity is created, and only the changed records on resume once the native history
 * version has grown. It then hands them to HistoryAdapter, which keeps all rows in one flat
 * HistoryList. While binding rows, the adapter starts contact lookups through QueryHandler and
 * caches the results by number. Removing rows through the context menu, the options menu or a
 * detail-screen result also deletes the matching records from the native log.
 */
package cz.dorvezo.softphone;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.ali.AliAsyncTask;
import cz.dorvezo.jni.CallHistoryRecord;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.provider.Contact;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Async callbacks reach this activity through weak references and check mDestroyed and isFinishing
 * before they touch the adapter or the list view.
 */
public final class HistoryListActivity extends ListActivity
{
	private static final String LIST_STATE_KEY = "list";
	
	private static final String ADAPTER_STATE_KEY = "adapter";
	
	private static final int MENU_CALL_NUMBER = 1;
	
	private static final int MENU_EDIT_NUMBER = 2;
	
	private static final int MENU_VIEW_CONTACT = 3;
	
	private static final int MENU_CREATE_CONTACT = 4;
	
	private static final int MENU_REMOVE_HISTORY = 5;
	/**
	 * Tags every contact lookup this activity starts, so onPause can cancel them all and
	 * QueryHandler can tell whether more of them are still queued.
	 */
	private final int QUERY_TOKEN = hashCode();
	
	/**
	 * Content resolver instance
	 */
	private ContentResolver mContentResolver;
	private QueryHandler mQueryHandler;
	
	private HistoryAdapter mAdapter;
	
	private ListView mListView;
	/**
	 * Scroll state restored from the bundle, held until the first full load has filled the list
	 * and then applied once.
	 */
	private Parcelable mListState;

	/**
	 * Current history version
	 */
	private long mHistoryVersion;

	/**
	 * Set in onDestroy and read by QueryTask and QueryHandler, which ignore results arriving after
	 * that.
	 */
	private boolean mDestroyed;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The request code is the list position that onListItemClick passed to
		// startActivityForResult, and RESULT_FIRST_USER from the detail screen means that row
		// should be removed.
		if (resultCode == RESULT_FIRST_USER)
		{
			// removeItem returns one id per removed record, so a group header yields the ids of
			// all of its members.
			long[] ids = mAdapter.removeItem(requestCode);

			for (long id : ids)
			{
				JNI.callLogDeleteRecordWithId(id);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.history_list);
		
		mListView = getListView();
		mListView.setOnCreateContextMenuListener(this);
		
		mContentResolver = getContentResolver();
		mQueryHandler = new QueryHandler(this);
		
		mAdapter = new HistoryAdapter(this, R.layout.history_item);
		setListAdapter(mAdapter);
		
		// The version is read before the full load starts, so the onResume that follows onCreate
		// sees an equal version and only refreshes the views.
		mHistoryVersion = JNI.getHistoryVersion();
		new QueryTask(this).execute(QueryTask.TYPE_CHANGE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Emptying the contact cache makes every bound row look its number up again, so contact
		// changes made while the activity was away show up.
		mAdapter.clearContactInfo();
		
		long version = JNI.getHistoryVersion();
		
		if (mHistoryVersion < version)
		{
			mHistoryVersion = version;
			new QueryTask(this).execute(QueryTask.TYPE_UPDATE);
		}
		else
		{
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Lookups still pending are dropped here, and clearing the cache below removes their
		// LOADING markers, which would otherwise stop those numbers from ever being queried again.
		mQueryHandler.cancelOperation(QUERY_TOKEN);
		
		mAdapter.clearContactInfo();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		mDestroyed = true;
		// A load still running never gets to dismiss its dialog.
		mAdapter.setLoading(this, false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The adapter state is one expanded flag per group header, in list order, and the next
		// full load reads it back in the same order.
		outState.putParcelable(LIST_STATE_KEY, mListView.onSaveInstanceState());
		outState.putSerializable(ADAPTER_STATE_KEY, mAdapter.onSaveInstanceState());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onCreate has started the full load but before its result reaches the
		// main thread, so the expanded flags and scroll state are ready when onPostExecute applies
		// them.
		mAdapter.onRestoreInstanceState((ArrayList<Boolean>)savedInstanceState.getSerializable(ADAPTER_STATE_KEY));
		mListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.history_list, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
		case R.id.menu_clear_history:
			
			// changeData with null leaves the list empty, since fill returns at once on null data,
			// and it also drops any pending expanded flags.
			mAdapter.changeData(null);
			JNI.callLogDeleteAll();
			handled = true;
			break;
			
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
	{
		AdapterView.AdapterContextMenuInfo ai = (AdapterView.AdapterContextMenuInfo)info;
		// The row the menu was opened on; a group header stands for its first (newest) record.
		HistoryItem item = (HistoryItem)mAdapter.getItem(ai.position);
		
		if (item == null)
		{
			return;
		}
		
		if (item.isGroup())
		{
			item = item.group.get(0);
		}
		
		Intent in;
		String caption;
		String subtitle;
		
		// item.info is filled in by bindView once a contact lookup has found a match for the
		// number.
		if (item.info != null)
		{
			caption = item.info.name;
			subtitle = item.info.number;
			in = new Intent(this, ContactDetailActivity.class).setData(Contact.Utils.getLookupUri(item.info.id, item.info.key));
		}
		else
		{
			caption = item.data.number;
			subtitle = item.data.number;
			in = new Intent(Contact.Insert.ACTION, Contact.CONTENT_URI).putExtra(Contact.Insert.PHONE, subtitle);
		}
		
		menu.setHeaderTitle(caption);
		// The title shows the contact's number when there is one, else the raw number, just as the
		// row's call button tag holds.
		menu.add(Menu.NONE, MENU_CALL_NUMBER, Menu.NONE, String.format(getString(R.string.call_number), subtitle));
		
		if (item.info != null)
		{
			menu.add(Menu.NONE, MENU_VIEW_CONTACT, Menu.NONE, R.string.menu_view_contact).setIntent(in);
		}
		else
		{
			menu.add(Menu.NONE, MENU_CREATE_CONTACT, Menu.NONE, R.string.menu_create_contact).setIntent(in);
		}
		
		menu.add(Menu.NONE, MENU_REMOVE_HISTORY, Menu.NONE, R.string.menu_remove_history);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo ai = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		boolean handled;
		
		switch (item.getItemId())
		{
		case MENU_CALL_NUMBER:
			
			View tv = ai.targetView;
			// The number comes from the row's call button tag, which bindView sets to the
			// contact's number when known, else to the record's number.
			Contact.call(this, ((HistoryAdapter.ViewHolder)tv.getTag()).call.getTag());
			handled = true;
			break;
			
		case MENU_EDIT_NUMBER:
			
			handled = true;
			break;
			
		case MENU_VIEW_CONTACT:
		case MENU_CREATE_CONTACT:
			
			// Started from the activity: the menu's own context is not an activity.
			startActivity(item.getIntent());
			handled = true;
			break;
		
		case MENU_REMOVE_HISTORY:
			
			// Removing a header removes the whole group and deletes every member record from the
			// native log.
			long[] ids = mAdapter.removeItem(ai.position);

			for (long id : ids)
			{
				JNI.callLogDeleteRecordWithId(id);
			}
			
			handled = true;
			break;
			
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		
		return handled;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		HistoryItem item = (HistoryItem)mAdapter.getItem(position);
		
		// For single and child rows, id is the record id from getItemId, and the position doubles
		// as the request code that onActivityResult gets back.
		if (item.isGroup())
		{
			mAdapter.toggleGroup(position);
		}
		else
		{
			// start details activity
			startActivityForResult(new Intent(this, HistoryDetailActivity.class).putExtra(HistoryDetailActivity.INTENT_EXTRA_ID, id), position);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled;
		
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_CALL:
			
			// The call key dials the selected row only while the list has focus; otherwise the key
			// is passed on.
			View tv = mListView.getSelectedView();
			
			if (!mListView.hasFocus() || tv == null)
			{
				handled = super.onKeyDown(keyCode, event);
			}
			else
			{
				Contact.call(this, ((HistoryAdapter.ViewHolder)tv.getTag()).call.getTag());
				handled = true;
			}
			
			break;
			
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		
		return handled;
	}

	/**
	 * Result of a contact lookup for one phone number; the two shared instances are markers
	 * compared by identity in bindView.
	 */
	private static final class ContactInfo
	{
		/**
		 * Cached while a lookup for the number is in flight, so bindView does not start a second
		 * query for it.
		 */
		public static final ContactInfo LOADING = new ContactInfo();
		
		/**
		 * Cached when the lookup found no contact, so the row shows the raw number and no new
		 * query is made.
		 */
		public static final ContactInfo REMOVED = new ContactInfo();

		public String key;
		
		public long id;
		
		public String name;
		
		public int type;
		
		public String label;
		
		public String number;
	}

	/**
	 * One row of the flat list: a single record (data set, group null), a group header (group set,
	 * data null) or a group member (both set).
	 */
	private static final class HistoryItem
	{
		/**
		 * Item data, null for grouped items
		 */
		public CallHistoryRecord data;

		/**
		 * Group info, null for single items
		 */
		public HistoryGroup group;

		/**
		 * Contact information
		 */
		public ContactInfo info;

		public HistoryItem(CallHistoryRecord data)
		{
			this.data = data;
		}

		public HistoryItem(HistoryGroup group)
		{
			this.group = group;
		}

		public boolean isGroup()
		{
			return (group != null && data == null);
		}

		public boolean isChild()
		{
			return (group != null && data != null);
		}

		/**
		 * Replaces the record in place and recomputes the owning group's recording flag, since the
		 * new record may have gained or lost a recording.
		 */
		public void update(CallHistoryRecord data)
		{
			this.data = data;

			if (group != null)
			{
				group.update();
			}
		}
	}

	/**
	 * Flat list of rows as the ListView shows them: singles and headers in history order, with a
	 * header's members right after it when it is expanded.
	 */
	private static final class HistoryList extends ArrayList<HistoryItem>
	{
		private static final long serialVersionUID = 6316872371343794367L;
		
		public HistoryList()
		{
		}

		public HistoryList(CallHistoryRecord[] data)
		{
			fill(data, null);
		}

		/**
		 * In the first pass, counts[g] becomes the size of the g-th run of non-null records, where
		 * a record joins the run when group(prev) accepts it. For records A, B1, B2, C with only
		 * B2 grouping with B1, counts starts 1, 2, 1 and the rest of the array stays zero.
		 */
		public void fill(CallHistoryRecord[] data, ArrayList<Boolean> expanded)
		{
			if (data == null)
			{
				return;
			}

			int[] counts = new int[data.length];
			int groups = 0;
			CallHistoryRecord prev = null;

			for (CallHistoryRecord record : data)
			{
				if (record == null)
				{
					continue;
				}

				if (record.group(prev))
				{
					counts[groups - 1]++;
				}
				else
				{
					counts[groups++] = 1;
				}

				prev = record;
			}

			// At least one row per run is needed, so the run count is a lower bound for the final
			// size.
			ensureCapacity(groups);
			int count = 0;
			int e = 0;

			// Saved flags line up with the oldest groups: e starts at the number of saved flags
			// minus the number of groups now. With saved flags true, false, true and four groups
			// now, e is -1, so the newest group stays collapsed and the other three get true,
			// false, true.
			if (expanded != null)
			{
				e = expanded.size();

				for (int i = 0; i < counts.length; i++)
				{
					// The counts array is sized for one run per record, so the first zero marks
					// the end of the runs that were used.
					if (counts[i] <= 0)
					{
						break;
					}

					if (counts[i] > 1)
					{
						e--;
					}
				}
			}

			HistoryGroup group = null;

			for (CallHistoryRecord record : data)
			{
				if (record == null)
				{
					continue;
				}

				HistoryItem item = new HistoryItem(record);

				// count indexes the run this record belongs to; a run of one becomes a plain row.
				if (counts[count] == 1)
				{
					count++;
					add(item);
				}
				else
				{
					if (group == null)
					{
						group = new HistoryGroup(counts[count]);

						if (expanded != null)
						{
							if (e >= 0 && e < expanded.size())
							{
								group.expanded = expanded.get(e);
							}

							e++;
						}
					}

					group.add(item);

					// A header is added only once its run is complete, followed by its members if
					// the flag restored for it is expanded.
					if (group.size() == counts[count])
					{
						count++;
						add(new HistoryItem(group));

						if (group.expanded)
						{
							addAll(group);
						}

						group = null;
					}
				}
			}
		}

		/**
		 * Tries to merge item, the row just above location, into the row at location when the
		 * first records of both group together. On success the row at location now holds item's
		 * records and the caller must remove item's own row; false means nothing changed.
		 */
		public boolean join(int location, HistoryItem item)
		{
			HistoryItem next = get(location);

			if (next == null || item == null)
			{
				return false;
			}

			CallHistoryRecord record1;
			
			if (next.isGroup())
			{
				record1 = next.group.get(0).data;
			}
			else
			{
				record1 = next.data;
			}

			CallHistoryRecord record2;
			
			if (item.isGroup())
			{
				record2 = item.group.get(0).data;
			}
			else
			{
				record2 = item.data;
			}

			if (!record1.group(record2))
			{
				return false;
			}

			// An existing group takes item's records at its front, and they are also inserted
			// after the header when it is expanded, so the visible children keep matching the
			// group.
			if (next.isGroup())
			{
				if (item.isGroup())
				{
					if (next.group.expanded)
					{
						addAll(location + 1, item.group);
					}
					
					next.group.addAll(0, item.group);
				}
				else
				{
					if (next.group.expanded)
					{
						add(location + 1, item);
					}
					
					next.group.add(0, item);
				}
			}
			else
			{
				// A single row at location becomes a header whose group holds item's records
				// followed by the former row; when item is a new single, a new group is made and
				// starts collapsed.
				HistoryGroup group;
				
				if (item.isGroup())
				{
					group = item.group;
				}
				else
				{
					group = new HistoryGroup(2);
					group.add(item);
				}

				group.add(next);
				
				set(location, new HistoryItem(group));
			}

			return true;
		}
	}

	/**
	 * Members of one group; adding a member points its group field back here and keeps recording
	 * true when any member's recording string is non-empty.
	 */
	private static final class HistoryGroup extends ArrayList<HistoryItem>
	{
		private static final long serialVersionUID = 8701888554703993584L;

		public HistoryGroup(int size)
		{
			super(size);
		}

		/**
		 * Group has recording
		 */
		public boolean recording;

		/**
		 * Group is expanded
		 */
		public boolean expanded;
		
		/**
		 * Both add overloads go through add(int, item) so that the back reference and the
		 * recording flag are set whichever one a caller uses.
		 */
		@Override
		public boolean add(HistoryItem item)
		{
			add(size(), item);
			return true;
		}

		@Override
		public void add(int location, HistoryItem item)
		{
			super.add(location, item);
			recording |= (item.data.recording != null && item.data.recording.length() > 0);

			item.group = this;
		}

		@Override
		public boolean addAll(Collection<? extends HistoryItem> collection)
		{
			return addAll(size(), collection);
		}

		@Override
		public boolean addAll(int location, Collection<? extends HistoryItem> collection)
		{
			boolean modified = super.addAll(location, collection);

			for (HistoryItem item : collection)
			{
				recording |= (item.data.recording != null && item.data.recording.length() > 0);
				item.group = this;
			}

			return modified;
		}

		/**
		 * Removing a member may remove the only recording, so the flag is rebuilt from the members
		 * that are left.
		 */
		@Override
		public boolean remove(Object object)
		{
			boolean removed = super.remove(object);
			update();

			return removed;
		}

		public void update()
		{
			recording = false;

			for (HistoryItem item : this)
			{
				if (item.data.recording != null && item.data.recording.length() > 0)
				{
					recording = true;
					break;
				}
			}
		}
	}

	/**
	 * Runs contact lookups off the main thread and stores each result in the adapter's cache,
	 * keyed by the phone number passed as the cookie.
	 */
	private static final class QueryHandler extends AsyncQueryHandler
	{
		private final WeakReference<HistoryListActivity> mActivityReference;
		
		public QueryHandler(HistoryListActivity activity)
		{
			super(activity.mContentResolver);
			mActivityReference = new WeakReference<HistoryListActivity>(activity);
		}
		
		@Override
		protected Handler createHandler(Looper looper)
		{
			// Lowers the priority of the thread that runs the queries, so lookups give way to the
			// main thread.
			looper.getThread().setPriority(Thread.MIN_PRIORITY);
			return super.createHandler(looper);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor)
		{
			HistoryListActivity activity = mActivityReference.get();

			if (activity == null || activity.mDestroyed || activity.isFinishing())
			{
				if (cursor != null)
				{
					cursor.close();
				}

				return;
			}

			// Columns are read by index as id, lookup key, name, type, label and number; a null
			// cursor leaves the number marked LOADING until the cache is next cleared.
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					ContactInfo info = new ContactInfo();
					info.id = cursor.getLong(0);
					
					if (Contact.Utils.hasKey())
					{
						info.key = cursor.getString(1);
					}
					
					info.type = cursor.getInt(3);
					info.label = cursor.getString(4);
					info.name = cursor.getString(2);
					info.number = cursor.getString(5);
					
					activity.mAdapter.setContactInfo((String)cookie, info);
				}
				else
				{
					activity.mAdapter.clearContactInfo((String)cookie);
				}
				
				// While more lookups with this token are still queued, the redraw is left to the
				// last one, so a burst of lookups repaints the list once.
				if (!hasMessages(token))
				{
					activity.mAdapter.notifyDataSetChanged();
				}
				
				cursor.close();
			}
		}
	}

	/**
	 * Loads call records in the background for either a full reload or an update with changed
	 * records, showing the adapter's progress dialog while it runs.
	 */
	private static final class QueryTask extends AliAsyncTask<Integer, Void, QueryTask.TaskResult> implements Comparator<CallHistoryRecord>
	{
		private static final int TYPE_CHANGE = 1;
		
		private static final int TYPE_UPDATE = 2;

		private static final class TaskResult
		{
			public int type;
			
			public CallHistoryRecord[] data;
		}

		private final WeakReference<HistoryListActivity> mActivityReference;
		
		public QueryTask(HistoryListActivity activity)
		{
			mActivityReference = new WeakReference<HistoryListActivity>(activity);
		}

		@Override
		public int compare(CallHistoryRecord data1, CallHistoryRecord data2)
		{
			if (data1 == null || data2 == null)
			{
				return 0;
			}

			// Later times sort first, so the array ends up newest first like the full history; a
			// null on either side compares as equal.
			return data2.time < data1.time ? -1 : (data2.time == data1.time ? 0 : 1);
		}

		@Override
		protected QueryTask.TaskResult doInBackground(Integer... params)
		{
			if (params.length != 1)
			{
				return null;
			}

			TaskResult result = new TaskResult();

			result.type = params[0].intValue();

			switch (result.type)
			{
			case TYPE_CHANGE:

				result.data = JNI.getAllHistory();
				break;

			case TYPE_UPDATE:

				// Only records changed since the last read are fetched, one by one, then sorted
				// newest first so they can be grouped and put in front of the existing rows.
				long[] ids = JNI.getChangedHistoryIds();
				result.data = new CallHistoryRecord[ids.length];

				for (int i = 0; i < result.data.length; i++)
				{
					result.data[i] = JNI.getHistory(ids[i]);
				}

				Arrays.sort(result.data, this);
				break;

			default:
				
				return null;
			}

			return result;
		}

		@Override
		protected void onPreExecute()
		{
			HistoryListActivity activity = mActivityReference.get();
			
			if (activity == null || activity.mDestroyed || activity.isFinishing())
			{
				return;
			}

			activity.mAdapter.setLoading(activity, true);
		}

		@Override
		protected void onPostExecute(QueryTask.TaskResult result)
		{
			if (result == null)
			{
				return;
			}

			HistoryListActivity activity = mActivityReference.get();
			
			if (activity == null || activity.mDestroyed || activity.isFinishing())
			{
				return;
			}

			// The dialog is dismissed before the data is applied; results for a destroyed or
			// finishing activity were already ignored above.
			activity.mAdapter.setLoading(activity, false);

			switch (result.type)
			{
			case TYPE_CHANGE:

				activity.mAdapter.changeData(result.data);

				if (activity.mListState != null)
				{
					activity.mListView.onRestoreInstanceState(activity.mListState);
					activity.mListState = null;
				}

				break;

			case TYPE_UPDATE:

				activity.mAdapter.updateData(result.data);
				break;
			}
		}
	}

	/**
	 * Adapter over the flat HistoryList: it binds rows, caches contact lookups by raw number, and
	 * applies every structural change (reload, update, expand, remove).
	 */
	private final class HistoryAdapter extends BaseAdapter implements View.OnClickListener
	{
		private static final int ITEM_TYPE_GROUP = 0;

		private static final int ITEM_TYPE_CHILD = 1;

		private static final int ITEM_TYPE_COUNT = 2;
		
		/**
		 * Loading dialog
		 */
		private ProgressDialog mLoading;
		
		/**
		 * List of history items
		 */
		private final HistoryList mList;

		/**
		 * Expanded history items
		 */
		private ArrayList<Boolean> mExpanded;

		/**
		 * Icon for incoming calls
		 */
		private final Drawable mIconIncoming;
		
		/**
		 * Icon for outgoing calls
		 */
		private final Drawable mIconOutgoing;
		
		/**
		 * Icon for missed calls
		 */
		private final Drawable mIconMissed;
		
		/**
		 * Icon for failed calls
		 */
		private final Drawable mIconFailed;
		
		/**
		 * Layout inflater instance
		 */
		private final LayoutInflater mLayoutInflater;
		
		private final int mLayout;
		
		/**
		 * Contact information cache
		 */
		private final HashMap<String, ContactInfo> mInfo;
		
		/**
		 * Image states given to a header's icon, so the drawable can show whether the group is
		 * expanded.
		 */
		private final int[] GROUP_STATE_COLLAPSED = new int[0];
		
		private final int[] GROUP_STATE_EXPANDED = new int[] { android.R.attr.state_expanded };

		public HistoryAdapter(Context context, int layout)
		{
			Resources res = context.getResources();
			mIconIncoming = res.getDrawable(R.drawable.ic_call_incoming);
			mIconOutgoing = res.getDrawable(R.drawable.ic_call_outgoing);
			mIconMissed = res.getDrawable(R.drawable.ic_call_missed);
			mIconFailed = res.getDrawable(R.drawable.ic_call_failed);
			
			mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mLayout = layout;
			
			mList = new HistoryList();
			mInfo = new HashMap<String, ContactInfo>();
		}
		
		/**
		 * Looks the child views up once per inflated row and keeps them in the view's tag, where
		 * onContextItemSelected and onKeyDown also read them.
		 */
		private ViewHolder getViewHolder(View view)
		{
			ViewHolder vh = (ViewHolder)view.getTag();
			
			if (vh == null)
			{
				vh = new ViewHolder();
				
				vh.date = (TextView)view.findViewById(R.id.date);
				vh.name = (TextView)view.findViewById(R.id.name);
				vh.count = (TextView)view.findViewById(R.id.count);
				vh.label = (TextView)view.findViewById(R.id.label);
				vh.number = (TextView)view.findViewById(R.id.number);
				vh.result = (TextView)view.findViewById(R.id.result);
				vh.recording = (ImageView)view.findViewById(R.id.recording);
				vh.icon = (ImageView)view.findViewById(R.id.icon);
				vh.call = (ImageView)view.findViewById(R.id.call);
				
				view.setTag(vh);
			}
			
			return vh;
		}

		/**
		 * Create adapter state for saving
		 * 
		 * @return Adapter state
		 */
		public ArrayList<Boolean> onSaveInstanceState()
		{
			// One flag per header in list order, the same order in which HistoryList.fill hands
			// them back out.
			ArrayList<Boolean> expanded = new ArrayList<Boolean>();

			for (HistoryItem group : mList)
			{
				if (group.isGroup())
				{
					expanded.add(group.group.expanded);
				}
			}

			return expanded;
		}

		/**
		 * Restore adapter state from previous instance
		 * 
		 * @param expanded Expanded groups flags
		 */
		public void onRestoreInstanceState(ArrayList<Boolean> expanded)
		{
			mExpanded = expanded;
		}

		public void setLoading(Context context, boolean loading)
		{
			if (loading)
			{
				// Shows at most one indeterminate, cancelable dialog; a null context shows
				// nothing.
				if (context != null && mLoading == null)
				{
					mLoading = ProgressDialog.show(context, null, context.getString(R.string.loading), true, true);
				}
			}
			else
			{
				if (mLoading != null)
				{
					mLoading.dismiss();
					mLoading = null;
				}
			}
		}

		public void changeData(CallHistoryRecord[] data)
		{
			mList.clear();
			mList.fill(data, mExpanded);

			mExpanded = null;

			notifyDataSetChanged();
		}

		public void updateData(CallHistoryRecord[] data)
		{
			// Records already in the list are updated in place and set to null in the caller's
			// array, so only new records are turned into rows below.
			for (int i = 0; i < data.length; i++)
			{
				CallHistoryRecord record = data[i];

				if (record == null)
				{
					continue;
				}

				HistoryItem item = findItem(record.id);

				if (item != null)
				{
					item.update(record);
					
					data[i] = null;
				}
			}

			HistoryList records = new HistoryList(data);

			// New rows are older than nothing already shown, so only the last new row can group
			// with the first old one; when join merges them, that row is dropped.
			if (records.size() > 0 && mList.size() > 0)
			{
				// join last new record with first old record if possible

				if (mList.join(0, records.get(records.size() - 1)))
				{
					// records are already modified

					records.remove(records.size() - 1);
				}
			}

			mList.addAll(0, records);

			notifyDataSetChanged();
			
			// compensate moved contents

			View view = mListView.getChildAt(0);
			// Keeps the same content in view: the first visible row moves down by the number of
			// rows added, and the pixel offset of its top is kept. With 2 rows added and row 5 at
			// top -10, the list is set to row 7 at -10.
			int pos = mListView.getFirstVisiblePosition();
			int top = view == null ? 0 : view.getTop();
			mListView.setSelectionFromTop(records.size() + pos, top);
		}

		private HistoryItem findItem(long id)
		{
			for (HistoryItem group : mList)
			{
				if (group.isGroup())
				{
					// Looping over a header's group reaches its members whether or not they are
					// expanded in the flat list.
					for (HistoryItem item : group.group)
					{
						if (item.data.id == id)
						{
							return item;
						}
					}
				}
				else
				{
					if (group.data.id == id)
					{
						return group;
					}
				}
			}

			return null;
		}

		public void toggleGroup(int location)
		{
			HistoryItem group = mList.get(location);

			// Collapsing removes the member rows themselves, as HistoryItem compares by identity;
			// expanding puts them right after the header, so location must point at a header.
			if (group.group.expanded)
			{
				mList.removeAll(group.group);
			}
			else
			{
				mList.addAll(location + 1, group.group);
			}

			group.group.expanded = !group.group.expanded;

			notifyDataSetChanged();
		}

		public long[] removeItem(int location)
		{
			HistoryItem item = mList.remove(location);
			long[] ids;

			if (item.isGroup())
			{
				ids = new long[item.group.size()];

				for (int i = 0; i < ids.length; i++)
				{
					ids[i] = item.group.get(i).data.id;
				}

				if (item.group.expanded)
				{
					mList.removeAll(item.group);
				}

				// Removing the row leaves the rows around it adjacent, so the row now at location
				// is offered to merge with the one just above it.
				if (location > 0 && location < mList.size())
				{
					// join the following record with a previous one

					location = collapseAbove(location);

					if (mList.join(location, mList.get(location - 1)))
					{
						// old record is removed

						mList.remove(location - 1);
					}
				}
			}
			else
			{
				ids = new long[] { item.data.id };

				if (item.isChild())
				{
					// With two members, the header goes away: a member at index i sits i + 1 rows
					// below its header. With the header at 5, removing the member at 7 (index 1)
					// removes row 7 - 1 - 1 = 5, and the remaining member becomes a single row by
					// losing its group.
					if (item.group.size() == 2)
					{
						// revert group to single record

						int index = item.group.indexOf(item);
						mList.remove(location - 1 - index);
						item.group.get(index ^ 1).group = null;
					}
					else
					{
						// remove record from group

						item.group.remove(item);
					}
				}
				else
				{
					if (location > 0 && location < mList.size())
					{
						// join the following record with a previous one

						location = collapseAbove(location);

						if (mList.join(location, mList.get(location - 1)))
						{
							// old record is removed

							mList.remove(location - 1);
						}
					}
				}
			}

			notifyDataSetChanged();

			return ids;
		}

		/**
		 * The row above location may be the last child of an expanded group whose records group
		 * with the entry at location. That group is collapsed, so its header is the row joined.
		 * Returns the entry's location after the collapse.
		 */
		private int collapseAbove(int location)
		{
			HistoryItem previous = mList.get(location - 1), next = mList.get(location);

			if (previous.isChild() && previous.data.group(next.isGroup() ? next.group.get(0).data : next.data))
			{
				mList.removeAll(previous.group);
				previous.group.expanded = false;
				// The removed members all sat above location. With a header at 3, members at 4 to
				// 6 and the entry at 7, the entry moves to 4, just below the header.
				location -= previous.group.size();
			}

			return location;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public boolean isEmpty()
		{
			// Reports not empty while the loading dialog is up, so the empty view does not show
			// during a load.
			return mLoading == null && mList.isEmpty();
		}

		@Override
		public int getCount()
		{
			return mList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			HistoryItem item = mList.get(position);

			if (item.isGroup())
			{
				// A header and its first member show the same record, so the header gets the
				// negated id. With first record id 42, the header id is -42 and the member row id
				// is 42.
				return -item.group.get(0).data.id;
			}
			else
			{
				return item.data.id;
			}
		}

		@Override
		public int getItemViewType(int position)
		{
			HistoryItem item = mList.get(position);

			// Headers and other rows are recycled in separate pools, so a header view is never
			// reused for a record row and the reverse.
			if (item.isGroup())
			{
				return ITEM_TYPE_GROUP;
			}
			else
			{
				return ITEM_TYPE_CHILD;
			}
		}

		@Override
		public int getViewTypeCount()
		{
			return ITEM_TYPE_COUNT;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final HistoryItem item = mList.get(position);
			View view;
			
			if (convertView != null)
			{
				view = convertView;
			}
			else
			{
				view = newView(parent, item);
			}
			
			bindView(view, item);
			return view;
		}
		
		private View newView(final ViewGroup parent, final HistoryItem item)
		{
			View view = mLayoutInflater.inflate(mLayout, parent, false);
			getViewHolder(view);
			
			// These visibilities are set only at inflation; they stay right because
			// getItemViewType keeps recycled views within their own kind.
			if (item.isGroup())
			{
				View count = view.findViewById(R.id.count);
				count.setVisibility(View.VISIBLE);
			}
			else
			{
				View result = view.findViewById(R.id.result);
				result.setVisibility(View.VISIBLE);
			}
			
			view.findViewById(R.id.call).setOnClickListener(this);
			
			return view;
		}
		
		private void bindView(View view, HistoryItem item)
		{
			Context context = view.getContext();
			ViewHolder vh = getViewHolder(view);
			boolean isGroup = item.isGroup();
			
			if (isGroup)
			{
				// change data reference for group item
				
				item = item.group.get(0);
			}
			else if (item.isChild())
			{
				view.setBackgroundResource(R.drawable.list_child_background);
			}
			else
			{
				// clear background if view was recycled
				
				view.setBackgroundDrawable(null);
			}
			
			// populate name and label fields if contact info is available
			
			ContactInfo info = mInfo.get(item.data.number);
			
			// The first bind of a number marks it LOADING and starts a lookup; the result arrives
			// in QueryHandler, which updates the cache and redraws the list, and this method then
			// runs again with the cached info.
			if (info == null)
			{
				mInfo.put(item.data.number, ContactInfo.LOADING);
				
				Contact.Phone.Lookup.startQuery(mQueryHandler, QUERY_TOKEN, item.data.number);
			}
			else if (info == ContactInfo.REMOVED)
			{
				item.info = null;
			}
			else if (info != ContactInfo.LOADING)
			{
				item.info = info;
			}
			
			if (item.info != null)
			{
				vh.name.setText(item.info.name);
				vh.label.setText(Contact.Utils.getPhoneLabel(context, item.info.type, item.info.label));
				vh.number.setText(item.info.number);
				// The call button's tag holds the number used by onClick, the context menu and the
				// call key.
				vh.call.setTag(item.info.number);
				
				vh.label.setVisibility(View.VISIBLE);
				vh.number.setVisibility(View.VISIBLE);
			}
			else
			{
				vh.name.setText(item.data.number);
				vh.call.setTag(item.data.number);
				
				vh.label.setVisibility(View.GONE);
				vh.number.setVisibility(View.GONE);
			}
			
			// set date for record or group
			
			vh.date.setText(item.data.getDateLabel(context));
			
			if (isGroup)
			{
				vh.count.setText("(" + item.group.size() + ")");
				vh.recording.setVisibility(item.group.recording ? View.VISIBLE : View.INVISIBLE);
				vh.icon.setImageState(item.group.expanded ? GROUP_STATE_EXPANDED : GROUP_STATE_COLLAPSED, true);
			}
			else
			{
				vh.result.setText(item.data.getResultLabel(context));
				vh.recording.setVisibility(item.data.recording == null || item.data.recording.length() == 0 ? View.INVISIBLE : View.VISIBLE);
				
				// pick the icon by call result
				switch (item.data.result)
				{
				case CallHistoryRecord.RESULT_ACCEPTED:
					vh.icon.setImageDrawable(mIconIncoming);
					break;
					
				case CallHistoryRecord.RESULT_ANSWERED:
					vh.icon.setImageDrawable(mIconOutgoing);
					break;
					
				case CallHistoryRecord.RESULT_MISSED:
				case CallHistoryRecord.RESULT_REJECTED:
					vh.icon.setImageDrawable(mIconMissed);
					break;
					
				case CallHistoryRecord.RESULT_BUSY:
				case CallHistoryRecord.RESULT_UNANSWERED:
				case CallHistoryRecord.RESULT_CANCELLED:
					vh.icon.setImageDrawable(mIconFailed);
					break;
					
				case CallHistoryRecord.RESULT_ERROR:
					// An error on an incoming call uses the missed icon, and on any other
					// direction the failed icon.
					vh.icon.setImageDrawable(item.data.direction == CallHistoryRecord.DIRECTION_INCOMING ? mIconMissed : mIconFailed);
					break;
					
				default:
					// no icon for an unknown result, not the layout's or a recycled row's
					vh.icon.setImageDrawable(null);
					break;
				}
			}
		}

		@Override
		public void onClick(View view)
		{
			// call phone number
			
			Contact.call(HistoryListActivity.this, view.getTag());
		}
		
		/**
		 * Stores the lookup result for the number, replacing the LOADING marker that bindView put
		 * there.
		 */
		public void setContactInfo(String number, ContactInfo info)
		{
			mInfo.put(number, info);
		}
		
		public void clearContactInfo(String number)
		{
			mInfo.put(number, ContactInfo.REMOVED);
		}
		
		/**
		 * Empties the cache so every number is looked up again the next time its row is bound.
		 */
		public void clearContactInfo()
		{
			mInfo.clear();
		}
		
		private final class ViewHolder
		{
			public TextView date;
			public TextView name;
			public TextView count;
			public TextView label;
			public TextView number;
			public TextView result;
			public ImageView recording;
			public ImageView icon;
			public ImageView call;
		}
	}
}
