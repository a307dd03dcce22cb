package cz.dorvezo.stubs;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Every native method of a class shadowed in robolectric.properties (JNI, PreferenceKeys, Callee,
 * Tree, AndroidUtil, AliThread) needs an @Implementation of the same signature in its shadow;
 * otherwise Robolectric silently returns null/0/false. Plain JUnit, reflection only.
 */
public class NativeCoverageTest {
	@Test
	public void everyNativeHasAnImplementation() throws Exception {
		Properties config = new Properties();
		try (InputStream in = getClass().getResourceAsStream("/robolectric.properties")) {
			config.load(in);
		}
		List<String> missing = new ArrayList<String>();
		for (String shadowName : config.getProperty("shadows").split(",")) {
			Class<?> shadow = Class.forName(shadowName.trim());
			Class<?> real = shadow.getAnnotation(Implements.class).value();
			for (Method m : real.getDeclaredMethods()) {
				if (!Modifier.isNative(m.getModifiers())) continue;
				try {
					Method impl = shadow.getDeclaredMethod(m.getName(), m.getParameterTypes());
					if (!impl.isAnnotationPresent(Implementation.class) || impl.getReturnType() != m.getReturnType()
							|| Modifier.isStatic(impl.getModifiers()) != Modifier.isStatic(m.getModifiers())) {
						missing.add(m.toString());
					}
				} catch (NoSuchMethodException e) {
					missing.add(m.toString());
				}
			}
		}
		assertTrue("natives without a stand-in: " + missing, missing.isEmpty());
	}
}
