// Stands in for the vendor's shop server (billing), which can't be had: a local HTTP server on
// 127.0.0.1 (ephemeral port) that tests put into Shop.shopUrl. GET /check?code=..&products=a,b
// answers the requested products bought with that code, one a line: none, unless the test itself
// called markBought. GET /coupon?code=..&product=..&coupon=.. refuses a coupon as invalid (404)
// unless the test itself called makeCouponValid for that code: its first use answers 200 and counts
// the product bought, a later one 409. Other paths answer 404.
package cz.dorvezo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShopServerStandIn {
	/** The server's address, for Shop.shopUrl. */
	public final String url;
	private final HttpServer mServer;
	private final Set<String> mBought = Collections.synchronizedSet(new HashSet<String>());
	private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
	// "licence code coupon" -> used
	private final Map<String, Boolean> mCoupons = new HashMap<String, Boolean>();

	public ShopServerStandIn() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
		url = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** Records that the product was bought with the licence code. */
	public void markBought(String code, String productId) {
		mBought.add(code + " " + productId);
	}

	/** Makes the coupon valid, once, for the licence code. */
	public synchronized void makeCouponValid(String code, String coupon) {
		mCoupons.put(code + " " + coupon, false);
	}

	/** The requests received so far, as path?query. */
	public List<String> requests() {
		return new ArrayList<String>(mRequests);
	}

	public void stop() {
		mServer.stop(0);
	}

	private synchronized void handle(HttpExchange e) throws IOException {
		mRequests.add(e.getRequestURI().toString());
		Map<String, String> q = form(e.getRequestURI().getRawQuery());
		StringBuilder body = new StringBuilder();
		int code = 404;
		if (e.getRequestURI().getPath().equals("/check")) {
			code = 200;
			for (String id : q.getOrDefault("products", "").split(",")) {
				if (mBought.contains(q.get("code") + " " + id)) body.append(id).append('\n');
			}
		} else if (e.getRequestURI().getPath().equals("/coupon")) {
			String coupon = q.get("code") + " " + q.get("coupon");
			Boolean used = mCoupons.get(coupon);
			if (used == null) {
				body.append("invalid coupon");
			} else if (used) {
				code = 409;
				body.append("coupon already used");
			} else {
				code = 200;
				mCoupons.put(coupon, true);
				markBought(q.get("code"), q.get("product"));
			}
		}
		answer(e, code, body.toString());
	}

	static void answer(HttpExchange e, int code, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		e.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = e.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Decodes name=value&... (form or query encoding). */
	static Map<String, String> form(String s) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (s == null) return m;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return m;
	}
}
