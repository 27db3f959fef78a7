/*
 * Polls an ad server on a timer and shows one ad as a notification. Settings come from a copied
 * AdConfig. After the start delay, each cycle is skipped when offline. Otherwise, for every type
 * key in the shared TxControlInstance.adCache, it posts a 31002 request with that type's codes and
 * auth headers, and stores the returned results array as text under the key. The first result for
 * the "none" key becomes a PushMessage that is handed to NotificationHelper.
 */
package com.velvalia.hcicloudsdk.api;

import android.content.Context;

import com.velvalia.hcicloudsdk.api.push.utils.TxThread;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.common.utils.HttpPostUtil;
import com.velvalia.hcicloudsdk.common.utils.PlatformUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdPullThread extends TxThread {
    private static String TAG = AdPullThread.class.getSimpleName();

    private Context context = null;

    /**
     * Parsing "" fails, so this starts with all fields null and is filled by copyFrom; the thread
     * then keeps its own copy of the four values.
     */
    private AdConfig config = new AdConfig("");
    public AdPullThread(Context context, AdConfig config) {
        this.context = context;
        this.config.copyFrom(config);
    }

    @Override
    public void run() {
        boolean firstTime = true;
        CloudLog.i(TAG, "first sleep startdelay");
        // Start delay and interval are in minutes: a startDelay of "2" sleeps 2 * 60 * 1000 =
        // 120000 ms before the first request.
        SleepInterval(Integer.parseInt(config.getStartDelay()) * 60 * 1000);
        int interval = Integer.parseInt(config.getInterval());
        while (running) {
            // The first cycle skips this sleep because the start delay was just slept. Every later
            // cycle waits a full interval first, including one that follows an offline skip or a
            // failed message parse.
            if (!firstTime) {
                CloudLog.i(TAG, "sleep interval");
                SleepInterval(interval * 60 * 1000); //interval定义单位是 min
                if (!running) {
                    break;
                }
            }
            firstTime = false;

            //check NetWork State
            if (PlatformUtil.getNetWorkState(context) == 0) {
                CloudLog.t(TAG, "[PULL]NetWork InValid");
                continue;
            }

            //http post广告数据
            JSONObject adObj = null;
            // put on an existing key below replaces only its value, so the key set being walked
            // stays the same.
            for (String key : TxControlInstance.adCache.keySet()) {
                //---------Post------------
                //1.build postData
                int request_type = 0;
                int controls_type = 0;

                // Type codes: none 0/0, asr 1/1, hwr 1/2, ocr 1/3; any other key keeps 0/0, like
                // none.
                if (key.equalsIgnoreCase("none")) {
                    request_type = 0;
                    controls_type = 0;
                } else if (key.equalsIgnoreCase("asr")) {
                    request_type = 1;
                    controls_type = 1;
                } else if (key.equalsIgnoreCase("hwr")) {
                    request_type = 1;
                    controls_type = 2;
                } else if (key.equalsIgnoreCase("ocr")) {
                    request_type = 1;
                    controls_type = 3;
                }

                String url = config.getUrl();
                JSONObject txPostJsonObj = TxControlInstance.buildBaseRequest();
                try {
                    txPostJsonObj.put("cmdid", 31002);
                    JSONObject paramsObj = new JSONObject();
                    paramsObj.put("app_channel", Integer.parseInt(TxControlInstance.settingInfo.getAppChannel()));
                    paramsObj.put("request_type", request_type);
                    paramsObj.put("controls_type", controls_type);
                    txPostJsonObj.put("params", paramsObj);
                } catch (JSONException e) {
                    // A failed build skips only this key; the other keys are still requested.
                    CloudLog.t(TAG, "[PULL]Tx Post Json Obj mk failed");
                    continue;
                }

                CloudLog.t(TAG, "[PULL]Tx Post (URL:" + url + ")");

                Map<String, String> params = TxControlInstance.buildAuthParams();
                String postData = txPostJsonObj.toString();
                CloudLog.t(TAG, "[PULL]Tx PostData (" + postData + ")");
                //---------- 2.Settings Get/Post Data End -----------------------------

                //post to url
                String response = HttpPostUtil.Post(url, postData, params);
                // An empty response, a nonzero code or unparsable JSON each skip this key and keep
                // its previous cache value.
                if (PlatformUtil.isEmpty(response)) {
                    CloudLog.t(TAG, "[PULL] Response(31002) empty");
                    continue;
                }
                CloudLog.t(TAG, "[PULL]Tx Post response(" + response + ")");

                JSONArray adJsonArr = null;
                try {
                    //1.Get Json From Response
                    JSONObject responseJson = new JSONObject(response);
                    JSONObject dataJsObject = responseJson.getJSONObject("data");

                    int code = dataJsObject.getInt("code");
                    if (code != 0) {
                        CloudLog.t(TAG, "[PULL] Response code (" + code + ")");
                        continue;
                    }
                    adJsonArr = dataJsObject.getJSONArray("results");
                } catch (JSONException e) {
                    CloudLog.t(TAG, "[PULL] GetJson From (" + response + ") failed!");
                    continue;
                }

                //2.Set into adCache
                TxControlInstance.adCache.put(key, adJsonArr.toString());
                CloudLog.t(TAG, "[PULL]Tx ad map (key:" + key + ")");
                // Only the first element of the none results is kept; an empty array throws and
                // leaves adObj null, so nothing is shown.
                if (key == "none" && adObj == null) {
                    try {
                        adObj = adJsonArr.getJSONObject(0);
                    } catch (JSONException e) {
                        adObj = null;
                    }
                }
            }

            if (adObj == null) {
                CloudLog.e(TAG, "adObj null");
            } else {
                PushMessage message;
                try {
                    //new TxNotifyMessage from json
                    message = new PushMessage();
                    message.parseJson(adObj);
                } catch (JSONException e) {
                    CloudLog.t(TAG, "[PULL] new TxNotifyMessage failed!");
                    // This skips the notification and goes to the next cycle, which begins with
                    // the interval sleep.
                    continue;
                }

                //3.Show Notification
                NotificationHelper.showNotification(context, message, config.getUrl(), false);
            }
        }
    }
}
