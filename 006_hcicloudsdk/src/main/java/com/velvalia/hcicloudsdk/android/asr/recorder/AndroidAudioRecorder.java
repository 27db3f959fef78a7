/*
 * Captures mono PCM from the device microphone for speech recognition. initRecorder maps a format
 * string to a sample rate and encoding, then builds an AudioRecord sized to the platform minimum
 * buffer. mAudioRecorder stays null until initRecorder succeeds, so it must run before
 * startRecorder, read, stopRecorder or releaseRecorder. startRecorder arms a silence counter, and
 * the first reads after each start overwrite the front of the caller's buffer with zeros until
 * five frames' worth of silence has been written.
 */
package com.velvalia.hcicloudsdk.android.asr.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.velvalia.hcicloudsdk.recorder.AudioRecorderInterface;

final class AndroidAudioRecorder implements AudioRecorderInterface {

	private int mSamples;
	private int mEncoding;
	private AudioRecord mAudioRecorder = null;
	// 保存录音的标志符是否为第一次获得录音数据
	private boolean mIsFirstVoiceData = false;
	// 保存当前已经写入的静音数据长度
	private int mWriteSilenceVoiceLen = 0;
	private int oneFrameDataLen;

	public AndroidAudioRecorder() {
	}

	@Override
	public int initRecorder(String audioFormat) {
		initSample(audioFormat);
		int recordMinBuffSize = AudioRecord.getMinBufferSize(mSamples,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, mEncoding);
		// 如果由于某些原因无法获得录音最小缓冲，则该录音资源是不可用的
		if (AudioRecord.ERROR == recordMinBuffSize || AudioRecord.ERROR_BAD_VALUE == recordMinBuffSize) {
			// -1 tells the caller this sample rate and encoding cannot be recorded, and
			// mAudioRecorder stays null.
			return -1;
		}
		// 音频源---AudioSource定义了录音的声音来源，此处使用MIC
		try {
			mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
					mSamples, AudioFormat.CHANNEL_CONFIGURATION_MONO, mEncoding,
					recordMinBuffSize);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			mAudioRecorder = null;
			recordMinBuffSize = -1;
		}

		// On success this is the platform minimum buffer size in bytes; when the AudioRecord
		// constructor rejects the arguments it is -1.
		return recordMinBuffSize;
	}

	@Override
	public int read(byte[] voiceData, int offset, int len) {
		// The byte count comes from the hardware read and is returned unchanged; the silence below
		// only replaces content already in the buffer.
		int readSize = mAudioRecorder.read(voiceData, offset, len);
		if (mIsFirstVoiceData) {
			// 判断已经写入的静音语音数据是否已经达到预期值
			if (mWriteSilenceVoiceLen >= oneFrameDataLen * 5) {
				// 假如已经达到预期值则该标志符置为false
				mIsFirstVoiceData = false;
			} else {
				// 如果未达到预期值，则向录音数据前部插入静音数据
				byte[] silenceVoiceData = new byte[oneFrameDataLen * 5];
				// 如果剩余需写入的静音数据长度不大于录音数据长度，则只写入剩余的静音
				if (len >= oneFrameDataLen * 5 - mWriteSilenceVoiceLen) {
					// Worked example: with 320-byte frames the target is 1600 bytes. A first read
					// of len 1024 takes the else branch and zeroes 1024 bytes. A second read of
					// 1024 then needs only 576 more, so this branch zeroes 576 bytes and marks the
					// target reached.
					System.arraycopy(silenceVoiceData, 0, voiceData, 0,
							oneFrameDataLen * 5 - mWriteSilenceVoiceLen);
					// 将已经写入的静音数据长度标注为所期望的总长度
					mWriteSilenceVoiceLen = oneFrameDataLen * 5;
				} else {
					// 如果将要写入的静音数据长度大于录音数据长度，则将所有数据都置为静音
					System.arraycopy(silenceVoiceData, 0, voiceData, 0, len);
					// 已经写入的静音数据长度增长相应的步长
					mWriteSilenceVoiceLen += len;
				}
			}
		}
		return readSize;
	}

	@Override
	public void releaseRecorder() {
		mAudioRecorder.release();
	}

	@Override
	public void startRecorder() {
		mAudioRecorder.startRecording();
		// 每次重新录音时，都设置为第一次获得录音数据
		mIsFirstVoiceData = true;
		// Resetting the counter here means every new recording session starts with its own run of
		// leading silence.
		mWriteSilenceVoiceLen = 0;
	}

	@Override
	public void stopRecorder() {
		mAudioRecorder.stop();
	}

	/**
	 * An unmatched format leaves mSamples and mEncoding at their previous values.
	 */
	private void initSample(String voiceFormat) {
		if ("pcm8k8bit".equalsIgnoreCase(voiceFormat)) {
			mSamples = 8000;
			mEncoding = AudioFormat.ENCODING_PCM_8BIT;
		} else if ("pcm8k16bit".equalsIgnoreCase(voiceFormat)) {
			mSamples = 8000;
			mEncoding = AudioFormat.ENCODING_PCM_16BIT;
		} else if ("pcm16k8bit".equalsIgnoreCase(voiceFormat)) {
			mSamples = 16000;
			mEncoding = AudioFormat.ENCODING_PCM_8BIT;
		} else if ("pcm16k16bit".equalsIgnoreCase(voiceFormat)) {
			mSamples = 16000;
			mEncoding = AudioFormat.ENCODING_PCM_16BIT;
		} else if ("pcm11k8bit".equalsIgnoreCase(voiceFormat)) {
			mSamples = 11000;
			mEncoding = AudioFormat.ENCODING_PCM_8BIT;
		} else if ("pcm11k16bit".equalsIgnoreCase(voiceFormat)) {
			mSamples = 11000;
			mEncoding = AudioFormat.ENCODING_PCM_16BIT;
		}
		// mSamples/100 is the sample count in 10 ms, times 2 bytes per sample. For example, 16000
		// Hz gives 160 * 2 = 320 bytes, so five frames is 1600 bytes.
		oneFrameDataLen = (mSamples / 100) * 2;
	}

}
