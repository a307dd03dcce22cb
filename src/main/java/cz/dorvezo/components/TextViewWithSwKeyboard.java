/*
 * Phone-number field made of a TextView for showing and an EditText for editing, with one of the
 * two visible at a time. mText holds the raw number; changedInternal turns it into a readable form
 * through Callee for display, reports the change with the country code to a single listener and
 * fits the font to the width. A click on the widget enters edit mode, while addChar and deleteChar
 * leave it and edit mText directly. Font sizes are fitted again, after layout, whenever the widget
 * width changes.
 */
package cz.dorvezo.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.jni.Callee;
import cz.dorvezo.jni.CountryCodeRecord;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.softphone.R;

public class TextViewWithSwKeyboard extends LinearLayout {
	private String mText;
	private ChangeInterface mChangedInterface;
	private boolean mEditing;
	TextView mTextView;
	EditText mEditText;

	public interface ChangeInterface {
		public void changed(boolean editing, String text, String countryCode);
	}

	public TextViewWithSwKeyboard(Context context) {
		super(context);
		init();
	}

	public TextViewWithSwKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * In edit mode mText is refreshed from the EditText first, so it reflects typing that has not
	 * yet left edit mode.
	 */
	public String getText() {
		if (mEditing) {
			mText = mEditText.getText().toString();
			return mText;
		} else
			return mText;
	}

	/**
	 * Sets both views and notifies in either mode.
	 */
	public void setText(String value) {
		mText = value;
		mEditText.setText(mText);
		mTextView.setText(mText);
		changedInternal();
	}

	public void setEditing(boolean state) {
		setEditingInternal(state, true);
	}

