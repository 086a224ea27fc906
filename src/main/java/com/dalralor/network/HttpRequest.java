/*
 * POSTs a UTF-8 body over HttpURLConnection with five-second connect and read timeouts, and reads
 * back the whole reply as UTF-8 text; callers treat a null result as failure.
 */
package com.dalralor.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {
	private static final int kTimeout = 5000;

	/**
	 * POSTs the body and returns the reply, or null when the request fails or the server does
	 * not answer 200. It throws nothing.
	 */
	public static String sendPostRequest(String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(kTimeout);
			conn.setReadTimeout(kTimeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
			// Any status but 200, such as 404 or 500, ends here with null before the reply is
			// read; the finally block still disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = is.read(buffer)) != -1) {
				reply.write(buffer, 0, count);
			}
			is.close();
			return reply.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
