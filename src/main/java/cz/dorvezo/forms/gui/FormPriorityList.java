/*
 * Shows an ordered list of keys with display values as table rows, each with up and down buttons;
 * paired with a second list through setOther, moving past the top or bottom hands the entry over
 * to that list. mKeys and mValues are parallel lists kept at the same length, and each move
 * rebuilds the rows with refreshGui. getValue joins the keys with commas and setValue splits such
 * a string back, adding only keys found among the possible keys.
 */
package cz.dorvezo.forms.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.softphone.IndexClickListener;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * List of priorities
 */
public class FormPriorityList extends TableLayout implements FormElementGuiBase {
	/**
	 * Partner list; it must be set before any cross-list move, since upJump, downFall and
	 * moveTextOther use it unchecked.
	 */
	private FormPriorityList mOtherList;
	/**
	 * Whether a list down to one entry locks its arrows.
	 */
	private boolean mMin1;
	
	private String mTag;
	private ArrayList<String> mKeys;
	private ArrayList<String> mValues;
	
	private List<String> mPossibleKeys;
	private List<String> mPossibleValues;
	
	/**
	 * Returns true if given value must be locked by some payment
	 */
	private boolean isValueLocked(String value) {
		// Only G.729a can be locked, and only while its addon is not enabled.
		return (value.equals("G.729a") && !JNI.isAddonEnabled(JNI.getG729AddonId()));
	}
	
	public FormPriorityList(Context context, String tag, List<String> keys, List<String> values, boolean min1) {
		super(context);
		
		mMin1=min1;
		mTag=tag;
		mKeys=new ArrayList<String>();
		mValues=new ArrayList<String>();
		
		mPossibleKeys=keys;
		mPossibleValues=values;
	}



	public void setOther(FormPriorityList other) {
		mOtherList = other;
	}
	
	

	protected void moveTextOther(int from, int to) {
		// to counts on past the end of this list, so with 5 entries here a target of 7 lands at
		// index 2 of the other list.
		int newTo = to - mKeys.size();
		
		moveTextFromListToList(from, newTo, mKeys, mOtherList.mKeys);
		moveTextFromListToList(from, newTo, mValues, mOtherList.mValues);

		refreshGui();
		mOtherList.refreshGui();
	}
	
	private static void moveTextFromListToList(int from, int to, List<String> lFrom, List<String> lTo) {
		lTo.add(to, lFrom.get(from));
		lFrom.remove(from);
	}
	
	private static void moveTextInList(int from, int to, List<String> l) {
		String tmp = l.get(from);
		l.remove(from);
		l.add(to, tmp);
	}
	
	protected void moveTextThis(int from, int to) {
		if (from != to) {
			moveTextInList(from, to, mKeys);
			moveTextInList(from, to, mValues);
		
			refreshGui();
		}
	}
	
	protected void moveText(int from, int to) {
		if (from >= 0 && from < mKeys.size() && to >= 0) {
			if (to >= mKeys.size()) {
				moveTextOther(from, to);
			} else {
				moveTextThis(from, to);
			}
		}		
	}

	private void refreshGui() {
		removeAllViews();

		Iterator<String> ki = mKeys.iterator();
		Iterator<String> vi = mValues.iterator();
		for (int i = 0; ki.hasNext() && vi.hasNext(); i++) {
			// With mMin1 set and a single entry left, that row's arrows are disabled, so the
			// buttons cannot empty this list.
			boolean disabled = mMin1 && (mKeys.size() <= 1);
			String value = vi.next();
			addTextInternal(ki.next(), value, isValueLocked(value), i, disabled);
		}
	}

