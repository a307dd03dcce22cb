/*
 * Starts and stops a repeating vibration on the service's shared vibrator, and does nothing when
 * that vibrator is null.
 */
package cz.dorvezo.sound;

import cz.dorvezo.service.SoftphoneService;

public class VibrateUtil {
	public static void vibrateStart() {
		if (SoftphoneService.vibratorGlobal != null) {
			// Vibrate one second, pause one second, repeating
			long[] pattern = {0, 1000, 1000};
			// Repeat index 0 loops the whole pattern until vibrateStop cancels it.
			SoftphoneService.vibratorGlobal.vibrate(pattern, 0);
		}
	}
	
	public static void vibrateStop() {
		if (SoftphoneService.vibratorGlobal != null) SoftphoneService.vibratorGlobal.cancel();
	}
}
