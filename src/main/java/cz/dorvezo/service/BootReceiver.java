/*
 * Receives every broadcast it is registered for but acts only on boot completion with the saved
 * flag true; the flag defaults to false, so nothing starts until the setting has been saved as
 * true.
 */
package cz.dorvezo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the service when the phone has booted, if "start on boot" is chosen in the Other
 * settings (which copy it to BOOT_RECEIVER_PREFERENCES).
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
				&& context.getSharedPreferences("BOOT_RECEIVER_PREFERENCES", Context.MODE_PRIVATE).getBoolean("rebootStart", false)) {
			context.startService(new Intent(context, SoftphoneService.class));
		}
	}
}
