/*
 * Hands the common ASR recorder a Java Sound microphone implementation.
 */
package com.velvalia.hcicloudsdk.pc.asr.recorder;

import com.velvalia.hcicloudsdk.recorder.ASRCommonRecorder;

public class ASRRecorder extends ASRCommonRecorder {
	
	public ASRRecorder() {
		super(new PcAudioRecorder());
	}

}
