/*
 * Runs a push-message client. start validates the account, selects a server by address type,
 * builds auth parameters and asks PushCheckHandler for a connection, whose outcome goes to
 * ConnectCallback. After the socket opens, the listener sends an auth message and marks the link
 * ready on a 9001 reply with code 0. It stores each 9051 push in pushList for PushDispatchThread,
 * which turns due pushes into a system notification or a bottom banner run on a single-thread
 * executor. Closes and failures go through reConnect, which doubles a delay up to a cap and calls
 * start again. release sets released and stopped so that listener callbacks, loops and pending
 * reconnects end.
 */
package com.velvalia.hcicloudsdk.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import com.velvalia.hcicloudsdk.api.TxAccountResult;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.common.utils.Md5Util;
import com.velvalia.hcicloudsdk.notification.BaseResponse.ErrorDetail;
import com.velvalia.hcicloudsdk.notification.PushMessageResponse.DateList;
import com.velvalia.hcicloudsdk.notification.PushMessageResponse.PushInfo;
import com.velvalia.hcicloudsdk.notification.PushMessageResponse.TimeInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vendor.websocket.client.core.SocketConnection;
import vendor.websocket.client.core.SocketListener;

public class SimplePushClient {
	static final String TAG = "TxSimplePush";
	
	/**
	 * WS_OPEN is set when the socket opens and WS_READY after a successful auth reply;
	 * ConnectCallback sets WS_CLOSED before each connect.
	 */
	enum WsState {
		WS_OPEN,
		WS_READY, 
		WS_CLOSED;
	}
	
	private String serverUrl;

	/**
	 * The first reConnect doubles this value before sleeping, so the first wait is 2000 ms.
	 */
	private static long DEFAULT_RECONNECT_DELAY = 1000; // 一秒
	/**
	 * The wait runs 2000, 4000 and so on up to 256000 ms on the eighth call, and then stays at
	 * 256000.
	 */
	static long MAX_RECONNECT_DELAY = 256000;
	
	volatile boolean connected = false;
	/**
	 * This field is written by listener and reconnect threads. It is reset to the default after
	 * each successful auth.
	 */
	volatile long reconnectDelay = DEFAULT_RECONNECT_DELAY;
	
	
	/**
	 * Holds appKey, nonceStr and sessionKey, built in start and read by buildAuthMessage and
	 * PushCheckHandler.
	 */
	private Map<String, String> authParams;
	TxAccountResult account;
	
	Context context;
	
	static String overlayPermission = "android.permission.SYSTEM_ALERT_WINDOW";

	/** 表示是否已经销毁 */
	volatile boolean released = false;

	SocketConnection websocket;
	
	WsState wsState;

	/**
	 * 为true时，发送消息线程与推送分发线程退出循环。
	 */
	boolean stopped;
	
	/**
	 * The send thread waits on this object, and the auth handler notifies it. It is recreated in
	 * each onSuccess and set to null when the send thread exits.
	 */
	Object sendLock;
	
	ArrayList<String> sendMsgList;
	
	Thread sendThread;
	
	Thread dispatchThread;
	
	/**
	 * Guarded by the SimplePushClient.class lock, which both onTextMessage and PushDispatchThread
	 * take.
	 */
	List<DateCache> pushList;
	
	/**
	 * Set by BottomBannerThread and cleared by removeBannerView.
	 */
	View bannerView;
	
	/**
	 * A single worker means banner tasks run one at a time, in submission order.
	 */
	ExecutorService executor;

