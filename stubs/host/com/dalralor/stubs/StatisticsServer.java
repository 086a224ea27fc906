/*
 * Stand-in for the statistics server (not rebuilt here): it takes POSTs on a free loopback port
 * and records each path and body. The code's fixed address reaches it through the JVM's proxy
 * setting (http.proxyHost, http.proxyPort), which useAsProxy sets.
 */
package com.dalralor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatisticsServer {
	/** Each received POST as "path body". */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer mServer;

	public StatisticsServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				InputStream in = exchange.getRequestBody();
				String body = new String(in.readAllBytes(), "UTF-8");
				String path = exchange.getRequestURI().getPath();
				System.out.println("[statistics server] " + path + " " + body);
				received.add(path + " " + body);
				byte[] reply = "ok".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			}
		});
		mServer.start();
	}

	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
	}

	public void stop() {
		mServer.stop(0);
	}
}
