/*
 * Captures mono PCM from the microphone through an Android AudioRecord for speech recognition.
 * initRecorder maps a format string to a sample rate and encoding via initSample, asks the
 * platform for the minimum buffer size, and builds a new recorder, retrying while it fails to
 * initialise; it returns that size, or -1 on failure. startRecorder must run before read, because
 * it arms the counter that read uses to zero the first five frames of captured data. stopRecorder
 * and releaseRecorder end capture and drop the device.
 */
package com.velvalia.hcicloudsdk.android.asr.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.recorder.AudioRecorderInterface;

final class AndroidAudioRecorder implements AudioRecorderInterface {

	public static final String TAG = "AndroidAudioRecorder";
	
	// device use to record sound
	private AudioRecord mAudioRecorder = null;

	/**
	 * The defaults of 16000 Hz and 16-bit PCM stay in force when initSample matches no known
	 * format string.
	 */
	private int mSamples = 16000;
	private int mBits = AudioFormat.ENCODING_PCM_16BIT;

	int mRecordMinBuffSize = 0;
	/**
	 * Set true only by a successful initRecorder and reset only by releaseRecorder.
	 */
	boolean isRecorderInitSucceed = false;// 初始化AudioRecorder是否成功
	/**
	 * This field is static, so every instance writes the same prefix, and the method entered last
	 * sets it.
	 */
	private static String sLogPrefix = null;// 调用接口前缀

	public AndroidAudioRecorder() {
	}

	@Override
	public int initRecorder(String audioFormat) {

		sLogPrefix = "initRecorder() : ";
		CloudLog.i(TAG, sLogPrefix + "start");

		int currentSamples = mSamples;
		int currentBits = mBits;
		initSample(audioFormat);

		boolean isCreateRecorder = false;

		if (currentSamples == mSamples && currentBits == mBits
				&& isRecorderInitSucceed) {
		}

		mRecordMinBuffSize = AudioRecord.getMinBufferSize(mSamples,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, mBits);

		CloudLog.d(TAG, sLogPrefix + "init recorder args: samples " + mSamples
				+ " bits " + mBits);
		CloudLog.d(TAG, sLogPrefix + "min buffer size: " + mRecordMinBuffSize);

		// Either platform error code marks the format as unsupported, and -1 becomes the return
		// value.
		if (AudioRecord.ERROR == mRecordMinBuffSize || AudioRecord.ERROR_BAD_VALUE == mRecordMinBuffSize) {
			mRecordMinBuffSize = -1;
		} else {
			isCreateRecorder = true;
		}

		// A recorder is still built when none exists, even if the buffer lookup failed. If one
		// exists and the lookup failed, the old recorder is kept and -1 is returned.
		if (mAudioRecorder == null) {
			isCreateRecorder = true;
		}

		CloudLog.i(TAG, sLogPrefix + "try create recorder!");
		// The lock guards the swap of mAudioRecorder against stopRecorder and releaseRecorder,
		// which take the same lock.
		synchronized (this) {
			AudioRecord tempRecord = null;
			if (isCreateRecorder) {
				try {
					tempRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
							mSamples, AudioFormat.CHANNEL_CONFIGURATION_MONO, mBits,
							mRecordMinBuffSize);
					// 初始化AudioRecorder
					CloudLog.d(TAG,
							sLogPrefix
									+ "invoke nagetive method AudioRecoder() -- Constructor");
				} catch (IllegalArgumentException e) {
					// 初始化失败，最小缓冲区置为-1
					e.printStackTrace();
					tempRecord = null;
					mRecordMinBuffSize = -1;
				}

				// reinitTimes grows only after a constructor call that does not throw, so the loop
				// gives up after six such retries, which is about three seconds of sleeping. A
				// throw ends the loop at once with tempRecord null.
				int reinitTimes = 0;// 失败重试次数
				while (tempRecord != null
						&& tempRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					CloudLog.i(TAG, sLogPrefix + "reinit audioRecord!");

					if (reinitTimes == 6) {
						// 重试次数太多了，直接退出
						tempRecord = null;
						mRecordMinBuffSize = -1;
						break;
					}

					// 释放之前的占用的设备，因为要重新初始化
					if (mAudioRecorder != null
							&& mAudioRecorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
						// 释放之前占用的设备
						CloudLog.d(TAG, sLogPrefix + "release last recorder!");
						// Releasing the current instance frees the microphone so the next
						// constructor call can acquire it.
						mAudioRecorder.release();
					}

					try {
						Thread.sleep(500);// 500毫秒后重新初始化
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// 重新初始化AudioRecorder
					try {
						tempRecord = new AudioRecord(
								MediaRecorder.AudioSource.MIC, mSamples,
								AudioFormat.CHANNEL_CONFIGURATION_MONO, mBits,
								mRecordMinBuffSize);
						reinitTimes++;// 重试初始化次数++
						CloudLog.d(
								TAG,
								sLogPrefix
										+ "invoke nagetive method AudioRecoder() -- Constructor again");

					} catch (IllegalArgumentException e) {
						// 初始化失败，最小缓冲区置为-1
						e.printStackTrace();
						tempRecord = null;
						mRecordMinBuffSize = -1;
					}

				}
				// 替换原来的AudioRecorder对象
				if (mAudioRecorder != null) {
					mAudioRecorder.release();
				}
				mAudioRecorder = null;
				System.gc();
				// The replacement may be null after failed retries; in that case read,
				// startRecorder and stopRecorder do nothing.
				mAudioRecorder = tempRecord;

			}
		}

		// Success is judged from the buffer size alone, which every failure path above sets to -1.
		if (mRecordMinBuffSize > 0) {
			isRecorderInitSucceed = true;
		}

		CloudLog.i(TAG, sLogPrefix + "stop" + ", minBufferSize "
				+ mRecordMinBuffSize);
		return mRecordMinBuffSize;
	}

