/*
 * Lets native code run C functions on Java threads, join those threads by id, post C functions to
 * a looper, and read platform settings. startJavaThread puts each new thread into a synchronized
 * id map before starting it, and the thread removes its own entry once cThraed returns, so join
 * can only find a thread until that moment. The handler binds to the looper of whichever thread
 * first loads this class, and doInMainThread posts there. initAli sets up the native thread
 * storage first and then the native environment.
 */
package cz.dorvezo.ali;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.service.SoftphoneService;

import java.lang.reflect.Method;
import java.util.HashMap;

public class AndroidUtil {
    
    static ThreadMap threadMap = new ThreadMap();
    /**
     * new Handler() binds to the looper of the loading thread and fails if that thread has none.
     */
    static Handler handler = new Handler();
    
    public static void initAli() {
        initAliThreadStorage();
        initAliEnviroment();
    }
    private static native void initAliEnviroment();
    private static native void initAliThreadStorage();
    
    public static void setRuntimePriority() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    }
    
    /**
     * Returns the Java thread id, which is the key join expects; c_function and c_ptr go unchanged
     * to cThraed inside the new thread, after the optional raise to urgent audio priority.
     */
    public static long startJavaThread(final long c_function, final long c_ptr, final boolean runtime_priority) {
        final Thread debug_thread = new Thread() { 
            public void run() {
                if (runtime_priority) {
                    AndroidUtil.setRuntimePriority();
                }
                long id = AndroidUtil.getCurrentThreadId();
                JNI.log3("start_java_thread, id = " + id + ", func = " + c_ptr);
                cThraed(c_function, c_ptr);
                JNI.log3("end_java_thread, id " + id + ", func = " + c_ptr);
                // The running thread's id equals debug_thread.getId(), so this drops the entry
                // added below; after this, join for that id returns false.
                threadMap.removeThread(AndroidUtil.getCurrentThreadId());
            }
        };
        // Registered before start, so a join made right after this method returns still finds the
        // thread even if it has not run yet.
        threadMap.addThread(debug_thread);
        
        debug_thread.start();
        return debug_thread.getId(); 
    }

    private static native void cThraed(long c_function, long c_ptr);
    
    public static long getCurrentThreadId() {
        return Thread.currentThread().getId();
    }
    
    public static void doInMainThread(final long cFunction, final long cPtr) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                cThraed(cFunction, cPtr);
            }
        });
    }
    
    /**
     * The three synchronized methods let the starting thread and the finishing threads touch the
     * map without interleaving.
     */
    private static class ThreadMap extends HashMap<Long, Thread> {
        private static final long serialVersionUID = 153788403271749979L;

        public synchronized void addThread(Thread th) {
            put(Long.valueOf(th.getId()), th);
        }
        
        public synchronized Thread getThread(long id) {
            return get(new Long(id));
        }      

        public synchronized Thread removeThread(long id) {
            return remove(new Long(id));
        }
    }
    
    /**
     * True only when the id is still in the map and join completed; an unknown id, a thread that
     * already removed itself, or an interrupt gives false.
     */
    public static boolean join(long id) {
        Thread th = threadMap.getThread(id);
        boolean res = false;
        if(th != null) {
            try {
                th.join();
                res = true;
            } catch (InterruptedException e) {
                res = false;
            }
            
        }
        return res;
    }
   
    /**
     * Calls the hidden android.os.SystemProperties.get by reflection; any failure along the way
     * leaves the empty string as the result.
     */
    public static String getProp(String prop) {
        String result = "";
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            result = (String)get.invoke(null, prop);
        } catch(Throwable e) {
        }
        return result;
    }
    
    /**
     * Falls back to RINGER_MODE_NORMAL when no service instance exists; otherwise reads the
     * service's static audioManagerGlobal rather than going through ctx.
     */
    public static int getRingerMode() {
        Context ctx = SoftphoneService.getInstance();
        int ringerMode = AudioManager.RINGER_MODE_NORMAL;
        if(ctx != null) {
            ringerMode = SoftphoneService.audioManagerGlobal.getRingerMode();
        }
        return ringerMode;
    }
}
