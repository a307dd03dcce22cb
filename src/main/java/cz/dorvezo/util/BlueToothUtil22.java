package cz.dorvezo.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.PreferenceKeys;
import cz.dorvezo.service.SoftphoneService;

/**
 * Bluetooth SCO handling for the voice audio.
 */
public class BlueToothUtil22
{
    /**
     * Check if the paired bluetooth device is capable and we have BT actually enabled.
     *
     * The filtering by class:
     *  Basically, we are looking for at least one headset device, or car audio.
     *
     * @return True is capable.
     */
    public static boolean canUseBluetooth()
    {
        // The app option is checked before the adapter is touched. getDefaultAdapter returns null
        // on devices without Bluetooth.
        if (!Util.string2Boolean(JNI.getOptionValue("supportBluetooth"))) return false;
        BluetoothAdapter blA = BluetoothAdapter.getDefaultAdapter();
        if (blA == null) return false;
        if (!blA.isEnabled()) return false;
        // The first bonded device whose class matches decides the result, even if later devices
        // would answer differently. Devices with an unknown class are skipped.
        for (BluetoothDevice device : blA.getBondedDevices()) {
            BluetoothClass deviceClass = device.getBluetoothClass();
            if (deviceClass != null) {
            	if (deviceClass.hasService(BluetoothClass.Service.RENDER) ||
            		deviceClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE ||
            		deviceClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO ||
            		deviceClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
            	    return SoftphoneService.audioManagerGlobal.isBluetoothScoAvailableOffCall();
            	}
            }
        }
        return false;
    }
    
    static void startBluetoothScoSimple() {
        JNI.log2("audioManagetGlobal.startBluetoothSco();");
    	// bluetoothActive only guards against a repeated start. This method does not set it.
    	if (!SoftphoneService.bluetoothActive) {
    		SoftphoneService.audioManagerGlobal.setBluetoothScoOn(true);
    		SoftphoneService.audioManagerGlobal.startBluetoothSco();
    	} else JNI.log2("ignoring, is active");
    }
    
    static void stopBluetoothScoSimple() {
        JNI.log2("audioManagetGlobal.stopBluetoothSco();");
    	if (SoftphoneService.bluetoothActive) {
    		SoftphoneService.audioManagerGlobal.setBluetoothScoOn(false);
    		SoftphoneService.audioManagerGlobal.stopBluetoothSco();
    	} else JNI.log2("ignoring, is stopped");
    }
    
    /**
     * Enable the BT connection.
     */
    public static void startBluetoothSco() {
        JNI.log2("public static void startBluetoothSco(final AudioManager am)");
        // The voice unit stays silent while SCO switches and is restored 3000 ms later. new
        // Handler() binds to the running thread, which must have a Looper.
        JNI.silenceVoiceUnit(new Runnable() {
			@Override
			public void run() {
		        startBluetoothScoSimple();
		        new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						JNI.restoreVoiceUnit();
					}
				}, 3000);
			}
		});
    }

    /**
     * Disable the BT connection.
     * @param turnSpeakerphoneOn - whether to switch the speakerphone on afterwards.
     */
    public static void stopBluetoothSco(final boolean turnSpeakerphoneOn) {
        JNI.log2("public static void stopBluetoothSco(final AudioManager am)");
        JNI.silenceVoiceUnit(new Runnable() {
			@Override
			public void run() {
		        stopBluetoothScoSimple();
		        // After the same 3 s delay the voice unit is restored first. The speakerphone is
		        // switched only if requested.
		        new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						JNI.restoreVoiceUnit();
						if (turnSpeakerphoneOn) {
							SoftphoneService.setSpeakerphoneOn(turnSpeakerphoneOn);
							if (PreferenceKeys.normalModeFixDefault()) {
								// Samsung audio fix, needed after switching BT off
								JNI.samsungBugAudioChanged();
							}
						}
					}
				}, 3000);
			}
		});
    }
}
