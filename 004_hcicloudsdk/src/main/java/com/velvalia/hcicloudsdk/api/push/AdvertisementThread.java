/*
 * Runs the advertisement polling loop: after a start delay, and then once per interval, it asks
 * the server for advertisements for every key in the shared advertisement map and stores each
 * result array back under its key. Settings are copied in once at construction, so later edits to
 * the caller's settings object do not reach a running thread. When one of the responses gives an
 * advertisement object, it is parsed into a NotifyMessage and posted through NotificationSender as
 * a non-push notification. The loop ends when `running` goes false, which is checked after every
 * sleep.
 */
package com.velvalia.hcicloudsdk.api.push;

import android.content.Context;

import com.velvalia.hcicloudsdk.api.push.utils.TxThread;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.common.utils.HttpPostUtil;
import com.velvalia.hcicloudsdk.common.utils.PlatformUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告线程
 * 主要对广告消息进行统计流程和广告消息推送流程进行处理。
 * 
 */
class AdvertisementThread extends TxThread {
    
    /**类名的TAG**/
	private static String TAG = AdvertisementThread.class.getSimpleName();
	/**上下文对象变量**/
    private Context context = null;
    /**广告配置对象**/
    private AdvertisementSetting setting = new AdvertisementSetting();

    /**
     * 构造方法
     * @param context 上下文
     * @param cfgSetting 配置文件
     */
    public AdvertisementThread(Context context, AdvertisementSetting cfgSetting) {
        // The context is used for the network check and for posting notifications.
        this.context = context;
        // Copies the fields instead of keeping a reference, so the thread keeps the values it was
        // started with.
        setting.copyFrom(cfgSetting);
    }
    
