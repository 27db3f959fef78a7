/*
 * Handles notification clicks sent by NotificationSender in broadcast mode. It first starts the
 * target activity carried in the intent, if any. For a push message it hands the id to
 * PushWebSocketThread. For an advertisement it builds a new signed header and posts the prepared
 * click-statistics body on a background thread, using goAsync so the broadcast stays alive until
 * the request finishes.
 */
package com.velvalia.hcicloudsdk.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvalia.hcicloudsdk.api.PushWebSocketThread;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.common.utils.HttpPostUtil;
import com.velvalia.hcicloudsdk.common.utils.Md5Util;
import com.velvalia.hcicloudsdk.common.utils.PlatformUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 广播接收器
 * 用于对通知的统计机制，当用户点击通知时，通过该广播接收器，对后台进行统计信息发送
 * 
 */

public class TxNotificationBroadcastReceiver extends BroadcastReceiver {
	/**
	 * 类名的TAG
	 */
	public static final String TAG = TxNotificationBroadcastReceiver.class.getSimpleName();
	/**
	 * notification被点击的广播 Action
	 */
	public static final String HCICLOUD_NOTIFY_CLICK_ACTION = "HciCloudNotifyClick";

	@Override
	public void onReceive(Context context, Intent intent) {
		CloudLog.t(TAG, "onRecevie");
		// getAction() is called without a null check, so this receiver expects intents that carry
		// an action.
		if (intent.getAction().equals(HCICLOUD_NOTIFY_CLICK_ACTION)) {
			CloudLog.t(TAG, "HCICLOUD_NOTIFY_CLICK_ACTION");

			// 通过intent获得notification被点击时进行跳转的activity信息
			Intent notifyClickIntent = intent
					.getParcelableExtra("HciNotifyClickItent");

			// 跳转
            if (notifyClickIntent != null)
            {
            	// There is no target when the notification had no triggerType jump, and only the
            	// statistics step runs.
            	context.startActivity(notifyClickIntent);
            }

			boolean hciNotifyFromPush = intent.getBooleanExtra(
					"hci_notify_from_push", false);
			// Push clicks are reported through the push socket thread and skip the HTTP statistics
			// request.
			if (hciNotifyFromPush) {
				String pushId = intent.getStringExtra("hci_notify_push_id");
				PushWebSocketThread.postMessage(pushId);
				return;
			}

			// 创建新的统计信息请求
			final Map<String, String> headerMap = new HashMap<String, String>();

			// 统计信息统一请求APPKEY/本地生成的sessionKey
			headerMap.put("appKey", intent.getStringExtra("hci_notify_header_appkey"));
			// A fresh nonce is made for each click, so the session key MD5(nonce + developerKey)
			// matches the scheme used in GetTxHeader.
			String nonceStr = PlatformUtil.randomString();
			headerMap.put("nonceStr", nonceStr);				
			headerMap.put("sessionKey", Md5Util.MD5(nonceStr + intent.getStringExtra("hci_notify_header_devkey")));
			
			// 指定urlString
			final String urlString = intent.getStringExtra("hci_notify_url");
			CloudLog.t(TAG, "Notifaction Url:" + urlString);
			
			final String postDataString = intent.getStringExtra("hci_notify_post_data");
			CloudLog.t(TAG, "Notifaction Url:" + postDataString);
			
			// 请求（不在主线程上）
			final PendingResult pendingResult = goAsync();
			// The blocking HTTP call cannot run in onReceive. goAsync keeps the broadcast pending
			// until finish() is called after the post, so finish must be reached on every path.
			new Thread() {
				@Override
				public void run() {
					// The response is only logged. A failed post is not retried.
					String response = HttpPostUtil.Post(urlString, postDataString, headerMap);
					CloudLog.t(TAG, "Notifaction Click:" + response);
					pendingResult.finish();
				}
			}.start();
		}
	}
}
