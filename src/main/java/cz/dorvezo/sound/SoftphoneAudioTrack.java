/*
 * Plays mono 16-bit PCM in streaming mode on the voice-call stream, at a caller-chosen rate with
 * the platform's minimum buffer size for that format.
 */
package cz.dorvezo.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class SoftphoneAudioTrack extends AudioTrack {
	public SoftphoneAudioTrack(int sampleRateInHz) {
		super(AudioManager.STREAM_VOICE_CALL, sampleRateInHz,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
				getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
	}	
}
