/*
 * Fetches a WebSocket address over HTTP, then connects the shared static webSocket with a listener
 * that handles JSON replies by their cmdid. run() posts a cmdid 9504 request to pushUrlProvider's
 * URL and retries every 60000 ms until it gets a URL or running turns false. It then schedules the
 * connect on the main looper and idles. The listener's no-argument override sends a cmdid 9001
 * auth message. Its String override checks 9001 replies and shows a notification for 9051 replies.
 * postMessage sends a cmdid 9002 message built from a pushId. webSocket and websocketUrl are
 * static, so every instance shares them.
 */
package com.velvalia.hcicloudsdk.api;

import a.a.a.a.d;
import a.a.a.a.e;
import a.a.a.a.f;
import a.a.a.a.h;

import android.content.Context;
import android.os.Handler;

import com.velvalia.hcicloudsdk.api.push.utils.TxThread;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.common.utils.HttpPostUtil;
import com.velvalia.hcicloudsdk.common.utils.Md5Util;
import com.velvalia.hcicloudsdk.common.utils.PlatformUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class PushWebSocketThread extends TxThread {

	public static final String TAG = PushWebSocketThread.class.getSimpleName();
	
	private Context context = null;
	private PushConfig pushUrlProvider = new PushConfig("");
	private static final d webSocket = new d();
	/**
	 * Shared by all instances: once one thread stores a URL, later threads skip the request loop.
	 * It returns to null only when the connect at 303 throws e.
	 */
	private static String websocketUrl = null;
	private f webSocketListener = null;

	public PushWebSocketThread(Context context, PushConfig urlProvider) {
		this.context = context;
		this.pushUrlProvider.copyFrom(urlProvider);
		this.webSocketListener = new f() {
			@Override
			public final void a(String message) {
				super.a(message);
				System.out.println("onTextMessage" + message);
				try {
					JSONObject json = new JSONObject(message);
					CloudLog.i(TAG, json.toString());
					// A message without an integer cmdid throws JSONException here, which the
					// outer catch prints without logging to CloudLog.
					int cmdid = json.getInt("cmdid");
					boolean ret = false;
					switch (cmdid) {
					case 9001: // checkauth
						try {
							JSONObject response = new JSONObject(message);
							ret = false;
							// Auth passes only when there is no "error" key and data.code is 0.
							// For example, {"data":{"code":0}} sets ret true, while
							// {"data":{"code":5}} or a reply carrying "error" logs a failure.
							if ((!response.has("error")) && (response.has("data"))) {
								JSONObject data = response.getJSONObject("data");
								if ((data.has("code")) && (data.getInt("code") == 0)) {
									ret = true; // ok
								}
							}
						} catch (JSONException ex) {
							ret = false;
						}
						if (!ret) {
							CloudLog.t(TAG, "Push CheckAuth failed("+ message +")");
						}
						break;
					case 9051: // push
						try {
							JSONObject response = new JSONObject(message);
							ret = false;
							if ((!response.has("error")) && (response.has("data"))) {
								JSONObject data = response.getJSONObject("data");
								if (data.has("displayData")) {
									JSONObject msgData = data.getJSONObject("displayData");
									PushMessage msg = new PushMessage();
									msg.parse(msgData);
									// The current static websocketUrl and true are passed along
									// with the parsed message.
									NotificationHelper.showNotification(PushWebSocketThread.this.context, msg, PushWebSocketThread.websocketUrl, true);
									
									ret = true;
								}
							}
						} catch (JSONException ex) {
							ret = false;
						}
						if (!ret) {
							CloudLog.t(TAG, "Push Message failed("+ message +")");
						}
						break;
					default:
						CloudLog.t(TAG, "不处理cmdid = "+ cmdid +"("+ message +")");
						break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			@Override
			public final void a(int code, String reason) {
				super.a(code, reason);
				System.out.println("onClose reason=" + reason);
			}

			@Override
			public final void a() {
				super.a();
				System.out.println("wsc onOpen");
				if (PushWebSocketThread.webSocket != null) {
					// buildAuthMessage returns null if JSON building fails, and that null is still
					// handed to webSocket.a.
					String authMessage = PushWebSocketThread.buildAuthMessage();
					PushWebSocketThread.webSocket.a(authMessage);
				} else {
					CloudLog.i(TAG, "error: websocket is null!");
				}
			}

			@Override
			public final void a(byte[] payload) {
				super.a(payload);
				System.out.println("onBinaryMessage size=" + payload.length);
			}

			@Override
			public final void b(byte[] payload) {
				super.b(payload);
				System.out.println("onRawTextMessage size=" + payload.length);
			}
		};
	}

	/**
	 * Static, so callers can use it without an instance. It works against whatever state the
	 * shared webSocket is in.
	 */
	public static void postMessage(String pushId) {
		if (webSocket == null) {
			return;
		}
		String message = buildPushMessage(pushId);

		webSocket.a(message);
		CloudLog.t(TAG, "wsc post "+ message);
	}

	private static String buildAuthMessage() {
		TxAccountResult setting = new TxAccountResult();
		setting.UpdateAccountResult(TxControlInstance.settingInfo);
		String nonce = PlatformUtil.randomString();
		// sessionKey is the MD5 of the fresh random nonce followed by the developer key, so it
		// changes with every message.
		String session = Md5Util.MD5(nonce + setting.getDeveloperKey());

		// The app channel string must be a decimal integer, for example "3" becomes 3. Any other
		// value throws NumberFormatException, which the JSONException catch below does not handle.
		int appChannel = Integer.parseInt(TxControlInstance.settingInfo.getAppChannel());

		JSONStringer stringer = new JSONStringer();
		try {
			// Layout: headers{appKey, nonceStr, sessionKey} and body{apiVersion, cmdid 9001, txid,
			// eid, oamid 0, timestamp in ms, token, params{appChannel}}.
			stringer.object()
				// headers{}
				.key("headers").object()
					.key("appKey").value(setting.getAppKey())
					.key("nonceStr").value(nonce)
					.key("sessionKey").value(session)
					.endObject()
					
				// body{}
				.key("body").object()
					.key("apiVersion").value("V1.0")
					.key("cmdid").value(9001L)
					.key("txid").value(setting.getTid())
					.key("eid").value(setting.getEid())
					.key("oamid").value(0L)
					.key("timestamp").value(System.currentTimeMillis())
					.key("token").value("")
					
					// params{}
					.key("params").object()
					  .key("appChannel").value(appChannel)
					  .endObject()
				
				.endObject()
				.endObject();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return stringer.toString();
	}

	private static String buildPushMessage(String pushId) {
		TxAccountResult setting = new TxAccountResult();
		setting.UpdateAccountResult(TxControlInstance.settingInfo);
		String nonce = PlatformUtil.randomString();
		String session = Md5Util.MD5(nonce + setting.getDeveloperKey());

		int appChannel = Integer.parseInt(setting.getAppChannel());

		JSONStringer stringer = new JSONStringer();
		try {
			// Same header scheme as the auth message, but the body has cmdid 9002, no token, and
			// params{action 1, pushId, appChannel}.
			stringer.object()
				// headers{}
				.key("headers").object()
					.key("appKey").value(setting.getAppKey())
					.key("nonceStr").value(nonce)
					.key("sessionKey").value(session)
					.endObject()
					
				// body{}
				.key("body").object()
					.key("apiVersion").value("V1.0")
					.key("cmdid").value(9002L)
					.key("txid").value(setting.getTid())
					.key("eid").value(setting.getEid())
					.key("oamid").value(0L)
					.key("timestamp").value(System.currentTimeMillis())
					
				// params{}
					.key("params").object()
					.key("action").value(1L)
					.key("pushId").value(pushId)
					.key("appChannel").value(appChannel)
					.endObject()
					
				.endObject()
					.endObject();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return stringer.toString();
	}

	private String requestWebSocketUrl() throws JSONException {
		String response;
		// check net ok
		if (PlatformUtil.getNetWorkState(context) == 0) {
			CloudLog.t(TAG, "[PUSH]NetWork InValid");
			return null;
		}

		// The base request is extended with cmdid 9504 and an empty params object.
		JSONObject request = TxControlInstance.buildBaseRequest();
		try {
			request.put("cmdid", 9504);
			JSONObject params = new JSONObject();
			request.put("params", params);
		} catch (JSONException e) {
			CloudLog.t(TAG, "[PUSH]Tx Post Json Obj mk failed");
			return null;
		}
		Map<String, String> authParams = TxControlInstance.buildAuthParams();

		String postDataString = request.toString();
		String url = pushUrlProvider.getUrl();
		CloudLog.t(TAG, "[PUSH]Tx Url(" + url + ") PostData (" + postDataString + ")");

		response = HttpPostUtil.Post(url, postDataString, authParams);

		if (PlatformUtil.isEmpty(response)) {
			CloudLog.t(TAG, "[PUSH] Response(9504) empty");
			return null;
		}

		// A non-JSON response throws JSONException here, and run() treats that as a null URL.
		JSONObject json = new JSONObject(response);
		// A URL is returned only when there is no "error", data.code is 0 and data.websocketUrl is
		// present. Every other shape is logged and returns null.
		if (json.has("error")) {
			CloudLog.t(TAG, "[PUSH] Response(" + response + ") failed");
			return null;
		} else if (json.has("data")) {
			JSONObject data = json.getJSONObject("data");
			if (!(data.has("code")) || (data.getInt("code") != 0)) {
				CloudLog.t(TAG, "[PUSH] Response(" + response + ") failed");
				return null;
			}
			if (data.has("websocketUrl")) {
				return data.getString("websocketUrl");
			} else {
				CloudLog.t(TAG, "[PUSH] Response(" + response + ") failed");
				return null;
			}
		}
		CloudLog.t(TAG, "[PUSH] Response(" + response + ") failed");
		return null;
	}

	@Override
	public void run() {
		// Breaks at once if an earlier instance already stored websocketUrl.
		while (this.running) { // tx not stop
			if (websocketUrl != null) {
				break;
			}
			try {
				websocketUrl = requestWebSocketUrl();
			} catch (JSONException e) {
				websocketUrl = null;
			}
			// The wait is skipped once running is false, so a stopped thread leaves the loop
			// without another 60000 ms pause.
			if ((websocketUrl == null) && (this.running)) {
				SleepInterval(60000);
			}
		}
		
		// Rechecks running so no connect is scheduled after the thread has been stopped during the
		// loop.
		if ((websocketUrl != null) && (this.running)) {
			CloudLog.d(TAG, "wsc:" + websocketUrl);
			
			final h config = new h();
			config.a(2048000);
			String url = websocketUrl;
			// The connect call runs on the context's main-looper thread, not on this thread.
			Handler uiHandler = new Handler(this.context.getMainLooper());
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					try {
						PushWebSocketThread.webSocket.a(url, webSocketListener, config);
					} catch (e ex) {
						ex.printStackTrace();
						// Only clears the shared URL for later instances. This thread does not
						// retry and just idles in the loop below.
						websocketUrl = null;
					}
				}
			});
			
			// Keeps the thread alive until running becomes false; the listener does the remaining
			// work.
			while (this.running) {
				SleepInterval(60000);
			}
		}
	}
	
	@Override
	public void Close() {
		super.Close();
		// After the base close, b() is called on the shared webSocket only when its a() returns
		// true. Because the field is static, this affects every instance.
		if ((webSocket != null) && (webSocket.a()))
			webSocket.b();
	}
}
