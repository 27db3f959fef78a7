/*
 * Supplies the Java Sound based PcAudioRecorder to AsrRecorder by overriding its factory method,
 * and passes the listener unchanged to the superclass.
 */
package com.velvalia.hcicloudsdk.pc.asr.recorder;

import com.velvalia.hcicloudsdk.recorder.AsrRecorder;
import com.velvalia.hcicloudsdk.recorder.AsrRecorderListener;
import com.velvalia.hcicloudsdk.recorder.AudioRecorder;

public class PcAsrRecorder extends AsrRecorder {

    public PcAsrRecorder(AsrRecorderListener listener) {
        super(listener);
    }

    @Override
    protected final AudioRecorder createAudioRecorder() {
        return new PcAudioRecorder();
    }

}
