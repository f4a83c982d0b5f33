/*
 * Serves the files under stubs/podcast over HTTP at the host and port of the podcast_feed_url
 * string resource, so the app reaches it through its normal feed setting. Each request path maps
 * to a file under that directory. XML files are sent with ${base} replaced by this server's
 * scheme, host and port; any other file goes out as audio/wav. The constructor starts listening at
 * once, base() gives callers the same prefix for their expected URLs, and stop() ends serving.
 */
package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Serves stubs/podcast, the stand-in for the podcast's web server, over HTTP on this machine with
 * the JDK's own server: the feed (its ${base} replaced by this server's address) and the episodes.
 */
public class PodcastServer {
	private final HttpServer server;
	private final String base;

	/** Listens on the port of the feed setting. */
	public PodcastServer(Context context) throws IOException {
		URI feed = URI.create(context.getString(R.string.podcast_feed_url));
		// The feed URL must name an explicit port: without one getPort() returns -1 and the socket
		// address constructor rejects it.
		base = feed.getScheme() + "://" + feed.getHost() + ":" + feed.getPort();
		// A backlog of 0 lets the system use its default.
		server = HttpServer.create(new InetSocketAddress(feed.getHost(), feed.getPort()), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// A missing file or a directory gets a 404 with no body.
				File file = new File("stubs/podcast", exchange.getRequestURI().getPath());
				if (!file.isFile()) {
					send(exchange, 404, "text/plain", new byte[0]);
					return;
				}
				byte[] body = Files.readAllBytes(file.toPath());
				if (file.getName().endsWith(".xml")) {
					body = new String(body, StandardCharsets.UTF_8).replace("${base}", base)
							.getBytes(StandardCharsets.UTF_8);
					send(exchange, 200, "application/rss+xml", body);
				} else {
					send(exchange, 200, "audio/wav", body);
				}
			}
		});
		server.start();
	}

	public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// A length of -1 tells HttpServer that no body follows; otherwise the exact byte count is
		// sent as a fixed length, and closing the stream ends the exchange.
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public String base() {
		return base;
	}

	public HttpServer http() {
		return server;
	}

	public void stop() {
		// A delay of 0 stops at once without waiting for exchanges in progress.
		server.stop(0);
	}
}
