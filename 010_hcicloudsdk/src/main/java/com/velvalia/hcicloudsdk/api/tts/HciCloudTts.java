/*
 * Declares the string keys and values used in text-to-speech capability and synthesis parameters,
 * loads the native libraries when the class is first initialized, and exposes the engine as static
 * native methods. Every native call depends on the static initializer having bound the JNI
 * library, since none of them has a Java body. A Session object links the calls:
 * hciTtsSessionStart fills it, and hciTtsSynth and hciTtsSessionStop take it back. Synthesized
 * output reaches the caller through the ITtsSynthCallback passed to hciTtsSynth, while every
 * native method returns an int error code.
 */
package com.velvalia.hcicloudsdk.api.tts;

import com.velvalia.hcicloudsdk.api.HciLibPath;
import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.tts.ITtsSynthCallback;
import com.velvalia.hcicloudsdk.common.utils.SDKUtil;

/**
 * 灵云语音合成接口类，提供静态方法调用
 * 
 */
public class HciCloudTts {

	// 能力参数
	/**
	 * 发音人参数标记
	 */
	public static final String TTS_CAP_PROP_SPEAKER = "speaker";
	/**
	 * 发音人性别参数标记
	 */
	public static final String TTS_CAP_PROP_GENDER = "gender";
	/**
	 * 语言参数标记
	 */
	public static final String TTS_CAP_PROP_LANG = "lang";
	/**
	 * 领域参数标记
	 */
	public static final String TTS_CAP_PROP_DOMAIN = "domain";

