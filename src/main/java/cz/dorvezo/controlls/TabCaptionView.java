/*
 * Builds a tab caption as a vertical stack of an icon over a bold label, both anchored to the
 * bottom centre of the tab.
 */
package cz.dorvezo.controlls;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Util;

/**
 * Text and icon tab host view
 */
public class TabCaptionView extends LinearLayout {
	public TabCaptionView(Context context, String text, Drawable d, int width, int height) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		ImageView icon = new ImageView(context);
		icon.setImageDrawable(d);
        // The icon gets exactly the width and height passed in, while the label only wraps its
        // text.
        LinearLayout.LayoutParams iconParams  = new LinearLayout.LayoutParams(width, height);
        TextView label = new TextView(context); 
        label.setText(text); 
        label.setTypeface(label.getTypeface(), Typeface.BOLD); 
        label.setTextColor(Util.loadColorStateList(R.color.main_top_tab_text, getContext()));
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT);
        // Lifts the label off the bottom edge by a tenth of the icon height, so a 48 px icon gives
        // a 4 px margin.
        labelParams.bottomMargin=height/10;
        addView(icon, iconParams);
		addView(label, labelParams);
	}	
}
