/*
 * Stand-in for the push and ad server that 012's AdPullThread and PushWebSocketThread and 004's
 * TxNotificationBroadcastReceiver talk to (a host that can't be had). Listens on 127.0.0.1 only:
 * - HTTP POST, one URL for ads and push (the account's advertisementJson/pushJson "url"):
 *   cmdid 31002 answers the ads it was given (newest first), 31003 records an ad click (params.ad_id),
 *   9504 answers the websocket URL.
 * - Websocket: 9001 checks the auth and answers; the pushes it is given go out as 9051 to every
 *   authenticated connection (or to the next one to authenticate); 9002 records a push click
 *   (params.pushId).
 * Every request's headers must carry the appKey and sessionKey = MD5(nonceStr + developerKey) of
 * the account the server was made with; otherwise data.code is 1.
 * On its own: PushAdServer appKey developerKey [httpPort [wsPort]]; it prints its URLs, then reads
 * lines "ad {json}" and "push {json}" from standard input and prints what it receives.
 */
package com.velvalia.stubs.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushAdServer {
	private final String appKey;
	private final String developerKey;
	private final HttpServer http;
	private final Ws ws;
	private final List<JSONObject> ads = new ArrayList<>();
	private final List<JSONObject> pendingPushes = new ArrayList<>();
	private final Set<WebSocket> authenticated = ConcurrentHashMap.newKeySet();
	private final List<String> received = new ArrayList<>();
	private volatile boolean print;

	public PushAdServer(String appKey, String developerKey, int httpPort, int wsPort) throws Exception {
		this.appKey = appKey;
		this.developerKey = developerKey;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		ws = new Ws(new InetSocketAddress(loopback, wsPort));
		ws.setReuseAddr(true);
		ws.start();
		ws.started.await();
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.createContext("/", this::handleHttp);
		http.start();
	}

	/** The URL for the account's advertisementJson and pushJson. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public String websocketUrl() {
		return "ws://127.0.0.1:" + ws.getPort() + "/";
	}

	/** An ad that 31002 answers from now on, the newest first. */
	public synchronized void addAd(JSONObject ad) {
		ads.add(0, ad);
	}

	/** A push (its displayData) sent once as 9051 to the authenticated connections. */
	public synchronized void push(JSONObject displayData) {
		pendingPushes.add(displayData);
		sendPushes();
	}

	/** What it received so far: "cmdid" or "cmdid id" (31003 ad_id, 9002 pushId). */
	public synchronized List<String> received() {
		return new ArrayList<>(received);
	}

	public void stop() throws InterruptedException {
		http.stop(0);
		ws.stop(1000);
	}

	private synchronized void sendPushes() {
		boolean sent = false;
		for (JSONObject displayData : pendingPushes) {
			String message = reply(9051, 0, "displayData", displayData);
			for (WebSocket conn : authenticated) {
				try {
					conn.send(message);
					sent = true;
				} catch (WebsocketNotConnectedException e) {
					authenticated.remove(conn);
				}
			}
		}
		if (sent) {
			pendingPushes.clear();
		}
	}

	private synchronized void record(String entry) {
		received.add(entry);
		if (print) {
			System.out.println("received " + entry);
		}
	}

	private boolean authorised(String key, String nonce, String session) {
		return appKey.equals(key) && nonce != null && md5(nonce + developerKey).equals(session);
	}

	private void handleHttp(HttpExchange exchange) {
		String response;
		try {
			JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			int cmdid = body.getInt("cmdid");
			JSONObject params = body.optJSONObject("params");
			if (!authorised(exchange.getRequestHeaders().getFirst("appKey"), exchange.getRequestHeaders().getFirst("nonceStr"),
					exchange.getRequestHeaders().getFirst("sessionKey"))) {
				record(cmdid + " unauthorised");
				response = reply(cmdid, 1, null, null);
			} else if (cmdid == 31002) {
				record("31002");
				synchronized (this) {
					response = reply(cmdid, 0, "results", new JSONArray(ads));
				}
			} else if (cmdid == 31003) {
				record("31003 " + params.get("ad_id"));
				response = reply(cmdid, 0, null, null);
			} else if (cmdid == 9504) {
				record("9504");
				response = reply(cmdid, 0, "websocketUrl", websocketUrl());
			} else {
				record(cmdid + " unknown");
				response = "{\"error\":{\"code\":400,\"message\":\"unknown cmdid " + cmdid + "\"}}";
			}
		} catch (Exception e) {
			response = "{\"error\":{\"code\":400,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}}";
		}
		try {
			byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			exchange.close();
		}
	}

	private void handleWebSocket(WebSocket conn, String message) throws JSONException {
		JSONObject json = new JSONObject(message);
		JSONObject headers = json.getJSONObject("headers");
		JSONObject body = json.getJSONObject("body");
		int cmdid = body.getInt("cmdid");
		if (!authorised(headers.optString("appKey"), headers.optString("nonceStr", null), headers.optString("sessionKey"))) {
			record(cmdid + " unauthorised");
			conn.send(reply(cmdid, 1, null, null));
		} else if (cmdid == 9001) {
			conn.send(reply(cmdid, 0, null, null));
			authenticated.add(conn);
			record("9001");
			sendPushes();
		} else if (cmdid == 9002) {
			record("9002 " + body.getJSONObject("params").get("pushId"));
			conn.send(reply(cmdid, 0, null, null));
		} else {
			record(cmdid + " unknown");
		}
	}

	private static String reply(int cmdid, int code, String key, Object value) {
		try {
			JSONObject data = new JSONObject().put("code", code);
			if (key != null) {
				data.put(key, value);
			}
			return new JSONObject().put("cmdid", cmdid).put("data", data).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private class Ws extends WebSocketServer {
		final CountDownLatch started = new CountDownLatch(1);

		Ws(InetSocketAddress address) {
			super(address);
		}

		@Override
		public void onStart() {
			started.countDown();
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			try {
				handleWebSocket(conn, message);
			} catch (JSONException e) {
				record("malformed " + message);
			}
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			authenticated.remove(conn);
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			if (conn == null) {
				started.countDown();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		PushAdServer server = new PushAdServer(args[0], args[1], args.length > 2 ? Integer.parseInt(args[2]) : 0,
				args.length > 3 ? Integer.parseInt(args[3]) : 0);
		server.print = true;
		System.out.println("url " + server.url());
		System.out.println("websocketUrl " + server.websocketUrl());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("ad ")) {
				server.addAd(new JSONObject(line.substring(3)));
			} else if (line.startsWith("push ")) {
				server.push(new JSONObject(line.substring(5)));
			} else if (!line.isEmpty()) {
				System.out.println("lines: ad {json} | push {json}");
			}
		}
		server.stop();
	}
}
