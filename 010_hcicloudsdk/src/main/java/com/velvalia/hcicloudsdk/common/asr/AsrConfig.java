/*
 * Declares the string keys for ASR parameters, the allowed values for several of them, and three
 * integer check flags for recording state. The class declares only static constants, so anything
 * an instance does comes from ParamProcessor. The keys cover capability, audio format, encoding,
 * grammar, recording limits, silence detection, realtime output, punctuation and candidate count,
 * alongside three capability property names.
 */
package com.velvalia.hcicloudsdk.common.asr;

import com.velvalia.hcicloudsdk.common.ParamProcessor;

/**
 * Each group of value constants pairs with one key: audio formats with audioFormat, encodings with
 * encode, grammar types with grammarType, and the file flags with a file flag key. The string
 * "domain" serves both as a parameter key and as a capability property name, and "none" appears
 * both as an encoding and as a file flag, so a bare value does not show which group it came from.
 * The check flags are ordered 0, 1, 2 for begin, in progress and end.
 */
public class AsrConfig extends ParamProcessor {
	
	/**
	 * 能力id
	 */
	public static final String PARAM_KEY_CAP_KEY = "capKey";
	
	/**
	 * 音频格式
	 */
	public static final String PARAM_KEY_AUDIO_FORMAT = "audioFormat";
	
	/**
	 * 编码类型
	 */
	public static final String PARAM_KEY_ENCODE = "encode";
	
	/**
	 * 语法类型
	 */
	public static final String PARAM_KEY_GRAMMAR_TYPE = "grammarType";
	
	/**
	 * grammarId是否为语法文件路径
	 */
	public static final String PARAM_KEY_IS_FILE = "isFile";
	
	/**
	 * 语法id或语法文件路径
	 */
	public static final String PARAM_KEY_GRAMMAR_ID = "grammarId";

	/**
	 * ASR识别场景
	 */
	public static final String PARAM_KEY_DOMAIN = "domain";
	
	/**
	 * 录音最长时间
	 */
	public static final String PARAM_KEY_MAX_SECONDS = "maxSeconds";
	
	/**
	 * 语音头部静音时长
	 */
	public static final String PARAM_KEY_VAD_HEAD = "vadHead";
	
	/**
	 * 语音尾部静音时长
	 */
	public static final String PARAM_KEY_VAD_TAIL = "vadTail";
	
	/**
	 * 实时返回模式
	 */
	public static final String PARAM_KEY_REALTIME = "realtime";
	
	/**
	 * 添加标点
	 */
	public static final String PARAM_KEY_ADD_PUNC = "addPunc";
	
	/**
	 * 候选结果数目
	 */
	public static final String PARAM_KEY_CAND_NUM = "candNum";
	
	/**
	 * 模式
	 */
	public static final String ASR_CAP_PROP_MODE = "mode";
	
	/**
	 * 语言
	 */
	public static final String ASR_CAP_PROP_LANG = "lang";
	
	/**
	 * 领域
	 */
	public static final String ASR_CAP_PROP_DOMAIN = "domain";

	/**
	 * 音频格式：8k-16bit
	 */
	public static final String HCI_ASR_AUDIO_FORMAT_PCM_8K16BIT = "pcm8k16bit";
	
	/**
	 * 音频格式：16k-16bit
	 */
	public static final String HCI_ASR_AUDIO_FORMAT_PCM_16K16BIT = "pcm16k16bit";
	
	/**
	 * 音频格式：8k-8bit
	 */
	public static final String HCI_ASR_AUDIO_FORMAT_ALAW_8K8BIT = "alaw8k8bit";
	
	/**
	 * 音频格式：16k-8bit
	 */
	public static final String HCI_ASR_AUDIO_FORMAT_ALAW_16K8BIT = "alaw16k8bit";
	
	/**
	 * 音频格式：8k-8bit
	 */
	public static final String HCI_ASR_AUDIO_FORMAT_ULAW_8K8BIT = "ulaw8k8bit";
	
	/**
	 * 音频格式：16k-8bit
	 */
	public static final String HCI_ASR_AUDIO_FORMAT_ULAW_16K8BIT = "ulaw16k8bit";

	/**
	 * 编码类型：没有编码，传入pcm数据
	 */
	public static final String HCI_ASR_ENCODE_NONE = "none";
	
	/**
	 * 编码类型：传入speex数据
	 */
	public static final String HCI_ASR_ENCODE_SPEEX = "speex";
	
	/**
	 * 编码类型：传入ULAW数据
	 */
	public static final String HCI_ASR_ENCODE_ULAW = "ulaw";
	
	/**
	 * 编码类型：传入ALAW数据
	 */
	public static final String HCI_ASR_ENCODE_ALAW = "alaw";
	
	/**
	 * 编码类型：传入jtdsr数据
	 */
	public static final String HCI_ASR_ENCODE_JTDSR = "jtdsr";
	
	/**
	 * 编码类型：传入opus数据
	 */
	public static final String HCI_ASR_ENCODE_OPUS = "opus";

	/**
	 * 语法类型：表示id的方式
	 */
	public static final String HCI_ASR_GRAMMAR_TYPE_ID = "id";
	
	/**
	 * 语法类型：表示词表方式
	 */
	public static final String HCI_ASR_GRAMMAR_TYPE_WORD_LIST = "wordlist";
	
	/**
	 * 语法类型：jtg方式
	 */
	public static final String HCI_ASR_GRAMMAR_TYPE_JTG = "jtg";

	/**
	 * 语法类型：传入jsgf语法数据
	 */
	public static final String HCI_ASR_GRAMMAR_TYPE_JSGF = "jsgf";
	
	/**
	 * 传入的语法类型为统计语言模型
	 */
	public static final String HCI_ASR_GRAMMAR_TYPE_LM = "lm";
	
	/**
	 * 表示android平台的文件
	 */
	public static final String HCI_ASR_FILE_FLAG_ANDROID_SO = "android_so";
	
	/**
	 * 文件标记：none
	 */
	public static final String HCI_ASR_FILE_FLAG_NONE = "none";

	/**
	 * 开始状态
	 */
	public static final int CHECK_FLAG_BEGIN = 0;

	/**
	 * 录音过程中
	 */
	public static final int CHECK_FLAG_PROGRESS = 1;

	/**
	 * 结束状态
	 */
	public static final int CHECK_FLAG_END = 2;
}
