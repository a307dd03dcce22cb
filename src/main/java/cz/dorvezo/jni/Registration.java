/*
 * Sets up the native layer once per process: it keeps the context, passes the shared
 * SoftphoneObserver and two directory paths to JNI.init, then refreshes, copies bundled raw
 * resources next to the native data, and installs a call listener on the observer. The observer
 * then sends call-state changes into standardCallCallback. That method records when a call was
 * established and the current state, and on any ending state it runs every Runnable in listeners.
 * An incoming call wakes the device and opens MainTabActivity in a new task.
 * setStandardCallListener can be called again to put this listener back if another one was set on
 * the observer.
 */
package cz.dorvezo.jni;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Registration {
    /**
     * Once true, later initialize calls return false and do nothing; nothing in this class resets
     * it.
     */
    static public boolean initialized = false;
    static public boolean initialize(Context context) {
        if(initialized) return false;
        Registration.context = context;
        // The flag is set before any native call, so even if a later step throws, another call
        // returns false.
        initialized = true;
        // Native data lives in the app-private "data" directory, while the Music folder on
        // external storage is passed as the second path.
        String path = context.getDir("data", Context.MODE_PRIVATE).getAbsolutePath();
        String pathMusic = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music";
        // createFiles runs only after JNI.init, and its target paths come from JNI.makePath.
        JNI.init(observer, path, pathMusic);
        JNI.updateAll(true);
        createFiles(context);
        // The observer has no call listener from this class until setStandardCallListener below,
        // so events arriving before that reach no listener.
        callListener = new CallListener() {
            public void onCallStateChanged(String callId, int newCallState) {
                standardCallCallback(newCallState);
            }
            public void onIncomingCall(String accountId, String callId) {
                Util.simpleWakeUp();
                Intent intent = new Intent();
                intent.setClass(Registration.context, MainTabActivity.class);
                intent.putExtra("INTENT_EXTRA_ACCOUNT", accountId);
                // The call id is sent under the NUMBER extra.
                intent.putExtra("INTENT_EXTRA_NUMBER", callId);
                // Starting an activity from a non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Registration.context.startActivity(intent);
            }
        };
        setStandardCallListener();
        return true;
    }
    static private CallListener callListener;
    /**
     * Wall-clock milliseconds taken when the state first turned ESTABLISHED; it is not cleared
     * when the call ends.
     */
    static public long callStartMilis;
    /**
     * Last state seen by standardCallCallback; it starts at 0.
     */
    static public int callState;
    static public void standardCallCallback(int newState) {
        // state 8: remember when the call started
        if(newState == Observer.CALL_STATE_ESTABLISHED && callState != newState) {
            callStartMilis = Calendar.getInstance().getTimeInMillis();
        }
        callState = newState;
        // these states notify every registered listener
        if(newState == Observer.CALL_STATE_ERROR || newState == Observer.CALL_STATE_TERMINATED
                || newState == Observer.CALL_STATE_BUSY || newState == Observer.CALL_STATE_INCOMMING_IGNORED
                || newState == Observer.CALL_STATE_INCOMMING_MISSED || newState == Observer.CALL_STATE_INCOMMING_REJECTED
                || newState == Observer.CALL_STATE_UNAUTHORIZED) {
            // HashMap order is unspecified, so listeners must not depend on running in any order.
            for(Iterator<Class<?>> it = listeners.keySet().iterator(); it.hasNext(); ) {
                Runnable r = listeners.get(it.next());
                r.run();
            }
        }
    }
    static public void setStandardCallListener() {
        observer.setOnCallListener(callListener);
    }
    static private Context context;
    static public SoftphoneObserver observer = new SoftphoneObserver();
    /**
     * Keyed by class, so each class holds at most one Runnable, and putting the same class again
     * replaces it.
     */
    static public Map<Class<?>, Runnable> listeners = new HashMap<Class<?>, Runnable>();
    /**
     * Preferences file and key that store the version marker for the copied files.
     */
    static private final String REGISTRATION_PREFERENCES = "REGISTRATION_PREFERENCES";
    static private final String REGISTRATION_INITIALIZED = "REGISTRATION_INITIALIZED";

    /**
     * Copies the bundled files only while the stored marker is below 41. A marker stored under
     * another type throws ClassCastException and falls through to a recopy. The marker is written
     * only when every copy succeeded, so a failed one is tried again on the next start.
     */
    static private void createFiles(Context context) {
        SharedPreferences pref = context.getSharedPreferences(REGISTRATION_PREFERENCES, Context.MODE_PRIVATE);
        try {
            int initialized = pref.getInt(REGISTRATION_INITIALIZED, 0);
            if(initialized >= 41) return;
        } catch (ClassCastException e) {
        }
        // The non-short-circuit &= still runs every later copy after a failure, so every file is
        // attempted; only the marker depends on the combined result.
        boolean copied = createFile(context, R.raw.newaccount, "newaccount.plist");
        copied &= createFile(context, R.raw.editaccount, "editaccount.plist");
        copied &= createFile(context, R.raw.accounttemplate, "accounttemplate.plist");
        copied &= createFile(context, R.raw.advanced, "advanced.plist");
        copied &= createFile(context, R.raw.dtmf, "dtmf.plist");
        copied &= createFile(context, R.raw.codec, "codec.plist");
        copied &= createFile(context, R.raw.codec3g, "codec3g.plist");
        copied &= createFile(context, R.raw.rp, "rp.wav");
        if (!copied) return;

        SharedPreferences.Editor edit = pref.edit();
        // With 41 stored, the check above returns early on later starts; commit writes
        // synchronously.
        edit.putInt(REGISTRATION_INITIALIZED, 41);
        edit.commit();
    }

    /**
     * Overwrites the target at JNI.makePath(fileName) in 4096-byte chunks. Errors are only
     * printed and give false; the streams are closed either way.
     */
    static private boolean createFile(Context context, int rawResourceId, String fileName) {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = context.getResources().openRawResource(rawResourceId);
            String filePath = JNI.makePath(fileName);
            byte[] buffer = new byte[4096];
            int len = 0;
            // FileOutputStream truncates an existing target before writing.
            fileOutputStream = new FileOutputStream(new File(filePath));
            // The loop stops when read returns -1 at end of stream.
            while((len = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, len);
            }
            inputStream.close();
            fileOutputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try { if (inputStream != null) inputStream.close(); } catch (IOException e) {}
            try { if (fileOutputStream != null) fileOutputStream.close(); } catch (IOException e) {}
        }
        return false;
    }
}
