/*
 * Stand-in for the engage servers that the SDK names (its config, action and event URLs, and the
 * ping URLs that actions carry): one small HTTP server on 127.0.0.1 that does their work from its
 * input. The SDK reaches it unchanged through the JVM settings http.proxyHost=127.0.0.1 and
 * http.proxyPort=getPort(), which send every plain-HTTP request to it with its full URL.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class EngageServer {

	/** One request as it arrived: its method, full URL and decoded form body. */
	public static class Request {
		public final String method;
		public final String url;
		public final Map<String, String> form;

		Request(String method, String url, Map<String, String> form) {
			this.method = method;
			this.url = url;
			this.form = form;
		}

		@Override
		public String toString() {
			return method + " " + url + (form.isEmpty() ? "" : " " + form);
		}
	}

	private final HttpServer server;
	private final File actionFolder;
	private final String config;
	private final List<Request> requests = new ArrayList<Request>();
	private volatile boolean refusingEvents;

	/**
	 * @param actionFolder where the action XML of each slot is kept, as SLOT_ID.xml
	 * @param config the config text (key=value pairs joined by &amp;), or null for none
	 */
	public EngageServer(File actionFolder, String config) throws IOException {
		this.actionFolder = actionFolder;
		this.config = config;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Every request so far, oldest first. */
	public synchronized List<Request> getRequests() {
		return new ArrayList<Request>(requests);
	}

	/** While set, every event upload is refused with 503, as by an event server that is down. */
	public void setRefusingEvents(boolean refusing) {
		refusingEvents = refusing;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = decodeForm(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
		Request request = new Request(method, exchange.getRequestURI().toString(), form);
		synchronized (this) {
			requests.add(request);
		}
		System.out.println("engage server: " + request);

		int status = 200;
		byte[] reply = new byte[0];
		String appId = form.get("app_id");
		boolean hasAppId = appId != null && appId.trim().length() > 0;
		if (method.equals("POST") && path.equals("/magneto/v1/action.xml")) {
			File action = new File(actionFolder, form.get("slot_id") + ".xml");
			if (!hasAppId) {
				status = 400;
			} else if (action.isFile()) {
				reply = Files.readAllBytes(action.toPath());
			} else {
				reply = "<actions/>".getBytes("UTF-8");
			}
		} else if (method.equals("POST") && path.equals("/storm/v1/event")) {
			status = refusingEvents ? 503 : hasAppId && isJsonArray(form.get("payload")) ? 200 : 400;
		} else if (method.equals("GET") && path.equals("/iae-1.0-config/config")) {
			if (config == null) {
				status = 404;
			} else {
				reply = config.getBytes("UTF-8");
			}
		} else if (!method.equals("GET")) {
			status = 404;
		}
		exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	private static boolean isJsonArray(String text) {
		try {
			new JSONArray(text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static Map<String, String> decodeForm(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.length() > 0) {
				int equals = pair.indexOf('=');
				String key = equals < 0 ? pair : pair.substring(0, equals);
				String value = equals < 0 ? "" : pair.substring(equals + 1);
				form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		return form;
	}
}