	/**
	 * Bytes in one 10 ms frame, as computed by initSample.
	 */
	private int oneFrameDataLen;
	private boolean mIsFirstVoiceData = false;
	/**
	 * Together with mIsFirstVoiceData, this counts how much leading silence has been written since
	 * the last startRecorder.
	 */
	private int mWriteSilenceVoiceLen = 0;

	@Override
	public int read(byte[] voiceData, int offset, int length) {
		if (mAudioRecorder == null) {
			return -1;
		}

		int readSize = mAudioRecorder.read(voiceData, offset, length);

		// After each start, the first five frames' worth of bytes are overwritten with zeros,
		// spread over as many calls as needed. At 16000 Hz that is 1600 bytes: with 1024-byte
		// reads, the first call zeros all 1024 bytes, the second zeros 576, and the third clears
		// the flag.
		if (mIsFirstVoiceData) {
			// 如果写入的数据大于等于5帧，则结束写入空数据
			if (mWriteSilenceVoiceLen >= oneFrameDataLen * 5) {
				mIsFirstVoiceData = false;
			} else {
				// 往buffer中设置5贞空数据
				byte[] silenceVoiceData = new byte[oneFrameDataLen * 5];
				// Zeros are written from index 0 of voiceData, and the count uses the requested
				// length rather than readSize.
				if (length >= oneFrameDataLen * 5 - mWriteSilenceVoiceLen) {
					System.arraycopy(silenceVoiceData, 0, voiceData, 0,
							oneFrameDataLen * 5 - mWriteSilenceVoiceLen);
					mWriteSilenceVoiceLen = oneFrameDataLen * 5;
				} else {
					System.arraycopy(silenceVoiceData, 0, voiceData, 0, length);
					mWriteSilenceVoiceLen += length;
				}
			}
		}
		// The platform's count is returned unchanged, so a negative error code passes through.
		return readSize;
	}

	@Override
	public void releaseRecorder() {

		sLogPrefix = "releaseRecorder() :";

		CloudLog.i(TAG, sLogPrefix + "start");

		synchronized (this) {
			if (mAudioRecorder != null) {
				mAudioRecorder.release();
			}
		}

		// Samples and bits drop to 0 here, and the next initRecorder sets them again only for a
		// format string that initSample recognises.
		isRecorderInitSucceed = false;
		mBits = 0;
		mSamples = 0;
		mAudioRecorder = null;

		CloudLog.i(TAG, sLogPrefix + "stop");

	}

	@Override
	public void startRecorder() {
		if (mAudioRecorder == null) {
			return;
		}

		mAudioRecorder.startRecording();

		// The silence padding is armed after startRecording, so each capture session starts with a
		// fresh count.
		mIsFirstVoiceData = true;
		mWriteSilenceVoiceLen = 0;
	}

	@Override
	public void stopRecorder() {
		if (mAudioRecorder == null) {
			return;
		}

		synchronized (this) {
			// Stopping is skipped for a recorder that never reached a usable state.
			if (mAudioRecorder != null
					&& mAudioRecorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
				mAudioRecorder.stop();
			}

		}
	}

	/**
	 * 初始化录音采样率和采样深度
	 * 
	 * @param audioFormat
	 *            设置的录音设置
	 */
	private void initSample(String audioFormat) {
		// Matching ignores case, and a null or unmatched string leaves the previous rate and
		// encoding.
		if ("pcm8k8bit".equalsIgnoreCase(audioFormat)) {
			mSamples = 8000;
			mBits = AudioFormat.ENCODING_PCM_8BIT;
		} else if ("pcm8k16bit".equalsIgnoreCase(audioFormat)) {
			mSamples = 8000;
			mBits = AudioFormat.ENCODING_PCM_16BIT;
		} else if ("pcm16k8bit".equalsIgnoreCase(audioFormat)) {
			mSamples = 16000;
			mBits = AudioFormat.ENCODING_PCM_8BIT;
		} else if ("pcm16k16bit".equalsIgnoreCase(audioFormat)) {
			mSamples = 16000;
			mBits = AudioFormat.ENCODING_PCM_16BIT;
		} else if ("pcm11k8bit".equalsIgnoreCase(audioFormat)) {
			mSamples = 11000;
			mBits = AudioFormat.ENCODING_PCM_8BIT;
		} else if ("pcm11k16bit".equalsIgnoreCase(audioFormat)) {
			mSamples = 11000;
			mBits = AudioFormat.ENCODING_PCM_16BIT;
		}

		/** 一帧音频的数据长度 =（采样率 / 100） * 2 */
		oneFrameDataLen = mSamples / 100 * 2;
	}
}
