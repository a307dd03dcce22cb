/*
 * Receives the log length and caret position as intent extras and uses them as the seek bar's
 * range and starting value. On OK it returns the bar's value under the same position key and
 * closes.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.SeekBar;

//Lets the user pick a position in the log with a seek bar and returns it
public class SipLogMoverDialog extends Activity {
	SeekBar mSeekBar;
	
	/**
	 * Keys shared with SipLogActivity; the position key carries the start position in and the
	 * chosen position out.
	 */
	public static String INTENT_EXTRA_ALL_CHARACTERS = "INTENT_EXTRA_ALL_CHARACTERS";
	public static String INTENT_EXTRA_POS_CHARACTERS = "INTENT_EXTRA_POS_CHARACTERS";
	
	 /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);        
        
        setContentView(R.layout.sip_log_mover);
        
        Button ok = (Button)findViewById(R.id.sip_log_mover_ok);
        ok.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intentResult = new Intent();
				
				intentResult.putExtra(INTENT_EXTRA_POS_CHARACTERS, mSeekBar.getProgress());				
				// Only the OK path attaches data; leaving any other way returns no intent, so the
				// caller keeps its caret.
				setResult(0, intentResult);        					
				finish();
			}
		});
        
        Bundle extras = getIntent().getExtras();
        
        int all = extras.getInt(INTENT_EXTRA_ALL_CHARACTERS);
        int pos = extras.getInt(INTENT_EXTRA_POS_CHARACTERS);
        
        mSeekBar = (SeekBar)findViewById(R.id.sip_log_mover_seek_bar);
        
        // The range runs from 0 to the text length, so every value is a valid caret index; a
        // 500-character log allows 0 to 500.
        mSeekBar.setMax(all);
        mSeekBar.setProgress(pos);
        
        setResult(pos);
    }
}
