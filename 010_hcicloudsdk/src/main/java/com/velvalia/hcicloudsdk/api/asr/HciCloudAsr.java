package com.velvalia.hcicloudsdk.api.asr;

import com.velvalia.hcicloudsdk.api.HciLibPath;
import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.asr.AsrGrammarId;
import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;
import com.velvalia.hcicloudsdk.common.asr.VoiceCheckResult;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

/**
 * 云端识别的JNI接口
 *
 */
public class HciCloudAsr {
	private static final String TAG = HciCloudAsr.class.getSimpleName();

	private static final String JNI_LIB_NAME = "hci_asr_jni";

	// 能力属性相关key
	/**
	 * 识别模式
	 */
	public final static String ASR_CAP_PROP_MODE = "mode";

	/**
	 * 语言编码信息
	 */
	public final static String ASR_CAP_PROP_LANG = "lang";

	/**
	 * 识别领域
	 */
	public final static String ASR_CAP_PROP_DOMAIN = "domain";

	// 音频格式：不带头
	/**
	 * 采样率8K 16BIT 单声道
	 */
	public final static String HCI_ASR_AUDIO_FORMAT_PCM_8K16BIT = "pcm8k16bit";

	/**
	 * 采样率16K 16BIT 单声道
	 */
	public final static String HCI_ASR_AUDIO_FORMAT_PCM_16K16BIT = "pcm16k16bit";

	/**
	 * 采样率8K 8BIT 单声道，内码alaw
	 */
	public final static String HCI_ASR_AUDIO_FORMAT_ALAW_8K8BIT = "alaw8k8bit";

	/**
	 * 采样率16K 8BIT 单声道，内码alaw
	 */
	public final static String HCI_ASR_AUDIO_FORMAT_ALAW_16K8BIT = "alaw16k8bit";

	/**
	 * 采样率8K 8BIT 单声道，内码ulaw
	 */
	public final static String HCI_ASR_AUDIO_FORMAT_ULAW_8K8BIT = "ulaw8k8bit";

	/**
	 * 采样率16K 8BIT 单声道，内码ulaw
	 */
	public final static String HCI_ASR_AUDIO_FORMAT_ULAW_16K8BIT = "ulaw16k8bit";

	// 编码类型
	/**
	 * 传输数据时不对音频文件进行压缩
	 */
	public final static String HCI_ASR_ENCODE_NONE = "none";

	/**
	 * 传输数据时会对音频文件进行speex压缩再传输
	 */
	public final static String HCI_ASR_ENCODE_SPEEX = "speex";

	/**
	 * 传输数据时会对音频文件进行ulaw压缩再传输
	 */
	public final static String HCI_ASR_ENCODE_ULAW = "ulaw";

	/**
	 * 传输数据时会对音频文件进行alaw压缩再传输
	 */
	public final static String HCI_ASR_ENCODE_ALAW = "alaw";

	/**
	 * 传输数据时会对音频文件进行jtdsr压缩再传输
	 */
	public final static String HCI_ASR_ENCODE_JTDSR = "jtdsr";

	/**
	 * 传输数据时会对音频文件进行opus压缩再传输
	 */
	public final static String HCI_ASR_ENCODE_OPUS = "opus";

	// 语法类型
	/**
	 * 语法ID
	 */
	public final static String HCI_ASR_GRAMMAR_TYPE_ID = "id";

	/**
	 * 简单类型的语法，格式为<br/>
	 * 词 1 <br/>
	 * 词 2 <br/>
	 */
	public final static String HCI_ASR_GRAMMAR_TYPE_WORD_LIST = "wordlist";

	/**
	 * JTG语法
	 */
	public final static String HCI_ASR_GRAMMAR_TYPE_JTG = "jtg";

	/**
	 * 语法包，格式为 jsgf 语法包格式
	 */
	public final static String HCI_ASR_GRAMMAR_TYPE_JSGF = "jsgf";

	/**
	 * file_flag参数值，表示通过SO动态库导入语法
	 */
	public final static String HCI_ASR_FILE_FLAG_ANDROID_SO = "android_so";

	/**
	 * file_flag参数值，不使用SO动态库
	 */
	public final static String HCI_ASR_FILE_FLAG_NONE = "none";

	// 噪音检测一次调用中的标志参数，用于分段检测噪音
	/**
	 * 开始
	 */
	public static final int CHECK_FLAG_BEGIN = 0x00;
	/**
	 * 处理过程中
	 */
	public static final int CHECK_FLAG_PROGRESS = 0x01;

	/**
	 * 结束
	 */
	public static final int CHECK_FLAG_END = 0x02;

