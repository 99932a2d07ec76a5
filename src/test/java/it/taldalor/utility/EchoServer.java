/*
 * A loopback HTTP server on a port the system picks. Every path goes to handle, which reads the
 * whole request body and writes one answer with its length set. refusedUrl needs no server: it
 * gives a port that was free a moment ago.
 */
package it.taldalor.utility;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * Test helper: a loopback HTTP server that answers 200 with "<method> <query> <body>", or 404
 * under /missing.
 */
public class EchoServer implements HttpHandler {

	private final HttpServer server;

	public EchoServer() throws IOException {
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String url(String path) {
		// Reads the port bound in the constructor, so these URLs work only until stop.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * A URL on a port where nothing listens, so the connection is refused.
	 */
	public static String refusedUrl() throws IOException {
		// Binds a free port and releases it at once; nothing listens there afterwards unless
		// another socket takes it.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		return "http://127.0.0.1:" + closed.getLocalPort() + "/x";
	}

	public void stop() {
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		int b;
		while ((b = in.read()) != -1) body.write(b);
		// The query is the raw, still encoded one and reads "null" when the URL has none; the body
		// is turned into text with the platform charset. For example, GET /a?x=1 with no body
		// gives "GET x=1 ".
		byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body).getBytes("UTF-8");
		exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}
}
