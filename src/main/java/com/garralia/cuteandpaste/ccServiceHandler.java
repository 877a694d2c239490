/*
 * Opens one HTTP connection per call, reads the whole response body into memory and decodes it as
 * UTF-8 text.
 */
package com.garralia.cuteandpaste;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches the body of a URL: method 1 is GET, 2 is POST. Returns null when the request fails. */
public class ccServiceHandler {

	public String makeServiceCall(String url, int method) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Any method value other than 2, including 1, sends a GET.
			connection.setRequestMethod(method == 2 ? "POST" : "GET");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Any status other than 200, including other 2xx codes, also gives null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			// This runs on every path, including the early null returns, so the connection is
			// always disconnected.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
