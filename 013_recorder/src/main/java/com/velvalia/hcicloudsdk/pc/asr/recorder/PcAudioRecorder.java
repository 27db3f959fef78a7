/*
 * Captures audio through Java Sound for the recorder base class. startRecording builds signed
 * little-endian PCM from the sink's rate, bits and channels, then opens and starts a
 * TargetDataLine; readAudio pulls bytes from it until stopRecording stops, closes and clears it.
 */
package com.velvalia.hcicloudsdk.pc.asr.recorder;

import com.velvalia.hcicloudsdk.recorder.AudioRecorder;
import com.velvalia.hcicloudsdk.recorder.IRecordAudioSink;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public final class PcAudioRecorder extends AudioRecorder {

    private TargetDataLine line;

    @Override
    protected final void startRecording(IRecordAudioSink audioSink) {
        float sampleRate = audioSink.sampleRate();
        int sampleSizeInBits = audioSink.sampleBits();
        int channels = audioSink.channels();
        boolean bigEndian = false;

        // For 16-bit stereo, 16 / 8 * 2 = 4 bytes per frame.
        int frameSize = audioSink.sampleBits() / 8 * audioSink.channels(); // int bytes = bits / 8 

        // Frame rate equals sample rate because each PCM frame holds one sample per channel.
        AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sampleRate,
                sampleSizeInBits, channels, frameSize, sampleRate, bigEndian);

        DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);

        try {
            line = (TargetDataLine) AudioSystem.getLine(info);
            line.open(format);
        } catch (LineUnavailableException e) {
        	throw new AudioRecorder.DeviceException(e, AudioRecorder.DEVICE_NOT_AVAILABLE);
        }

        line.start();
    }

    @Override
    protected final void stopRecording() {
        line.stop();
        line.close();
        line = null;
    }

    @Override
    protected final int readAudio(byte[] data) {
        // Blocks until the buffer fills or the line stops, returning the number of bytes read.
        return line.read(data, 0, data.length);
    }

}
