/*
 * Builds and posts a system notification from a NotifyMessage. The large icon comes from a Base64
 * image or a bundled asset. The click target is built from triggerType: 1 opens a URL, 2 launches
 * an app or falls back to its scheme, and any other value gives no target. When broadcast mode is
 * on, the click goes to TxNotificationBroadcastReceiver with the target intent plus either the
 * push id or the advertisement click-statistics request. Otherwise the target activity is opened
 * directly. A static counter gives each notification its own id, so new ones do not replace
 * earlier ones.
 */
package com.velvalia.hcicloudsdk.api.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.velvalia.hcicloudsdk.api.push.utils.NotificationCompat;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notification发送器
 * 功能主要分为两部分，首先处理跳转的intent配置进行处理。主要分为三种情况None，URL，APP形态。
 * 其次，对broadcast进行配置，使发送的Notification 默认使用broadcast模式来进行跳转。
 *
 */
class NotificationSender {
	/**
	 * 类名的TAG
	 */
	private static String TAG = NotificationSender.class.getSimpleName();
	/**
	 * 根据 id 进行发送通知
	 */
	private static int notificationId = 0;

	/**
	 * 发送通知
	 * @param context 上下文对象
	 * @param notifyMessage 消息内容
	 * @param urlString 点击统计请求的Url
	 * @param fromPush 是否是推送消息（非广告消息）
	 */
	public static void showNotification(Context context,
			NotifyMessage notifyMessage, String urlString, boolean fromPush) {
		String title = notifyMessage.getTitle();
		String content = notifyMessage.getContent();
		String image = notifyMessage.getImage();
		int triggerType = notifyMessage.getTriggerType();
		String url = notifyMessage.getUrl();
		String scheme = notifyMessage.getScheme();
		String pkg = notifyMessage.getPackageName();
		String entry = notifyMessage.getEntry();
		// May stay null if the asset cannot be opened or decoded, and the notification is then
		// built without a large icon.
		Bitmap logoBitmap = null;

		
		//图片为空时使用assets中的默认大图标，否则解码BASE64图片
		if (TextUtils.isEmpty(image)) {
			InputStream is = null;
			try {
				is = context.getAssets().open(
						"com_velvalia_hcicloudsdk/notification_large_icon.png");
				logoBitmap = BitmapFactory.decodeStream(is);

			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Base64.decode throws IllegalArgumentException on malformed input. decodeByteArray
			// returns null for bytes that are not an image.
			byte[] imageBytes = Base64.decode(image, Base64.DEFAULT);
			logoBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
		}

		//配置通知的基本信息（文本信息和图片信息）
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(android.R.drawable.ic_menu_info_details)
				.setLargeIcon(logoBitmap)
				.setContentTitle(title)
				.setContentText(content)
				.setAutoCancel(true);
		
		//通过系统服务创建管理器对象
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		//默认没有跳转，所以intent对象为空
		Intent activityIntent = null;
		//uri的跳转
		if (triggerType == 1) {
			//得到意图对象
			activityIntent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK is needed because the activity is started from outside any activity, either
			// from the receiver or from the pending intent.
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// Used for triggerType 1: the message URL is opened with the ACTION_VIEW handler.
			Uri uri = Uri.parse(url);
			//对意图对象配置uri属性
			activityIntent.setData(uri);
			
		} //app的跳转。 
		else if (triggerType == 2) {
			//得到意图对象
			activityIntent = new Intent(Intent.ACTION_MAIN);
			// triggerType 2: launch an installed app by package and entry class, or open the
			// scheme URI if the package is missing.
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			//通过包名，获得packageInfo的包相关配置对象。
			PackageInfo packageInfo = null;
			try {
				// getPackageInfo throws NameNotFoundException when the package is not installed,
				// which is turned into null here.
				packageInfo = context.getPackageManager().getPackageInfo(pkg, 0);
			} catch (PackageManager.NameNotFoundException e) {
				packageInfo = null;
			}
			//如果没有该APP，那么进行uri的跳转。
			if (packageInfo == null) {
				// If the app is missing and there is no scheme, the method returns before anything
				// is posted.
				if(TextUtils.isEmpty(scheme)) {
					return;					
				} else {
					Uri uri = Uri.parse(scheme);
					activityIntent.setData(uri);
				}
			} else { 			//设置默认跳转目录和指定包路径
				// An explicit component of package plus entry class, with the launcher category,
				// starts the app's given activity.
				activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn=new ComponentName(pkg, entry);
			    activityIntent.setComponent(cn);
			}
		}
		
		// In broadcast mode the request code is notificationId, so each notification has its own
		// PendingIntent and its extras are not replaced by later ones. FLAG_ONE_SHOT makes each
		// one fire only once.
		PendingIntent pendingIntent;
		if (TxControlInstance.isUseBroadcast()) {
			/**
			 *  1. 创建Intent for BrocastReceiver
			 *  TxNotificationBroadcastReceiver中会处理该类型的广播信息，
			 *  并通过intent.getParcelableExtra("HciNotifyClickItent")获得意图对象。
			 *  进行跳转的处理。
			 */
			Intent contentIntent = new Intent(
					TxNotificationBroadcastReceiver.HCICLOUD_NOTIFY_CLICK_ACTION);
			// Limits delivery of the click broadcast to receivers in this app's own package.
			contentIntent.setPackage(context.getPackageName());
			// 2. 将notification被点击时进行跳转的activity信息 传递过去
			contentIntent.putExtra("HciNotifyClickItent", activityIntent);

			// The receiver uses this flag to pick the push path or the advertisement path.
			contentIntent.putExtra("hci_notify_from_push", fromPush);
			if (fromPush) {
				// A push click only needs the message id, which the receiver hands to the push
				// socket thread.
				contentIntent.putExtra("hci_notify_push_id", notifyMessage.getId());
			} else {
				// 3. 附注点击统计信息（在BrocastReceiver中处理）
				//点击统计请求的url
				contentIntent.putExtra("hci_notify_url", urlString);
				//获取协议头，并进行修改和填充
				JSONObject jsonObject = TxControlInstance.GetTxPostJsonObj();
				// Builds the click-statistics body ahead of time, with cmdid 31003, the app
				// channel and the advertisement id, so the receiver can post it without the
				// account object.
				int app_channel;
				JSONObject params  = null;
				try {
					app_channel = Integer.parseInt(TxControlInstance.mAccount.getAppChannel());
					params = new JSONObject();
					jsonObject.put("cmdid", TxControlInstance.TX_ADVERTISEMENT_CLICK_CMDID);
					params.put("app_channel", app_channel);
					params.put("ad_id", notifyMessage.getId());
					jsonObject.put("params", params);
				} catch (JSONException e) {
		
				}
				// If a put failed, the body is sent with only the fields added before the failure.
				contentIntent.putExtra("hci_notify_post_data", jsonObject.toString());
				//从账号管理器中获取到appkey
				String appKey = TxControlInstance.mAccount.getAppKey();
				//从账号管理器中获取到开发者key
				String developerKey = TxControlInstance.mAccount.getDeveloperKey();
				//后续步骤通过开发者key和appkey进行sessionKey的生成。
				contentIntent.putExtra("hci_notify_header_appkey", appKey);
				// The raw keys are sent instead of a session key, so the receiver can build a new
				// nonce and MD5 session key at click time.
				contentIntent.putExtra("hci_notify_header_devkey", developerKey);
			}

			//创建PendingIntent对象，点击后由TxNotificationBroadcastReceiver接收并处理
			pendingIntent = PendingIntent.getBroadcast(context, notificationId,
					contentIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			
		} else {
			// Falls back to an empty Intent when no target was built, because getActivity needs an
			// intent.
			pendingIntent = PendingIntent.getActivity(context, 0, activityIntent != null ? activityIntent : new Intent(),
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		// Guards against a null PendingIntent, in which case the notification is not posted.
		if(pendingIntent == null) {
			CloudLog.e(TAG, "PendingIntent has no activity");
			return;
		}
		builder.setContentIntent(pendingIntent);
		// The current id is used and then incremented, so the next notification gets a new slot
		// instead of updating this one.
		notificationManager.notify(notificationId, builder.build());
		notificationId++;
	}
}
