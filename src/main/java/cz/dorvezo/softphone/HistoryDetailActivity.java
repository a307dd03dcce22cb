/*
 * Shows one call-history record, chosen by the id extra, as a header with photo, direction, time
 * and duration above a list of actions. onCreate loads the record through JNI and fills an adapter
 * whose first two rows are kept for the call action and the contact action, with an optional
 * recording-playback row after them. It then queries contacts by the record's number. bindContact
 * fills the two kept rows from that cursor and runs again whenever the cursor's data changes. A
 * listener registered under this class hides the back-to-call button.
 */
package cz.dorvezo.softphone;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.jni.CallData;
import cz.dorvezo.jni.CallHistoryRecord;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.Registration;
import cz.dorvezo.provider.Contact;

import java.io.IOException;
import java.io.InputStream;

public final class HistoryDetailActivity extends ListActivity {

    /**
     * Set when the user picks the remove-history menu item; the activity only finishes with this
     * code and deletes nothing itself.
     */
    public static final int RESULT_REMOVED = RESULT_FIRST_USER;
    public static final String INTENT_EXTRA_ID = "id";

    private CallHistoryRecord mData;
    private ContentResolver mContentResolver;
    private ArrayAdapter<HistoryItem> mAdapter;
    private Cursor mCursor;
    private ImageView mPhotoView;
    private View mButtonBackToCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An id of 0 is what getLongExtra returns when the extra is absent, so 0 can never name a
        // record.
        long id = getIntent().getLongExtra(INTENT_EXTRA_ID, 0);
        if (id == 0) {
            // the default value -- invalid id
            finish();
            return;
        }

        mData = JNI.getHistory(id);
        if (mData == null) {
            // no such history
            finish();
            return;
        }

        setContentView(R.layout.history_detail);

        mPhotoView = (ImageView) findViewById(R.id.photo);
        mContentResolver = getContentResolver();

