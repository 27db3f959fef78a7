/*
 * Starts and stops the SDK's background ad and push work and holds the state shared with it. The
 * constructor marks the SDK initialized, seeds the ad cache with "none" and starts a control
 * thread. That thread polls for account info every 60 seconds until it is available, stores it in
 * settingInfo, then starts AdPullThread and PushWebSocketThread with configs parsed from it. The
 * static builders read settingInfo under its lock, so no request mixes values from two updates.
 */
package com.velvalia.hcicloudsdk.api;

import android.content.Context;

import com.velvalia.hcicloudsdk.api.push.utils.TxThread;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.common.utils.Md5Util;
import com.velvalia.hcicloudsdk.common.utils.PlatformUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class TxControlInstance {
    private static String TAG = TxControlInstance.class.getSimpleName();

    //账号信息，由 TxGlobalControlThread 获取到有效信息后更新
    public static final TxAccountResult settingInfo = new TxAccountResult();
    private Context context = null;

    private TxGlobalControlThread globalControlThread = null;
    private AdPullThread adPullThread = null;
    private PushWebSocketThread pushThread = null;

    /**
     * Maps each ad type to the JSON text of its latest results, or null until fetched;
     * AdPullThread requests every key present.
     */
    public static Map<String, String> adCache = new HashMap<String, String>();

    private static boolean initialized = false;
    public static boolean isInitialized() {
        return initialized;
    }

    public static String getAdCache(String type) {
        // Only asr, hwr and ocr are served. The first call for a type registers it with null, so
        // the pull thread fetches it on its next cycle. Later calls return the stored text, or
        // null if nothing has arrived yet.
        if(!"asr".equals(type) && !"hwr".equals(type) && !"ocr".equals(type)) {
            return null;
        }

        if(adCache.containsKey(type)) {
            return adCache.get(type);
        } else {
            adCache.put(type, null);
            return null;
        }
    }

    public static Map<String, String> buildAuthParams() {
        Map<String, String> params = null;
        //Auth param
        synchronized (TxControlInstance.settingInfo) {
            params = new HashMap<String, String>();
            params.put("appKey", TxControlInstance.settingInfo.getAppKey());

            // A fresh nonce is made on each call, and sessionKey is the MD5 of the nonce followed
            // by the developer key, so these headers only match as a set.
            String nonceStr = PlatformUtil.randomString();
            params.put("nonceStr", nonceStr);
            params.put("sessionKey", Md5Util.MD5(nonceStr + TxControlInstance.settingInfo.getDeveloperKey()));
        }

        return params;
    }

    public static JSONObject buildBaseRequest() {
        JSONObject jsonObject = null;
        synchronized (TxControlInstance.settingInfo) {
            jsonObject = new JSONObject();
            try {
                jsonObject.put("apiVersion", "V1.0");
                jsonObject.put("txid", TxControlInstance.settingInfo.getTid());
                jsonObject.put("eid", TxControlInstance.settingInfo.getEid());
                jsonObject.put("timestamp", System.currentTimeMillis());
                jsonObject.put("token", "");
                jsonObject.put("oamid", 0);
            } catch(JSONException e) {
                CloudLog.t(TAG, "Tx Post Json Obj mk failed");
                // On a JSON failure the caller gets null rather than a partly filled object.
                return null;
            }
        }
        return jsonObject;
    }

    public TxControlInstance(Context context) {
        this.context = context;
        // Setting this switches NotificationHelper to the broadcast click route.
        initialized = true;
        adCache.put("none", null); //初始化
        globalControlThread = new TxGlobalControlThread();
        globalControlThread.start();
    }

    //停止各线程（HciCloudSys.hciRelease 调用）
    public void Close() {
        globalControlThread.Close();
        try {
            // After the join, the control thread can no longer create the ad and push threads, so
            // the null checks below see their final state.
            globalControlThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
        if (adPullThread != null) {
            adPullThread.Close();
        }
        if (pushThread != null) {
            pushThread.Close();
        }
    }

    public class TxGlobalControlThread extends TxThread {
        private final String TAG = TxGlobalControlThread.class.getSimpleName();
        @Override
        public void run() {
            while(running) {
                //loop check for accountresult
                TxAccountResult newInfo  = new TxAccountResult();
                HciCloudSys.hciGetTxAccount(newInfo);
                if(newInfo.isAvailable()) {
                    synchronized(TxControlInstance.settingInfo) {
                        TxControlInstance.settingInfo.UpdateAccountResult(newInfo);
                    }
                    break;
                }
                SleepInterval(60000); //60 sec
            }
            // The loop ends either on valid account info or when stopped; a stop returns here, so
            // no worker threads start after Close.
            if (!running) {
                return;
            }

            CloudLog.t(TAG, "[TX]TxSettingThread run");
            PushConfig pushConfig = new PushConfig(TxControlInstance.settingInfo.getPushJson());
            AdConfig adConfig = new AdConfig(TxControlInstance.settingInfo.getAdvertisementJson());

            //start adPull thread
            adPullThread = new AdPullThread(context, adConfig);
            adPullThread.start();

            //start push thread
            pushThread = new PushWebSocketThread(context, pushConfig);
            pushThread.start();
        }
    }
}
