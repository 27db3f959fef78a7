/*
 * Coordinates the background modules from shared static state: the account, the loaded settings
 * and the advertisement result cache. The constructor stores the account, turns on broadcast click
 * handling, seeds the cache with "none" and starts TxGlobalControlThread. That thread loads the
 * settings from a file, or from the server until it succeeds, saves them and then starts the
 * upload, advertisement and push threads as the settings allow. GetTxHeader and GetTxPostJsonObj
 * read the account under its lock, the same lock Update writes under, so worker threads see a
 * consistent account. Close stops whichever threads were created.
 */
package com.velvalia.hcicloudsdk.api.push;

import android.content.Context;

import com.velvalia.hcicloudsdk.api.TxAccountResult;
import com.velvalia.hcicloudsdk.api.push.utils.TxThread;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.common.utils.Md5Util;
import com.velvalia.hcicloudsdk.common.utils.PlatformUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * com.velvalia.hcicloudsdk.api.push.TxControlInstance
 * 控制管理器
 * 含有四个模块
 * 1、Upload 上传模块，主要执行上传功能
 * 2、Push   推送模块，主要用于获取消息后的处理，涉及点击，点击后的跳转，以及对点击统计消息的发送
 * 3、Advertisement 广告模块，主要执用于启动广告模块，获得消息后点击跳转和点击统计消息的发送
 * 4、TxGlobalControlThread 主要对以上三个模块进行初始化的参数准备和启动
 * <p>
 * mAccount 帐号模块，所有模块共有的参考参数，该模块会在初始化时传入，在更新时进行修改。
 * mAdvertisementMap 广告消息池
 *
 */
public class TxControlInstance {
	/**
	 * 类名的TAG
	 */
	public static final String TAG = TxControlInstance.class.getSimpleName();
	/**
	 *  广告请求的 命令id
	 */
	public static final int TX_REQUEST_ADVERTISEMENT_CMDID = 31002;
	/**
	 *  广告点击统计的命令id
	 */
	public static final int TX_ADVERTISEMENT_CLICK_CMDID = 31003;
	/**
	 * 获取应用设置的命令ID
	 */
	public static final int TX_GET_APP_SETTING_CMDID = 5041;
	/**
	 * 检查消息推送权限的命令ID
	 */
	public static final int TX_PUSH_CHECK_AUTH_CMDID = 9001;
	/**
	 * 消息推送点击消息的命令ID
	 */
	public static final int TX_PUSH_CLICK_CMDID = 9002;
	/**
	 * 消息推送到达消息的命令ID
	 */
	public static final int TX_PUSH_MESSAGE_CMDID = 9051;
	/**
	 *  获取消息wss信息的命令id
	 */
	public static final int TX_PUSH_GET_WSC_CMDID = 9504;
	/**
	 * 控制中心帐号信息
	 * 帐号信息，每个模块初始化时都会传过来的信息（如果更新了，每个模块要进行update更新。）
	 */
	public static final TxAccountResult mAccount = new TxAccountResult();
	/**
	 * 控制中心配置信息
	 * 全局的控制配置信息，每个模块会拿这些值来初始化和启动的基本信息
	 */
	public static TxSetting mTxSetting = new TxSetting();
	/**
	 * 广告消息缓存MAP
	 * key-统计类型：
	 * none,asr,ocr,hwr
	 */
	public static Map<String, String> mAdvertisementMap = new HashMap<String, String>();
	/**
    * 控制是否使用广播来处理notify的点击。
    * 构造控制中心时会将该值改为true。
    * 默认值为false
    */
   private static boolean useBroadcast = false;
   
	/**
	 * 上下文对象变量
	 */
	private Context context = null;
	/**
	 * 全局控制线程
	 */
	private TxGlobalControlThread controlThread = null;
	/**
    * 上传文件线程
    */
   private UploadThread uploadThread = null;
   /**
    * 广告回执线程
    */
   private AdvertisementThread advertisementThread = null;
   /**
    * 消息回执线程
    */
   private PushThread pushThread = null;

	
	/**
	 * 控制是否使用广播来处理notify的点击。
	 * @return 是否使用广播
	 */
	public static boolean isUseBroadcast() {
		// Read by NotificationSender to choose between the receiver path and opening the activity
		// directly.
		return useBroadcast;
	}