        // ArrayAdapter writes each item's toString(), the action text, into R.id.action; getView
        // lets it do that first, then binds the icon, label and number rows.
        mAdapter = new ArrayAdapter<HistoryItem>(this, R.layout.history_detail_item, R.id.action) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                bindView(view, getItem(position));
                return view;
            }

            private void bindView(View view, HistoryItem item) {
                ViewHolder holder = getViewHolder(view);
                holder.icon.setImageResource(item.icon);
                // Null label or number collapses the row with GONE; e.g. the call row for a number
                // with no contact has a null label.
                if (item.label != null) {
                    holder.label.setVisibility(View.VISIBLE);
                    holder.label.setText(item.label);
                } else {
                    holder.label.setVisibility(View.GONE);
                }
                if (item.number != null) {
                    holder.number.setVisibility(View.VISIBLE);
                    holder.number.setText(item.number);
                } else {
                    holder.number.setVisibility(View.GONE);
                }
            }

            private ViewHolder getViewHolder(View view) {
                // The holder is cached in the view's tag, so recycled views skip the findViewById
                // lookups.
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder == null) {
                    holder = new ViewHolder();
                    holder.icon = (ImageView) view.findViewById(R.id.icon);
                    holder.label = (TextView) view.findViewById(R.id.label);
                    holder.number = (TextView) view.findViewById(R.id.number);
                    view.setTag(holder);
                }
                return holder;
            }

            final class ViewHolder {
                public ImageView icon;
                public TextView  label;
                public TextView  number;
            }
        };
        // With auto-notify off, add and remove do not refresh the list; every change below is
        // followed by an explicit notifyDataSetChanged.
        mAdapter.setNotifyOnChange(false);

        // add the call option
        mAdapter.add(new HistoryItem(android.R.drawable.sym_action_call));
        // another reserved container for contact-related options
        mAdapter.add(new HistoryItem());

        // add optional options
        if (!TextUtils.isEmpty(mData.recording)) {
            HistoryItem item = new HistoryItem();
            item.icon = R.drawable.recording;
            item.action = getString(R.string.menu_play_recording);
            item.intent = new Intent(this, RecordingActivity.class)
                    .putExtra(RecordingActivity.EXTRA_WAV_FILE, mData.recording);
            // This lands at position 2, the index the delete-recording menu removes.
            mAdapter.add(item);
        }

        mAdapter.notifyDataSetChanged();
        setListAdapter(mAdapter);

        // On null the screen closes; onDestroy then skips closing the cursor and removing the
        // listener.
        mCursor = Contact.Phone.Lookup.query(mContentResolver, mData.number);
        if (mCursor == null) {
            finish();
            return;
        }

        // A contact change requeries the cursor, which fires the data-set observer below and
        // rebinds rows 0 and 1.
        mCursor.registerContentObserver(new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean selfChange) {
                mCursor.requery();
            }
        });

        mCursor.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                bindContact();
            }
        });

        // Must follow the adapter setup, since it writes into rows 0 and 1.
        bindContact();
        bindData();

        mButtonBackToCall = findViewById(R.id.button_back_to_call);
        mButtonBackToCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(HistoryDetailActivity.this, CallActivity.class));
            }
        });

        // Stored under this class as key; onDestroy removes it.
        Registration.listeners.put(HistoryDetailActivity.class , new Runnable() {

            @Override
            public void run() {
                mButtonBackToCall.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // requery on restart, so that contact changes are reflected
        mCursor.requery();
    }

    @Override
    public void onResume() {
        super.onResume();
        // GUI became active again -- make sure our interface is visible
        Registration.setStandardCallListener();
        // The button is shown only while CallData holds a call.
        mButtonBackToCall.setVisibility(CallData.getCallData() != null ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Deactivated while stopped; the requery in onRestart brings the data back.
        mCursor.deactivate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the cursor drops its observers. The screen closes without one when the record or
        // the lookup is missing.
        if (mCursor != null) {
            mCursor.close();
            Registration.listeners.remove(HistoryDetailActivity.class);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.history_detail, menu);
        // Shown only when the record has a recording path, matching the row added in onCreate.
        menu.findItem(R.id.menu_delete_recording).setVisible(!TextUtils.isEmpty(mData.recording));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_remove_history:
                setResult(RESULT_REMOVED);
                finish();
                return true;

            case R.id.menu_delete_recording:
                // Hidden so it cannot be chosen twice; the list row at index 2 is removed and
                // refreshed by hand because auto-notify is off, then the native side deletes the
                // file by record id.
                item.setVisible(false);
                mAdapter.remove(mAdapter.getItem(2)); // remove the recording line
                mAdapter.notifyDataSetChanged();
                JNI.callLogDeleteWavWithId(mData.id);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View view, int position, long id) {
        final HistoryItem item = mAdapter.getItem(position);
        // Row 0 dials the number bindContact stored; every other row starts its own intent.
        switch (position) {
            case 0: // call the number
                Contact.call(this, item.number);
                break;

            default:
                startActivity(item.intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
                // The call key dials the same number as row 0.
                Contact.call(this, mAdapter.getItem(0).number);
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private void bindContact() {
        // Columns are read by index: 0 id, 1 lookup key, 2 name, 3 phone type, 4 phone label, 5
        // number, an order that must match the projection of Contact.Phone.Lookup.query.
        HistoryItem call = mAdapter.getItem(0), contact = mAdapter.getItem(1);
        InputStream photo;

        if (mCursor.moveToFirst()) {
            long id = mCursor.getLong(0);
            // Without key support a null lookup key is passed to getLookupUri.
            String lookupKey = Contact.Utils.hasKey() ? mCursor.getString(1) : null;
            String name = mCursor.getString(2);
            int phoneType = mCursor.getInt(3);
            String phoneLabel = mCursor.getString(4);

            // The contact's name fills the call_number format string.
            call.action = String.format(getString(R.string.call_number), name);
            call.label = Contact.Utils.getPhoneLabel(this, phoneType, phoneLabel).toString();
            call.number = mCursor.getString(5);

            contact.icon = R.drawable.sym_action_view_contact;
            contact.action = getString(R.string.menu_view_contact);
            contact.intent = new Intent(this, ContactDetailActivity.class).setData(Contact.Utils.getLookupUri(id, lookupKey));

            photo = Contact.Utils.getPhoto(mContentResolver, ContentUris.withAppendedId(Contact.CONTENT_URI, id));
        } else {
            // No matching contact: call back the record's raw number and offer a create-contact
            // intent prefilled with it.
            call.action = getString(R.string.call_again);
            call.label = null;
            call.number = mData.number;

            contact.icon = R.drawable.sym_action_add;
            contact.action = getString(R.string.menu_create_contact);
            contact.intent = new Intent(Contact.Insert.ACTION, Contact.CONTENT_URI)
                    .putExtra(Contact.Insert.PHONE, mData.number);

            photo = null;
        }

        // Without a photo stream the empty portrait is shown.
        if (photo == null) {
            mPhotoView.setImageResource(R.drawable.empty_portrait);
        } else {
            try {
                mPhotoView.setImageBitmap(BitmapFactory.decodeStream(photo));
                // A failed close is ignored; the bitmap has already been set by then.
                photo.close();
            } catch (IOException ignored) {
            }
        }

        // Needed because rows 0 and 1 were changed in place with auto-notify off.
        mAdapter.notifyDataSetChanged();
    }

    private void bindData() {
        ImageView icon = (ImageView) findViewById(R.id.icon);
        TextView type = (TextView) findViewById(R.id.type);
        TextView time = (TextView) findViewById(R.id.time);
        TextView duration = (TextView) findViewById(R.id.duration);

        // The result picks the icon and whether the duration field shows the call length or the
        // result label; a result outside these cases leaves both as the layout has them.
        switch (mData.result) {
            case CallHistoryRecord.RESULT_MISSED:
            case CallHistoryRecord.RESULT_REJECTED:
                icon.setImageResource(R.drawable.ic_call_missed);
                duration.setText(mData.getResultLabel(this));
                break;

            case CallHistoryRecord.RESULT_ACCEPTED:
                icon.setImageResource(R.drawable.ic_call_incoming);
                duration.setText(mData.getDurationLabel());
                break;

            case CallHistoryRecord.RESULT_BUSY:
            case CallHistoryRecord.RESULT_UNANSWERED:
            case CallHistoryRecord.RESULT_CANCELLED:
                icon.setImageResource(R.drawable.ic_call_failed);
                duration.setText(mData.getResultLabel(this));
                break;

            case CallHistoryRecord.RESULT_ERROR:
                // icon depends on the call direction
                icon.setImageResource(mData.direction == CallHistoryRecord.DIRECTION_INCOMING ? R.drawable.ic_call_missed : R.drawable.ic_call_failed);
                duration.setText(mData.getResultLabel(this));
                break;

            case CallHistoryRecord.RESULT_ANSWERED:
                icon.setImageResource(R.drawable.ic_call_outgoing);
                duration.setText(mData.getDurationLabel());
                break;
        }

        // Direction alone picks the type text; anything other than incoming reads as outgoing.
        type.setText(mData.direction == CallHistoryRecord.DIRECTION_INCOMING ? R.string.incoming_call : R.string.outgoing_call);
        time.setText(mData.getTimeLabel(this));
    }

    /**
     * One mutable list row; toString returns action, which is the text the adapter shows, so an
     * item is blank until its action is set.
     */
    private static final class HistoryItem {

        public int icon;
        public String action;
        public Intent intent;
        public String label, number;

        HistoryItem() {
        }

        HistoryItem(int icon) {
            this.icon = icon;
        }

        @Override
        public String toString() {
            return action;
        }
    }
}
