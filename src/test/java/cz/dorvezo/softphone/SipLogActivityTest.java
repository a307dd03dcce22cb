/*
 * Tests the SIP log screen end to end: the log shown with the cursor at its end, copying to the
 * clipboard, saving to a file, moving the cursor with SipLogMoverDialog, sending with a
 * description to an UploadServerStandIn, clearing, and the error dialogs for failed uploads.
 * send() is the shared upload step. Each call replaces the server with one answering the given
 * HTTP code and points ShadowJNI.uploadUrlOverride at it; the @After stops the last server.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.widget.EditText;
import android.widget.SeekBar;

import cz.dorvezo.AppTestCase;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.stubs.ShadowJNI;
import cz.dorvezo.stubs.UploadServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SipLogActivityTest extends AppTestCase {
	private UploadServerStandIn mServer;

	@After
	public void stopServer() {
		if (mServer != null) mServer.stop();
	}

	/** Sends the log with a description through the Send dialog, the stand-in answering httpCode; returns the dialog shown then. */
	private AlertDialog send(SipLogActivity log, int httpCode, String description) throws Exception {
		// Each send gets a fresh server that answers with the requested code, so the previous one
		// is stopped first.
		if (mServer != null) mServer.stop();
		mServer = new UploadServerStandIn(httpCode);
		ShadowJNI.uploadUrlOverride = mServer.url;
		log.findViewById(R.id.sip_log_send_to_dorvezo).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Description", shadowOf(dialog).getTitle().toString());
		((EditText)shadowOf(dialog).getView()).setText(description);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The first idle() runs the click's queued work, and joinHttp then waits for the upload
		// thread to finish.
		idle();
		ShadowJNI.joinHttp();
		// the answer is handled on the main looper (a dialog made on the request's thread would throw)
		idle();
		// The latest dialog is the outcome: "Log sent" after a success, "Error" otherwise.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void showsCopiesSavesMovesClearsAndSendsTheLog() throws Exception {
		MainTabActivity main = launch();
		// Traffic logging is turned on before the account is created, so the REGISTER request and
		// its 200 reply appear in the log.
		JNI.setOptionValue("sipTrafficLogging", "1");
		JNI.createNewAccountFromSimpleXml("<account><username>alice</username><host>sip.vendor.example</host></account>");
		idle();
		// Pressing the 5 key adds the dialing line the log is checked for.
		main.getCurrentActivity().findViewById(R.id.dial_button_5).performClick();
		SipLogActivity log = ShopScreensTest.openSettings(main, R.id.settings_sip_log, SipLogActivity.class);
		EditText text = (EditText)log.findViewById(R.id.sip_log_log);
		String shown = text.getText().toString();
		assertTrue(shown, shown.startsWith("Program started") && shown.contains("Dorvezo dialing, char '5'")
				&& shown.contains("REGISTER sip:sip.vendor.example") && shown.contains("SIP/2.0 200 OK"));
		// The log opens with the cursor after its last character.
		assertEquals(shown.length(), text.getSelectionStart());

		log.findViewById(R.id.sip_log_copy_all).performClick();
		assertEquals(shown, ((ClipboardManager)log.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		// A file in the cache directory replaces the default path the save dialog offers, so the
		// test can write and read it back.
		File file = new File(log.getCacheDir(), "siplog.txt");
		assertTrue(shadowOf(log).clickMenuItem(R.id.menu_sip_log_save));
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("/sdcard/siplog.txt", ((EditText)shadowOf(save).getView()).getText().toString());
		((EditText)shadowOf(save).getView()).setText(file.getPath());
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(shown, new String(Files.readAllBytes(file.toPath()), "UTF-8"));

		assertTrue(shadowOf(log).clickMenuItem(R.id.menu_sip_log_move_to));
		SipLogMoverDialog mover = next(log, SipLogMoverDialog.class);
		SeekBar bar = (SeekBar)mover.findViewById(R.id.sip_log_mover_seek_bar);
		// The seek bar spans the log's length and starts at its end, so progress 7 becomes cursor
		// offset 7.
		assertEquals(shown.length(), bar.getMax());
		assertEquals(shown.length(), bar.getProgress());
		bar.setProgress(7);
		mover.findViewById(R.id.sip_log_mover_ok).performClick();
		assertTrue(mover.isFinishing());
		// The mover's result is delivered by hand to the intent the log screen started it with.
		shadowOf(log).receiveResult(shadowOf(log).getNextStartedActivityForResult().intent, shadowOf(mover).getResultCode(),
				shadowOf(mover).getResultIntent());
		assertEquals(7, text.getSelectionStart());

		AlertDialog thanks = send(log, HttpURLConnection.HTTP_OK, "one-way audio");
		assertEquals("Log sent", shadowOf(thanks).getTitle().toString());
		assertEquals("one-way audio", mServer.received("description"));
		// The server received both form fields: the description and the full log text.
		assertEquals(shown, mServer.received("log"));

		log.findViewById(R.id.sip_log_clear).performClick();
		assertEquals("", text.getText().toString());
		// Clear empties both the text view and the log held by JNI.
		assertEquals("", JNI.getLog());
	}

	@Test
	public void uploadFailuresShowTheErrorDialogOnTheMainThread() throws Exception {
		MainTabActivity main = launch();
		SipLogActivity log = ShopScreensTest.openSettings(main, R.id.settings_sip_log, SipLogActivity.class);
		// A 500 and a 404 answer both show the same error dialog.
		for (int httpCode : new int[] { HttpURLConnection.HTTP_INTERNAL_ERROR, HttpURLConnection.HTTP_NOT_FOUND }) {
			AlertDialog error = send(log, httpCode, "no audio");
			assertTrue(error.isShowing());
			assertEquals("Error", shadowOf(error).getTitle().toString());
			assertEquals("Post log failed", shadowOf(error).getMessage().toString());
			error.dismiss();
		}
		// uploadUrlOverride still points at the stopped server, so the next request cannot
		// connect.
		mServer.stop();
		// nothing listens there now: the request fails (code 0)
		log.findViewById(R.id.sip_log_send_to_dorvezo).performClick();
		// Pressing OK sends with an empty description, which is enough to reach the failure path.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowJNI.joinHttp();
		idle();
		assertEquals("Post log failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