	// 能力参数取值
	/**
	 * 数字字母读法模式-自动按照大小写。
	 */
	public static final String HCI_TTS_DIGIT_MODE_AUTO_NUMBER = "auto_number";
	/**
	 * 数字字母读法模式-自动按照电报码。
	 */
	public static final String HCI_TTS_DIGIT_MODE_AUTO_TELEGRAM = "auto_telegram";
	/**
	 * 数字字母读法模式-读电报码。
	 */
	public static final String HCI_TTS_DIGIT_MODE_TELEGRAM = "telegram";
	/**
	 * 数字字母读法模式-分别按照大小写。
	 */
	public static final String HCI_TTS_DIGIT_MODE_NUMBER = "number";
	/**
	 * 标点符号朗读模式-不读。
	 */
	public static final String HCI_TTS_PUNC_MODE_OFF = "off";
	/**
	 * 标点符号朗读模式-读标点。
	 */
	public static final String HCI_TTS_PUNC_MODE_ON = "on";
	/**
	 * 标点符号朗读模式-不读，读正常文本能力的返回。
	 */
	public static final String HCI_TTS_PUNC_MODE_OFF_RTN = "off_rtn";
	/**
	 * 标点符号朗读模式-读标点，读正常文本能力的返回。
	 */
	public static final String HCI_TTS_PUNC_MODE_ON_RTN = "on_rtn";
	/**
	 * 英文朗读模式-自动按照大小写。
	 */
	public static final String HCI_TTS_ENG_MODE_AUTO = "auto";
	/**
	 * 英文朗读模式-分别按照大小写。
	 */
	public static final String HCI_TTS_ENG_MODE_LETTER = "letter";
	/**
	 * 英文朗读模式-仅按照单词朗读。
	 */
	public static final String HCI_TTS_ENG_MODE_ENGLISH = "english";
	/**
	 * 语音风格-清晰。
	 */
	public static final String HCI_TTS_VOICE_STYLE_CLEAR = "clear";
	/**
	 * 语音风格-常用的标准风格语音。
	 */
	public static final String HCI_TTS_VOICE_STYLE_NORMAL = "normal";
	/**
	 * 语音风格-平直。
	 */
	public static final String HCI_TTS_VOICE_STYLE_PLAIN = "plain";
	/**
	 * 语音风格-起伏。
	 */
	public static final String HCI_TTS_VOICE_STYLE_VIVID = "vivid";
	// 输出音频格式
	/**
	 * 输出音频格式-由对应的发音人决定。
	 */
	public static final String HCI_TTS_AUDIO_FORMAT_AUTO = "auto";
	/**
	 * 输出音频格式-pcm 8000Hz，8比特。
	 */
	public static final String HCI_TTS_AUDIO_FORMAT_PCM_8K8BIT = "pcm8k8bit";
	/**
	 * 输出音频格式-pcm 8000Hz，16比特。
	 */
	public static final String HCI_TTS_AUDIO_FORMAT_PCM_8K16BIT = "pcm8k16bit";
	/**
	 * 输出音频格式-pcm 16000Hz，8比特。
	 */
	public static final String HCI_TTS_AUDIO_FORMAT_PCM_16K8BIT = "pcm16k8bit";
	/**
	 * 输出音频格式-pcm 16000Hz，16比特。
	 */
	public static final String HCI_TTS_AUDIO_FORMAT_PCM_16K16BIT = "pcm16k16bit";
	/**
	 * 输出音频格式-pcm 11025Hz，8比特。
	 */
	public static final String HCI_TTS_AUDIO_FORMAT_PCM_11K8BIT = "pcm11k8bit";
	/**
	 * 输出音频格式-pcm 11025Hz，16比特。
	 */
	public static final String HCI_TTS_AUDIO_FORMAT_PCM_11K16BIT = "pcm11k16bit";
	/**
	 * 输出音频格式-Vox压缩音频，6000Hz，4比特。
	 */
	public static final String HCI_TTS_AUDIO_FORMAT_VOX_6K4BIT = "vox6k4bit";
	/**
	 * 输出音频格式-Vox压缩音频，8000Hz，4比特。
	 */
	public static final String HCI_TTS_AUDIO_FORMAT_VOX_8K4BIT = "vox8k4bit";
	/**
	 * 输出音频格式-alaw压缩音频，8000Hz，8比特。
	 */
	public static final String HCI_TTS_AUDIO_FORMAT_ALAW_8K8BIT = "alaw8k8bit";
	/**
	 * 输出音频格式-alaw压缩音频，16000Hz，8比特。
	 */
	public static final String HCI_TTS_AUDIO_FORMAT_ALAW_16K8BIT = "alaw16k8bit";
	/**
	 * 输出音频格式-ulaw压缩音频，8000Hz，8比特。
	 */
	public static final String HCI_TTS_AUDIO_FORMAT_ULAW_8K8BIT = "ulaw8k8bit";
	/**
	 * 输出音频格式-ulaw压缩音频，16000Hz，8比特。
	 */
	public static final String HCI_TTS_AUDIO_FORMAT_ULAW_16K8BIT = "ulaw16k8bit";
	/**
	 * 输出音频格式-mp3。
	 */
	public static final String HCI_TTS_AUDIO_FORMAT_MP3 = "mp3";

	// 编码格式
	/**
	 * 输出不压缩编码。
	 */
	public static final String HCI_TTS_ENCODE_NONE = "none";
	/**
	 * 输出opus压缩编码。
	 */
	public static final String HCI_TTS_ENCODE_OPUS = "opus";
	/**
	 * 文件标志参数取值：android_so
	 */
	public static final String HCI_TTS_FILE_FLAG_ANDROID_SO = "android_so";
	/**
	 * 文件标志参数取值：none
	 */
	public static final String HCI_TTS_FILE_FLAG_NONE = "none";

