/*
 * Shows the SIP log from JNI in an editable text field and offers clearing, copying, saving to a
 * file and uploading with a description. Saving and uploading go through dialogs built in
 * onCreateDialog and picked by the constants below. The upload result arrives through an
 * HttpsCallback that shows a success or error dialog. The options menu can also open
 * SipLogMoverDialog with the log length and caret position, and onActivityResult moves the caret
 * to the position it returns.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import cz.dorvezo.jni.HttpsCallback;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.util.SoftphoneActivity;

import java.net.HttpURLConnection;

public class SipLogActivity extends SoftphoneActivity {
	/**
	 * Holds a snapshot of the log taken in onCreate; later log entries appear only when the
	 * activity is created again.
	 */
	EditText mLog;
	
	/**
	 * Ids for showDialog; the Activity creates each dialog once in onCreateDialog and then reuses
	 * it.
	 */
	private static final int SEND_DIALOG = 1;
	private static final int SAVE_DIALOG = 2;
	
	private static final int POST_OK_DIALOG = 3;
	private static final int POST_ERROR_DIALOG = 4;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);        
        
        setContentView(R.layout.sip_log);
        
        mLog = (EditText)findViewById(R.id.sip_log_log);
		mLog.setText(JNI.getLog());        
        
        Button clear = (Button)findViewById(R.id.sip_log_clear);
        clear.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Clears both the field and the log kept by JNI, so a later copy or upload is
				// empty too.
				mLog.setText("");
				JNI.clearLog();				
			}
		});
        
        Button send = (Button)findViewById(R.id.sip_log_send_to_dorvezo);
        send.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				showDialog(SEND_DIALOG);
			}
		});        
        
        Button copy = (Button)findViewById(R.id.sip_log_copy_all);
        copy.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
				// Copies the log fresh from JNI rather than from the field, so edits typed into
				// the field are not copied.
				cm.setText(JNI.getLog());
			}
		});
        
        // Places the caret at the end of the text.
        mLog.setSelection(mLog.getText().toString().length());
    }  
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
           
            case SAVE_DIALOG:
            	// The dialog is created once and reused, so text the user typed here is still in
            	// the field the next time the dialog is shown.
            	final EditText edSave = new EditText(this);
            	// The field starts with a default path on external storage, and the name entered
            	// is passed to JNI unchanged.
            	edSave.setText("/sdcard/siplog.txt");
            	dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.save))
                .setMessage(getResources().getString(R.string.please_enter_filename))
                .setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String filename = edSave.getText().toString();
                        JNI.saveSipLog(filename);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // User clicked Cancel.
                    }
                })
                .setView(edSave)
                .create();
            	break;
            	
            case SEND_DIALOG:    
            	final EditText edSend = new EditText(this);
            	edSend.setText("");            	
            	dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.description))
                .setMessage(getResources().getString(R.string.please_enter_description))
                .setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String title = edSend.getText().toString();
                        
                    	// A false return shows the error dialog at once. Otherwise the callback
                    	// picks the dialog from the HTTP status, and only 200 counts as success.
                    	boolean result = JNI.postSipLog("https://www.vendor.example/SIPLog/upload.php", title, new HttpsCallback() {							
							@Override
							public void onResponse(int httpCode, String response) {
								showDialog(httpCode == HttpURLConnection.HTTP_OK ? POST_OK_DIALOG : POST_ERROR_DIALOG);
							}
						});
                    	
                    	if (!result)
                    	{
                    		showDialog(POST_ERROR_DIALOG);
                    	}
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // User clicked Cancel.
                    }
                })
                .setView(edSend)
                .create();
            break;
            	
            case POST_OK_DIALOG:
            	dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.result_two_hundred))
                .setMessage("Please also send description to support@vendor.example")
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })               
                .create();
            break;  
            
            case POST_ERROR_DIALOG:
            	dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.error))
                .setMessage("Post log failed")
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
            break;
                
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {       
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sip_log_menu, menu);
		return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		int id = item.getItemId();
		switch (id)
		{
		case R.id.menu_sip_log_move_to:
			// Passes the text length as the range and the current caret as the starting position;
			// the chosen position comes back to onActivityResult.
			Intent i = new Intent(this, SipLogMoverDialog.class);
			i.putExtra(SipLogMoverDialog.INTENT_EXTRA_ALL_CHARACTERS, mLog.getText().toString().length());
			i.putExtra(SipLogMoverDialog.INTENT_EXTRA_POS_CHARACTERS, mLog.getSelectionStart());
			startActivityForResult(i, 0);			
		break;
		case R.id.menu_sip_log_save:
			showDialog(SAVE_DIALOG);
		break;
		default:
			result = false;
		}
		
		return result;    	
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (data != null)
		{
			Bundle extras = data.getExtras();
			int pos = extras.getInt(SipLogMoverDialog.INTENT_EXTRA_POS_CHARACTERS, -1);
			
			if (pos >= 0)
			{
				mLog.setSelection(pos);
			}
		}
	}
}
