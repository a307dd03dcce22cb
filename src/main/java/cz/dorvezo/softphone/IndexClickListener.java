/*
 * Base for click listeners that carry either a row index or an account id; each constructor sets
 * only one of them, leaving the other 0 or null.
 */
package cz.dorvezo.softphone;

import android.view.View;

/**
 * Click listener that remembers a row index or an account id for its onClick.
 */
public abstract class IndexClickListener implements View.OnClickListener {
	public int mIndex;
	public String mId;

	public IndexClickListener(int index) {
		mIndex = index;
	}

	public IndexClickListener(String id) {
		mId = id;
	}
}
