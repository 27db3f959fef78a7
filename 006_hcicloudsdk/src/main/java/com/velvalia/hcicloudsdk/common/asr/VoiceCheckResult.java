package com.velvalia.hcicloudsdk.common.asr;

/**
 * One VAD check result: a state code from the constants below and the voice data.
 */
public class VoiceCheckResult {

	/** VAD 正在检测 */
	public static final int VAD_DETECTING = 0;
	/** 用户主动停止 */
	public static final int VAD_USER_STOP = 1;
	/** VAD 内部缓冲满 */
	public static final int VAD_BUFF_FULL = 2;
	/** VAD 检测到语音开始 */
	public static final int VAD_VOICE_BEGIN = 3;
	/** VAD 检测到语音结束 */
	public static final int VAD_VOICE_END = 4;
	/** VAD 检测到无语音输入 */
	public static final int VAD_NO_VOICE_INPUT = 5;

	/** 检测结果 */
	private int mVoiceCheckState = VAD_DETECTING;

	/** 语音数据，包括语音头 */
	private byte[] mVoiceData;

	/**
	 * 获取检测结果
	 * 
	 * @return 检测结果
	 * @see #VAD_DETECTING #VAD_USER_STOP #VAD_BUFF_FULL #VAD_VOICE_BEGIN
	 *      #VAD_VOICE_END #VAD_NO_VOICE_INPUT
	 */
	public int getVoiceCheckState() {
		return mVoiceCheckState;
	}

	/**
	 * 设置语音检测结果
	 * 
	 * @param voiceCheckState
	 *            检测结果
	 */
	public void setVoiceCheckState(int voiceCheckState) {
		// Stored unchecked, so pass one of the VAD_ constants, 0 to 5.
		this.mVoiceCheckState = voiceCheckState;
	}

	/**
	 * 获取语音数据，包括语音头
	 * 
	 * @return 语音数据，包括语音头
	 */
	public byte[] getVoiceData() {
		// Returns the stored array itself, not a copy; null until setVoiceData is called.
		return mVoiceData;
	}

	/**
	 * 设置语音数据，包括语音头
	 * 
	 * @param voiceData
	 *            语音数据，包括语音头
	 */
	public void setVoiceData(byte[] voiceData) {
		this.mVoiceData = voiceData;
	}
}
