/*
 * Binds the shared ASR recording logic to the Android microphone by handing it an
 * AndroidAudioRecorder backend.
 */
package com.velvalia.hcicloudsdk.android.asr.recorder;

import com.velvalia.hcicloudsdk.recorder.ASRCommonRecorder;

/**
 * ASR使用的录音器
 *
 */
public class ASRRecorder extends ASRCommonRecorder {

	public ASRRecorder() {
		super(new AndroidAudioRecorder());
	}
}
