/*
 * Stand-in for the app's push back end, which can't be had here. It keeps the devices that
 * ServerUtilities registers (POST /register with regId, language and dealer; POST /unregister with
 * regId) and lists them (GET /devices, one "regId language dealer" line each).
 * Start: java stubs/server/pushserver/PushServer.java [port], the port of push_server_url.
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushServer {

	/** Registered devices: regId to "language dealer". */
	public final Map<String, String> devices = new ConcurrentHashMap<>();
	private final HttpServer server;

	public PushServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/register", exchange -> {
			Map<String, String> form = readForm(exchange);
			devices.put(form.get("regId"), form.get("language") + " " + form.get("dealer"));
			answer(exchange, 200, "registered");
		});
		server.createContext("/unregister", exchange -> {
			devices.remove(readForm(exchange).get("regId"));
			answer(exchange, 200, "unregistered");
		});
		server.createContext("/devices", exchange -> {
			StringBuilder list = new StringBuilder();
			devices.forEach((regId, values) -> list.append(regId).append(' ').append(values).append('\n'));
			answer(exchange, 200, list.toString());
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2) {
				form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
						URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		new PushServer(port);
		System.out.println("Push back end on http://localhost:" + port + " (GET /devices lists them)");
	}
}
