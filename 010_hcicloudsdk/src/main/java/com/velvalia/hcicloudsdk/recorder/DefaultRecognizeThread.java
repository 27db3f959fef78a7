/*
 * Default recognition thread: adds nothing to RecognizeThread, just passes recognizer and recorder
 * through.
 */
package com.velvalia.hcicloudsdk.recorder;

/**
 * 录音识别线程默认实现类
 */
final class DefaultRecognizeThread extends RecognizeThread {

	public DefaultRecognizeThread(ASRCommonRecorder recognizer,
			AudioRecorderInterface audioRecorder) {
		super(recognizer, audioRecorder);
	}

}