	public void addTextInternal(String key, String value,
			boolean locked,
			final int index,
			final boolean disabled) {
		FormTextView t = new FormTextView(getContext());
		t.setText(value);
		
        TableRow.LayoutParams tl = new TableRow.LayoutParams();
        tl.weight=1;
        
		TableRow tr = new TableRow(getContext());
		tr.setGravity(Gravity.CENTER_VERTICAL);
		tr.addView(t, tl);
		
		if (locked) {
			ImageView img = new ImageView(getContext());
			img.setImageResource(R.drawable.locked);
			tr.addView(img);
		}
		
		ImageButton up = new ImageButton(getContext()); 
		if (disabled || locked) {
			up.setEnabled(false);
		}
		up.setImageResource(R.drawable.arrow_up);
		tr.addView(up);
		// The row index is fixed when the row is built; this holds because every reorder rebuilds
		// all rows through refreshGui.
		up.setOnClickListener(new IndexClickListener(index){
			public void onClick(View view) {
				// Up from the top row moves the entry to the end of the partner list; otherwise it
				// swaps with the row above.
				if (mIndex <= 0) {
					upJump(true);
				} else {
					doSwitch(mIndex, mIndex - 1, true);
				}
			}
		});
		
		ImageButton down = new ImageButton(getContext());
		if (disabled || locked) {
			down.setEnabled(false);
		}
		down.setImageResource(R.drawable.arrow_down);
		tr.addView(down);
		down.setOnClickListener(new IndexClickListener(index){
			public void onClick(View view) {
				// Down from the last row moves the entry to the start of the partner list;
				// otherwise it swaps with the row below.
				if (mKeys.size() <= mIndex + 1) {
					downFall(true);
				} else {
					doSwitch(mIndex, mIndex + 1, true);
				}
			}
		});

		addView(tr);
	}

	/**
	 * Swaps keys and values at both indexes so the parallel lists stay aligned; both indexes must
	 * be in range.
	 */
	public void doSwitch(int index1, int index2, boolean refresh) {
		{
			String tmp = mKeys.get(index1);
			mKeys.set(index1, mKeys.get(index2));
			mKeys.set(index2, tmp);
		}
		{
			String tmp = mValues.get(index1);
			mValues.set(index1, mValues.get(index2));
			mValues.set(index2, tmp);
		}
		
		if (refresh) refreshGui();
	}

	public void downFall(boolean refresh) {
		int index = mKeys.size() - 1;
		mOtherList.mKeys.add(0, mKeys.get(index));
		mOtherList.mValues.add(0, mValues.get(index));
		mKeys.remove(index);
		mValues.remove(index);
		

		if (refresh) {
			refreshGui();
			mOtherList.refreshGui();
		}
	}

	public void upJump(boolean refresh) {
		mOtherList.mKeys.add(mKeys.get(0));
		mOtherList.mValues.add(mValues.get(0));
		mKeys.remove(0);
		mValues.remove(0);

		if (refresh) {
			refreshGui();
			mOtherList.refreshGui();
		}
	}

	/**
	 * Adds text and correct ID from list matching to given key to the end of list
	 * @param key
	 * @param min1 do not allow down or up buton
	 */
	public void addText(String key, boolean min1) {
		// Keys not among the possible keys are dropped without notice.
		int i = Util.getIndex(key, mPossibleKeys);
		if (i < 0) return;
		
		mKeys.add(key);
		String value = mPossibleValues.get(i);
		mValues.add(value);
		
		// Only the new row is appended, with no rebuild, so the min1 given here decides its arrows
		// until the next refresh.
		addTextInternal(key, value, isValueLocked(value), mKeys.size() - 1, min1);
	}

	/**
	 * Returns keys in list order
	 */
	public String[] getKeys() {
		return mKeys.toArray(new String[0]);
	}
	
	public String getValue() {
		StringBuffer sb = new StringBuffer();
		Iterator<String> i = mKeys.iterator();
		while (i.hasNext()) {
			sb.append(i.next());
			// Keys 0, 8 and 18 give "0,8,18".
			if (i.hasNext()) sb.append(',');
		}
		return sb.toString();
	}
	
	public String getXmlTag() {
		return mTag;
	}

	public void validatorError() throws FormValidatorException { }

	public void setValue(String s) {
		// Entries are trimmed, so " 8 , 0" adds key 8 then key 0; entries already present are kept
		// and the new ones appended.
		String[] defs = (s == null) ? new String[0] : s.split(",");
		for (int i = 0; i < defs.length; i++) {
			defs[i] = defs[i].trim();
		}
		boolean disabled=mMin1 && (defs.length<=1);
		for (int i = 0; i < defs.length; i++) {
			addText(defs[i],disabled);
		}
	}
	
	public View getView() {
		return this;
	}
	
}
