/*
 * Read-only holder of one synthesis segment; it has no setters, so its three fields change only
 * where the object is built or filled.
 */
package com.velvalia.hcicloudsdk.common.tts;

/**
 * 一段合成结果：语音数据、本段文本以及是否还有后续数据。由引擎填写。
 */
public class TtsSynthResult {

	private byte[] mVoiceData;

	private String mCurrentSynthText;

	private boolean mHasMoreData;

	/**
	 * @return 本段的语音数据，格式为合成参数的audioFormat
	 */
	public byte[] getVoiceData() {
		return mVoiceData;
	}

	/**
	 * @return 本段语音所读的文本
	 */
	public String getCurrentSynthText() {
		return mCurrentSynthText;
	}

	/**
	 * @return 后面是否还有数据
	 */
	public boolean isHasMoreData() {
		return mHasMoreData;
	}
}
