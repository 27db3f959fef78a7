package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.common.asr.AsrResult;

/**
 * <p>
 * 在整个asrRecorder有如下规范：
 * <ul>
 * <li>onStart ： 开始方法</li>
 * <li>onRecogResult:</li>
 * <li>onRecogError:</li>
 * <li>onStopping: 停止中，调用{@link AsrRecorder#stop(boolean)}后，回调此方法, 一次识别线程只会调用一次</li>
 * <li>onFinish：完成回调，异步识别的最后一次接口，随后线程结束语音识别</li>
 * </ul>
 * 
 * 若希望检测到无声输入时结束识别，在 {@link #onNoVoiceInput(AsrRecorder, int)} 中返回false
 * <br>
 * 
 */
public interface AsrRecorderListener {

	/**
	 * 停止记录仪
	 */
	int STOPPED = 0;
	/**
	 * 取消记录器
	 */
	int CANCELLED = 1;
	/**
	 * 无声输入
	 */
	int NO_VOICE_INPUT = 2;
	/**
	 * 语音输入已经结束
	 */
	int VOICE_ENDED = 3;
	/**
	 * 设备错误
	 */
	int DEVICE_ERROR = 4;
	/**
	 * 识别错误
	 */
	int RECOG_ERROR = 5;
	/**
	 * 异常错误
	 */
	int EXCEPTION = 6;

	/**
	 * 回调事件：启动 <br>
	 */
	void onStart(AsrRecorder recorder);

	/**
	 * 回调事件：线程正在停止
	 * 
	 * @param recorder
	 */
	void onStopping(AsrRecorder recorder);

	/**
	 * 回调事件：完成 <br>
	 * 最后一次回调，reason 为结束原因
	 * 
	 */
	void onFinish(AsrRecorder recorder, int reason);

	/**
	 * 回调事件：设备错误
	 * 
	 * @param recorder
	 * @param message
	 * @param errcode
	 */
	void onDeviceError(AsrRecorder recorder, String message, int errcode);

	/**
	 * 回调事件：识别错误 <br>
	 * 
	 * @param recorder
	 * @param message
	 * @param errcode
	 */
	void onRecogError(AsrRecorder recorder, String message, int errcode);

	/**
	 * 回调事件：异常 <br>
	 * 在整个过程中，产生一些不明异常时，会调用
	 */
	void onException(AsrRecorder recorder, Exception e);

	/**
	 * 回调事件：识别结果 <br>
	 * 异步调用
	 * 
	 * @param result
	 */
	void onRecogResult(AsrRecorder recorder, AsrResult result);

	/**
	 * 回调事件：无声音输入
	 * 
	 * @param timeout
	 *            超时的时间
	 * @return false - 回调后会停止录音。<br>
	 *         true - 回调后不会停止录音
	 */
	boolean onNoVoiceInput(AsrRecorder recorder, int timeout);

	/**
	 * 回调事件：检测到语音输入结束<br>
	 * 返回false时结束识别
	 */
	boolean onEndOfVoice(AsrRecorder recorder);

	/**
	 * 回调事件：音频录制数据<br>
	 * 
	 * @param data
	 *            音频数据
	 * @param level
	 *            音频电平，不上报电平时为0
	 */
	void onAudioRecorded(byte[] data, int level);

	/**
	 * 回调事件：检测到语音开始
	 */
	void onVoiceBegin(AsrRecorder recorder);

	/**
	 * 回调事件：检测到语音结束
	 */
	void onVoiceEnd(AsrRecorder recorder);

	/**
	 * No-op defaults. onNoVoiceInput and onEndOfVoice answer false, so a listener built on this
	 * ends the session at the first no-voice timeout or end of voice.
	 */
	static class Skeleton implements AsrRecorderListener {

		public void onStart(AsrRecorder recorder) {

		}

		public void onStopping(AsrRecorder recorder) {

		}

		/**
		 * Always called with the recorder's lock held and before its state is reset, so start
		 * cannot be called from here.
		 */
		public void onFinish(AsrRecorder recorder, int reason) {

		}

		public void onDeviceError(AsrRecorder recorder, String message, int errcode) {

		}

		public void onRecogError(AsrRecorder recorder, String message, int errcode) {

		}

		/**
		 * Also receives exceptions thrown by the recognition-event methods, and onFinish with
		 * EXCEPTION follows.
		 */
		public void onException(AsrRecorder recorder, Exception e) {

		}

		public void onRecogResult(AsrRecorder recorder, AsrResult result) {

		}

		public boolean onNoVoiceInput(AsrRecorder recorder, int timeout) {
			return false;
		}

		public boolean onEndOfVoice(AsrRecorder recorder) {
			return false;
		}

		/**
		 * Called from the audio sink without the recorder's lock. Its exceptions are only logged.
		 */
		public void onAudioRecorded(byte[] data, int level) {

		}

		public void onVoiceBegin(AsrRecorder recorder) {

		}

		public void onVoiceEnd(AsrRecorder recorder) {

		}

	}

}
