/*
 * Plain holder for one call's quality figures, as JNI.getCallStatistics returns them: two packet
 * loss percentages plus maximum and average jitter. The empty constructor leaves every field zero.
 */
package cz.dorvezo.jni;

public class CallStatistics {
	public int mNetworkPacketLossPercentage;

	public int mJitterBufferPacketLossPercentage;

	public double mMaxJitter;

	public double mAvgJitter;

	public CallStatistics() {

	}

	public CallStatistics(int networkPacketLossPercentage, int jitterBufferPacketLossPercentage, double maxJitter,
			double avgJitter) {
		super();
		this.mNetworkPacketLossPercentage = networkPacketLossPercentage;
		this.mJitterBufferPacketLossPercentage = jitterBufferPacketLossPercentage;
		this.mMaxJitter = maxJitter;
		this.mAvgJitter = avgJitter;
	}
}