	/**
	 * 控制是否使用广播来处理notify的点击。
	 * @param useBroadcast 是否使用广播
	 */
	public static void setUseBroadcast(boolean useBroadcast) {
		// Static and process-wide, so the setting affects every notification sent afterwards.
		TxControlInstance.useBroadcast = useBroadcast;
	}
	
	/**
	 * 构造方法
	 * 初始化和启动控制中心。
	 * @param context 上下文
	 * @param txResult 帐号结果
	 */
	public TxControlInstance(Context context, TxAccountResult txResult) {
		// The context is kept for the control thread's settings file path and network checks, and
		// is passed on to the worker threads.
		this.context = context;
		//传入的参数信息进行mAccount的修改
		synchronized (mAccount) {
			// Locked with the same monitor as the header and envelope builders, so they never read
			// a half-updated account.
			mAccount.UpdateAccountResult(txResult);
		}
		// Set before any thread starts, so every notification from this instance uses the
		// broadcast click path.
		setUseBroadcast(true);
		
		//广告消息集合MAP初始化，并添加默认广告（ 无什么作用，只是标识默认是这个空的集合）。
		mAdvertisementMap.put("none", null);
		
		//全局配置线程初始化和启动
		controlThread = new TxGlobalControlThread();
		// The worker thread fields are set from inside this thread only after its settings are
		// loaded.
		controlThread.start();
	}
	
	/**
	 * 更新整个控制中心帐号信息。
	 * @param txResult 帐号结果
	 */
	public void Update(TxAccountResult txResult) {
		// Only the shared account is replaced. Running threads pick up the new values on their
		// next header or envelope build.
		synchronized (mAccount) {
            mAccount.UpdateAccountResult(txResult);
        }
	}
	
	/**
	 * 关闭方法，对线程的关闭。
	 */
	public void Close() {
		// Each field may be null: workers are created only after settings load, and only when
		// their section allows it.
		if(controlThread != null) {
			controlThread.Close();
		}
		if(uploadThread != null) {
			uploadThread.Close();
		}
		if(advertisementThread != null) {
			advertisementThread.Close();
		}
		if(pushThread != null) {
			pushThread.Close();
		}
	}
	
	/**
	 * 获取广告消息，通过类型获取
	 * @param name 类型（ASR、HWR、OCR）
	 * @return 广告消息
	 */
	public String GetUiAdvertisementString(String name) {
		// The comparison is case-sensitive, so only the lower-case names are accepted. Any other
		// name returns null without touching the map.
		if(!"asr".equals(name) && !"hwr".equals(name) && !"ocr".equals(name)) {
			return null;
		}
		// Returns the cached result array as a JSON string, or null before the first successful
		// fetch for this key.
		if(mAdvertisementMap.containsKey(name)) {
			return mAdvertisementMap.get(name);
		} else {
			// Registers the key, so the advertisement thread starts requesting it on its next
			// cycle.
			mAdvertisementMap.put(name, null);
			return null;
		}
	}
	
	/**
	 * 获取控制中心HTTP请求的头部信息
	 * @return 头部消息
	 */
	public static Map<String, String> GetTxHeader() {
		// Each call makes a new nonce, and sessionKey = MD5(nonce + developerKey), so the server
		// can check the key without it being sent.
		Map<String, String> headers = null;
		synchronized(mAccount) {
			headers = new HashMap<String, String>();
			headers.put("appKey",mAccount.getAppKey());
			String nonceString = PlatformUtil.randomString();
			headers.put("nonceStr", nonceString);
			headers.put("sessionKey", Md5Util.MD5(nonceString+mAccount.getDeveloperKey()));
		}	
		return headers;
	}
	
	/**
	 * 获取控制中心请求的消息协议体。
	 * @return 协议体的json串
	 */
	public static JSONObject GetTxPostJsonObj() {
		JSONObject jsonObject = null;
		synchronized(mAccount) {
			jsonObject = new JSONObject();
			try {
				// Common envelope fields. Callers add cmdid and params themselves.
				jsonObject.put("apiVersion", "V1.0");
				jsonObject.put("txid", mAccount.getTid());
				jsonObject.put("eid", mAccount.getEid());
				jsonObject.put("timestamp", System.currentTimeMillis());
				jsonObject.put("token", "");
				jsonObject.put("oamid", 0);
			} catch (JSONException e) {
				CloudLog.t(TAG, "Tx Post Json Obj mk failed");
				// Returns null on failure, which callers then use as the request body.
				return null;
			}
		}
		return jsonObject;
	}
	
