package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;
import com.velvalia.hcicloudsdk.recorder.ASRCommonRecorder.RecorderEvent;

/**
 * 录音机的监听
 */
public interface ASRRecorderListener {

	/**
	 * 录音机状态变化
	 * 
	 * @param event
	 */
	void onRecorderEventStateChange(RecorderEvent event);

	/**
	 * 识别结束
	 * 
	 * @param asrResult
	 *            识别结果
	 */
	void onRecorderEventRecogFinsh(RecorderEvent event, AsrRecogResult asrResult);

	/**
	 * 出现异常
	 * 
	 * @param event
	 * @param error
	 *            错误码
	 */
	void onRecorderEventError(RecorderEvent event, int error);

	/**
	 * 录音中
	 * 
	 * @param buffer
	 *            录音数据
	 * @param volume
	 *            音量
	 */
	void onRecorderRecording(byte[] buffer, int volume);

}
