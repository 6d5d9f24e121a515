/*
 * Posts a JSONObject as its compact string, UTF-8 encoded, as application/json. The object is
 * serialized only when sendRequest asks for the body.
 */
package com.elvetro.utils.net;

import java.io.IOException;

import org.json.JSONObject;

/**
 * A POST request with a JSON body.
 * 
 */
public class SimpleJsonRequest extends AbstractPostRequest {

	private final JSONObject params;

	public SimpleJsonRequest(String url, JSONObject params) {
		super(url);
		this.params = params;
	}

	@Override
	protected String getContentType() {
		return "application/json";
	}

	@Override
	protected byte[] getBody() throws IOException {
		return params.toString().getBytes("UTF-8");
	}

}
