/*
 * Stand-in for the servers the app names, which can't be had here: one small HTTP server on
 * 127.0.0.1:80 that stubs/hosts points their names at. It answers
 *   www.test-host.example      HEAD / and GET of the speed test's image path (more than 1 MiB),
 *   www.enchantedlearning.com  POST: reads the whole body and answers 200,
 *   ipinfo.io                  GET /json: "ip" is the caller's address, the keys of
 *                              stubs/ipinfo.properties give the rest.
 * Run alone from the project root: java stubs/server/standin/StandInServer.java
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class StandInServer {

	public static final String SPEED_TEST_HOST = "www.test-host.example";
	public static final String SPEED_TEST_IMAGE = "/wxsat/Meteosat7-full-scan.jpg";
	public static final String UPLOAD_HOST = "www.enchantedlearning.com";
	public static final String ISP_HOST = "ipinfo.io";
	public static final int IMAGE_SIZE = 3 * 1024 * 1024 / 2;
	private static final String[] ISP_KEYS = { "hostname", "city", "region", "country", "loc", "org" };

	private static HttpServer server;
	/** The file the ISP look-up answers from; when it can't be read the look-up answers 500. */
	public static volatile String ispTable = "stubs/ipinfo.properties";
	/** Bytes of request bodies that the upload host has read. */
	public static volatile long uploadedBytes;

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("stand-in server on 127.0.0.1:80");
	}

	/** Starts the server once; when the port is already taken, a running stand-in is assumed. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 16);
		} catch (BindException e) {
			return;
		}
		server.createContext("/", StandInServer::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			if (host.equals(SPEED_TEST_HOST) && method.equals("HEAD")) {
				exchange.sendResponseHeaders(200, -1);
			} else if (host.equals(SPEED_TEST_HOST) && method.equals("GET") && path.equals(SPEED_TEST_IMAGE)) {
				exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
				exchange.sendResponseHeaders(200, IMAGE_SIZE);
				OutputStream out = exchange.getResponseBody();
				byte[] chunk = new byte[8192];
				for (int sent = 0; sent < IMAGE_SIZE; sent += chunk.length) {
					for (int i = 0; i < chunk.length; i++) {
						chunk[i] = (byte) (sent + i);
					}
					out.write(chunk, 0, Math.min(chunk.length, IMAGE_SIZE - sent));
				}
			} else if (host.equals(UPLOAD_HOST) && method.equals("POST")) {
				InputStream in = exchange.getRequestBody();
				byte[] buffer = new byte[8192];
				long read = 0;
				for (int n; (n = in.read(buffer)) != -1;) {
					read += n;
				}
				uploadedBytes += read;
				send(exchange, 200, "text/plain", "received " + read + " bytes");
			} else if (host.equals(ISP_HOST) && method.equals("GET") && path.equals("/json")) {
				String json;
				try {
					json = ispJson(exchange.getRemoteAddress().getAddress().getHostAddress());
				} catch (IOException e) {
					send(exchange, 500, "text/plain", "no ISP table");
					return;
				}
				send(exchange, 200, "application/json", json);
			} else {
				send(exchange, 404, "text/plain", "not found");
			}
		} finally {
			exchange.close();
		}
	}

	private static String ispJson(String callerIp) throws IOException {
		Properties table = new Properties();
		try (InputStream in = new FileInputStream(ispTable)) {
			table.load(in);
		}
		StringBuilder json = new StringBuilder("{\n  \"ip\": \"" + callerIp + "\"");
		for (String key : ISP_KEYS) {
			if (table.getProperty(key) == null) {
				continue;
			}
			json.append(",\n  \"").append(key).append("\": \"").append(table.getProperty(key)).append('"');
		}
		return json.append("\n}").toString();
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
