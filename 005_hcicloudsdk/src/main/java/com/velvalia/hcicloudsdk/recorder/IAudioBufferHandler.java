package com.velvalia.hcicloudsdk.recorder;

/**
 * 音频缓冲区状态变化回调接口
 */
public interface IAudioBufferHandler {
	/**
	 * getFlags returns an OR of these bits. AudioBuffer reads it once in its constructor, so later
	 * changes have no effect.
	 */
	public static final int putData = 0x01;	// 每成功放入一次数据后是否回调onDataPut
	public static final int getData = 0x02;	// 每成功取出一次数据后是否回调onDataGet
	public static final int bufferEmpty = 0x04;// 缓冲区被取空后是否回调onBufferEmpty
	public static final int bufferFull = 0x08;	// 缓冲区被填满后是否回调onBufferFull
	public static final int putPause = 0x10;	// 暂停放入状态改变时是否回调onPutPaused
	public static final int getPause = 0x20;	// 暂停取出状态改变时是否回调onGetPaused
	
	/**
	 * 获取用于描述感兴趣的事件的标志
	 * @return 事件标志常量的按位或
	 */
	public int getFlags();
	
	/**
	 * 成功放入数据后的回调
	 * @param dataLength 本次放入数据长度
	 * @param bytesPut 放入的累计总音频数据量
	 */
	public void onDataPut(int dataLength, long bytesPut);
	
	/**
	 * 成功取出数据后的回调
	 * @param dataLength 本次取出数据长度
	 * @param bytesGet 取出的累计总音频数据量
	 */
	public void onDataGet(int dataLength, long bytesGet);
	
	/**
	 * 当缓冲区从非空状态变为空状态时被调用
	 */
	public void onBufferEmpty();
	
	/**
	 * 当缓冲区变为满时被调用
	 */
	public void onBufferFull();
	
	/**
	 * 当缓冲区暂停放入音频进入状态改变时被调用
	 * @param paused true - are in paused state, false - are not in paused state
	 */
	public void onPutPaused(boolean paused);
	
	/**
	 * 当缓冲区暂停取出音频进入状态改变时被调用
	 * @param paused true - are in paused state, false - are not in paused state
	 */
	public void onGetPaused(boolean paused);
	
	/**
	 * 音频缓冲区已被关闭，任何对AudioBuffer的操作都无意义了
	 */
	public void onClosed();
	
	/**
	 * 辅助类
	 */
	public abstract class Skeleton implements IAudioBufferHandler {
		/**
		 * Empty callbacks let a subclass implement only getFlags and the events it asks for.
		 * Callbacks are invoked while the AudioBuffer lock is held, so they should return quickly.
		 */
		@Override
		public void onDataPut(int dataLength, long bytesPut) {
		}

		@Override
		public void onDataGet(int dataLength, long bytesGet) {
		}

		@Override
		public void onBufferEmpty() {
		}

		@Override
		public void onBufferFull() {
		}

		@Override
		public void onPutPaused(boolean paused) {
		}

		@Override
		public void onGetPaused(boolean paused) {
		}

		@Override
		public void onClosed() {
		}
	}
}
