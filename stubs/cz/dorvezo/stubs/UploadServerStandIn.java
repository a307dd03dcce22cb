// Stands in for the vendor's SIP log upload server, which can't be had: a local HTTP server on
// 127.0.0.1 (ephemeral port) that tests put into ShadowJNI.uploadUrlOverride. It takes the
// form-encoded POST (description=..&log=..) and answers with the HTTP code the test chose.
package cz.dorvezo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UploadServerStandIn {
	/** The upload address, for ShadowJNI.uploadUrlOverride. */
	public final String url;
	private final HttpServer mServer;
	private final int mAnswer;
	private final Map<String, String> mReceived = new ConcurrentHashMap<String, String>();

	public UploadServerStandIn(int answer) throws IOException {
		mAnswer = answer;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/SIPLog/upload.php", this::handle);
		mServer.start();
		url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/SIPLog/upload.php";
	}

	/** A field of the last upload ("description", "log"), or null. */
	public String received(String field) {
		return mReceived.get(field);
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange e) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		e.getRequestBody().transferTo(body);
		mReceived.putAll(ShopServerStandIn.form(body.toString("UTF-8")));
		ShopServerStandIn.answer(e, mAnswer, mAnswer == HttpURLConnection.HTTP_OK ? "OK" : "failed");
	}
}
