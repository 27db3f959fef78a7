/*
 * Buffers audio from another AudioRecorderInterface so the caller can read at its own pace.
 * initRecorder sets up a 512 KB byte buffer with head and tail indexes, initializes the wrapped
 * recorder, and creates a LoadVoiceDataThread. startRecorder then starts the device and that
 * thread. The thread keeps reading chunks from the device and appending them to the buffer, while
 * read() takes them out from the head. Both sides go through the synchronized operateBuffer, so
 * their head and tail updates never interleave. stopRecorder stops the thread before the device,
 * and releaseRecorder drops the buffer.
 */
package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.common.utils.CloudAssert;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.util.Arrays;

/**
 * 封装的AudioRecord，带缓冲机制
 */
public class BufferedAudioRecorder implements AudioRecorderInterface {

	/** 日志TAG */
	private final String TAG = "BufferedAudioRecorder";

	/** 通用日志STRING */
	private String METHOD = null;

	/** 缓冲区初始长度 */
	private final int INIT_BUFFER_LENGTH = 512 * 1024;

	/** 当buffer不够用时，每次扩展的长度 */
	private final int BUFFER_INCREMENT_LENGTH = 100 * 1024;

	/** 是否正在录音 */
	private boolean isRecording = false;

	/** 缓冲音频数据的buffer */
	private byte[] mVoiceBuffer = null;

	/** buffer头指针位置 */
	private int mVoiceHead = 0;

	/** buffer尾指针位置 */
	private int mVoiceTail = 0;

	/** 每次读取录音设备录音数据缓冲区的大小 */
	private int mMinLoadDataBufferSize = 0;

	/** SDK内部AudioRecorder，封装了Android系统的AudioRecord */
	private AudioRecorderInterface mAudioRecorder = null;

	/** 录音线程，读取录音设备的录音数据 */
	private LoadVoiceDataThread mWriteVoiceDataThread = null;

	/** 读取录音设备过程中出现错误 */
	private boolean readFromLocalRecorderError = false;

	/**
	 * 构造函数
	 * 
	 * @param audioRecorder
	 *            本地录音设备实例对象
	 */
	public BufferedAudioRecorder(AudioRecorderInterface audioRecorder) {
		if (audioRecorder == null) {
			throw new NullPointerException("本地AudioRecorder为空");
		}
		this.mAudioRecorder = audioRecorder;
	}

	/**
	 * 将数据写入缓冲区，并返回长度
	 * 
	 * @param buf
	 *            数据数组
	 * @param len
	 *            数据的尺寸
	 * @return 写入的数据长度
	 */
	public int writeToBuffer(byte[] buf, int len) {
		METHOD = "writeToBuffer(): ";

		CloudLog.d(TAG, METHOD + "buffer length-->" + len);
		CloudLog.d(TAG, METHOD + "current head-->" + mVoiceHead);
		CloudLog.d(TAG, METHOD + "current tail-->" + mVoiceTail);

		// A zero or negative length is returned unchanged, and the buffer and indexes are left as
		// they are.
		if (len <= 0) {
			return len;
		}

		// The test is strict, so an exact fit also takes the grow branch. For example, 24288 free
		// bytes and len 24288 cause a reallocation.
		if (mVoiceBuffer.length - mVoiceTail > len) { // 剩余的缓冲空间还够
			CloudLog.i(TAG, METHOD + "copy data");
			System.arraycopy(buf, 0, mVoiceBuffer, mVoiceTail, len);
			mVoiceTail += len;
		} else {
			CloudLog.i(TAG, METHOD + "increase buffer");

			// 计算新的缓冲区尺寸
			int neededLen = mVoiceTail + len;
			// The size grows in 100 KB steps until it exceeds tail+len, which is measured before
			// compaction. Example: length 524288, head 100000, tail 500000, len 30000. Then
			// neededLen is 530000, newLen is 626688, 400000 unread bytes move to index 0, and the
			// recursive call appends at tail 400000.
			int newLen = mVoiceBuffer.length; // 开始尺寸
			for (; newLen <= neededLen; newLen += BUFFER_INCREMENT_LENGTH) {
			}

			// 初始化新的缓冲区
			byte[] newBuf = new byte[newLen];

			// 将旧数据拷贝到新缓冲中，移动指针位置
			System.arraycopy(mVoiceBuffer, mVoiceHead, newBuf, 0, mVoiceTail - mVoiceHead);
			// Only the unread range [head, tail) is kept, so bytes already consumed by read() are
			// dropped here.
			mVoiceTail = mVoiceTail - mVoiceHead;
			mVoiceHead = 0;
			mVoiceBuffer = newBuf;

			System.gc();

			// 重新调用，将数据写入扩展后的缓冲区
			writeToBuffer(buf, len);
		}

		// 如果头指针已经移动了数组的1/3, 将缓冲区的数据移动一下
		if ((mVoiceHead) > mVoiceBuffer.length / 3) {
			// This compacts the buffer in place once more than a third is consumed. Example:
			// length 524288, the threshold is 174762, head is 200000 and tail is 250000. The 50000
			// unread bytes move to index 0 and tail becomes 50000.
			CloudLog.i(TAG, METHOD + "move data");

			byte[] newBuf = new byte[mVoiceBuffer.length];
			// 将旧数据拷贝到新缓冲中，移动指针位置
			System.arraycopy(mVoiceBuffer, mVoiceHead, newBuf, 0, mVoiceTail - mVoiceHead);
			mVoiceTail = mVoiceTail - mVoiceHead;
			mVoiceHead = 0;
			mVoiceBuffer = newBuf;

			System.gc();

		}

		return len;
	}

