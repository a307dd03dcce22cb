// Stands in for the vendor's provider-list server, which can't be had: serves on 127.0.0.1 (an
// ephemeral port) a provider list with two providers in the account-tree format (<core>,
// <defaults>, <plist tag="newaccount">) at /providers, and their icons at /<name>.png, each a plain
// solid colour of its own that shows on the dark provider list and form header.
package cz.dorvezo.stubs;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

public class ProviderListServer {
	private final HttpServer mServer;

	/** Starts the server; close it with stop(). */
	public ProviderListServer() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body;
			if (path.equals("/providers")) {
				body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><providers>" + provider("Alpha Voice", "alpha", "sip.alpha.example")
						+ provider("Beta Call", "beta", "sip.beta.example") + "</providers>").getBytes("UTF-8");
			} else if (path.endsWith(".png")) {
				BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				g.setColor(path.startsWith("/alpha") ? new Color(0xFFA726) : new Color(0x4FC3F7));
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
				g.dispose();
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				body = png.toByteArray();
			} else {
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		mServer.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** One provider: the host is fixed (core), the account asks only for username and password. */
	private String provider(String title, String name, String host) {
		return "<provider title=\"" + title + "\" icon=\"" + url("/" + name + ".png") + "\">"
				+ "<core><host>" + host + "</host></core>"
				+ "<defaults><title>" + title + "</title><incomingDisabled>0</incomingDisabled><codecOrder>9,0,8</codecOrder>"
				+ "<codecOrder3G>3,97</codecOrder3G><dtmfOrder>rfc2833</dtmfOrder><disabledDtmfOrder>inband,info</disabledDtmfOrder></defaults>"
				+ "<plist tag=\"newaccount\" version=\"1.0\"><dict><key>PreferenceSpecifiers</key><array>"
				+ "<dict><key>Type</key><string>PSGroupSpecifier</string><key>Header</key><string>" + title + "</string>"
				+ "<key>HeaderInfo</key><dict><key>Class</key><string>AsyncImageHeader</string><key>Params</key><dict>"
				+ "<key>URL</key><string>" + url("/" + name + "-logo.png") + "</string><key>MaxHeight</key><string>40</string></dict></dict></dict>"
				+ field("Username", "username", "") + field("Password", "password", "<key>Secure</key><true/>")
				+ "</array></dict></plist></provider>";
	}

	private static String field(String title, String key, String extra) {
		return "<dict><key>Type</key><string>PSTextFieldSpecifier</string><key>Title</key><string>" + title
				+ "</string><key>Key</key><string>" + key + "</string>" + extra + "</dict>";
	}
}
