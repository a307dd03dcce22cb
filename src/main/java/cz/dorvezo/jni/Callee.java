/*
 * Wraps a number object built natively from input; cPtr is written only by native code.
 */
package cz.dorvezo.jni;

public class Callee {
	public Callee(String input) {
		init(input);
	}
	
	private long cPtr;
	private native void init(String input);

	public native String canonical();
	public native CountryCodeRecord getCountryRecord();
	public native String humanReadable();
	
	public native void done();
}
