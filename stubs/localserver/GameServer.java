/*
 * Stand-in for the game's servers (billing, account, security, top-up platform, support desk,
 * statistics, register, ad and update servers). Not part of the game: a plain local HTTP server
 * started in the JVM of a test or of the start on 127.0.0.1 at a free port. The JVM's proxy
 * setting sends every plain-HTTP request there, whatever host it names, and the routes answer by
 * path from what they have been sent.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

	/** Answers the requests sent to one path. */
	public interface Route {
		Reply handle(Request request) throws Exception;
	}

	/** One request as the server received it. */
	public static class Request {
		public String method;
		public String host;
		public String path;
		public String query;
		public String body;
		/** Query and form pairs, decoded once as UTF-8. */
		public Map<String, String> params = new LinkedHashMap<String, String>();

		public String get(String name) {
			return params.get(name);
		}
	}

	/** The answer of a route. */
	public static class Reply {
		public int status = 200;
		public String contentType;
		public byte[] body;

		public static Reply text(String text) {
			return of(200, "text/plain; charset=UTF-8", text);
		}

		public static Reply json(String json) {
			return of(200, "application/json; charset=UTF-8", json);
		}

		public static Reply of(int status, String contentType, String text) {
			Reply reply = new Reply();
			reply.status = status;
			reply.contentType = contentType;
			try {
				reply.body = text.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
			return reply;
		}

		public static Reply bytes(String contentType, byte[] body) {
			Reply reply = new Reply();
			reply.contentType = contentType;
			reply.body = body;
			return reply;
		}
	}

	private static GameServer running;

	private final HttpServer server;
	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());

	private GameServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		BillingRoutes.register(this);
		AccountRoutes.register(this);
		WorkRoutes.register(this);
		StatisticRoutes.register(this);
	}

	/** Starts the server and points the JVM's plain-HTTP proxy setting at it. */
	public static synchronized GameServer start() throws IOException {
		if (running != null)
			running.stop();
		running = new GameServer();
		running.server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(running.getPort()));
		return running;
	}

	/** The running server, or null. */
	public static GameServer get() {
		return running;
	}

	public synchronized void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		if (running == this)
			running = null;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void route(String path, Route route) {
		routes.put(path, route);
	}

	/** Every request received so far, oldest first. */
	public List<Request> received() {
		synchronized (received) {
			return new ArrayList<Request>(received);
		}
	}

	/** The requests received on a path, oldest first. */
	public List<Request> received(String path) {
		List<Request> list = new ArrayList<Request>();
		for (Request request : received())
			if (request.path.equals(path))
				list.add(request);
		return list;
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Request request = read(exchange);
			received.add(request);
			Route route = routes.get(request.path);
			reply = route == null ? Reply.of(404, "text/plain", "no such path: " + request.path) : route.handle(request);
		} catch (Exception e) {
			reply = Reply.of(500, "text/plain", String.valueOf(e));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		exchange.sendResponseHeaders(reply.status, reply.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	private static Request read(HttpExchange exchange) throws IOException {
		Request request = new Request();
		URI uri = exchange.getRequestURI();
		request.method = exchange.getRequestMethod();
		request.host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		request.path = uri.getRawPath();
		request.query = uri.getRawQuery();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0;)
			buffer.write(chunk, 0, n);
		request.body = buffer.toString("UTF-8");
		parsePairs(request.query, request.params);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			parsePairs(request.body, request.params);
		return request;
	}

	private static void parsePairs(String text, Map<String, String> into) throws UnsupportedEncodingException {
		if (text == null || text.length() == 0)
			return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}
}