	SocketListener wsListener = new SocketListener() {
		@Override
		public final void onClose(int code, String reason) {
			super.onClose(code, reason);
			CloudLog.i(TAG, "onClose, code = " + code + ", reason = " + reason);
			if (released) {
				CloudLog.i(TAG, "isReleased: " + released);
				return;
			}
			// reConnect sleeps for up to 256 s, so it runs on its own thread rather than blocking
			// the listener callback.
			new Thread() {
				@Override
				public void run() {
					reConnect();
				}
			}.start();

		}

		@Override
		public final void onOpen() {
			super.onOpen();
			CloudLog.i(TAG, "onOpen()");
			if (released) {
				CloudLog.i(TAG, "isReleased: " + released);
				return;
			}
			connected = true;
			wsState = WsState.WS_OPEN;
			// 连接上后，立刻发送授权消息
			if (websocket != null) {
				// The auth message goes out directly instead of through sendMsgList, because that
				// queue is only drained in WS_READY, which this auth reply is what grants.
				String authStr = buildAuthMessage(account);
				websocket.sendText(authStr);
			} else {
				CloudLog.i(TAG, "error: websocket is null!");
			}

		}

		@Override
		public final void onTextMessage(String data) {
			super.onTextMessage(data);
			CloudLog.i(TAG, "onTextMessage()");
			if (released) {
				CloudLog.i(TAG, "isReleased: " + released);
				return;
			}
			
			try {
				JSONObject jo = new JSONObject(data);
				CloudLog.i(TAG, jo.toString());
				int cmdid = jo.getInt("cmdid");
				switch (cmdid) {
				case 9001: { // 授权消息
					AuthResponse result = (AuthResponse)parseResponse(data, AuthResponse.class);
					// An error block is only logged; the data block is still checked, so a reply
					// carrying both can still succeed.
					if (result.getError() != null) {
						int code = result.getError().getCode();
						String message = result.getError().getMessage();
						CloudLog.e(TAG, "code = " + code + ", " + message);
					}
					if (result.getData() != null) {
						int code = result.getData().getCode();
						if (code == 0) { // 授权成功
							wsState = WsState.WS_READY;
							synchronized (sendLock) {
								// Wakes SendMsgRunnable, which is waiting on this lock, so that
								// queued messages are sent.
								sendLock.notifyAll();
							}
							reconnectDelay = DEFAULT_RECONNECT_DELAY;
						} else {
							CloudLog.e(TAG, "获取授权失败！code = " + code);
						}
					}
					break;
				}
				case 9051: { // 推送消息
					PushMessageResponse response = (PushMessageResponse)parseResponse(data, PushMessageResponse.class);
					synchronized (SimplePushClient.class) {
						// Only the item is stored here; PushDispatchThread later shows it when a
						// date entry in the DateCache is past due.
						pushList.add(new DateCache(data, response));
					}
					break;
				}
				default:
					CloudLog.w(TAG, "未处理的cmdid = " + cmdid);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	};

	/**
	 * Returns without effect when appKey is null or empty, or when the address type is not one of
	 * the listed values. Each call makes a fresh nonce and session key, creates a new executor and
	 * starts a new server check. reConnect calls this method, so every retry goes through the same
	 * path.
	 */
	public final void start(final Context context, TxAccountResult account) {
		String appKey = account.getAppKey();
		if (appKey == null || appKey.length() == 0) {
			return;
		}
		String serverAddressType = account.getServerAddressType();
		if ("test_45".equals(serverAddressType)) {
			serverUrl = "http://203.0.113.45:18000";
		} else if ("test_52".equals(serverAddressType)) {
			serverUrl = "http://203.0.113.52:18000";
		} else if ("test_201".equals(serverAddressType)) {
			serverUrl = "http://10.0.1.201:18000/";
		} else if ("test_250".equals(serverAddressType)) {
			serverUrl = "http://10.0.1.250:18000";
		} else if ("test_251".equals(serverAddressType)) {
			serverUrl = "http://10.0.1.251:18000";
		} else if ("producation".equals(serverAddressType)) {
			serverUrl = "http://server.example:18000/";
		} else {
			// An unknown type ends start here, so no check runs and no reconnect is scheduled from
			// this path.
			CloudLog.e(TAG, "Unknown serverAddressType: " + serverAddressType);
			return;
		}
		
		// Cleared so that start can be used again after release.
		released = false;
		
		this.context = context;
		this.account = account;
		generateAuthParams(account.getAppKey(), account.getDeveloperKey());
		
		bannerView = null;
		executor = Executors.newSingleThreadExecutor();
		PushCheckHandler handler = new PushCheckHandler(context, serverUrl, account, authParams, new ConnectCallback(this));
		handler.check();
	}

	/**
	 * The flags are set first so that listener callbacks, the two worker loops and any sleeping
	 * reConnect stop. Then the banner is removed, the executor is shut down and an open socket is
	 * disconnected.
	 */
	public final void release() {
		released = true;
		stopped = true;
		removeBannerView();
		
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
		
		if (websocket != null) {
			if (websocket.isConnected()) {
				websocket.disconnect();
			}
			websocket = null;
		}
	}
	
	/**
	 * eid and createAppChannel must parse as integers. Any exception, including a missing
	 * authParams entry, is printed and makes this method return null.
	 */
	private String buildAuthMessage(TxAccountResult account) {
		try {
			String appKey = authParams.get("appKey").toString();
			String nonceStr = authParams.get("nonceStr").toString();
			String sessionKey = authParams.get("sessionKey").toString();
			AuthMessageBuilder builder = new AuthMessageBuilder();
			builder.setAppKey(appKey);
			builder.setNonceStr(nonceStr);
			builder.setSessionKey(sessionKey);
			builder.setExtra("");
			int eid = Integer.parseInt(account.getEid());
			builder.setEid(eid);
			int programid = Integer.parseInt(account.getCreateAppChannel());
			builder.setProgramId(programid);
			
			return builder.build();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * Does nothing when no banner is shown. If removeView throws, the exception is printed and
	 * bannerView keeps its value.
	 */
	final void removeBannerView() {
		if (bannerView != null) {
			try {
				WindowManager wm = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				wm.removeView(bannerView);
				bannerView = null;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps reply JSON by hand into AuthResponse, PushMessageResponse or CheckResponse; any other
	 * class gives null. Keys that are absent leave their fields unset, and a missing error or data
	 * block leaves it null. apiVersion, cmdid, timestamp and nested message or code values are
	 * read but not stored, so a wrong type there still throws JSONException.
	 */
	public static Object parseResponse(String data, Class<?> clazz) 
			throws JSONException, InstantiationException, IllegalAccessException {
		if (clazz.equals(AuthResponse.class)) {
			JSONObject jo = new JSONObject(data);
			AuthResponse response = new AuthResponse();
			
			// 错误详情项
			ErrorDetail ed = null;
			if (jo.has("error")) {
				JSONObject errObject = jo.getJSONObject("error");
				// ErrorDetail is an inner class of the response base, so it is created through the
				// response instance.
				ed = response.new ErrorDetail();
				if (errObject.has("code")) {
					int code = errObject.getInt("code");
					ed.setCode(code);
				}
				if (errObject.has("message")) {
					String msg = errObject.getString("message");
					ed.setMessage(msg);
				}
			}
			response.setError(ed);
			
			// 返回结果数据项
			AuthResponse.ResultData rd = null;
			if (jo.has("data")) {
				rd = response. new ResultData();
				JSONObject dataJo = jo.getJSONObject("data");
				if (dataJo.has("code")) {
					int code = dataJo.getInt("code");
					rd.setCode(code);
				}
				if (dataJo.has("message")) {
					String message = dataJo.getString("message");
				}
			}	
			response.setData(rd);
			
			if (jo.has("apiVersion")) {
				String apiVersion = jo.getString("apiVersion");
			}
			if (jo.has("cmdid")) {
				int cmdid = jo.getInt("cmdid");
			}
			if (jo.has("timestamp")) {
				long timestamp = jo.getLong("timestamp");
			}
			return response;
		} else if (clazz.equals(PushMessageResponse.class)) {
			JSONObject jo = new JSONObject(data);
			PushMessageResponse response = new PushMessageResponse();
			
			// 错误详情项
			ErrorDetail ed = null;
			if (jo.has("error")) {
				JSONObject errObject = jo.getJSONObject("error");
				ed = response.new ErrorDetail();
				if (errObject.has("code")) {
					int code = errObject.getInt("code");
					ed.setCode(code);
				}
				if (errObject.has("message")) {
					String msg = errObject.getString("message");
					ed.setMessage(msg);
				}
			}
			response.setError(ed);
			
			// 返回结果数据项, 推送类型 + 目标配置
			PushMessageResponse.ResultData rd = null;
			if (jo.has("data")) {
				rd = new PushMessageResponse.ResultData();
				JSONObject dataJo = jo.getJSONObject("data");
				
				// 推送类型
				if (dataJo.has("displayData")) {
					TimeInfo ti = new TimeInfo();
					JSONObject timeJo = dataJo.getJSONObject("displayData");
					if (timeJo.has("pushId")) {
						String pushId = timeJo.getString("pushId");
						ti.setPushId(pushId);
					}
					// 基本数据 - 标题、标识、链接、文案
					if (timeJo.has("info")) {
						PushInfo info = new PushInfo();
						JSONObject infoJo = timeJo.getJSONObject("info");
						if (infoJo.has("title")) {
							String title = infoJo.getString("title");
							info.setTitle(title);
						}
						if (infoJo.has("stream")) {
							String stream = infoJo.getString("stream");
							info.setStream(stream);
						}
						if (infoJo.has("jumpType")) {
							int jumpType = infoJo.getInt("jumpType");
							info.setJumpType(jumpType);
						}
						if (infoJo.has("url")) {
							String url = infoJo.getString("url");
							info.setUrl(url);
						}
						if (infoJo.has("packageName")) {
							String packageName = infoJo.getString("packageName");
							info.setPackageName(packageName);
						}
						if (infoJo.has("className")) {
							String className = infoJo.getString("className");
							info.setClassName(className);
						}
						if (infoJo.has("message")) {
							String message = infoJo.getString("message");
							info.setMessage(message);
						}
						ti.setInfo(info);
					}
					// 策略配置 - 显示类型、显示时间、关闭条件
					if (timeJo.has("strategy")) {
						// Within strategy, displayType and displayTimeList are required. If either
						// is missing, getInt or getJSONArray throws and the whole push is dropped.
						DateList dl = DateList.class.newInstance();
						JSONObject strategyJo = timeJo.getJSONObject("strategy");
						int displayType = strategyJo.getInt("displayType");
						dl.setDisplayType(displayType);
						ArrayList<String> list = new ArrayList<String>();
						JSONArray jsonArray = strategyJo.getJSONArray("displayTimeList");
						for (int i = 0; i < jsonArray.length(); i++) {
							list.add(jsonArray.getString(i));
						}
						dl.setDisplayTimeList(list);
						if (strategyJo.has("closeCondition")) {
							int closeCondition = strategyJo.getInt("closeCondition");
							dl.setCloseCondition(closeCondition);
						}
						ti.setStrategy(dl);
					}
					rd.setTimeInfo(ti);
				}
				// 目标配置
				if(dataJo.has("targeList")) {
					ArrayList<PushMessageResponse.TargetItem> targetList = new ArrayList<PushMessageResponse.TargetItem>();
					JSONArray jsonArray = dataJo.getJSONArray("targeList");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject targetJo = jsonArray.getJSONObject(i);
						// newInstance needs an accessible no-argument constructor; otherwise it
						// throws the checked exceptions this method declares.
						PushMessageResponse.TargetItem item = PushMessageResponse.TargetItem.class.newInstance();
						if(targetJo.has("appChannel")) {
							item.setAppChannel(targetJo.getInt("appChannel"));
						}
						if (targetJo.has("txid")) {
							item.setTxid(targetJo.getInt("txid"));
						}
						if (targetJo.has("appId")) {
							item.setAppId(targetJo.getInt("appId"));
						}
						if (targetJo.has("eid")) {
							item.setEid(targetJo.getInt("eid"));
						}
						targetList.add(item);
					}
					rd.setTargetList(targetList);
				}	
			}
			response.setData(rd);
			
			if (jo.has("apiVersion")) {
				String apiVersion = jo.getString("apiVersion");
			}
			if (jo.has("cmdid")) {
				int cmdid = jo.getInt("cmdid");
			}
			if (jo.has("timestamp")) {
				long timestamp = jo.getLong("timestamp");
			}
			return response;
		} else if (clazz.equals(CheckResponse.class)) {
			JSONObject jo = new JSONObject(data);
			CheckResponse response = new CheckResponse();
			
			// 错误详情项
			ErrorDetail ed = null;
			if (jo.has("error")) {
				JSONObject errObject = jo.getJSONObject("error");
				ed = response.new ErrorDetail();
				if (errObject.has("code")) {
					int code = errObject.getInt("code");
					ed.setCode(code);
				}
				if (errObject.has("message")) {
					String msg = errObject.getString("message");
					ed.setMessage(msg);
				}
			}
			response.setError(ed);
			
			// 返回结果数据项
			CheckResponse.ResultData rd = null;
			if (jo.has("data")) {
				rd = response. new ResultData();
				JSONObject dataJo = jo.getJSONObject("data");
				if (dataJo.has("code")) {
					int code = dataJo.getInt("code");
				}
				if (dataJo.has("message")) {
					String message = dataJo.getString("message");
				}
				if (dataJo.has("websocketUrl")) {
					String websocketUrl = dataJo.getString("websocketUrl");
					rd.setWebsocketUrl(websocketUrl);
				}
			}	
			response.setData(rd);
			
			if (jo.has("apiVersion")) {
				String apiVersion = jo.getString("apiVersion");
			}
			if (jo.has("cmdid")) {
				int cmdid = jo.getInt("cmdid");
			}
			if (jo.has("timestamp")) {
				long timestamp = jo.getLong("timestamp");
			}
			return response;
		}
		return null;
	}
	
	/**
	 * sessionKey is the MD5 of the nonce followed by the developer key, so every call, including
	 * each retry through start, yields a new pair.
	 */
	private void generateAuthParams(String appKey, String developerKey) {
		authParams = new HashMap<String, String>();
		authParams.put("appKey", appKey + "");
		
		String nonceStr = Md5Util.md5Timestamp();
		String sessionKey = Md5Util.MD5(nonceStr + developerKey);
		CloudLog.i(TAG, "appKey =" + appKey);
		CloudLog.i(TAG, "nonceStr =" + nonceStr);
		
		authParams.put("nonceStr", nonceStr);
		authParams.put("sessionKey", sessionKey);
	}
	
	/**
	 * Runs and sleeps on the caller's thread. It doubles reconnectDelay first, so a fresh client
	 * waits 2 s, then 4 s and so on. If interrupted, it returns without retrying. A release during
	 * the sleep also stops the retry.
	 */
	void reConnect() {
		CloudLog.i(TAG, "reConnect");
		connected = false;
		// 重连间隔逐次翻倍，直到上限
		if (reconnectDelay >= MAX_RECONNECT_DELAY) {
			reconnectDelay = MAX_RECONNECT_DELAY;
		} else {
			reconnectDelay <<= 1;
		}
		try {
			Thread.sleep(reconnectDelay);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
		if (released) {
			return;
		}
		start(context, account);
	}
	
	/**
	 * Builds a system notification from a push. The large icon comes from the decoded stream, or
	 * from a bundled asset when the stream is empty. jumpType 0 uses an empty intent, 1 views the
	 * URL and returns when the URL is empty, and 2 launches the given component. Any other
	 * jumpType shows nothing.
	 */
	void notifyMessage(PushMessageResponse.ResultData data) {
		CloudLog.d(TAG, "notifyMessage");
		
		
		
		TimeInfo timeInfo = data.getTimeInfo();
		String pushId = timeInfo.getPushId();
		PushInfo pushInfo = data.getTimeInfo().getInfo();
		String title = pushInfo.getTitle();
		String message = pushInfo.getMessage();
		String stream = pushInfo.getStream();
		int jumpType = pushInfo.getJumpType();
		String url = pushInfo.getUrl();
		String packageName = pushInfo.getPackageName();
		String className = pushInfo.getClassName();
		
		Bitmap bitmap = null;
		if (TextUtils.isEmpty(stream)) {
			try {
				bitmap = BitmapFactory.decodeStream(context.getAssets().open("com_velvalia_hcicloudsdk/notification_large_icon.png"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			byte[] imageBytes = Base64.decode(stream, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
		}
		
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.notification.icon = android.R.drawable.ic_menu_info_details;
		builder.largeIcon = bitmap;
        builder.contentTitle = title;
        builder.contentText = message;
        builder.setAutoCancel(true);
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = null;
        
        if (jumpType == 0) {
        	intent = new Intent();
        } else if (jumpType == 1) {
            if (TextUtils.isEmpty(url)) {
                // 不处理（必须输入链接）
                return;
            }
            intent = new Intent(Intent.ACTION_VIEW);
           	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
           	intent.setData(Uri.parse(url));
        } else if (jumpType == 2) {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            
            CloudLog.v(TAG, "packageName = " + packageName + ", className = " + className);
            ComponentName componentName = new ComponentName(packageName, className);
            intent.setComponent(componentName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        } else {
        	CloudLog.e(TAG, "未定义的urlType = " + jumpType);
        	return;
        }
        
        // Request code 0 is reused, and FLAG_UPDATE_CURRENT makes an existing matching
        // PendingIntent take this intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if(pendingIntent != null) {
            builder.contentIntent = pendingIntent;
        } else {
        	CloudLog.e(TAG, "PendingIntent has no activity");
        	return;
        }
        
        // A fixed id means each new notification replaces the previous one from this client.
        int notificationId = 0;
        
        manager.notify(notificationId, NotificationCompat.impl.build(builder));
	}
	
	/**
	 * Returns silently unless the package holds SYSTEM_ALERT_WINDOW. The thread object is passed
	 * to the executor as a Runnable, so its run executes on the executor's worker thread rather
	 * than on a thread of its own.
	 */
	void showBottomBanner(PushMessageResponse.ResultData resourceData) {
		CloudLog.d(TAG, "showBottomBanner");
		
		boolean permissionAvailable = PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(overlayPermission, context.getPackageName());
		if (!permissionAvailable) {
			CloudLog.d(TAG, "没有权限：" + overlayPermission);
			return;
		}
		
		BottomBannerThread thread = new BottomBannerThread(this, resourceData);
		executor.execute(thread);
	}

}
