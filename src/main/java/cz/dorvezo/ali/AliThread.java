/*
 * Thread subclass whose start method is implemented in native code instead of the Java runtime.
 */
package cz.dorvezo.ali;

public class AliThread extends Thread {
    public AliThread() {
        super();
    }

    public AliThread(Runnable runnable, String threadName) {
        super(runnable, threadName);
    }
    
    @Override
    public synchronized native void start();
}
