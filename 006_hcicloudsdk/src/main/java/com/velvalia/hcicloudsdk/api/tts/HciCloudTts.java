/*
 * Text-to-speech binding that leaves all real work to native code. When the class loads, a static
 * block loads the native libraries, either from explicit paths given by HciLibPath or by library
 * name. The native methods then follow an init, session start, synth, session stop, release
 * sequence, and each returns 0 on success. hciTtsSessionStart fills a caller-made Session, which
 * is then passed to hciTtsSynth and hciTtsSessionStop, while synthesis results come back through
 * the ITtsSynthCallback.
 */
package com.velvalia.hcicloudsdk.api.tts;

import com.velvalia.hcicloudsdk.api.HciLibPath;
import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.tts.ITtsSynthCallback;

/**
 * All members are static, so callers use the class without creating an instance.
 */
public class HciCloudTts {
	/** 能力在本地配置文件中的歌手名称 */
	public static final String TTS_CAP_PROP_SPEAKER = "speaker";
	/** 能力在本地配置文件中的性别 */
	public static final String TTS_CAP_PROP_GENDER = "gender";
	/** 能力在本地配置文件中的语言 */
	public static final String TTS_CAP_PROP_LANG = "lang";
	/** 能力在本地配置文件中的领域 */
	public static final String TTS_CAP_PROP_DOMAIN = "domain";

	// 数字处理策略, 自动决定合成成"数字"还是"电报"方式
	public static final String HCI_TTS_DIGIT_MODE_AUTO_NUMBER = "auto_number";
	// 数字处理策略, 自动决定合成成"电报"还是"数字"方式
	public static final String HCI_TTS_DIGIT_MODE_AUTO_TELEGRAM = "auto_telegram";
	// 数字处理策略, 只使用"电报"模式
	public static final String HCI_TTS_DIGIT_MODE_TELEGRAM = "telegram";
	// 数字处理策略, 只使用"数字"模式
	public static final String HCI_TTS_DIGIT_MODE_NUMBER = "number";

	// 标点处理模式：关闭
	public static final String HCI_TTS_PUNC_MODE_OFF = "off";
	// 标点处理模式：开启
	public static final String HCI_TTS_PUNC_MODE_ON = "on";
	// 标点处理模式：关闭（off_rtn）
	public static final String HCI_TTS_PUNC_MODE_OFF_RTN = "off_rtn";
	// 标点处理模式：开启（on_rtn）
	public static final String HCI_TTS_PUNC_MODE_ON_RTN = "on_rtn";

	// 中英文模式, 自动决定中英文
	public static final String HCI_TTS_ENG_MODE_AUTO = "auto";
	// 中英文模式，拼读
	public static final String HCI_TTS_ENG_MODE_LETTER = "letter";
	// 中英文模式, 自动合成英语
	public static final String HCI_TTS_ENG_MODE_ENGLISH = "english";

	// 发音风格, 清晰
	public static final String HCI_TTS_VOICE_STYLE_CLEAR = "clear";
	// 发音风格, 正常
	public static final String HCI_TTS_VOICE_STYLE_NORMAL = "normal";
	// 发音风格, 平淡
	public static final String HCI_TTS_VOICE_STYLE_PLAIN = "plain";
	// 发音风格, 生动
	public static final String HCI_TTS_VOICE_STYLE_VIVID = "vivid";

	// 合成音频格式
	// 合成音频格式, 自动
	public static final String HCI_TTS_AUDIO_FORMAT_AUTO = "auto";
	/**
	 * These are string values for the audio format setting, named by codec, sample rate and bits
	 * per sample; for example, pcm16k16bit is PCM at 16 kHz with 16 bits per sample.
	 */
	public static final String HCI_TTS_AUDIO_FORMAT_PCM_8K8B = "pcm8k8bit";
	public static final String HCI_TTS_AUDIO_FORMAT_PCM_8K16B = "pcm8k16bit";
	public static final String HCI_TTS_AUDIO_FORMAT_PCM_16K8B = "pcm16k8bit";
	public static final String HCI_TTS_AUDIO_FORMAT_PCM_16K16B = "pcm16k16bit";
	public static final String HCI_TTS_AUDIO_FORMAT_PCM_11K8B = "pcm11k8bit";
	public static final String HCI_TTS_AUDIO_FORMAT_PCM_11K16B = "pcm11k16bit";
	public static final String HCI_TTS_AUDIO_FORMAT_VOX_6K4BIT = "vox6k4bit";
	public static final String HCI_TTS_AUDIO_FORMAT_VOX_8K4BIT = "vox8k4bit";
	public static final String HCI_TTS_AUDIO_FORMAT_ALAW_8K8BIT = "alaw8k8bit";
	public static final String HCI_TTS_AUDIO_FORMAT_ALAW_16K8BIT = "alaw16k8bit";
	public static final String HCI_TTS_AUDIO_FORMAT_ULAW_8K8BIT = "ulaw8k8bit";
	public static final String HCI_TTS_AUDIO_FORMAT_ULAW_16K8BIT = "ulaw16k8bit";
	public static final String HCI_TTS_AUDIO_FORMAT_MP3 = "mp3";

	/** 所需的jni库名，此库名应该与jni中的名称一致。 */
	private final static String JNI_LIB_NAME = "hci_tts_jni";

	// 加载所需库。
	static {
		// Only Exception is caught here, while a failed load throws UnsatisfiedLinkError, an Error
		// that escapes this block and makes class initialization fail.
		try {
			// A null list means no explicit paths were configured, so loading falls back to
			// library names resolved on the system library path.
			String[] libPathList = HciLibPath.getTtsLibPath();
			if(libPathList != null) {
				// Each path is loaded in array order, so a non-null list replaces the name-based
				// loading below entirely.
				loadLib(libPathList);
			} else {
			    // Dependencies load first and the JNI wrapper last, so each library is already
			    // present when a later one that links against it is loaded.
			    System.loadLibrary("curl");
			    System.loadLibrary("hci_sys");
			    System.loadLibrary("hci_tts");
				System.loadLibrary(JNI_LIB_NAME);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * tts信息初始化.
	 * @param initConfig  配置串
	 * @return 0 表示成功; 其他值表示失败.
	 */
	public static final native int hciTtsInit(String initConfig);

	/**
	 * tts信息开启session.
	 * @param sessionConfig 配置串
	 * @param session 用于返回session信息
	 * @return 0 表示成功; 其他值表示失败.
	 */
	public static final native int hciTtsSessionStart(String sessionConfig,
			Session session);

	/**
	 * tts信息合成.
	 * @param session tts输入关联的session.
	 * @param text 合成的时候要进行转换的文本内容.
	 * @param synthConfig 合成配置串.
	 * @param ttsSynthCallback 合成回调函数.
	 * @return 0 表示成功; 其他值表示失败.
	 */
	public static final native int hciTtsSynth(Session session, String text,
			String synthConfig, ITtsSynthCallback ttsSynthCallback);

	/**
	 * tts停止session.
	 * @param session tts所关联的session.
	 * @return 0 表示成功; 其他值表示失败.
	 */
	public static final native int hciTtsSessionStop(Session session);

	/**
	 * tts引擎反初始化.
	 * @return 0 表示成功; 其他值表示失败.
	 */
	public static final native int hciTtsRelease();

	/*********************** private method **************************/
	/**加载库*/
	private static final void loadLib(String[] libPaths) {
		// System.load needs a full file path and loads in array order, so the list must put
		// dependencies before the libraries that use them.
		for(int i = 0; i < libPaths.length; i++) {
    		System.load(libPaths[i]);
    	}
	}

}
