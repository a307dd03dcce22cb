// Stands in for the native engine libsoftphone-jni, which can't be had: start() runs
// Thread.start on the AliThread, so the thread really starts.
package cz.dorvezo.stubs;

import cz.dorvezo.ali.AliThread;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AliThread.class)
public class ShadowAliThread {
	@RealObject private AliThread mReal;

	@Implementation
	public void start() {
		try {
			MethodHandles.privateLookupIn(AliThread.class, MethodHandles.lookup())
					.findSpecial(Thread.class, "start", MethodType.methodType(void.class), AliThread.class)
					.invoke(mReal);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
}
