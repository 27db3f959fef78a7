/*
 * Holds the control-center settings: a global switch, a refresh interval and the last update time,
 * plus the upload, advertisement and push sections. The same JSON layout, data.code plus
 * data.config with global, upload, advertisement and push, is read from the local file or the
 * server by parseJson and written back by saveToFile. loadFromFile must run before saveToFile,
 * because it records the file path that saveToFile writes to. isValid decides whether the cached
 * file can be used without a server fetch.
 */
package com.velvalia.hcicloudsdk.api.push;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.common.utils.HttpPostUtil;
import com.velvalia.hcicloudsdk.common.utils.PlatformUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * com.velvalia.hcicloudsdk.api.push.TxSetting
 * 控制中心配置参数设置类
 * 主要记录 控制中心的开关 更新间隔 最新更新时间 文件路径等基本信息，并记录三个模块配置信息。
 * 
 */
class TxSetting {
	/**类名TAG**/
	private static String TAG = TxSetting.class.getSimpleName();
	/**基本配置开关**/
	private String switchState = null;
	/**基本配置更新间隔**/
	private String interval = null;
	/**最后更新时间**/
	private long lastUpdateTime = 0;
	/**配置文件路径**/
	private String filePath = null;
	/**上传功能配置**/
	public UploadSetting upload = null;
	/**广告功能配置**/
	public AdvertisementSetting advertisement = null;
	/**推送功能配置**/
	public PushSetting push = null;
    /**
     * 判断是否有效，根据开关和更新间隔，以及最后更新时间进行比较后得到。
     * @return 配置是否有效
     */
	public final boolean isValid() {
    	// Call only after a successful parse, because interval is parsed here and a null or
    	// non-numeric value throws.
    	long timeNow = System.currentTimeMillis();
    	//基本配置的更新间隔，单位小时
    	int basicInterval = Integer.parseInt(interval);
    	// 基本配置对象没有初始化的过程为无效配置，开关为关闭的情况时为无效配置，配置的解析时间已经大于基本配置快照更新时间的间隔为无效配置。
		if(switchState == null || switchState.equalsIgnoreCase("1") == false || (timeNow - lastUpdateTime) > (basicInterval * 60L * 60 * 1000) || upload == null || advertisement == null) {
			// Invalid if the switch is not "1", if the age exceeds the interval in hours, or if
			// the upload or advertisement section is missing. For example, interval "24" allows 24
			// * 3600000 = 86400000 ms. Push is not checked.
			return false;
		}
		//否则为有效配置
    	return true;
    }
    
    /**
     * 加载配置文件对象。根据addr 的filePath文件路径实现实现文件读入，解析内容信息，进行setting的实例化。
     * @param addr 路径
     * @return 文件是否读取成功
     */
	public final boolean loadFromFile(String addr) {	
		// The path is recorded before reading, so saveToFile has a target even when the file does
		// not exist yet.
		filePath = addr;
		String fileLoadResult = null;
		try {
			//通过路径创建文件
			File file = new File(filePath);  
			//进行文件读取
			FileInputStream fin = new FileInputStream(file);  
			//获取文件长度
			int length = fin.available();    
			// available() on a file stream gives its remaining byte count, and the whole file is
			// read with a single read call.
			byte[] buffer = new byte[length];    
			fin.read(buffer);       
			//交给该类的变量。
			fileLoadResult = EncodingUtils.getString(buffer, "UTF-8");   
			fin.close();   
		} catch (FileNotFoundException e) {
			CloudLog.t(TAG, "[SETTING] settingfile(" + filePath + ") not exist!");
			return false;
		}  catch(IOException e)  {  
			CloudLog.t(TAG, "[SETTING] settingfile(" + filePath + ") read error!");
			return false;
		} 
		//基于fileLoadResult解析构建该类其他变量。
		return parseJson(fileLoadResult);
	}
	
	/**
	 * 从url中获取控制中心的数据。并根据获取的数据进行解析和准备控制中心的配置参数。
	 * @param url 请求的路径
	 * @return 请求响应的数据是否合法
	 */
	public final boolean loadFromUrl(String url) {
		// An empty or null URL fails at once, without a request, so the control thread keeps
		// retrying.
		if(PlatformUtil.isEmpty(url)) {
			CloudLog.t(TAG, "[SETTING] settingUrl null or empty!");
			return false;
		}
		//获取请求的协议体
		JSONObject requestJson = TxControlInstance.GetTxPostJsonObj();
		try {
			//请求的cmdid和参数配置
			requestJson.put("cmdid", TxControlInstance.TX_GET_APP_SETTING_CMDID);
			// This command takes no parameters, so params is an empty string rather than an
			// object.
			requestJson.put("params", "");
		} catch (JSONException e) {
			CloudLog.t(TAG, "[SETTING] TX POST JSON ERROR!");
			return false;
		}
		//获取控制中心请求的头域
		Map<String, String> headerMap = TxControlInstance.GetTxHeader();
		// Http请求
		String result = HttpPostUtil.Post(url, requestJson.toString(),headerMap);
		if (PlatformUtil.isEmpty(result)) {
			CloudLog.t(TAG, "[SETTING] Response("+TxControlInstance.TX_GET_APP_SETTING_CMDID+") empty");
			return false;
		}
		
		// 记录更新时间的时间点
		lastUpdateTime = System.currentTimeMillis();
		//基于获取的响应数据进行json解析和构建该类。
		return parseJson(result);
	}
	
