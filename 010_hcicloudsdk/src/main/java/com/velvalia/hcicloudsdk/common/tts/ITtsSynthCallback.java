package com.velvalia.hcicloudsdk.common.tts;

/**
 * 合成结果回调：hciTtsSynth在调用者的线程上，按文本顺序对每段结果回调一次
 */
public interface ITtsSynthCallback {

	/**
	 * @param errorCode
	 *            错误码，0为成功
	 * @param result
	 *            本段的合成结果
	 * @return true继续合成，false停止
	 */
	boolean onSynthFinish(int errorCode, TtsSynthResult result);
}
