/*
 * Shows one alert picked by the int extra "id" and finishes the activity once that alert is
 * dismissed, so the activity lives only as long as the alert; a missing or unknown id finishes it
 * at once.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Simple "dialog" helper to display proper warnings
 * about single call and similar.
 */
public final class DialogActivity extends Activity {
   /** Intent id for extra. */
   public static final String INTENT_EXTRA_ID = "id";

   /** Dialog id for single call. */
   public static final int DIALOG_CONCURRENT_CALL = 1;

   /** Dialog id for Google Voice call. */
   public static final int DIALOG_GOOGLE_VOICE_CALL = 2;

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // A missing extra defaults to 0, which matches no dialog and falls to the default branch.
      switch (getIntent().getIntExtra(INTENT_EXTRA_ID, 0)) {
         case DIALOG_CONCURRENT_CALL:
            // show() returns the dialog so the dismiss listener can be attached; OK, whose
            // listener is null, and the back key both dismiss it and so end the activity.
            new AlertDialog.Builder(DialogActivity.this).setTitle(getString(R.string.call_active))
                  .setMessage(getString(R.string.only_one_call)).setPositiveButton(getString(android.R.string.ok), null).show()
                  .setOnDismissListener(new DialogInterface.OnDismissListener() {
                     public void onDismiss(DialogInterface dialog) {
                        finish();
                     };
                  });

            break;

         case DIALOG_GOOGLE_VOICE_CALL:
            new AlertDialog.Builder(DialogActivity.this).setTitle(getString(R.string.google_voice))
                  .setMessage(getString(R.string.starting_google_voice_call)).setPositiveButton(getString(android.R.string.ok), null).show()
                  .setOnDismissListener(new DialogInterface.OnDismissListener() {
                     public void onDismiss(DialogInterface dialog) {
                        finish();
                     };
                  });

            break;

         default:
            finish();
      }

   }
}