	/**
	 * 基于获取的响应数据进行json解析和构建该类。
	 * 响应的结果和文件的存储结果是相同的配置的格式，所以认为是相同的解析方式。
	 * @param jsonString 配置数据
	 * @return 解析构建是否成功
	 */
	private boolean parseJson(String jsonString) {
		JSONObject jsonObject = null;
		try {
			// Also handles a file that is empty or not JSON; false is returned so the caller
			// fetches from the server.
			jsonObject = new JSONObject(jsonString);
		} catch (JSONException e) {
			CloudLog.t(TAG, "[SETTING] GetJson From (" + jsonString + ") failed!");
			return false;
		}
		try {
			//对数据的code状态进行判定
			JSONObject jsonData = jsonObject.getJSONObject("data");			
			// Any code other than 0 rejects the whole setting.
			int code = jsonData.getInt("code");
			if(code != 0) {
				CloudLog.t(TAG, "[SETTING] Response code (" + code + ")");
				return false;
			}
			//对配置文件进行解析。
			JSONObject jsonConfig = jsonData.getJSONObject("config");
			JSONObject jsonGlobal = jsonConfig.getJSONObject("global");
			switchState = jsonGlobal.getString("switch");
			interval = jsonGlobal.getString("interval");
			// optLong keeps the current value when the field is missing. A file written by
			// saveToFile always has it.
			lastUpdateTime = jsonGlobal.optLong("lastUpdateTime", lastUpdateTime);
			
			JSONObject jsonUpload = jsonConfig.getJSONObject("upload");
			upload = new UploadSetting();
			upload.setCorpusSwitch(jsonUpload.getString("corpusSwitch"));
			upload.setCrashSwitch(jsonUpload.getString("crashSwitch"));
			upload.setDauSwitch(jsonUpload.getString("dauSwitch"));
			upload.setInterval(jsonUpload.getString("interval"));
			upload.setDailyMaxSize(jsonUpload.getString("dailyMaxSize"));
			//这个是看作预留，支持单单回传currentsize的size大小
			if(jsonUpload.has("currentSize")) {
				// currentSize is static in UploadSetting, so parsing resets the shared counter, to
				// 0 when the field is missing.
				UploadSetting.setCurrentSize(jsonUpload.getInt("currentSize"));
			} else {
				UploadSetting.setCurrentSize(0);
			}
			
			
			// All four sections are required. A missing key throws JSONException and returns
			// false, and any fields set before the failure keep their new values.
			JSONObject jsonAdvertisement= jsonConfig.getJSONObject("advertisement");
			advertisement = new AdvertisementSetting();
			advertisement.setSwitchState(jsonAdvertisement.getString("switch"));
			advertisement.setInterval(jsonAdvertisement.getString("interval"));
			advertisement.setStartDelay(jsonAdvertisement.getString("startDelay"));
			advertisement.setUrl(jsonAdvertisement.getString("url"));
    		
	    	JSONObject jsonPush = jsonConfig.getJSONObject("push");
	    	push = new PushSetting();
	    	push.setSwitchState(jsonPush.getString("switch"));
	    	push.setUrl(jsonPush.getString("url"));

			CloudLog.t(TAG, "[SETTING] Response (" + jsonString + ")");
		} catch (JSONException e) {
			CloudLog.t(TAG, "[SETTING] Response (" + jsonString + ") Get Setting Failed");
			return false;
		}
		return true;
	}
	
	/**
	 * 保存配置进行文件的存储。存储到filePath中。
	 * @return 存储是否成功
	 */
	public final boolean saveToFile() {
		// Writes the same data.code/data.config layout that parseJson reads, with code 0, so the
		// saved file passes the code check when it is loaded again.
		JSONObject jsonSetting = new JSONObject();
		try {
			JSONObject jsonGlobal = new JSONObject();
			jsonGlobal.put("switch", switchState);
			jsonGlobal.put("interval", interval);
			jsonGlobal.put("lastUpdateTime", lastUpdateTime);
			
			JSONObject jsonUpload = new JSONObject();
			jsonUpload.put("corpusSwitch", upload.getCorpusSwitch());
			jsonUpload.put("dauSwitch", upload.getDauSwitch());
			jsonUpload.put("crashSwitch", upload.getCrashSwitch());
			jsonUpload.put("interval", upload.getInterval());
			jsonUpload.put("dailyMaxSize", upload.getDailyMaxSize());
			jsonUpload.put("currentSize", UploadSetting.getCurrentSize());
			
			JSONObject jsonAdvertisement = new JSONObject();
			jsonAdvertisement.put("switch", advertisement.getSwitchState());
			jsonAdvertisement.put("interval", advertisement.getInterval());
			jsonAdvertisement.put("startDelay", advertisement.getStartDelay());
			jsonAdvertisement.put("url", advertisement.getUrl());
			
			JSONObject jsonPush = new JSONObject();
			jsonPush.put("switch", push.getSwitchState());
			jsonPush.put("url", push.getUrl());
			
			JSONObject config = new JSONObject();
			config.put("global", jsonGlobal);
			config.put("push", jsonPush);
			config.put("upload", jsonUpload);
			config.put("advertisement", jsonAdvertisement);
			
			JSONObject data = new JSONObject();
			data.put("config", config);
			data.put("code", 0);
			
			jsonSetting.put("data", data);
			
		} catch (JSONException e) {
			CloudLog.t(TAG, "[SETTING] Make json setting failed!");
			return false;
		} catch (NullPointerException e) {
			CloudLog.t(TAG, "[SETTING] Make json setting failed!");
			return false;
		}
		
		try {
			//文件写入流程
			File file = new File(filePath);
			// FileOutputStream replaces any existing file content.
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(jsonSetting.toString().getBytes());  
			fos.close(); 
		} catch (FileNotFoundException e) {
			CloudLog.t(TAG, "[SETTING] settingfile(" + filePath + ") open error!");
			return false;
		} catch (IOException e) {
			CloudLog.t(TAG, "[SETTING] settingfile(" + filePath + ") write error!");
			return false;
		}
		return true;
	}

}