	static {
		// These core libraries must all load. A missing one raises UnsatisfiedLinkError, an Error
		// this catch does not take, so class initialization fails and the optional libraries below
		// are never tried. Only Exceptions, such as SecurityException, are printed and skipped.
		try {
			// A non-null path list replaces the default library names entirely. Its entries load
			// in array order, so that order must put dependencies first.
			if (HciLibPath.getAsrLibPath() != null) {
				loadLib(HciLibPath.getAsrLibPath());
			} else {
				// Dependencies load before the libraries that link against them, and the JNI
				// bridge loads last, before any native method here can be called. Loading a name
				// that is already loaded, such as curl or hci_sys from another engine class, is
				// ignored.
				System.loadLibrary("curl");
				System.loadLibrary("jtz");
				System.loadLibrary("hci_sys");
				System.loadLibrary("hci_asr");
				System.loadLibrary(JNI_LIB_NAME);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each optional library has its own try that catches Throwable. A missing one only logs a
		// warning, and the remaining ones are still attempted.
		try {
			System.loadLibrary("hci_asr_cloud_recog");
		} catch (Throwable e) {
			CloudLog.w(TAG, "libhci_asr_cloud_recog.so not exist");
		}

		try {
			System.loadLibrary("hci_asr_local_recog");
		} catch (Throwable e) {
			CloudLog.w(TAG, "libhci_asr_local_recog.so not exist");
		}

		try {
			System.loadLibrary("jtopus");
		} catch (Throwable e) {
			CloudLog.w(TAG, "libjtopus.so not exist");
		}

		try {
			System.loadLibrary("jtspeex");
		} catch (Throwable e) {
			CloudLog.w(TAG, "libjtspeex.so not exist");
		}

	}

	/**
	 * 初始化
	 * 
	 * @param initConfig
	 *            初始化配置信息
	 * @return 错误码
	 */
	public final static native int hciAsrInit(String initConfig);

	/**
	 * 加载识别语法
	 * 
	 * @param grammarId
	 *            返回语法ID
	 * @return 错误码
	 */
	public final static native int hciAsrLoadGrammar(String grammarType,
			String grammarData, AsrGrammarId grammarId);

	/**
	 * 反加载识别语法
	 * 
	 * @param grammarId
	 * @return 错误码
	 */
	public final static native int hciAsrUnloadGrammar(AsrGrammarId grammarId);

	/**
	 * 建立一次识别通路
	 * 
	 * @param sessionConfig
	 *            session配置信息
	 * 
	 * @param session
	 *            返回识别通路ID
	 * @return 错误码
	 */
	public final static native int hciAsrSessionStart(String sessionConfig,
			Session session);

	/**
	 * 音频噪音检测
	 * 
	 * @param session
	 *            识别通路ID
	 * @param flag
	 *            音频段标志：起始、持续、结束
	 * @param sampleData
	 *            音频
	 * @param checkParam
	 *            噪音检测配置信息
	 * @param voiceResult
	 *            结果
	 * @return 错误码
	 */
	public final static native int hciAsrVoiceCheck(Session session, int flag,
			byte[] sampleData, String checkParam, VoiceCheckResult voiceResult);

	/**
	 * 识别音频
	 * 
	 * @param session
	 *            识别通路ID
	 * @param sampleData
	 *            音频数据
	 * @param audioFormat
	 *            音频编码格式
	 * @param grammarId
	 *            语法ID
	 * 
	 * @param asrResult
	 *            识别结果
	 * @return 错误码
	 */
	public final static native int hciAsrRecog(Session session,
			byte[] sampleData, String audioFormat, String grammarId,
			AsrRecogResult asrResult);

	/**
	 * 确认识别结果
	 * 
	 * @param session
	 *            识别通路ID
	 * @param words
	 * @return 错误码
	 */
	public final native static int hciAsrConfirm(Session session, String words);

	/**
	 * 关闭识别通路
	 * 
	 * @param session
	 *            识别通路ID
	 * @return 错误码
	 */
	public final static native int hciAsrSessionStop(Session session);

	/**
	 * 反初始化
	 * 
	 * @return 错误码
	 */
	public final static native int hciAsrRelease();

	/**
	 * 上传用户的历史记录
	 * @return 错误码
	 */
	public final static native int hciAsrUploadUserHistory();

	/**
	 * 加载库
	 * 
	 * @param libPaths
	 */
	private final static void loadLib(String[] libPaths) {

		// System.load needs absolute paths. Entries load in array order, the first failing file
		// stops the rest, and an empty array loads nothing.
		for (int i = 0; i < libPaths.length; i++) {
			System.load(libPaths[i]);
		}
	}
}
