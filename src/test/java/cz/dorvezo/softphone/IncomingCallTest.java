/*
 * Drives incoming calls through the answer dialog and checks each way a ring can end: answered,
 * declined, hung up by the remote side while Answer is pressed, abandoned by the caller, and
 * answered but failing. ring() is the shared step. It has ShadowJNI raise the call, hands the
 * resulting intent to the main screen and follows the started activities to the dialog. Each later
 * step finds the call through ShadowJNI.getLastCallId, so the rings must run in this order for the
 * call-log rows checked afterwards to match.
 */
package cz.dorvezo.softphone;

import android.database.Cursor;
import android.provider.CallLog.Calls;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.Observer;
import cz.dorvezo.stubs.ShadowJNI;
import cz.dorvezo.util.MoveToFrontActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class IncomingCallTest extends CallTestCase {
	/** A call from number comes in; the main screen (singleTask) gets the intent and opens the answer dialog. */
	DeclineAcceptCallActivity ring(String number) {
		String id = ShadowJNI.incomingCall("a1", number);
		// Runs the main-looper work the incoming call queued, so the started intent exists before
		// it is delivered to the main screen.
		idle();
		mMain.newIntent(started(mMain.get()));
		// The main screen first starts MoveToFrontActivity, which in turn starts the answer
		// dialog; the nested open calls follow both hops.
		DeclineAcceptCallActivity answer = open(open(mMain.get(), MoveToFrontActivity.class), DeclineAcceptCallActivity.class);
		assertTrue(ShadowJNI.isRinging(id));
		return answer;
	}

	@Test
	public void answerDeclineRingAgainAndMissedWithCallLog() {
		start("sip");
		DeclineAcceptCallActivity answer = ring("bob");
		assertEquals(" bob Office Decline Answer", texts(answer.getWindow().getDecorView()));
		click(answer, R.id.decline_answer_answer);
		CallActivity call = open(answer, CallActivity.class);
		settle();
		assertTrue(answer.isDestroyed());
		assertEquals("Connected", text(call, R.id.call_state));
		click(call, R.id.call_end_call);
		settle();
		assertTrue(call.isDestroyed());

		answer = ring("carol");
		click(answer, R.id.decline_answer_decline);
		settle();
		assertTrue(answer.isDestroyed());
		// The declined call is still readable by its id and reports the rejected state.
		assertEquals(Observer.CALL_STATE_INCOMMING_REJECTED, JNI.getCallState(ShadowJNI.getLastCallId()));

		answer = ring("erin"); // hangs up as the answer is pressed: the dialog closes
		ShadowJNI.remoteHangsUp(ShadowJNI.getLastCallId());
		settle();
		click(answer, R.id.decline_answer_answer);
		settle();
		assertTrue(answer.isDestroyed());

		answer = ring("dave");
		ShadowJNI.callerGivesUp(ShadowJNI.getLastCallId());
		settle();
		assertTrue(answer.isDestroyed());

		// The projection asks for only number and type, so column 0 is the number and column 1 is
		// the type.
		Cursor log = answer.getContentResolver().query(Calls.CONTENT_URI, new String[] { Calls.NUMBER, Calls.TYPE }, null, null, null);
		StringBuilder rows = new StringBuilder();
		while (log.moveToNext()) rows.append(log.getString(0) + " " + log.getInt(1) + ", ");
		// The expected string fixes both the rows and their order: the answered call is logged as
		// incoming, the two unanswered ones as missed, and the declined call adds no row.
		assertEquals("bob " + Calls.INCOMING_TYPE + ", erin " + Calls.MISSED_TYPE + ", dave " + Calls.MISSED_TYPE + ", ", rows.toString());

		answer = ring("frank"); // an answered call that fails offers no Retry: frank called us
		click(answer, R.id.decline_answer_answer);
		call = open(answer, CallActivity.class);
		ShadowJNI.remoteFails(ShadowJNI.getLastCallId(), Observer.CALL_STATE_ERROR);
		settle();
		assertEquals("Call error", text(call, R.id.call_state));
		// The Retry area stays hidden because this call came in rather than being dialled here.
		assertFalse(shown(call, R.id.call_retry_gone_layout));
	}
}
