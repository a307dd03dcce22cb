/*
 * Describes one codec as JNI.getAllCodecs returns it: long and short names, a QUALITY_ level, a
 * bit rate and the payload number as text.
 */
package cz.dorvezo.jni;

public class CodecInfo {
	public final static int QUALITY_LOW = 0;
	public final static int QUALITY_GOOD = 1;
	public final static int QUALITY_HIGH = 2;
	
	public String mDisplayName;
	public String mDisplayNameShort;
	public int mQuality;
	public int mBitsPerSecond;
	public String mPayloadNumber;
	
	public CodecInfo(String displayName, String shortDisplayName, int quality, int bitsPerSecond, String payloadNumber) {
		mDisplayName = displayName;
		mDisplayNameShort = shortDisplayName;
		mQuality = quality;
		mBitsPerSecond = bitsPerSecond;
		mPayloadNumber = payloadNumber;
	}
}
