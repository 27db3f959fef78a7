/*
 * Stand-in for the websocket client library that 012's PushWebSocketThread uses under the
 * obfuscated names a.a.a.a.{d,e,f,h} (outside code that can't be had). Only the members that
 * PushWebSocketThread calls, as its calls use them, handing on to okhttp's websocket client.
 *
 * d: the connection. a(url, f, h) connects (throws e for a URL it can't use); a() is true while
 * open; a(text) sends a text message; b() disconnects. f's callbacks are delivered on the looper
 * of the thread that connected (the caller posts the connect to the main looper).
 */
package a.a.a.a;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class d {
	private final OkHttpClient client = new OkHttpClient();
	private volatile WebSocket socket;
	private volatile boolean open;
	/** Changes on every connect, so a former connection's events don't touch the state. */
	private volatile Object current;

	public void a(String url, final f listener, h options) throws e {
		final Request request;
		try {
			request = new Request.Builder().url(url).build();
		} catch (RuntimeException ex) {
			throw new e("invalid websocket url: " + url);
		}
		b();
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		final Handler handler = new Handler(looper);
		final int maxPayload = options != null ? options.maxPayload : Integer.MAX_VALUE;
		final Object token = new Object();
		current = token;
		socket = client.newWebSocket(request, new WebSocketListener() {
			@Override
			public void onOpen(WebSocket ws, Response response) {
				open = token == current;
				handler.post(() -> listener.a());
			}

			@Override
			public void onMessage(WebSocket ws, String text) {
				byte[] raw = text.getBytes(StandardCharsets.UTF_8);
				if (raw.length > maxPayload) {
					ws.close(1009, "message too big");
					return;
				}
				handler.post(() -> {
					listener.b(raw);
					listener.a(text);
				});
			}

			@Override
			public void onMessage(WebSocket ws, ByteString bytes) {
				if (bytes.size() > maxPayload) {
					ws.close(1009, "message too big");
					return;
				}
				byte[] payload = bytes.toByteArray();
				handler.post(() -> listener.a(payload));
			}

			@Override
			public void onClosing(WebSocket ws, int code, String reason) {
				ws.close(code, reason);
			}

			@Override
			public void onClosed(WebSocket ws, int code, String reason) {
				closed(ws, code, reason);
			}

			@Override
			public void onFailure(WebSocket ws, Throwable t, Response response) {
				closed(ws, 1006, String.valueOf(t));
			}

			private void closed(WebSocket ws, int code, String reason) {
				if (token == current) {
					open = false;
				}
				handler.post(() -> listener.a(code, reason));
			}
		});
	}

	public boolean a() {
		return open;
	}

	public void a(String text) {
		WebSocket ws = socket;
		if (open && ws != null && text != null) {
			ws.send(text);
		}
	}

	public void b() {
		WebSocket ws = socket;
		open = false;
		current = null;
		socket = null;
		if (ws != null) {
			ws.close(1000, null);
		}
	}
}
