/*
 * Lists the enabled accounts as table rows so the user can choose a default account. onCreate
 * inflates the layout and calls fillEnabledTable. That method has ListData.fillLists split the
 * entries into two lists, then builds one row per enabled entry: a marker for the current default,
 * a bold clickable title, and an incoming-calls image. Tapping a title makes that entry the
 * default account through JNI and closes the dialog.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cz.dorvezo.forms.data.ListData;
import cz.dorvezo.jni.JNI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProvidersDialogActivity extends Activity 
{
    /**
     * Both lists are filled by ListData.fillLists; the rows built below come only from the enabled
     * list.
     */
    List< ListData > mEnabledList = new ArrayList< ListData >();
    List< ListData > mDisabledList = new ArrayList< ListData >();
    
    TableLayout mProviderList;
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.providers_dialog);
	    mProviderList = (TableLayout) findViewById(R.id.providers_dialog_table);
	    
	    fillEnabledTable();
	}

    private void fillEnabledTable()
    {
        // Existing rows are removed first, so filling the table again replaces the rows instead of
        // adding to them.
        mProviderList.removeAllViews();
        
        ListData.fillLists(mEnabledList, mDisabledList);
        for(Iterator< ListData > i = mEnabledList.iterator(); i.hasNext();)
        {
            ListData data = i.next();
            
            TableRow row = new TableRow(this);
            
            ImageView defaultProviderImage = new ImageView(this);
            // The default entry shows the grayout image and every other entry an empty image, so
            // each row has an image in its first column.
            defaultProviderImage.setImageResource(data.mDef ? R.drawable.grayout : R.drawable.empty);
            TableRow.LayoutParams leftMargin = new TableRow.LayoutParams();
            leftMargin.leftMargin = 10;
            row.addView(defaultProviderImage, leftMargin);
            
            TextView view = new TextView(this);
            view.setFocusable(true);
            view.setText(data.mTitle);
            view.setTextSize(18);
            view.setTextColor(Color.WHITE);
            view.setTypeface(view.getTypeface(), Typeface.BOLD);

            TableRow.LayoutParams gravity = new TableRow.LayoutParams();
            gravity.gravity = Gravity.LEFT;
            // A weight of 1 lets the title take the spare row width, which pushes the
            // incoming-calls image to the right edge.
            gravity.weight = 1f;
            gravity.leftMargin = 10;
            gravity.bottomMargin = 10;
            
            // The entry's id is passed to the listener and read back as mId in onClick, so each
            // row selects its own account.
            view.setOnClickListener(new IndexClickListener(data.mId)
            {
                @Override
                public void onClick(View v)
                {
                    JNI.setDefaultAccountId(mId);
                    finish();
                }
            });
            
            row.addView(view, gravity);
            
            ImageView incomingCallsImage = new ImageView(this);
            // The logic is inverted here: grayin is shown when incoming calls are not disabled,
            // and the empty image when they are.
            incomingCallsImage.setImageResource(data.mIncomingDisabled ? R.drawable.empty : R.drawable.grayin);
            TableRow.LayoutParams rightMargin = new TableRow.LayoutParams();
            rightMargin.gravity = Gravity.RIGHT;
            rightMargin.rightMargin = 10;
            row.addView(incomingCallsImage, rightMargin);
            
            mProviderList.addView(row);
        }
    }
}
