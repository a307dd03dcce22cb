package cz.dorvezo.jni;

/**
 * Called by the native layer once an HTTP request has ended, on the main thread.
 */
public interface HttpsCallback {
	/**
	 * @param httpCode HTTP status, 200 on success
	 * @param response body of the answer
	 */
	public void onResponse(int httpCode, String response);
}