	static {
		// Only Exception subclasses thrown while loading are caught here, such as a
		// SecurityException. A failed link raises UnsatisfiedLinkError, which is an Error and is
		// not caught by this block.
		try {
			// A non-null array from HciLibPath selects loading by explicit file paths. Otherwise
			// the libraries are found by short name on the default library path. The getter is
			// called twice, once to test and once to read.
			if (HciLibPath.getTtsLibPath() != null) {
				String[] libPath = HciLibPath.getTtsLibPath();
				// Paths are loaded in array order, so a library's dependencies must come earlier
				// in the array. An empty array loads nothing, and no short-name fallback happens
				// in that case.
				for(int i=0; i<libPath.length;i++){
					System.load(libPath[i]);
				}
			} else {
				// The short-name fallback loads four libraries in a fixed order, with the JNI
				// bridge hci_tts_jni last, after the three libraries loaded before it.
				System.loadLibrary("curl");
				System.loadLibrary("hci_sys");
				System.loadLibrary("hci_tts");
				System.loadLibrary("hci_tts_jni");
			}
		} catch (Exception ex) {
			// The failure is only printed, and class initialization goes on. If the JNI library
			// was never bound, the first call to any native method below throws
			// UnsatisfiedLinkError.
			ex.printStackTrace();
		}
		// These loads run outside the try block, after whichever branch above ran. They also run
		// when explicit paths were given, and they always use short names rather than HciLibPath.
		SDKUtil.loadLibraryIfExist("jtopus");
		SDKUtil.loadLibraryIfExist("jtspeex");
		// The synth libraries are loaded last and through the same helper as jtopus and jtspeex.
		// Any that are absent are left for SDKUtil.loadLibraryIfExist to handle.
		SDKUtil.loadLibraryIfExist("hci_tts_cloud_synth");
		SDKUtil.loadLibraryIfExist("hci_tts_local_synth");
		SDKUtil.loadLibraryIfExist("hci_tts_local_n4_synth");
		SDKUtil.loadLibraryIfExist("hci_tts_local_n6_synth");
	}

	/**
	 * 初始化引擎资源
	 * 
	 * @param initConfig
	 *            初始化配置参数
	 * @return 错误码。方法调用成功，返回{@link com.velvalia.hcicloudsdk.common.HciErrorCode#HCI_ERR_NONE}。
	 *         其他的返回码，参考 {@link com.velvalia.hcicloudsdk.common.HciErrorCode}
	 */
	public static final native int hciTtsInit(String initConfig);

	/**
	 * 启动某项具体能力，获得返回的唯一标识，即session标识
	 * 
	 * @param capkey
	 *            能力名称
	 * @param session
	 *            tts操作的标识
	 * @return 错误码。方法调用成功，返回{@link com.velvalia.hcicloudsdk.common.HciErrorCode#HCI_ERR_NONE}。
	 *         其他的返回码，参考 {@link com.velvalia.hcicloudsdk.common.HciErrorCode}
	 */
	public static final native int hciTtsSessionStart(String capkey,
			Session session);

	/**
	 * 将文字合成为语音
	 * 
	 * @param session
	 *            操作标识
	 * @param synthText
	 *            用来合成的文本
	 * @param param
	 *            合成参数
	 * @param ttsSynthCallback
	 *            合成结果回调
	 * @return 错误码。方法调用成功，返回{@link com.velvalia.hcicloudsdk.common.HciErrorCode#HCI_ERR_NONE}。
	 *         其他的返回码，参考 {@link com.velvalia.hcicloudsdk.common.HciErrorCode}
	 */
	public static final native int hciTtsSynth(Session session,
			String synthText, String param, ITtsSynthCallback ttsSynthCallback);

	/**
	 * 关闭session操作
	 * 
	 * @param session
	 *            操作标识
	 * @return 错误码。方法调用成功，返回{@link com.velvalia.hcicloudsdk.common.HciErrorCode#HCI_ERR_NONE}。
	 *         其他的返回码，参考 {@link com.velvalia.hcicloudsdk.common.HciErrorCode}
	 */
	public static final native int hciTtsSessionStop(Session session);

	/**
	 * 反初始化引擎，释放资源
	 * @return 错误码。方法调用成功，返回{@link com.velvalia.hcicloudsdk.common.HciErrorCode#HCI_ERR_NONE}。
	 *         其他的返回码，参考 {@link com.velvalia.hcicloudsdk.common.HciErrorCode}
	 */
	public static final native int hciTtsRelease();

}
