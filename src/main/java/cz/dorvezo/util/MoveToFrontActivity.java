/*
 * Relays the account and number extras from the intent that launched it to
 * DeclineAcceptCallActivity in a new task, then finishes itself at once.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cz.dorvezo.softphone.DeclineAcceptCallActivity;

public class MoveToFrontActivity extends Activity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = new Intent();
        intent.setClass(this,DeclineAcceptCallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // A key that is missing from the extras is forwarded as a null value.
        Bundle extras = getIntent().getExtras();
        intent.putExtra("INTENT_EXTRA_ACCOUNT", extras.getString("INTENT_EXTRA_ACCOUNT"));
        intent.putExtra("INTENT_EXTRA_NUMBER", extras.getString("INTENT_EXTRA_NUMBER"));
        
        startActivity(intent);
        finish();
    }
}
