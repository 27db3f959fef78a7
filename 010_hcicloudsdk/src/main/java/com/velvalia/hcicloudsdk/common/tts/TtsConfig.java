package com.velvalia.hcicloudsdk.common.tts;

import com.velvalia.hcicloudsdk.common.ParamProcessor;

/**
 * TTS合成参数，字符串形式为 key=value,key=value
 */
public class TtsConfig extends ParamProcessor {

	/**
	 * 能力id
	 */
	public static final String PARAM_KEY_CAP_KEY = "capKey";

	/**
	 * 音频格式，如 pcm16k16bit
	 */
	public static final String PARAM_KEY_AUDIO_FORMAT = "audioFormat";
}