    /**
     * 全局控制线程
     * 主要对配置获取，和配置比较，以及三大模块的初始化，配置，启动进行处理。并且对配置中心的传入配置的结果进行判断的处理。
     * 
     */
	public class TxGlobalControlThread extends TxThread {
		/**
		 * 类名的TAG
		 */
		private final String TAG = TxGlobalControlThread.class.getSimpleName();

		@Override
		public void run() {
			// Becomes true once valid settings are taken from the file or the server.
			boolean settingLoaded = false;
			CloudLog.t(TAG, "[TX]TxSettingThread run");
			//通过getFilesDir获得files文件夹路径，然后创建自定义的HCI_ANDROID_SETTING文件的绝对路径（相对于files文件夹）
			String settingFile = context.getFilesDir().getAbsolutePath() + "/" + "HCI_ANDROID_SETTING";
			CloudLog.t(TAG, "[TX]TxSetting.loadFromFile");
			//文件加载成功且配置有效时，无需再从集控获取
			if (mTxSetting.loadFromFile(settingFile) && mTxSetting.isValid()) {
				settingLoaded = true;
			}
			
			//配置文件为非有效的情况
			if(settingLoaded == false) {
				//本线程是否在运行状态，以及网络连接正常情况。（不正常时睡眠60s后再进行循环判断）
				while((running) && (PlatformUtil.getNetWorkState(context) == 0)) {
					// Waits in 60-second steps until there is a network or Close is called.
					CloudLog.t(TAG,"[TX]NetWork invalibale");
					SleepInterval(60 * 1000);
				}
				CloudLog.t(TAG,"[TX]TxSetting.loadFromUrl");
				//调用loadFromUrl方法得到集控的设置信息。
				settingLoaded = mTxSetting.loadFromUrl(mAccount.getTxSettingUrl());
				//本线程是否在运行状态，以及获取集控结果为false的情况。（不正常时睡眠60s后再进行network判断。在进行循环判断）
				while((running) && (!settingLoaded)) {
					// Failed fetches are retried every 60 seconds, and the network is checked
					// before each new attempt.
					SleepInterval(60 * 1000);
					if(PlatformUtil.getNetWorkState(context) == 0) {
						CloudLog.t(TAG,"[TX]NetWork invalibale");
						continue;
					}
					CloudLog.t(TAG,"[TX]TxSetting.loadFromUrl");
					//再次请求集控配置，如果不成功睡眠后再循环
					settingLoaded = mTxSetting.loadFromUrl(mAccount.getTxSettingUrl());
				}
			}
			//本线程处于运行状态
			if(running) {
				//把配置进行文件保存。保存在filePath中。
				mTxSetting.saveToFile();
				
				//判定Upload是否为空，不为空，表示upload模块开启
				if(mTxSetting.upload != null) {
					// This block only runs while still running; the settings are saved first, so
					// the next start can skip the fetch while isValid holds. An upload section
					// without a switch field still starts the upload thread.
					CloudLog.t(TAG, "[TX]UploadThread start");
					//创建uploadThread的线程对象，参数为集控的配置信息中的上传信息。
					uploadThread = new UploadThread(context,mTxSetting.upload);
					//启动uploadThread这个线程。
					uploadThread.start();
				}
				//判定Advertisement是否为空，且switchState的开启状态，这两个条件有一个不满足，广告消息模块都不会开启
				if(mTxSetting.advertisement != null && mTxSetting.advertisement.getSwitchState().equalsIgnoreCase("1")) {
					// The advertisement thread starts only if the advertisement switch is exactly
					// "1", ignoring case.
					CloudLog.t(TAG, "[TX]AdvertisementThread start");
					//创建advertisementThread的线程对象，参数为集控的配置信息中的广告信息。
					advertisementThread = new AdvertisementThread(context,mTxSetting.advertisement);
					//启动advertisementThread这个线程。
					advertisementThread.start();
				}
				//判定Push是否为空，且switchState的开启状态，这两个条件有一个不满足，消息推送模块都不会开启
				if(mTxSetting.push != null && mTxSetting.push.getSwitchState().equalsIgnoreCase("1")) {
					// Push has the same "1" switch rule as advertisement.
					CloudLog.t(TAG, "[TX]PushThread start");
					//创建pushThread的线程对象，参数为集控的配置信息中的消息推送信息。
					pushThread = new PushThread(context,mTxSetting.push);	
					//启动pushThread这个线程。
					pushThread.start();
                }
			}
		}
	}
}
