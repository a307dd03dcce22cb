/*
 * Shows a grid of quick-dial slots taken from the quick_dial_table layout, dials a slot's number
 * on tap or with the call key, and opens QuickDialEditActivity to fill or change a slot. The inner
 * adapter numbers each slot view by its position, and that number serves at once as the view id,
 * the SparseArray key, the request code for the editor and the photo file suffix. Slots are read
 * from the private file QuickDial.xml in onCreate, drawn in onStart and after editor results, and
 * written back after each change the editor reports. mMode switches between dialing and editing;
 * edit mode shows the edit icons and suppresses the options menu.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import cz.dorvezo.provider.Contact;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public final class QuickDialTableActivity extends Activity {
	private static final int MODE_NORMAL	= 1;
	private static final int MODE_EDIT		= 2;
	/**
	 * Shared prefix of the slot table file (QuickDial.xml) and of each slot's photo file
	 * (QuickDial.<id>, e.g. QuickDial.3 for slot 3).
	 */
	private static final String FILE = "QuickDial.";
	private static final String MODE_STATE_KEY = "mode";

	/**
	 * One slot's data; it is Serializable so it can travel in the intent extra to and from the
	 * editor. The public string fields are also filled by name through reflection in load().
	 */
	static final class QuickDialItem implements Serializable {
		private static final long serialVersionUID = -7302135747773978540L;
		public String name;
		public String label;
		public String number;
		final String photo;

		public QuickDialItem(int id) {
			photo =	FILE + id;
		}

		/**
		 * Load the photo from the application's private files.
		 * @param context
		 * @return the photo or null if not found
		 */
		public Bitmap loadPhoto(Context context) {
			Bitmap photo = null;
			// A missing file is the normal case for a slot without a photo and yields null, which
			// bindView replaces with the empty portrait.
			try {
				FileInputStream stream = context.openFileInput(this.photo);
				photo = BitmapFactory.decodeStream(stream);
				stream.close();
			}
			catch (FileNotFoundException e) {}
			catch (IOException e) {
				e.printStackTrace();
			}
			return photo;
		}

		/**
		 * Save the photo as PNG to the application's private files.
		 * @param context
		 * @param photo
		 */
		public void savePhoto(Context context, Bitmap photo){
			try {
				// MODE_PRIVATE replaces any earlier photo of this slot; PNG is lossless, so the
				// quality value 100 has no effect.
				FileOutputStream stream = context.openFileOutput(this.photo, MODE_PRIVATE);
				photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
				stream.close();
			}
			catch (IOException e) { e.printStackTrace(); }
		}

		public void removePhoto(Context context) {
			// Scans the private files directory and deletes the file whose name equals this slot's
			// photo name exactly.
			File[] files = context.getFilesDir().listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return filename.equals(photo);
				}
			});
			for (File file: files) {
				file.delete();
			}
		}
	}

	/**
	 * Holds the slot views in the order init finds them, so get(i) is the view of slot i, and maps
	 * slot ids to items in mList; it is also the click and focus listener of every slot.
	 */
	private final class QuickDialAdapter extends ArrayList<View>
			implements OnClickListener, OnFocusChangeListener {
		private static final long serialVersionUID = 8408949192089434699L;

		private final SparseArray<QuickDialItem> mList;

		private final class ViewHolder {
			public ImageView photo, edit;
			public TextView name, label;
		}

		/**
		 * Looks up a slot's child views once and caches them in the view's tag for later calls.
		 */
		private ViewHolder getViewHolder(View v) {
			ViewHolder vh = (ViewHolder)v.getTag();
			if (vh == null) {
				vh = new ViewHolder();
				vh.name = (TextView)v.findViewById(R.id.name);
				vh.label = (TextView)v.findViewById(R.id.label);
				vh.photo = (ImageView)v.findViewById(R.id.photo);
				vh.edit = (ImageView)v.findViewById(R.id.edit);
				v.setTag(vh);
			}
			return vh;
		}

		public QuickDialAdapter(ViewGroup view) {
			// init must run first so that size() gives the slot count used as the SparseArray
			// capacity.
			init(view);
			mList = new SparseArray<QuickDialItem>(size());
		}

		private void init(ViewGroup view) {
			// Walks the layout depth first; each view with id R.id.item becomes a slot and its id
			// is overwritten with its index, e.g. the third slot found gets id 2. Other view
			// groups are searched recursively.
			for (int i = 0; i < view.getChildCount(); i++) {
				View v = view.getChildAt(i);
				if (v.getId() == R.id.item) {
					v.setId(size());
					v.setOnClickListener(this);
					v.setOnFocusChangeListener(this);
					QuickDialAdapter.this.add(v);
				}
				else if (v instanceof ViewGroup)
					init((ViewGroup)v);
			}
		}

		public void onClick(View v) {
			final int id = v.getId();
			QuickDialItem item = QuickDialTableActivity.this.mAdapter.getItem(id);
			// In normal mode a filled slot dials; an empty slot, or any slot in edit mode, opens
			// the editor with the slot id as request code so onActivityResult knows which slot to
			// update.
			if (mMode != MODE_EDIT && item != null) {
				Contact.call(QuickDialTableActivity.this, item.number);
			}
			else {
				Intent i = new Intent(QuickDialTableActivity.this, QuickDialEditActivity.class);
				// An empty slot sends a fresh item whose photo file name is derived from the slot
				// id.
				i.putExtra(QuickDialEditActivity.INTENT_EXTRA_ITEM, item != null ? item : new QuickDialItem(id));
				startActivityForResult(i, id);
			}
		}

		public void onFocusChange(View v, boolean hasFocus) {
			// Mirrors focus into the selected state so a slot focused with keys is drawn
			// highlighted.
			v.setSelected(hasFocus);
		}

		/**
		 * Only filled slots are drawn; empty slots keep what the layout or removeItem last set.
		 */
		public void bind() {
			for (View v: this) {
				QuickDialItem item = mList.get(v.getId());
				if (item != null) bindView(v, item);
			}
		}

		public void setEditVisibility(int visibility) {
			for (View v: this) {
				ViewHolder vh = getViewHolder(v);
				vh.edit.setVisibility(visibility);
			}
		}

		private void bindView(View v, QuickDialItem item) {
			ViewHolder vh = getViewHolder(v);
			Bitmap photo = item.loadPhoto(QuickDialTableActivity.this);
			if (photo != null)	vh.photo.setImageBitmap(photo);
			else vh.photo.setImageResource(R.drawable.empty_portrait);
			vh.name.setText(item.name);
			// An empty or null label hides the label line instead of leaving a blank row.
			if (TextUtils.isEmpty(item.label))	vh.label.setVisibility(View.GONE);
			else {
				vh.label.setVisibility(View.VISIBLE);
				vh.label.setText(item.label);
			}
		}

		public QuickDialItem getItem(int id) {
			return mList.get(id);
		}

		public void setItem(int id, QuickDialItem item) {
			mList.put(id, item);
		}

		public void removeItem(int id) {
			// Resets the view of slot id to the add icon with no name or label, then drops the
			// item from mList.
			ViewHolder vh = getViewHolder(get(id));
			vh.photo.setImageResource(android.R.drawable.ic_menu_add);
			vh.name.setText(R.string.empty);
			vh.label.setVisibility(View.GONE);
			mList.remove(id);
		}

		/**
		 * Reads QuickDial.xml; a missing file leaves the table empty. Each item start tag begins a
		 * new item from its id attribute, each text event stores the text into the public field
		 * named by the current tag (name, label or number), and the item end tag stores the item
		 * under its id.
		 */
		public void load() {
			FileInputStream stream = null;
			try {
				stream = openFileInput(FILE + "xml");
				XmlPullParser parser = Xml.newPullParser();

				int id = 0, event; String tag = null;
				QuickDialItem item = null;
				parser.setInput(stream, null);
				for (event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
						event = parser.next()) {
					switch (event) {
					case XmlPullParser.START_TAG:
						tag = parser.getName();
						if (tag.equals("item")) {
							id = Integer.parseInt(parser.getAttributeValue(null, "id"));
							item = new QuickDialItem(id);
						}
						break;
					case XmlPullParser.TEXT:
						// element text goes to the item field of the same name
						try { item.getClass().getField(tag).set(item, parser.getText()); }
						catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case XmlPullParser.END_TAG:
						tag = parser.getName();
						if (tag.equals("item")) {
							QuickDialAdapter.this.mList.put(id, item);
							item = null;
						}
						break;
					}
				}
				stream.close();
			}
			catch (FileNotFoundException e) {}
			catch (Exception e) { e.printStackTrace(); }
			finally { try { if (stream != null) stream.close(); } catch (IOException e) {} }
		}

		/**
		 * Rewrites QuickDial.xml from mList in key order as items, then item with an id attribute,
		 * then name, label and number, the layout load() reads back.
		 */
		public void save() {
			FileOutputStream stream = null;
			try {
				stream = openFileOutput(FILE + "xml", MODE_PRIVATE);
				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(stream, "utf-8");
				serializer.startDocument("utf-8", null);
				serializer.startTag(null, "items");
				for (int i = 0; i < mList.size(); i++) {
					QuickDialItem item = mList.valueAt(i);
					serializer.startTag(null, "item");
					serializer.attribute(null, "id", String.valueOf(mList.keyAt(i)));

					serializer.startTag(null, "name");
					serializer.text(item.name);
					serializer.endTag(null, "name");

					serializer.startTag(null, "label");
					// An empty label loads back as null, which the serializer cannot write.
					serializer.text(item.label != null ? item.label : "");
					serializer.endTag(null, "label");

					serializer.startTag(null, "number");
					serializer.text(item.number);
					serializer.endTag(null, "number");
					serializer.endTag(null, "item");
				}
				serializer.endTag(null, "items");
				serializer.endDocument();
				stream.close();
			}
			catch (Exception e) { e.printStackTrace(); }
			finally { try { if (stream != null) stream.close(); } catch (IOException e) {} }
		}
	}

	private QuickDialAdapter mAdapter;
	private TableLayout mTableView;
	private int mMode = MODE_NORMAL;

	/**
	 * requestCode is the slot id from onClick. RESULT_OK with an item stores and redraws it,
	 * RESULT_FIRST_USER clears the slot, and both then save; any other result, or OK without an
	 * item, returns without saving.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:
			if (data != null) {
				QuickDialItem item = (QuickDialItem)data.getSerializableExtra(QuickDialEditActivity.INTENT_EXTRA_ITEM);
				if (item != null) {
					mAdapter.setItem(requestCode, item);
					// The result may come after onStart, so the slot is redrawn here too.
					mAdapter.bind();
					break;
				}
			}
			return;
		case RESULT_FIRST_USER:
			mAdapter.removeItem(requestCode);
			break;
		default:
			return;
		}
		mAdapter.save();
	}

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_dial_table);
        mTableView = (TableLayout)findViewById(R.id.table);
        // The adapter is built from the inflated layout before load, so the slot views already
        // exist when items arrive.
        mAdapter = new QuickDialAdapter(mTableView);
        mAdapter.load();
    }

	protected void onStart() {
		super.onStart();
		// Redraws every filled slot each time the screen becomes visible.
		mAdapter.bind();
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the mode is kept across recreation; the slots are reloaded from the file in
		// onCreate.
		outState.putInt(MODE_STATE_KEY, mMode);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMode = savedInstanceState.getInt(MODE_STATE_KEY, MODE_NORMAL);
		// Shows or hides the edit icons so they match the restored mode.
		mAdapter.setEditVisibility(mMode == MODE_EDIT ? View.VISIBLE : View.GONE);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.quick_dial_table, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false in edit mode keeps the options menu from being shown.
		return mMode == MODE_EDIT ? false : super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case R.id.menu_edit:
			mMode = MODE_EDIT;
			mAdapter.setEditVisibility(View.VISIBLE);
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_CALL:
			View focused = getCurrentFocus();
			// The call key dials the focused slot only when focus is inside the table; the focused
			// view's id is its slot index. The key is consumed even when that slot is empty.
			if (mTableView.hasFocus() && focused != null) {
				QuickDialItem item = mAdapter.getItem(focused.getId());
				if (item != null) Contact.call(this, item.number);
				return true;
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			// In edit mode the back key leaves edit mode and hides the icons instead of closing
			// the screen.
			if (mMode == MODE_EDIT) {
				mMode = MODE_NORMAL;
				mAdapter.setEditVisibility(View.GONE);
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
