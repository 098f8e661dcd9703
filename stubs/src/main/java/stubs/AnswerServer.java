// Stand-in for the outside HTTP servers (SAP print, carrier system, Deliv):
//   java ... stubs.AnswerServer PORT DIR
// Logs each request (method, path, query, headers, body) and keeps it; answers 200 with the file of
// DIR named by the request path's last part, or 204 with no body when there is none.
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AnswerServer {

	/** One request received. */
	public static class Request {
		public final String method;
		public final String path;
		public final String query;
		public final Map<String, List<String>> headers;
		public final String body;

		Request(HttpExchange exchange, String body) {
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getPath();
			query = exchange.getRequestURI().getRawQuery();
			headers = exchange.getRequestHeaders();
			this.body = body;
		}

		@Override
		public String toString() {
			return method + " " + path + (query == null ? "" : "?" + query) + "\n" + headers + "\n" + body;
		}
	}

	private final HttpServer server;
	private final File folder;
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

	/** Starts the server on localhost; port 0 takes a free port. */
	public AnswerServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public List<Request> getRequests() {
		return new ArrayList<Request>(requests);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Request request = new Request(exchange, IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
		requests.add(request);
		System.out.println("request: " + request);
		String path = request.path;
		File answer = new File(folder, path.substring(path.lastIndexOf('/') + 1));
		if (answer.isFile()) {
			byte[] body = Files.readAllBytes(answer.toPath());
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} else {
			exchange.sendResponseHeaders(204, -1);
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		AnswerServer server = new AnswerServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("AnswerServer listening on localhost:" + server.getPort());
	}
}
