/*
 * Shows a recorded WAV file named by the EXTRA_WAV_FILE extra and lets the user open it in another
 * app, mail it, copy it to external storage or play it through the native JNI layer. The file's
 * length in bytes and in milliseconds is read once in onCreate and used to turn the seek bar's 0
 * to 100 progress into both a playback byte offset and a shown time. While playing, a Timer polls
 * the native position each second and posts the update to the main thread through mHandler; when
 * native playback ends the button and timer are reset. onDestroy cancels polling and stops
 * playback.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class RecordingActivity extends SoftphoneActivity {

	public static final String EXTRA_WAV_FILE = "EXTRA_WAV_FILE";
	private static final int SAVE_DIALOG = 1;
	private static final int COPY_OK_DIALOG = 2;
	private static final int COPY_ERROR_DIALOG = 3;
	private String mWavFile;
	private int mMs;
	private int mBytes;
	/**
	 * True from starting playback until the stop button or the poll sees playback end; setPosition
	 * seeks the native player only while it is set.
	 */
	private boolean isPlaying;
	Button mPlay;
	SeekBar mSeekBar;
	Timer mTimer;
	Handler mHandler;
	
	/**
	 * Progress is a percentage: with mMs 60000 and mBytes 960000, progress 25 shows 15000 ms and,
	 * while playing, seeks to byte 240000.
	 */
	private void setPosition(int progress) {
		setTextViewString(R.id.recording_position, Util.getHumanReadableTime(mMs * progress / 100));
		if (isPlaying) {
			JNI.setCurrentPlaybackPosition(mBytes * progress / 100);
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recording);
		mWavFile = getIntent().getExtras().getString(EXTRA_WAV_FILE);
		// Without a file name none of the buttons or the seek bar are wired.
		if (mWavFile != null) {
			// open
			Button openButton = (Button) findViewById(R.id.recording_open);
			Button mailButton = (Button) findViewById(R.id.recording_mail);
			Button copyButton = (Button) findViewById(R.id.recording_copy);
			openButton.setOnClickListener(new View.OnClickListener() {					
				public void onClick(View v) {
					// Hands the file to any viewer for the wav MIME type, but only while the file
					// still exists.
					File file = new File(mWavFile);
					if (file.exists()) {						
					    Intent intent = new Intent(Intent.ACTION_VIEW);
					    Uri uri = Uri.parse("file://" + mWavFile);
					    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension("wav");
					    intent.setDataAndType(uri, mime);
					    startActivity(intent);
					}
				}
			});
			// mail
			mailButton.setOnClickListener(new View.OnClickListener() {					
				public void onClick(View v) {
					File file = new File(mWavFile);
					if (file.exists()) {
						
						// The recording is attached through EXTRA_STREAM as a file URI, and the
						// user picks the mail app from a chooser.
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("plain/text");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.recording_email_subject));
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.recording_email_subject));
						emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + mWavFile));
						startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_mail)));
					}
				}
			});
			// copy
			copyButton.setOnClickListener(new View.OnClickListener() {					
				public void onClick(View v) {
					// Removing the dialog first makes onCreateDialog build it again, so the
					// proposed file name is recomputed on every copy instead of reused from a
					// cached dialog.
					removeDialog(SAVE_DIALOG);
					showDialog(SAVE_DIALOG);
					
				}
			});
			mHandler = new Handler();
			isPlaying = false;
			// play
			int data[] = JNI.getWavFileInfo(mWavFile);
			mBytes = data[0];
			// data[0] is the length in bytes, and dividing by data[1] with the factor 1000 gives
			// milliseconds, e.g. 320000 bytes over 32000 gives 10000 ms; the long cast keeps the
			// product from overflowing int.
			mMs = (int) ((long) mBytes * 1000/ data[1]);
			// A negative duration leaves the play button and seek bar unwired.
			if (mMs >= 0) {
				setTextViewString(R.id.recording_duration, Util.getHumanReadableTime(mMs));
				setPosition(0);
				mTimer = new Timer();
				mPlay = (Button) findViewById(R.id.recording_play);
				mPlay.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (isPlaying) {
							JNI.stopPlayback();
							mPlay.setText(getResources().getText(R.string.play));
							isPlaying = false;
						} else {
							// Playback starts at the byte offset matching the seek bar, so a
							// stopped recording resumes from where the bar was left.
							JNI.playWavFile(mWavFile, (mBytes * mSeekBar.getProgress())/ 100);
							mPlay.setText(getResources().getText(R.string.stop));
							isPlaying = true;
							
					    	TimerTask tt = new TimerTask() {
					    		@Override
					    		public void run() {
					    			// The timer thread only posts; the seek bar and position text
					    			// are changed on the main thread through mHandler.
					    			mHandler.post(new Runnable() {
					    				public void run() {
											int position = JNI.getCurrentPlaybackPosition();
					    					// position is in bytes and is converted with the same
					    					// ratios as setPosition(). A recording with no data stays at 0.
					    					mSeekBar.setProgress(mBytes == 0 ? 0 : position * 100 / mBytes);
											setTextViewString(R.id.recording_position, Util.getHumanReadableTime(mBytes == 0 ? 0 : (long) mMs * position / mBytes));
											// When native playback is over the state is reset; a
											// cancelled Timer cannot schedule again, so a new one
											// is made for the next play.
											if (!JNI.isPlaybackFile()) {
												isPlaying = false;
												mPlay.setText(getResources().getText(R.string.play).toString());
												mTimer.cancel();
												mTimer = new Timer();
											}
					    				}
					    			});
					    		}
					    	};
					    	// The first poll runs at once, then every 1000 ms.
					    	mTimer.schedule(tt, 0, 1000);
						}
					}
				});
				
				mSeekBar = (SeekBar) findViewById(R.id.recording_seeker);
				mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {}
					public void onStartTrackingTouch(SeekBar seekBar) {}
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; progress set by the poll arrives with fromUser
						// false, so it does not seek the player.
						if (fromUser)
							setPosition(progress);
					}
				});

			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The poll thread and playback end with the screen.
		if (mTimer != null) {
			mTimer.cancel();
			// Drops poll updates already posted, so none of them run after the screen is gone.
			mHandler.removeCallbacksAndMessages(null);
		}
		if (isPlaying) JNI.stopPlayback();
	}

    /**
     * A SecurityException during the check counts as the file not existing.
     */
    private static boolean exists(String filename) {
		File f = new File(filename);
		boolean fileExists = false;
		try {
			fileExists = f.exists();
		} catch(SecurityException e) {
		}
		return fileExists;
    }
    
    /**
     * Returns basedir/recording.wav if that name is free, otherwise the first free one of
     * recording1.wav, recording2.wav and so on.
     */
    private static String getDefaultFileName(String basedir) {
    	String base = "recording";
    	String suffix = ".wav";
    	String name = basedir + "/" + base + suffix;
    	if (!exists(name)) {
    		return name;
    	}
    	int idx = 1;
    	do {
    		name = basedir + "/" + base +  String.valueOf(idx++) + suffix;
    	} while (exists(name));
    	return name;
    }
    
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) { 
		case SAVE_DIALOG:
			final EditText edSave = new EditText(this);
			edSave.setText(getDefaultFileName(Environment.getExternalStorageDirectory().getAbsolutePath()));
			dialog = new AlertDialog.Builder(this) 
			.setTitle(getResources().getString(R.string.copy))
			.setMessage(getResources().getString(R.string.please_enter_filename))
			.setPositiveButton(getResources().getString(R.string.save),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// A return value of 0 from Util.copy is taken as success; any other value
					// shows the error dialog.
					int result = Util.copy(mWavFile, edSave.getText().toString()); 
					if (result == 0){
						showDialog(COPY_OK_DIALOG);
					} else {
						showDialog(COPY_ERROR_DIALOG);
					}
				}
			}).setNegativeButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).setView(edSave).create();
			break;
		case COPY_OK_DIALOG:
			dialog = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.copy))
			.setMessage(getResources().getString(R.string.file_copy_ok))
			.setPositiveButton(getResources().getString(R.string.ok), null).create();
			break;
		case COPY_ERROR_DIALOG:
			dialog = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.copy))
			.setMessage(getResources().getString(R.string.file_copy_error))
			.setPositiveButton(getResources().getString(R.string.ok), null).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog; 
	}
}
