/*
 * Holds a single field, the country code string, which the only constructor sets.
 */
package cz.dorvezo.jni;

/**
 * Country of a number, built by the native Callee.
 */
public class CountryCodeRecord {
	/**
	 * Three-letter country code, e.g. "CZE", which Code2flag maps to a flag.
	 */
	public String mFlag;

	public CountryCodeRecord(String flag) {
		mFlag = flag;
	}
}
