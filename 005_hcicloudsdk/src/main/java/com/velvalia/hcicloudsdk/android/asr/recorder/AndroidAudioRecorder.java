/*
 * Opens the Android microphone through AudioRecord at the sample rate, bit depth and channel count
 * the sink asks for, and serves reads from it until finish releases it. prepare checks the format,
 * sizes the buffer, checks initialization and does a 50 ms trial read, throwing DeviceException
 * with an error code on each failure. readAudio relies on prepare having left audioRecord set.
 */
package com.velvalia.hcicloudsdk.android.asr.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.velvalia.hcicloudsdk.recorder.AudioRecorder;
import com.velvalia.hcicloudsdk.recorder.IRecordAudioSink;

public class AndroidAudioRecorder extends AudioRecorder {

    /**
     * Android的实现，用这个类作为录音的实现方式
     */
    private AudioRecord audioRecord = null;

    public AndroidAudioRecorder() {
    }

    @Override
    protected final void prepare(IRecordAudioSink sink) {

        int sampleRate = sink.sampleRate();

        int format;
        // Only 8- and 16-bit PCM and mono or stereo are mapped; anything else fails before the
        // device is touched.
        if (sink.sampleBits() == 8) {
            format = AudioFormat.ENCODING_PCM_8BIT;
        } else if (sink.sampleBits() == 16) {
            format = AudioFormat.ENCODING_PCM_16BIT;
        } else {
            throw new DeviceException("invalid sampleBits", INVALID_SAMPLE_BITS);
        }

        int channel;
        if (sink.channels() == 1) {
            channel = AudioFormat.CHANNEL_IN_MONO;
        } else if (sink.channels() == 2) {
            channel = AudioFormat.CHANNEL_IN_STEREO;
        } else {
            throw new DeviceException("invalid channels", INVALID_CHANNELS);
        }

        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, format);

        if (AudioRecord.ERROR != bufferSize && AudioRecord.ERROR_BAD_VALUE != bufferSize) {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channel, format,
                    bufferSize << 1);

            // An AudioRecord that did not initialize, for example when microphone access is
            // refused, is released and reported as PERMISSION_ERROR.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                audioRecord = null;
                throw new DeviceException("open device failed", PERMISSION_ERROR);
            }

            audioRecord.startRecording();

            // 试读 50 毫秒的数据，确认设备可用
            byte[] data = new byte[sampleRate * (sink.sampleBits() / 8 * sink.channels()) * 50 / 1000];
            // The probe buffer holds 50 ms of audio: at 16000 Hz, 16 bits and mono that is 16000 *
            // 2 * 50 / 1000 = 1600 bytes. A read of zero bytes or an error code undoes
            // startRecording and releases the device.
            int nread = audioRecord.read(data, 0, data.length);
            if (nread <= 0) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
                throw new DeviceException("read data failed", PERMISSION_ERROR);
            }

        } else {
            throw new DeviceException("getMinBufferSize", UNSUPPORTED_CONFIG);
        }
    }

    @Override
    protected final int readAudio(byte[] data) {
        // Returns the byte count AudioRecord reports for the whole array, or its negative error
        // code.
        return audioRecord.read(data, 0, data.length);
    }

    @Override
    protected final void finish() {
        // The field is swapped to null first, so a repeated finish call does nothing, and release
        // still runs when stop fails.
        AudioRecord theRecord = audioRecord;
        audioRecord = null;

        if (theRecord != null) {
            try {
                theRecord.stop();
            } catch (IllegalStateException e) {
                // 未处于录音状态时忽略
            }
            theRecord.release();
        }

    }
}
