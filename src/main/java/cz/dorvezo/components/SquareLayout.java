/*
 * Keeps the layout's height tied to its width: it measures once as a normal LinearLayout, derives
 * the height from the measured width and the scale, then measures again with both sizes exact.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cz.dorvezo.softphone.R;

/**
 * LinearLayout whose height is its width times the scale attribute (1 when not set), at most the
 * height its parent allows.
 */
public class SquareLayout extends LinearLayout {

	private float mScale;

	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareLayout);
		// The scale is read once, at inflation; 0.5 on a 200 px wide layout gives a 100 px height.
		mScale = a.getFloat(R.styleable.SquareLayout_scale, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The children are measured again with the width found and the derived height, which is
		// never more than the parent allows.
		int width = getMeasuredWidth();
		int height = (int)(width * mScale);
		// An UNSPECIFIED height has no limit, so only the other modes cap the result; with scale
		// 2, width 300 and an AT_MOST 400 spec the height is 400, not 600.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
}
