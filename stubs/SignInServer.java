// Stand-in for the app's sign-in server, which can't be had here: users/login opens a session
// (a cookie) for a non-empty email and password, users/logout closes it.
// Start it with: java stubs/SignInServer.java [port]   (8080 by default)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SignInServer {
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final HttpServer server;

	public SignInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/users/login", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes());
			if (body.matches(".*\"email\":\"[^\"]+\".*") && body.matches(".*\"password\":\"[^\"]+\".*")) {
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				exchange.getResponseHeaders().add("Set-Cookie", "session=" + session);
				reply(exchange, "{\"success\":true,\"msg\":\"Signed in\"}");
			} else {
				reply(exchange, "{\"error\":\"Email and password are required\"}");
			}
		});
		server.createContext("/users/logout", exchange -> {
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			if (cookie != null && sessions.remove(cookie.replaceAll(".*session=([^;]*).*", "$1"))) {
				reply(exchange, "{\"success\":true,\"msg\":\"Signed out\"}");
			} else {
				reply(exchange, "{\"error\":\"No session is open\"}");
			}
		});
		server.start();
	}

	private static void reply(HttpExchange exchange, String json) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, 0);
		exchange.getResponseBody().write(json.getBytes());
		exchange.close();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new SignInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
	}
}
