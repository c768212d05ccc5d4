/*
 * Stand-in for the camera server that the MIDlet polls, which cannot be had here. It serves the
 * pictures of one folder over HTTP on the loopback address:
 *
 *   java stubs/CameraServer.java PORT FOLDER [USER PASSWORD]
 *
 * GET /NAME?id=..[&fmt=png][&width=W&height=H] answers the picture FOLDER/NAME as JPEG (PNG with
 * fmt=png), scaled to W x H when both are given; 404 when there is no such file. Started with a
 * user and a password, it takes only a matching Basic or Digest (RFC 2617, qop=auth)
 * Authorization and answers 401 to anything else.
 */
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves pictures from one folder over HTTP on the loopback address: handle logs each request line
 * into requests, checks the Authorization header when a user was given, then answers 401, 404, or
 * the file redrawn at the asked width and height as JPEG or PNG. authorized accepts Basic by
 * comparing the Base64 of user:password, or Digest by recomputing the qop=auth response from the
 * header's own fields with fields and md5.
 */
public class CameraServer {
	private static final Pattern FIELD = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

	private final File folder;
	private final String user;
	private final String password;
	private final HttpServer server;
	/** Each request line received, as "GET /path?query". */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public CameraServer(int port, File folder, String user, String password) throws IOException {
		this.folder = folder;
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
				+ (query == null ? "" : "?" + query);
		requests.add(line);
		Map<String, String> params = fields(query == null ? "" : query.replace('&', ','));
		File file = new File(folder, exchange.getRequestURI().getPath());
		int status;
		if (user != null && !authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"WapcamServer\"");
			status = send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
		} else if (!file.isFile()) {
			status = send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			BufferedImage picture = ImageIO.read(file);
			int width = picture.getWidth();
			int height = picture.getHeight();
			if (params.containsKey("width") && params.containsKey("height")) {
				width = Integer.parseInt(params.get("width"));
				height = Integer.parseInt(params.get("height"));
			}
			BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(picture, 0, 0, width, height, null);
			g.dispose();
			String format = "png".equals(params.get("fmt")) ? "png" : "jpeg";
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			ImageIO.write(out, format, body);
			status = send(exchange, 200, "image/" + format, body.toByteArray());
		}
		System.out.println(line + " -> " + status);
	}

	private static int send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		return status;
	}

	private boolean authorized(String header) {
		if (header == null) {
			return false;
		}
		if (header.startsWith("Basic ")) {
			String expected = Base64.getEncoder().encodeToString(
					(user + ":" + password).getBytes(StandardCharsets.UTF_8));
			return header.substring(6).trim().equals(expected);
		}
		if (!header.startsWith("Digest ")) {
			return false;
		}
		Map<String, String> f = fields(header.substring(7));
		if (!user.equals(f.get("username")) || !"auth".equals(f.get("qop"))) {
			return false;
		}
		String ha1 = md5(user + ":" + f.get("realm") + ":" + password);
		// The method hashed here is always GET, whatever the request's method, while RFC 2617
		// hashes the request's own method.
		String ha2 = md5("GET:" + f.get("uri"));
		String expected = md5(ha1 + ":" + f.get("nonce") + ":" + f.get("nc") + ":" + f.get("cnonce")
				+ ":auth:" + ha2);
		return expected.equals(f.get("response"));
	}

	/** The name=value and name="value" pairs of a header or query, split at commas. */
	private static Map<String, String> fields(String text) {
		Map<String, String> fields = new HashMap<>();
		Matcher m = FIELD.matcher(text);
		while (m.find()) {
			fields.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		}
		return fields;
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2 && args.length != 4) {
			System.err.println("usage: java stubs/CameraServer.java PORT FOLDER [USER PASSWORD]");
			System.exit(2);
		}
		CameraServer server = new CameraServer(Integer.parseInt(args[0]), new File(args[1]),
				args.length == 4 ? args[2] : null, args.length == 4 ? args[3] : null);
		System.out.println("camera server on 127.0.0.1:" + server.port() + ", pictures from " + args[1]);
	}
}