    @Override
    public void run() {
    	
    	CloudLog.i(TAG, "first sleep startdelay");
        // startDelay is in minutes and converted to milliseconds, e.g. "5" gives 5 * 60 * 1000 =
        // 300000 ms. A value that is not an integer makes parseInt throw and ends the thread.
        SleepInterval(Integer.parseInt(setting.getStartDelay()) * 60 * 1000);
        boolean firstRun = true;
        String advertisementResult = null;
        Map<String, String> headerMap = null;

        // Interval is also in minutes and is parsed only once, so a changed setting has no effect
        // until a new thread is created.
        int time = Integer.parseInt(setting.getInterval());
        //检测线程的唤醒状态
        while (running) {
            // The first pass runs right after the start delay, and each later pass sleeps one
            // interval first.
            if (!firstRun) {
            	CloudLog.i(TAG, "sleep interval");
            	//睡眠间隔
                SleepInterval(time * 60 * 1000);
                // Close may have been called during the sleep, so the flag is checked again before
                // any request is sent.
                if (!running) break;
            } else {
            	firstRun = false;
            }
            
            // Reset on each cycle, so a notification is only shown for an advertisement from this
            // cycle's responses.
            JSONObject adObj = null;
            // A network state of 0 is treated as no connection, and the whole cycle is skipped.
            if(PlatformUtil.getNetWorkState(context) != 0) {
            	// Keys come from TxControlInstance: "none" is added by its constructor, and "asr",
            	// "hwr" and "ocr" are added the first time the UI asks for them.
            	Iterator iter = TxControlInstance.mAdvertisementMap.entrySet().iterator();
            	while (iter.hasNext()) {
            		Map.Entry entry = (Map.Entry) iter.next();
            		String key = (String) entry.getKey();
            		int app_channel;
            		int request_type = 0;
            		int control_type = 0;
            		// Maps the key to request and control types: none gives 0/0, asr 1/1, hwr 1/2
            		// and ocr 1/3. Any other key keeps the 0/0 defaults.
            		if(key.equalsIgnoreCase("none")) {
            			request_type = 0;
            			control_type = 0;
            		}
            		else if(key.equalsIgnoreCase("asr")) {
            			request_type = 1;
            			control_type = 1;
            		}
            		else if(key.equalsIgnoreCase("hwr")) {
            			request_type = 1;
            			control_type = 2;
            		}
            		else if(key.equalsIgnoreCase("ocr")) {
            			request_type = 1;
            			control_type = 3;
            		}

                    String urlString = setting.getUrl();
                    // Starts from the shared envelope (version, tid, eid, timestamp), then adds
                    // this request's cmdid and params.
                    JSONObject requestJson = TxControlInstance.GetTxPostJsonObj();
                    JSONObject params = null;
                    try {
                    	requestJson.put("cmdid", TxControlInstance.TX_REQUEST_ADVERTISEMENT_CMDID);
						params = new JSONObject();
						app_channel = Integer.parseInt(TxControlInstance.mAccount.getAppChannel());
						params.put("app_channel", app_channel);
						params.put("request_type", request_type);
						params.put("controls_type", control_type);
						requestJson.put("params", params);
					} catch (JSONException e) {
						CloudLog.t(TAG, "[PULL]Tx Post Json Obj mk failed");
						// A failure only skips this key. The loop goes on to the next key.
						continue;
					}
                    CloudLog.t(TAG, "[PULL]Tx Post (URL:" + urlString + ")");

                    headerMap = TxControlInstance.GetTxHeader();

                    String postData = requestJson.toString();
                    CloudLog.t(TAG, "[PULL]Tx PostData (" + postData + ")");
                    // The header gets a fresh nonce and session key for each request.
                    advertisementResult = HttpPostUtil.Post(urlString,postData,headerMap);

                    // An empty reply leaves the cached value for this key as it was.
                    if(PlatformUtil.isEmpty(advertisementResult)) {
                    	CloudLog.t(TAG,"[PULL] Response(" + TxControlInstance.TX_REQUEST_ADVERTISEMENT_CMDID +") empty");
                    	continue;
                    }
                    CloudLog.t(TAG, "[PULL]Tx Post response(" + advertisementResult + ")");
                    JSONArray resultArray = null;
                    JSONObject jsonData = null;
                    try {
                    	int code = -1;
                    	JSONObject jsonObject = new JSONObject(advertisementResult);
                    	jsonData = jsonObject.getJSONObject("data");
                    	code = jsonData.getInt("code");
                    	// A non-zero code from the server means the cached value is not
                    	// overwritten.
                    	if(code != 0) {
                    		CloudLog.t(TAG,"[PULL] Response code (" + code + ")");
                        	continue;
                    	}
                    	resultArray = jsonData.getJSONArray("results");
                    } catch (JSONException e) {
                    	CloudLog.t(TAG,"[PULL] GetJson From (" + advertisementResult + ") failed!");
                    	continue;
                    }
                    // This replaces the value of a key that already exists, which is not a
                    // structural change to the HashMap, so the running iterator stays valid.
                    TxControlInstance.mAdvertisementMap.put(key, resultArray.toString());
                    CloudLog.t(TAG,"[PULL]Tx ad map (key:" + key + ")");
                    
                    if(key == "none" && adObj == null) {
                    	try {
							adObj =  resultArray.getJSONObject(0);
						} catch (JSONException e) {
							adObj = null;
						}
                    }
            	}
            	
            	// If no advertisement was found this cycle, nothing is shown, and the next cycle
            	// sleeps first.
            	if(adObj == null) {
            		CloudLog.e(TAG,"adObj null");
            		continue;
            	}
            	NotifyMessage notifyMessage = null;
				try {
					notifyMessage = new NotifyMessage();
					notifyMessage.parse(adObj);
				} catch (JSONException e) {
					CloudLog.t(TAG,"[PULL] new TxNotifyMessage failed!");
					continue;
				}
                // Passing false sends the click through the advertisement click-statistics path,
                // which posts to the same URL used for fetching.
                NotificationSender.showNotification(context, notifyMessage, setting.getUrl(), false);

            } else {
            	CloudLog.t(TAG,"[PULL]NetWork InValid");
            }
        }
    }
}
