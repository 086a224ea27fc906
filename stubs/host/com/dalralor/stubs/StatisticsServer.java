/*
 * Stand-in for the statistics server (not rebuilt here): it takes POSTs over HTTPS on a free
 * loopback port and records each path and body. Its certificate, for the code's fixed host, is
 * made at start by the JDK's keytool. The code's fixed address reaches it through the JVM's proxy
 * setting (https.proxyHost, https.proxyPort): a small tunnel on another loopback port answers
 * each CONNECT and joins it to the server. useAsProxy sets the proxy and trusts the certificate.
 */
package com.dalralor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StatisticsServer {
	private static final String kHost = "stats.example";
	private static final char[] kPassword = "stand-in".toCharArray();

	/** Each received POST as "path body". */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final HttpsServer mServer;
	private final ServerSocket mTunnel;
	private final KeyStore mKeys;

	public StatisticsServer() throws Exception {
		mKeys = makeKeys();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(mKeys, kPassword);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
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
		mTunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(new Runnable() {
			@Override
			public void run() {
				while (!mTunnel.isClosed()) {
					try {
						final Socket client = mTunnel.accept();
						daemon(new Runnable() {
							@Override
							public void run() {
								tunnel(client);
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			}
		});
	}

	/** A PKCS12 key store with a fresh key and certificate for the code's host. */
	private static KeyStore makeKeys() throws Exception {
		File file = new File(Files.createTempDirectory("statistics-server").toFile(), "keys.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", kHost, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + kHost,
				"-ext", "SAN=dns:" + kHost, "-storetype", "PKCS12", "-keystore", file.getPath(),
				"-storepass", new String(kPassword), "-keypass", new String(kPassword))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(file);
		try {
			store.load(in, kPassword);
		} finally {
			in.close();
		}
		return store;
	}

	/** Answers a CONNECT by joining the client to the server; any other request is refused. */
	private void tunnel(Socket client) {
		try {
			InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b == -1) {
					client.close();
					return;
				}
				head.write(b);
			}
			OutputStream out = client.getOutputStream();
			if (!head.toString("ISO-8859-1").startsWith("CONNECT ")) {
				out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
				client.close();
				return;
			}
			final Socket server = new Socket(InetAddress.getLoopbackAddress(), mServer.getAddress().getPort());
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
			out.flush();
			daemon(new Runnable() {
				@Override
				public void run() {
					pipe(server, client);
				}
			});
			pipe(client, server);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// The other side closed the connection.
		}
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
	}

	/** Routes HTTPS through the tunnel and trusts the server's certificate. */
	public void useAsProxy() throws Exception {
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(mTunnel.getLocalPort()));
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(mKeys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	public void stop() throws IOException {
		mTunnel.close();
		mServer.stop(0);
	}
}
