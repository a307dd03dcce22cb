/*
 * Wraps one call-log entry and turns its fields into display text: elapsed duration, full
 * timestamp, a date relative to today and a localized result. Two records group together when
 * their numbers match.
 */
package cz.dorvezo.jni;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import cz.dorvezo.softphone.R;

public final class CallHistoryRecord
{
	public static final int DIRECTION_UNKNOWN = 0;
    public static final int DIRECTION_INCOMING = 1;
    public static final int DIRECTION_OUTGOING = 2;
    
    public static final int RESULT_UNKNOWN = 0;
	public static final int RESULT_ACCEPTED = 1;	
    public static final int RESULT_MISSED = 2;
    /**
     * Result codes are distinct powers of two, but getResultLabel matches only single values, so
     * any combined value shows "?".
     */
    public static final int RESULT_REJECTED = 4;
    public static final int RESULT_BUSY = 8;
    public static final int RESULT_ANSWERED = 16;
    public static final int RESULT_UNANSWERED = 32;
    public static final int RESULT_CANCELLED = 64;
    public static final int RESULT_ERROR = 128;
	
	public int direction;
	public int result;	
	public String number;
	public long time; // In milis 
	public long duration; // In seconds
	public long id;
	public String recording;
	
	/**
	 * Parameter order puts id before duration, unlike the order of the fields.
	 */
	public CallHistoryRecord(int direction, int result, String number, long time, long id, long duration, String recording)
	{
		this.direction = direction;
		this.result = result;
		this.number = number;
		this.time = time;
		this.id = id;
		this.duration = duration;
		this.recording = recording;
	}
	
	public boolean group(CallHistoryRecord record) {		
		// A null record never groups; otherwise the numbers must be exactly equal.
		return record != null && record.number.equals(number);
	}
	
	public CharSequence getDurationLabel()	{		
		// duration is in seconds, so 125 gives "02:05".
		return DateUtils.formatElapsedTime(duration);		
	}
	
	public CharSequence getTimeLabel(Context context)
	{
		return DateUtils.formatDateTime(context, time,
			DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE |
			DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_NO_NOON_MIDNIGHT);
	}
	
	public CharSequence getDateLabel(Context context)
	{
		Time today = new Time();
		today.setToNow();
		// today now holds local midnight at the start of the current day.
		today.hour = today.minute = today.second = 0;
		
		// Each boundary steps back from today's midnight. On the 10th, times from the 10th show a
		// clock time and times from the 9th show yesterday. Times from the 3rd to the 8th show the
		// weekday, and older ones show the date.
		if (time >= today.toMillis(false))
		{
			return DateUtils.formatDateTime(context, time, 
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_NO_NOON_MIDNIGHT);
		}
		
		--today.monthDay;
		
		if (time >= today.toMillis(true))
		{
			return context.getString(R.string.yesterday);
		}
		
		// Six more days back gives midnight seven days before today.
		today.monthDay -= 6;
		
		if (time >= today.toMillis(true))
		{
			return DateUtils.formatDateTime(context, time,
				DateUtils.FORMAT_SHOW_WEEKDAY);
		}
			
		return DateUtils.formatDateTime(context, time,
			DateUtils.FORMAT_SHOW_DATE);
	}
	
	public CharSequence getResultLabel(Context context) {
		int res;
		switch(result) {
		case RESULT_UNKNOWN:
			res = R.string.result_unknown;
			break;
		case RESULT_ACCEPTED:
			res = R.string.result_accepted;
			break;		
		case RESULT_MISSED:
			res = R.string.result_missed;
			break;
		case RESULT_REJECTED:
			res = R.string.result_rejected;
			break;
		case RESULT_BUSY:
			res = R.string.result_busy;
			break;
		case RESULT_ANSWERED:
			res = R.string.result_answered;
			break;
		case RESULT_UNANSWERED:
			res = R.string.result_unanswered;
			break;
		case RESULT_CANCELLED:
			res = R.string.result_canceled;
			break;
		case RESULT_ERROR:
			res = R.string.result_error;
			break;
		default:
			return "?";
		}
		return context.getResources().getText(res);
	}
}
