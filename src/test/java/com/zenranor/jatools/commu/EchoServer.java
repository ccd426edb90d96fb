/*
 * Runs a JDK HttpServer or HttpsServer on a free loopback port for the client tests. It is built
 * through the http or https factory and closed by try-with-resources. url builds request URLs from
 * the base address, and text decodes replies as UTF-8.
 */
package com.zenranor.jatools.commu;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Test server on 127.0.0.1: /status/N answers N, /file answers FILE, /slow answers after 3 s,
 * and any other path echoes "METHOD URI\nBODY".
 */
final class EchoServer implements AutoCloseable {
	/**
	 * Fixed body for /file; the download tests compare both the saved file and the final progress
	 * total with it.
	 */
	static final byte[] FILE = new byte[4000];
	static {
		Arrays.fill(FILE, (byte) 'f');
	}
	private final HttpServer server;
	private final String base;

	private EchoServer(HttpServer server, String scheme) {
		this.server = server;
		// A cached pool gives each exchange its own thread, so a /slow request sleeping 3 s does
		// not hold up other requests such as the next call after an abort.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The body is read in full before any reply, even on paths that ignore it, such as
			// /file.
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Index 8 is the length of "/status/", so "/status/404" yields 404.
			int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
			byte[] reply = path.equals("/file") ? FILE : (exchange.getRequestMethod() + " "
					+ exchange.getRequestURI() + "\n" + body).getBytes(StandardCharsets.UTF_8);
			// /slow still echoes its request, only 3 s later; if its thread is interrupted, the
			// handler returns without sending a reply.
			if (path.equals("/slow")) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					return;
				}
			}
			// The length is the exact reply size, so clients get a fixed Content-Length, even with
			// error statuses.
			exchange.sendResponseHeaders(status, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		// Port 0 at creation lets the system pick a free port; the real one is read back after
		// start.
		base = scheme + "://localhost:" + server.getAddress().getPort();
	}

	static EchoServer http() throws Exception {
		return new EchoServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
	}

	/** A server's TLS context with the key of server.p12, whose certificate trust.p12 holds. */
	static SSLContext serverContext() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = EchoServer.class.getResourceAsStream("/server.p12")) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are given, so the server presents its certificate and uses default
		// trust.
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	static EchoServer https() throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
		return new EchoServer(server, "https");
	}

	String url(String path) {
		return base + path;
	}

	static String text(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	@Override
	public void close() {
		// Stops at once, without waiting for open exchanges.
		server.stop(0);
	}
}
