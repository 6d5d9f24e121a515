/*
 * Posts a string map as a URL-encoded form, encoding each key and value with URLEncoder in UTF-8,
 * in the map's iteration order.
 */
package com.elvetro.utils.net;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A POST request with a URL-encoded form body.
 * 
 */
public class SimplePostRequest extends AbstractPostRequest {

	private final Map<String, String> params;

	public SimplePostRequest(String url, Map<String, String> params) {
		super(url);
		this.params = params;
	}

	@Override
	protected String getContentType() {
		return "application/x-www-form-urlencoded";
	}

	@Override
	protected byte[] getBody() throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			// A separator goes before every pair but the first: a=1 then b="x y" gives a=1&b=x+y,
			// and an empty map gives an empty body.
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		return body.toString().getBytes("UTF-8");
	}

}
