/*
 * Sends one HTTP POST and returns the answer as text. sendRequest opens the url, asks the subclass
 * for the content type and the body bytes, writes them, and reads the reply in 4096-byte chunks
 * into a string decoded as UTF-8. The connection is disconnected in every outcome, including
 * thrown errors.
 */
package com.elvetro.utils.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * A POST request whose body the subclass gives.
 * 
 */
public abstract class AbstractPostRequest {

	private final String url;

	protected AbstractPostRequest(String url) {
		this.url = url;
	}

	/**
	 * @return Content type of the body
	 */
	protected abstract String getContentType();

	/**
	 * @return Request body
	 */
	protected abstract byte[] getBody() throws IOException;

	/**
	 * Post the body to the url.
	 * 
	 * @return The answer's body
	 */
	public String sendRequest() throws MalformedURLException, ProtocolException, IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", getContentType());
			OutputStream out = connection.getOutputStream();
			out.write(getBody());
			out.close();

			int code = connection.getResponseCode();
			// Integer division keeps only the status class: 204 gives 2 and passes, while 301 or
			// 404 give 3 or 4 and throw before any body is read.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				result.write(buffer, 0, n);
			}
			in.close();
			return result.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

}