	/**
	 * Does nothing when already in the state. Leaving edit mode copies the EditText into mText and
	 * hides the soft keyboard; entering copies mText back and moves focus to the EditText. addChar
	 * and init pass call_change false to skip the notification.
	 */
	private void setEditingInternal(boolean state, boolean call_change) {
		if (state == mEditing)
			return;

		if (mEditing) {
			mText = mEditText.getText().toString();
			mTextView.setText(mText);
			mEditText.setVisibility(GONE);
			mTextView.setVisibility(VISIBLE);
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
					Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mTextView.getWindowToken(), 0);
		} else {
			mEditText.setText(mText);
			mEditText.setVisibility(VISIBLE);
			mTextView.setVisibility(GONE);
			mEditText.requestFocus();
		}
		mEditing = state;
		if (call_change)
			changedInternal();
	}

	/**
	 * Edit-mode text is saved into mText before the append, and only one notification follows it.
	 */
	public void addChar(char c) {
		setEditingInternal(false, false);
		mText += c;
		mTextView.setText(mText);
		changedInternal();
	}

	/**
	 * Leaving edit mode here notifies once, and the deletion notifies again; with empty text only
	 * the first notification can happen.
	 */
	public void deleteChar() {
		setEditing(false);
		int length = mText.length();
		if (length == 0)
			return;

		mText = mText.substring(0, length - 1);
		mTextView.setText(mText);
		changedInternal();
	}

	private void init() {
		this.setOrientation(LinearLayout.VERTICAL);
		mText = "";

		Context context = getContext();

		int textColor = context.getResources().getColor(R.color.dialing_text_color);

		mTextView = new TextView(context, null, 0);
		mTextView.setText(mText);
		mTextView.setGravity(Gravity.CENTER);
		mTextView.setTextColor(textColor);
		addView(mTextView);

		mEditText = new EditText(context, null, 0);
		mEditText.setFocusable(true);
		mEditText.setFocusableInTouchMode(true);
		mEditText.setClickable(true);
		mEditText.setGravity(Gravity.CENTER);
		mEditText.setTextColor(textColor);
		mEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				updateFontSize(mEditText);
			}

			public void beforeTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		mEditText.setText(mText);
		addView(mEditText);

		// Set true first so the guard in setEditingInternal does not return, letting it hide the
		// EditText and show the TextView.
		mEditing = true;
		setEditingInternal(false, false);

		this.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextViewWithSwKeyboard.this.setEditing(true);
			}
		});
		mChangedInterface = null;
	}

	/**
	 * Measures the glyph bounds, not the advance width; both height and width must be strictly
	 * smaller than the limits.
	 */
	static private boolean fits(TextPaint tp, int width, int height, String text) {
		Rect bounds = new Rect();

		tp.getTextBounds(text, 0, text.length(), bounds);
		int new_height = bounds.bottom - bounds.top;
		int new_width = bounds.right - bounds.left;

		if (new_height >= height)
			return false;
		return new_width < width;
	}

	/**
	 * Runs after the layout pass: a text size set during layout would not measure the text views
	 * again, so they would keep the height of the old size. The size rule reads only the width, so
	 * a change of height alone, which the new size itself brings, does not run it again.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w == oldw)
			return;
		post(new Runnable() {
			public void run() {
				updateFontSize(mTextView);
				updateFontSize(mEditText);
			}
		});
	}

	/**
	 * The context must be an Activity, since it is cast to one for the display. Width is 90% of
	 * the widget width over scaledDensity, or two thirds of the display width while the widget is
	 * still 0 wide; with scale 2 and a 300 px widget that is 135. Height is int(46 * 0.8 / scale),
	 * so 18 at scale 2. A fitting text grows one step at a time until it stops fitting or reaches
	 * height, keeping the last size before that; otherwise it shrinks until it fits or drops to 2.
	 */
	private void updateFontSize(TextView text) {
		Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();

		float scale = getContext().getResources().getDisplayMetrics().scaledDensity;
		int width = (int) (getWidth() * 0.9 / scale);
		if (width == 0)
			width = (int) (display.getWidth() * 2 / scale / 3);

		int height = (int) (46 * 0.8 / scale);

		Typeface original_typeface = text.getTypeface();
		float original_size = text.getTextSize();

		TextPaint tp = new TextPaint();
		tp.setTypeface(original_typeface);
		tp.setTextSize(original_size);
		String original_string = text.getText().toString();

		if (fits(tp, width, height, original_string)) {
			do {
				original_size += 1;
				tp.setTextSize(original_size);
			} while (original_size < height && (fits(tp, width, height, original_string)));
			text.setTextSize(original_size - 1);
			return;
		}

		do {
			original_size -= 1;
			tp.setTextSize(original_size);
		} while (original_size > 2 && (!fits(tp, width, height, original_string)));
		text.setTextSize(original_size);
	}

	/**
	 * Without a service instance nothing happens: the display is not reformatted and the listener
	 * is not called.
	 */
	private void changedInternal() {
		SoftphoneService softphoneService = SoftphoneService.getInstance();

		if (softphoneService == null)
			return;

		Callee callee = new Callee(mText);

		CountryCodeRecord countryCodeRecord = callee.getCountryRecord();
		String countryCode = null;
		// A country code is passed only when it has at least 2 characters; otherwise the listener gets
		// null.
		if (countryCodeRecord != null && countryCodeRecord.mFlag != null
				&& countryCodeRecord.mFlag.length() >= 2)
			countryCode = countryCodeRecord.mFlag;

		String updatedNumber = callee.humanReadable();
		// Called only after both the country record and the readable text have been read from
		// callee.
		callee.done();

		// Show the number in human readable form
		mTextView.setText(updatedNumber);
		if (mChangedInterface != null) {
			// The listener gets the raw mText, not the readable form shown.
			mChangedInterface.changed(mEditing, mText, countryCode);
		}
		// Fitted after the readable text is set, since formatting can change the length.
		updateFontSize(mTextView);
	}

	/**
	 * Only one listener is held; passing null removes it.
	 */
	public void setChangeListener(ChangeInterface listener) {
		mChangedInterface = listener;
	}

	/**
	 * Runs the formatting, notification and resizing again with the current text and mode.
	 */
	public void callChangeListener() {
		changedInternal();
	}

	public EditText getEditText() {
		return mEditText;
	}
}
