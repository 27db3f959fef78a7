/*
 * Builds and posts one Android notification from a PushMessage, for both ads and push messages. It
 * picks a large icon and builds a click target from the message's action type. Once
 * TxControlInstance is initialized, the click is wrapped as a broadcast to
 * TxNotificationBroadcastReceiver with report data; otherwise it opens the activity directly. A
 * static counter gives each posted notification its own id.
 */
package com.velvalia.hcicloudsdk.api;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.velvalia.hcicloudsdk.api.push.TxNotificationBroadcastReceiver;
import com.velvalia.hcicloudsdk.api.push.utils.NotificationCompat;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

class NotificationHelper {
    private static String TAG = NotificationHelper.class.getSimpleName();
    /**
     * Serves as both the notification id and the broadcast request code. It is incremented only
     * after a notification is posted, so a new one neither replaces the last nor shares its
     * PendingIntent.
     */
    private static int notificationId = 0;

    public static void showNotification(Context context, PushMessage message, String url, boolean isPush) {
        String title = message.getTitle();

        String body = message.getContent();
        String largeIcon = message.getLargeIcon();
        int actionType = message.getActionType();
        String normalUrl = message.getUrl();
        String packageUrl = message.getPackageUrl();

        String packageName = message.getPackageName();
        String className = message.getClassName();

        //1.build all appropriate params
        Bitmap largeImageBitmap = null;
        // With no icon in the message, the bundled asset is used; if the asset can't be opened,
        // the bitmap stays null.
        if (TextUtils.isEmpty(largeIcon)) {
            //largeIcon Empty
            try {
                AssetManager assetManager = context.getAssets();
                InputStream inputStream = assetManager.open("com_velvalia_hcicloudsdk/notification_large_icon.png");
                largeImageBitmap = BitmapFactory.decodeStream(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            //largeIcon NotEmpty: Base64 编码的图片数据
            byte[] data = Base64.decode(largeIcon, Base64.DEFAULT);
            // BitmapFactory returns null for bytes it cannot decode, which also leaves the large
            // icon null.
            largeImageBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

        }

        //2.build notify
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(android.R.drawable.ic_menu_info_details)
                .setLargeIcon(largeImageBitmap)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true);

        //3，pendingIntent
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent activityIntent = null;
        // Action types: 1 opens normalUrl in a viewer, 2 launches an app, and 0 or any other value
        // leaves activityIntent null.
        if (actionType == 0) {
            //do nothing
        } else if (actionType == 1) {
            activityIntent = new Intent(Intent.ACTION_VIEW);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            activityIntent.setData(Uri.parse(normalUrl));
        } else if (actionType == 2) {

            activityIntent = new Intent(Intent.ACTION_MAIN);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            PackageInfo pkgInfo = null;
            // getPackageInfo throws when the package is not installed; that case is turned into a
            // null check below.
            try {
                pkgInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                pkgInfo = null;
            }

            // If the app is missing, packageUrl becomes the intent data, and with no packageUrl
            // the method returns without showing anything. If the app is installed, the intent
            // targets packageName/className directly.
            if (pkgInfo == null) {
                //not installed we jump url
                if (TextUtils.isEmpty(packageUrl))
                    return;
                activityIntent.setData(Uri.parse(packageUrl));

            } else {
                activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName cn = new ComponentName(packageName, className);
                activityIntent.setComponent(cn);
            }
        }

        PendingIntent pendingIntent = null;
        if (TxControlInstance.isInitialized()) {
            //点击通知时发送广播，由接收方处理跳转及上报
            Intent innerIntent = new Intent(TxNotificationBroadcastReceiver.HCICLOUD_NOTIFY_CLICK_ACTION);
            innerIntent.setPackage(context.getPackageName());
            // The target travels as an extra, so for action type 0 a null intent is passed along.
            innerIntent.putExtra("HciNotifyClickItent", activityIntent);
            innerIntent.putExtra("hci_notify_from_push", isPush);
            if (isPush) {
                //push notify popup
                innerIntent.putExtra("hci_notify_push_id", message.getId());
            } else {
                //Ad notify popup
                innerIntent.putExtra("hci_notify_url", url);
                //send post
                JSONObject txPostJsonObj = TxControlInstance.buildBaseRequest();
                try {
                    int channel = Integer.parseInt(TxControlInstance.settingInfo.getAppChannel());
                    JSONObject params = new JSONObject();
                    txPostJsonObj.put("cmdid", 31003);

                    params.put("app_channel", channel);
                    params.put("ad_id", message.getId());
                    txPostJsonObj.put("params", params);
                } catch  (JSONException e) {
                    //do nothing
                }

                String postData = txPostJsonObj.toString();
                String appkey = TxControlInstance.settingInfo.getAppKey();
                String devkey = TxControlInstance.settingInfo.getDeveloperKey();
                innerIntent.putExtra("hci_notify_post_data", postData);
                innerIntent.putExtra("hci_notify_header_appkey", appkey);
                innerIntent.putExtra("hci_notify_header_devkey", devkey);
            }
            // FLAG_ONE_SHOT lets each broadcast fire once, and request code notificationId keeps
            // it apart from intents of earlier notifications.
            pendingIntent = PendingIntent.getBroadcast(context, notificationId, innerIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // Request code 0 is shared by every notification here, so with FLAG_UPDATE_CURRENT a
            // matching earlier PendingIntent gets its extras replaced. An empty Intent is used
            // when there is no target.
            pendingIntent = PendingIntent.getActivity(context, 0, activityIntent != null ? activityIntent : new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if (pendingIntent == null) {
            CloudLog.e(TAG, "PendingIntent has no activity");
            return;
        }
        builder.setContentIntent(pendingIntent);
        notificationManager.notify(notificationId, builder.build());
        notificationId++;
    }
}
