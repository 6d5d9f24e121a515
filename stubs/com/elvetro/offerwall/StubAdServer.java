package com.elvetro.offerwall;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the ad server behind Constants.BASE_URL, for the tests and the example.
 * It serves the data version and ad table it is given, on a free loopback port, and
 * points the JVM's HTTP proxy at itself so that the library's requests reach it unchanged.
 * 
 */
public class StubAdServer {

	private final String version;
	private final JSONArray ads;
	private HttpServer server;

	/** The last ad list request, to see whose ads were asked for. */
	public volatile JSONObject listRequest;

	/**
	 * @param version
	 *            Data version, answered as it is
	 * @param ads
	 *            Ads with aid, name, package, description, icon, action, reward and referrer
	 */
	public StubAdServer(String version, JSONArray ads) {
		this.version = version;
		this.ads = ads;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/offerwall/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String page = exchange.getRequestURI().getPath().substring("/offerwall/".length());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int code = 200;
		String answer;
		try {
			if (page.equals("getVersion.php")) {
				answer = version;
			} else if (page.equals("getAdListNew.php")) {
				answer = adList(new JSONObject(body)).toString();
			} else if (page.equals("getRewardNew.php")) {
				answer = rewards(new JSONObject(body)).toString();
			} else {
				code = 404;
				answer = page;
			}
		} catch (JSONException e) {
			code = 400;
			answer = e.getMessage();
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Ads less the caller's game and the games it has installed.
	 */
	private JSONArray adList(JSONObject request) throws JSONException {
		listRequest = request;
		Set<String> excluded = new HashSet<String>();
		excluded.add(request.getString("game"));
		JSONArray installed = request.getJSONArray("othergames");
		for (int i = 0; i < installed.length(); i++) {
			excluded.add(installed.getString(i));
		}
		JSONArray result = new JSONArray();
		for (int i = 0; i < ads.length(); i++) {
			if (!excluded.contains(ads.getJSONObject(i).getString("package"))) {
				result.put(ads.getJSONObject(i));
			}
		}
		return result;
	}

	/**
	 * A reward for each listed ad of each user that the table holds with that package.
	 */
	private JSONArray rewards(JSONObject request) throws JSONException {
		JSONArray result = new JSONArray();
		JSONArray users = request.getJSONArray("users");
		for (int u = 0; u < users.length(); u++) {
			JSONObject aids = users.getJSONObject(u).getJSONObject("aids");
			Iterator<String> keys = aids.keys();
			while (keys.hasNext()) {
				String aid = keys.next();
				for (int i = 0; i < ads.length(); i++) {
					JSONObject ad = ads.getJSONObject(i);
					if (ad.getString("aid").equals(aid)
							&& ad.getString("package").equals(aids.getString(aid))) {
						result.put(new JSONObject().put("aid", ad.getInt("aid"))
								.put("count", ad.getInt("reward")).put("action", ad.getInt("action"))
								.put("game", ad.getString("name"))
								.put("uid", users.getJSONObject(u).getString("userid")));
					}
				}
			}
		}
		return result;
	}

}