	/**
	 * 从缓冲区读出数据，并返回实际长度
	 * 
	 * @param buf
	 *            数据数组
	 * @param offset
	 *            偏移
	 * @param len
	 *            数据的尺寸
	 * @return 实际读取的数据长度
	 */
	public int readFromBuffer(byte[] buf, int offset, int len) {
		METHOD = "readFromBuffer(): ";

		CloudLog.d(TAG, METHOD + "buffer length-->" + len);
		CloudLog.d(TAG, METHOD + "current head-->" + mVoiceHead);
		CloudLog.d(TAG, METHOD + "current tail-->" + mVoiceTail);

		// An empty buffer yields 0, and read() then sleeps before returning.
		if (mVoiceTail == mVoiceHead) { // 缓冲区无数据
			return 0;
		}

		int readedLen = 0; // 实际读取的数据长度
		if (mVoiceTail - mVoiceHead >= len) { // 期望读取的数据不多于缓冲中的数据
			System.arraycopy(mVoiceBuffer, mVoiceHead, buf, offset, len);

			mVoiceHead += len;
			readedLen = len;

		} else {
			// If fewer bytes are buffered than requested, everything available is returned. For
			// example, 3000 buffered with len 4096 copies 3000 bytes and leaves head equal to
			// tail.
			System.arraycopy(mVoiceBuffer, mVoiceHead, buf, offset, mVoiceTail - mVoiceHead);
			readedLen = mVoiceTail - mVoiceHead;

			mVoiceHead = mVoiceTail;
		}

		CloudLog.i(TAG, METHOD + "read data length-->" + readedLen);
		return readedLen;
	}

	/** 读缓冲操作 */
	private final int OPERATE_BUFFER_FLAG_READ = 0;

	/** 写缓冲操作 */
	private final int OPERATE_BUFFER_FLAG_WRITE = 1;

	/**
	 * 操作缓冲，保证线程安全，读取或写入缓冲数据
	 * 
	 * @param buf
	 *            数据buffer
	 * @param offset
	 *            偏移量，只在读取模式下有用
	 * @param len
	 *            数据长度
	 * @param state
	 *            读写标志
	 * @return 成功的读或者写的数据长度
	 */
	private synchronized int operateBuffer(byte[] buf, int offset, int len, int state) {
		// The buffer is null before initRecorder and after releaseRecorder. In that case both
		// reads and writes report 0 bytes.
		if (mVoiceBuffer == null) {
			CloudAssert.assertTrue(TAG, "voice buffer is not null", false);
			return 0;
		}

		int operateLen = 0;
		if (state == OPERATE_BUFFER_FLAG_READ) {
			operateLen = readFromBuffer(buf, offset, len);
		} else {
			operateLen = writeToBuffer(buf, len);
		}
		return operateLen;

	}

	@Override
	public int initRecorder(String audioFormat) {
		final String METHOD = "initRecorder(): ";
		CloudLog.i(TAG, METHOD + "enter");

		// 初始化缓冲区
		mVoiceBuffer = new byte[INIT_BUFFER_LENGTH];

		mVoiceHead = 0;
		mVoiceTail = 0;

		// 初始化录音设备
		mMinLoadDataBufferSize = mAudioRecorder.initRecorder(audioFormat);

		// A Java Thread can be started only once, so every initRecorder builds a fresh loader.
		// This means initRecorder must come before each startRecorder.
		if (mWriteVoiceDataThread != null) { // 如果录音线程未清空，清空
			mWriteVoiceDataThread.cancel();
		}
		// 初始化录音线程
		mWriteVoiceDataThread = new LoadVoiceDataThread(new LoadThreadCallBack() {

			@Override
			public void onReadError() {
				// 将标志改真，read时会返回-1
				readFromLocalRecorderError = true;
			}
		});

		// This clears an error left by a previous session, so read() stops returning -1 because of
		// it.
		readFromLocalRecorderError = false;

		CloudLog.i(TAG, METHOD + "leave");
		return mMinLoadDataBufferSize; // 每次读取录音数据的缓冲大小
	}

	/**
	 * 加载录音线程回调接口
	 */
	private interface LoadThreadCallBack {
		/** 读取录音设备数据出错时回调 */
		void onReadError();
	}

