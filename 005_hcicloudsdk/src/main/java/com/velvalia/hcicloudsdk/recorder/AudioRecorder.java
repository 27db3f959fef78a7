/*
 * Base class for a one-shot recorder. start runs prepare on the caller's thread, then starts a
 * worker thread. The worker reads 20 ms chunks through readAudio and pushes them to the sink until
 * stop is requested, then calls finish on that worker thread. stop sets the flag and waits for the
 * worker to end.
 */
package com.velvalia.hcicloudsdk.recorder;

/**
 * 音频录制抽象类
 */
public abstract class AudioRecorder {
	public static final int UNKNOWN_ERROR = 1;
	public static final int INVALID_CHANNELS = 2;
	public static final int INVALID_SAMPLE_BITS = 3;
	public static final int UNSUPPORTED_CONFIG = 4;
	public static final int PERMISSION_ERROR = 5;
	public static final int DEVICE_NOT_AVAILABLE = 6;
	
	/**
	 * 设备异常类
	 */
	public class DeviceException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		
		public final int errorCode;
		
		public DeviceException(Throwable cause, int errCode) {
			super(cause);
			
			this.errorCode = errCode;
		}
		
		public DeviceException(String message, int errCode) {
			super(message);
			
			this.errorCode = errCode;
		}
	}
	
	private IRecordAudioSink sink = null;
	private Thread recordThread = null;
	private volatile boolean stopRequested = false;
	
	/**
	 * 开始录音
	 * @param output 录音输出接受者
	 */
	public void start(IRecordAudioSink output) throws DeviceException {
		synchronized (this) {
			if (sink != null) {
				throw new IllegalStateException("already started");
			}
			
			// prepare runs before sink is set, so if it throws, sink stays null and start may be
			// called again.
			prepare(output);
			
			recordThread = new Thread(worker);
			sink = output;
			recordThread.start();
		}
	}
	
	/**
	 * 停止录音，停止后不可再开始
	 */
	public void stop() {
		Thread thread;
		
		synchronized (this) {
			thread = recordThread;
			if (thread != null) {
				stopRequested = true;
			}
		}
		
		// Joining from the recording thread itself would wait forever, so a stop from inside the
		// worker only sets the flag.
		if (thread != null && thread.getId() != Thread.currentThread().getId()) {
			while (true) {
				try {
					// Interrupts are swallowed and the join retried, so stop returns only after
					// the worker has finished.
					thread.join();
					break;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 开始前的准备工作
	 * @param output 录音输出接受者
	 */
	protected abstract void prepare(IRecordAudioSink output);
	
	/**
	 * 录音结束后的完毕工作
	 */
	protected abstract void finish();
	
	/**
	 * 从录音设备中读取音频
	 * @param buffer 输出缓存
	 * @return 从录音设备中读到的数据量
	 */
	protected abstract int readAudio(byte[] buffer);
	
	private final Runnable worker = new Runnable() {
		@Override
		public final void run() {
			// 20毫秒的音频数据
			byte[] buffer = new byte[
   			     sink.sampleBits() / 8 * sink.channels() * 20 * sink.sampleRate() / 1000
			];
			
			while (!stopRequested) { // 录音
				
				int length = readAudio(buffer);
				
				// A chunk read after stop was requested is dropped instead of written.
				if (!stopRequested && length > 0)
					sink.write(buffer, 0, length);
			}
			
			finish();
		}
	};
}
