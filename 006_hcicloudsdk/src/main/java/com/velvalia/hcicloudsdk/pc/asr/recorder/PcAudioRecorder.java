/*
 * Captures mono, signed, little-endian PCM from a Java Sound TargetDataLine for the shared ASR
 * recorder. initRecorder must run first: it maps the format name to a sample rate and bit depth,
 * opens the line, and returns the line's buffer size, or -1 on failure. startRecorder starts
 * capture and arms head-silence handling. After that, read zeroes the front of the caller's buffer
 * until oneFrameDataLen * 5 bytes of silence have been counted. stopRecorder and releaseRecorder
 * stop and close the same line.
 */
package com.velvalia.hcicloudsdk.pc.asr.recorder;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.recorder.AudioRecorderInterface;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

final class PcAudioRecorder implements AudioRecorderInterface {

    private final String TAG = getClass().getSimpleName();

    private AudioFormat audioFormat = null;
    private TargetDataLine mTargetDataLine;

    private int mBuffSize;

    private int samples, bits; // 采样率，采样精度
    
    /**
     * True from startRecorder until a read finds the silence quota already met.
     */
    boolean isFirstVoiceData = false;
    /**
     * Silence bytes written so far toward the quota of oneFrameDataLen * 5.
     */
    int writeSilenceVoiceLen = 0;
    
    private int oneFrameDataLen;
    

    public PcAudioRecorder() {
    }

    @Override
    public int initRecorder(String voiceFormat) {

        initSample(voiceFormat);

        // Mono, little-endian, with a frame size of bits/8 bytes and a frame rate equal to the
        // sample rate; pcm16k16bit gives 2-byte frames at 16000 frames/s.
        audioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, samples, bits, 1, bits / 8, samples, false);
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, audioFormat);
        try {
            mTargetDataLine = (TargetDataLine) AudioSystem.getLine(info);
            // A null line is reported as -1 without opening anything.
            if (mTargetDataLine == null) {
                return -1;
            }

            mTargetDataLine.open(audioFormat);
            // Success is signaled by returning the opened line's own buffer size, a byte count.
            mBuffSize = mTargetDataLine.getBufferSize();
            CloudLog.i(TAG, "mBuffSize = " + mBuffSize);
        } catch (LineUnavailableException e) {
            // On failure the line is dropped and -1 returned, matching the null-line case.
            mTargetDataLine = null;
            mBuffSize = -1;
            CloudLog.i(TAG, "录音机开启失败! ");
            e.printStackTrace();
        }

        return mBuffSize;
    }

    @Override
    public int read(byte[] voiceData, int offset, int len) {
        // The returned count is passed through unchanged even when silence replaces bytes below.
        int readSize = mTargetDataLine.read(voiceData, offset, len);
        CloudLog.i(TAG, "readSize = " + readSize);
        if (isFirstVoiceData) {
        	
			// The quota was reached on an earlier call, so this read keeps its captured bytes and
			// the silence phase ends.
			if (writeSilenceVoiceLen >= oneFrameDataLen * 5) {// 计算头部静音长度
				isFirstVoiceData = false;
			} else {

				// New Java arrays are zero-filled, so this is a block of digital silence.
				byte[] silenceVoiceData = new byte[oneFrameDataLen * 5];
				
				// At pcm16k16bit the quota is 5 * 320 = 1600 bytes. With nothing written yet and
				// len 3200, 1600 bytes become zeros and the quota is met; with len 1000, all 1000
				// are zeroed and 600 remain.
				if (len >= oneFrameDataLen * 5 - writeSilenceVoiceLen) {//读取的数据超过需要的头部的静音
					System.arraycopy(silenceVoiceData, 0, voiceData, 0, oneFrameDataLen * 5 - writeSilenceVoiceLen);
					writeSilenceVoiceLen = oneFrameDataLen * 5;
				} else {//读取的数据未超过需要的头部的静音
					System.arraycopy(silenceVoiceData, 0, voiceData, 0, len);
					writeSilenceVoiceLen += len;
				}
			}
		}
        return readSize;
    }

    @Override
    public void releaseRecorder() {
        mTargetDataLine.close();
    }

    @Override
    public void startRecorder() {
        mTargetDataLine.start();
        isFirstVoiceData = true;
    }

    @Override
    public void stopRecorder() {
        mTargetDataLine.stop();
    }

    private void initSample(String voiceFormat) {
        // Names match case-insensitively; an unknown name leaves samples and bits as they were,
        // which is 0 on a fresh instance.
        if ("pcm8k8bit".equalsIgnoreCase(voiceFormat)) {
            samples = 8000;
            bits = 8;
        } else if ("pcm8k16bit".equalsIgnoreCase(voiceFormat)) {
            samples = 8000;
            bits = 16;
        } else if ("pcm16k8bit".equalsIgnoreCase(voiceFormat)) {
            samples = 16000;
            bits = 8;
        } else if ("pcm16k16bit".equalsIgnoreCase(voiceFormat)) {
            samples = 16000;
            bits = 16;
        } else if ("pcm11k8bit".equalsIgnoreCase(voiceFormat)) {
            samples = 11000;
            bits = 8;
        } else if ("pcm11k16bit".equalsIgnoreCase(voiceFormat)) {
            samples = 11000;
            bits = 16;
        }
        // Bytes in 10 ms at two bytes per sample: 16000 / 100 * 2 = 320, and 8000 gives 160. The
        // factor 2 is applied to 8-bit formats as well.
        oneFrameDataLen = (samples / 100) * 2;
    }

}
