/*
 * Downloads the body of a URL into an in-memory string.
 */
package com.ixsaro.java.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkDataUtilities {

	/**
	 * Sends an HTTP GET and returns the body as UTF-8 text. An error status throws IOException.
	 */
	public static String getDataFromUrl(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Both waits are capped at 30 seconds and end with SocketTimeoutException, which is an
		// IOException.
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			// read returns -1 at the end of the stream.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			// Runs after the stream is closed, whether reading succeeded or threw.
			conn.disconnect();
		}
	}
}
