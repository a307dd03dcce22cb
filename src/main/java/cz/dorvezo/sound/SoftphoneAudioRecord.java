/*
 * Opens a microphone recorder that produces mono 16-bit PCM at a caller-chosen sample rate. Its
 * buffer is sized to the platform minimum for that rate and format.
 */
package cz.dorvezo.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.service.SoftphoneService;

/**
 * Wrapper class from AudioRecord, recording mono 16-bit PCM from the microphone.
 */
public class SoftphoneAudioRecord extends AudioRecord {
	public static final int CONFIGURATION=AudioFormat.CHANNEL_CONFIGURATION_MONO;
	public static final int ENCODING=AudioFormat.ENCODING_PCM_16BIT;
	
	/**
	 * Passes the shared audio manager through in-call mode and leaves it in normal mode.
	 * SoftphoneService.audioManagerGlobal must already be set.
	 */
	public static void fixSamsung() {
		SoftphoneService.audioManagerGlobal.setMode(AudioManager.MODE_IN_CALL);
		SoftphoneService.audioManagerGlobal.setMode(AudioManager.MODE_NORMAL);
	}
	
	/**
	 * Returns the platform value unchanged, so callers still receive the error code.
	 */
	public static int getMinBufferSize(int sampleRateInHz,int channelConfig,int audioFormat) {
		int result=AudioRecord.getMinBufferSize(sampleRateInHz,channelConfig,audioFormat);
		// A negative result is an error code; it is only logged
		if (result<0) JNI.log2("SoftphoneAudioRecord.getMinBufferSize("+sampleRateInHz+",..) == "+result);
		return result;
	}
	
	/**
	 * The buffer size comes from the logging getMinBufferSize above, and its result is handed to
	 * the superclass as is.
	 */
	SoftphoneAudioRecord(int sampleRateInHz) {
		super(MediaRecorder.AudioSource.MIC, sampleRateInHz, CONFIGURATION, ENCODING, getMinBufferSize(sampleRateInHz, CONFIGURATION, ENCODING));
	}
}