	/**
	 * 读取录音设备录音数据的线程类
	 */
	private class LoadVoiceDataThread extends Thread {
		final String CLASS = "LoadVoiceDataThread: ";

		/** 录音(读取数据)是否继续 */
		private volatile boolean mLoadingContinue = true;

		private LoadThreadCallBack mCallback = null;

		/** 构造函数 */
		LoadVoiceDataThread(LoadThreadCallBack callback) {
			super();
			mCallback = callback;
		}

		/** 取消读取数据 */
		void cancel() {
			CloudLog.i(TAG, CLASS + "read recorder thread cancel!");
			mLoadingContinue = false;
		}

		@Override
		public void run() {
			// The value is the chunk size returned by the wrapped initRecorder. If it is zero or
			// negative, the thread ends at once and read() only ever sees an empty buffer.
			if (mMinLoadDataBufferSize > 0) { // 数据缓冲大小大于0才进行读取录音数据

				byte[] loadBuf = new byte[mMinLoadDataBufferSize];

				while (mLoadingContinue) {

					Arrays.fill(loadBuf, (byte) 0);

					/**
					 * 从录音设备中读取录音数据
					 */
					int loadLen = mAudioRecorder.read(loadBuf, 0, loadBuf.length);
					if (loadLen > 0) {
						operateBuffer(loadBuf, 0, loadLen, OPERATE_BUFFER_FLAG_WRITE);
					} else {
						// A negative result sets the error flag but does not end the loop. Both 0
						// and negative results wait 150 ms before the next device read.
						if (loadLen < 0) { // 错误检查
							CloudLog.e(TAG, CLASS + "read form AudioRecord error-->" + loadLen);

							mCallback.onReadError();

						}

						try {
							Thread.sleep(150);

						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

			}
		}
	}

	@Override
	public void startRecorder() {
		final String METHOD = "startRecorder(): ";
		CloudLog.i(TAG, METHOD + "enter");

		CloudAssert.assertTrue(TAG, "mMinLoadDataBufferSize is larger than zero", mMinLoadDataBufferSize >= 0);
		CloudAssert.assertTrue(TAG, "voiceBuffer is not null", mVoiceBuffer != null);

		// 打开录音设备
		mAudioRecorder.startRecorder();

		// 打开录音线程，开始读取录音数据
		mWriteVoiceDataThread.setPriority(Thread.MAX_PRIORITY);
		// Calling start a second time without a new initRecorder throws
		// IllegalThreadStateException.
		mWriteVoiceDataThread.start();

		isRecording = true;
		CloudLog.i(TAG, METHOD + "leave");
	}

	@Override
	public int read(byte[] voiceData, int offset, int len) {
		// Returns -1 before startRecorder and after stopRecorder, and 0 while the buffer is merely
		// empty.
		if (!isRecording) {
			return -1;
		}

		// 这个标志会在LoadVoiceDataThread中读取录音设备数据出错时被修改
		if (readFromLocalRecorderError) {
			return -1;
		}

		int readLen = operateBuffer(voiceData, offset, len, OPERATE_BUFFER_FLAG_READ);

		// 如果缓冲区为空，等待50ms
		if (readLen == 0) {
			// The 50 ms pause keeps a caller that polls in a tight loop from spinning while the
			// loader fills the buffer.
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return readLen;
	}

	@Override
	public void stopRecorder() {
		final String METHOD = "stopRecorder(): ";
		CloudLog.i(TAG, METHOD + "enter");

		try {
			if (mWriteVoiceDataThread != null) {
				// The thread is cancelled and joined before the device is stopped. Once join
				// returns, nothing calls read on the stopped device.
				mWriteVoiceDataThread.cancel();
				mWriteVoiceDataThread.join(); // 等待线程停止
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// 关闭录音设备
		if (mAudioRecorder != null) {
			mAudioRecorder.stopRecorder();
		}

		// 还原录音读取错误标志
		readFromLocalRecorderError = false;

		isRecording = false;

		CloudLog.i(TAG, METHOD + "leave");
	}

	@Override
	public void releaseRecorder() {
		final String METHOD = "releaseRecorder(): ";
		CloudLog.i(TAG, METHOD + "enter");

		// 如果已经开始录音，停止录音设备和录音读取
		if (isRecording) {
			// The loader and the device are stopped before the device is released.
			stopRecorder();
		}

		// 释放本地录音录音设备（封装）
		if (mAudioRecorder != null) {
			mAudioRecorder.releaseRecorder();
		}

		/**
		 * 释放缓冲数据空间
		 */
		mVoiceBuffer = null;
		// After this, any read or write through operateBuffer returns 0 until initRecorder
		// allocates a buffer again.
		mVoiceHead = 0;
		mVoiceTail = 0;

		System.gc();

		CloudLog.i(TAG, METHOD + "leave");
	}
}
