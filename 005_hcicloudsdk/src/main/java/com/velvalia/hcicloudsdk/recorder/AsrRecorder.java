/*
 * Runs one speech recognition session at a time: audio from a subclass-supplied AudioRecorder is
 * written into an AudioBuffer, and that buffer is fed to an asynchronous recognizer picked from
 * the capkey. start() moves state from UNINITIALIZED to STARTED and builds the buffer, then the
 * recorder, then the recognizer; if a step fails it tears down what it built and calls onFinish
 * with a reason. stop() moves to STOPPING and either waits for the recognizer or cancels it, or
 * finishes as CANCELLED when no recognizer exists yet. Recognizer events arrive on asrHandler,
 * which drops any that come from a recognizer other than the current one. start, stop, cancel and
 * every asrHandler callback synchronize on the recorder instance.
 */
package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.common.asr.AsrCommon;
import com.velvalia.hcicloudsdk.common.asr.AsrFreetalk;
import com.velvalia.hcicloudsdk.common.asr.AsrFreetalkRT;
import com.velvalia.hcicloudsdk.common.asr.AsrGrammar;
import com.velvalia.hcicloudsdk.common.asr.AsrResult;
import com.velvalia.hcicloudsdk.common.asr.IAsrHandler;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * 该类的作用是录音与识别一体化，对于android需要相关的权限 <pre>{@code <uses-permission android:name="android.permission.RECORD_AUDIO"/>}<pre>
 *
 * 此类在灵云中的主要作用是，创建并维护一个ASR任务
 *
 */
public abstract class AsrRecorder {
	static String TAG = AsrRecorder.class.getSimpleName();
	/*
	 * 状态	 
	 */
	/**
	 * 未初始化状态。在以下情况状态变为未初始化：asr介质开始前、线程停止前	
	 */
	public static final int UNINITIALIZED = 0;
	/**
	 * 开始状态
	 */
	public static final int STARTED = 1;
	/**
	 * 停止中状态
	 */
	public static final int STOPPING = 2;

	/*
	 * 音频上报方式	
	 */
	/**
	 * 不上传音频数据。	
	 */
	public static final int REPORT_AUDIO_OFF = 0;
	/**
	 * 只上传音频数据。不上传音频电平信号
	 */
	public static final int REPORT_AUDIO_ONLY = 1;
	/**
	 * 上报音频数据和音频电平
	 */
	public static final int REPORT_AUDIO_AND_LEVEL = 2;

	/**
	 * 音频录制监听器
	 */
	protected final AsrRecorderListener listener;

	/**
	 * 异步asr介质
	 */
	private AsrCommon asrCommon = null;

	/**
	 * 音频缓冲区
	 */
	private AudioBuffer audioBuffer = null;

	/**
	 * 录音对象
	 */
	private AudioRecorder audioRecorder = null;

	/**
	 * asr配置参数
	 */
	private HashMap<String, String> config = null;

	/**
	 * 介质状态
	 */
	private int state;

	/**
	 * 上报音频方式
	 */
	int audioReportMethod = REPORT_AUDIO_OFF;

	/**
	 * 缓冲区处理器
	 */
	private final IAudioBufferHandler bufferHandler = new IAudioBufferHandler.Skeleton() {
		/**
		 * 返回缓冲区处理标志
		 * 
		 * @return int
		 */
		@Override
		public final int getFlags() {
			// The buffer is built with this handler, and onBufferFull below has an empty body, so
			// whatever the buffer signals through this flag causes no action in this class.
			return IAudioBufferHandler.bufferFull;
		}

		@Override
		public final void onBufferFull() {
		}
	};

	/**
	 * 
	 * asr介质识别回调接口
	 *
	 */
	private final IAsrHandler asrHandler = new IAsrHandler.Skeleton() {

		public final void onError(AsrCommon asrCommon, String errorInfo, int errcode) {

			synchronized (AsrRecorder.this) {

				// This is an identity check against the current recognizer. cancelRecog nulls the
				// field before it calls cancelAsync, so events that a cancelled or replaced
				// recognizer still delivers stop here without touching the listener or the state.
				// Every callback below starts with the same check.
				if (AsrRecorder.this.asrCommon != asrCommon) {
					return;
				}

				// The finish reason stays RECOG_ERROR unless the listener's own onRecogError
				// throws. In that case onException is reported first and the reason becomes
				// EXCEPTION; either way the session is torn down.
				int finishReason = AsrRecorderListener.RECOG_ERROR;

				try {
					// 调用识别错误方法
					listener.onRecogError(AsrRecorder.this, errorInfo, errcode);
				} catch (Exception e) {
					// 获取栈跟踪信息
					StringWriter stringWriter = new StringWriter();
					PrintWriter printWriter = new PrintWriter(stringWriter);
					e.printStackTrace(printWriter);
					CloudLog.e(TAG, stringWriter.toString());

					// 调用监听异常回调方法
					listener.onException(AsrRecorder.this, e);
					finishReason = AsrRecorderListener.EXCEPTION;

				}

				// 取消语音识别
				cancelRecog();
				// 停止录音
				stopRecorder();
				// 释放音频缓冲区
				releaseAudioBuffer();

				// 调用监听完成回调方法
				listener.onFinish(AsrRecorder.this, finishReason);

				// State is reset only after onFinish returns, so inside that callback getState()
				// still shows STARTED or STOPPING, and a start() call made from it would throw
				// IllegalStateException.
				state = UNINITIALIZED;

			}

		}

		// A recognizer exception always ends the session: it is logged with its stack trace,
		// passed to the listener, and the session finishes with EXCEPTION.
		public final void onException(AsrCommon asrCommon, Exception e) {

			synchronized (AsrRecorder.this) {

				if (AsrRecorder.this.asrCommon != asrCommon) {
					return;
				}

				// 获取栈跟踪信息
				StringWriter stringWriter = new StringWriter();
				PrintWriter printWriter = new PrintWriter(stringWriter);
				e.printStackTrace(printWriter);
				CloudLog.e(TAG, stringWriter.toString());

				// 调用监听异常回调方法
				listener.onException(AsrRecorder.this, e);

				// 取消语音识别
				cancelRecog();
				// 停止录音
				stopRecorder();
				// 释放音频缓冲区
				releaseAudioBuffer();

				// 调用监听完成回调方法
				listener.onFinish(AsrRecorder.this, AsrRecorderListener.EXCEPTION);

				state = UNINITIALIZED;

			}

		}

		public final void onResult(AsrCommon asrCommon, AsrResult result) {

			synchronized (AsrRecorder.this) {

				if (AsrRecorder.this.asrCommon != asrCommon) {
					return;
				}

				// A result on its own never ends the session; teardown happens here only when the
				// listener's onRecogResult throws.
				try {
					// 调用识别结果回调方法
					listener.onRecogResult(AsrRecorder.this, result);
				} catch (Exception e) {
					// 获取栈跟踪信息
					StringWriter stringWriter = new StringWriter();
					PrintWriter printWriter = new PrintWriter(stringWriter);
					e.printStackTrace(printWriter);
					CloudLog.e(TAG, stringWriter.toString());

					// 调用监听异常回调方法
					listener.onException(AsrRecorder.this, e);

					// 取消语音识别
					cancelRecog();
					// 停止录音
					stopRecorder();
					// 释放音频缓冲区
					releaseAudioBuffer();

					// 调用监听完成回调方法
					listener.onFinish(AsrRecorder.this, AsrRecorderListener.EXCEPTION);

					state = UNINITIALIZED;

				}

			}

		}

		public final boolean onNoVoiceInput(AsrCommon asrCommon, int timeout) {

			synchronized (AsrRecorder.this) {

				if (AsrRecorder.this.asrCommon != asrCommon) {
					return false;
				}

				// The listener's answer is passed back to the recognizer: true keeps recognizing,
				// and false ends the session with NO_VOICE_INPUT. A stale recognizer or a listener
				// that throws also gets false.
				boolean result;
				try {
					// 调用无声音输入回调方法
					result = listener.onNoVoiceInput(AsrRecorder.this, timeout);
				} catch (Exception e) {
					// 获取栈跟踪信息
					StringWriter stringWriter = new StringWriter();
					PrintWriter printWriter = new PrintWriter(stringWriter);
					e.printStackTrace(printWriter);
					CloudLog.e(TAG, stringWriter.toString());

					// 调用监听异常回调方法
					listener.onException(AsrRecorder.this, e);

					// 取消语音识别
					cancelRecog();
					// 停止录音
					stopRecorder();
					// 释放音频缓冲区
					releaseAudioBuffer();

					// 调用监听完成回调方法
					listener.onFinish(AsrRecorder.this, AsrRecorderListener.EXCEPTION);

					state = UNINITIALIZED;
					return false;
				}
				// 若方法返回false
				if (!result) {
					// 取消语音识别
					cancelRecog();
					// 停止录音
					stopRecorder();
					// 释放音频缓冲区
					releaseAudioBuffer();

					// 调用监听完成回调方法
					listener.onFinish(AsrRecorder.this, AsrRecorderListener.NO_VOICE_INPUT);

					state = UNINITIALIZED;
				}
				return result;
			}
		}

		public final boolean onEndOfVoice(AsrCommon asrCommon) {

			synchronized (AsrRecorder.this) {

				if (AsrRecorder.this.asrCommon != asrCommon) {
					return false;
				}

				// Same contract as onNoVoiceInput, but a false answer finishes with VOICE_ENDED;
				// the Skeleton listener returns false by default.
				boolean result;
				try {
					// 调用语音输入结束回调方法
					result = listener.onEndOfVoice(AsrRecorder.this);
				} catch (Exception e) {
					// 获取栈跟踪信息
					StringWriter stringWriter = new StringWriter();
					PrintWriter printWriter = new PrintWriter(stringWriter);
					e.printStackTrace(printWriter);
					CloudLog.e(TAG, stringWriter.toString());

					// 调用监听异常回调方法
					listener.onException(AsrRecorder.this, e);

					// 取消语音识别
					cancelRecog();
					// 停止录音
					stopRecorder();
					// 释放音频缓冲区
					releaseAudioBuffer();

					// 调用监听完成回调方法
					listener.onFinish(AsrRecorder.this, AsrRecorderListener.EXCEPTION);

					state = UNINITIALIZED;
					return false;
				}
				// 若方法返回false
				if (!result) {
					// 取消语音识别
					cancelRecog();
					// 停止录音
					stopRecorder();
					// 释放音频缓冲区
					releaseAudioBuffer();

					// 调用监听完成回调方法
					listener.onFinish(AsrRecorder.this, AsrRecorderListener.VOICE_ENDED);

					state = UNINITIALIZED;
				}
				return result;
			}
		}

		public final void onFinish(AsrCommon asrCommon, int reason) {

			synchronized (AsrRecorder.this) {

				if (AsrRecorder.this.asrCommon != asrCommon) {
					return;
				}

				// 0 为正常结束，5 为出错结束
				switch (reason) {
				// Recognizer reason 0 is reported to the listener as STOPPED and reason 5 as
				// EXCEPTION, after the same three-step teardown.
				case 0:
					// 取消语音识别
					cancelRecog();
					// 停止录音
					stopRecorder();
					// 释放音频缓冲区
					releaseAudioBuffer();

					// 调用监听完成回调方法
					listener.onFinish(AsrRecorder.this, AsrRecorderListener.STOPPED);

					state = UNINITIALIZED;
					break;
				case 5:
					// 取消语音识别
					cancelRecog();
					// 停止录音
					stopRecorder();
					// 释放音频缓冲区
					releaseAudioBuffer();

					// 调用监听完成回调方法
					listener.onFinish(AsrRecorder.this, AsrRecorderListener.EXCEPTION);

					state = UNINITIALIZED;
					break;
				default:
					// Any other reason escapes as a RuntimeException to the thread that delivered
					// the callback, and resources and state are left as they were.
					throw new RuntimeException("should't be here reason = " + reason);
				}

			}

		}

		// Voice begin and voice end are notifications only; as with results, the session ends here
		// only if the listener throws.
		public final void onVoiceBegin(AsrCommon asrCommon) {

			synchronized (AsrRecorder.this) {

				if (AsrRecorder.this.asrCommon != asrCommon) {
					return;
				}

				try {
					// 调用语音开始回调方法
					listener.onVoiceBegin(AsrRecorder.this);
				} catch (Exception e) {
					// 获取栈跟踪信息
					StringWriter stringWriter = new StringWriter();
					PrintWriter printWriter = new PrintWriter(stringWriter);
					e.printStackTrace(printWriter);
					CloudLog.e(TAG, stringWriter.toString());

					// 调用监听异常回调方法
					listener.onException(AsrRecorder.this, e);

					// 取消语音识别
					cancelRecog();
					// 停止录音
					stopRecorder();
					// 释放音频缓冲区
					releaseAudioBuffer();

					// 调用监听完成回调方法
					listener.onFinish(AsrRecorder.this, AsrRecorderListener.EXCEPTION);

					state = UNINITIALIZED;

				}

			}

		}

		public final void onVoiceEnd(AsrCommon asrCommon) {

			synchronized (AsrRecorder.this) {

				if (AsrRecorder.this.asrCommon != asrCommon) {
					return;
				}

				try {
					listener.onVoiceEnd(AsrRecorder.this);
				} catch (Exception e) {
					// 获取栈跟踪信息
					StringWriter stringWriter = new StringWriter();
					PrintWriter printWriter = new PrintWriter(stringWriter);
					e.printStackTrace(printWriter);
					CloudLog.e(TAG, stringWriter.toString());

					// 调用监听异常回调方法
					listener.onException(AsrRecorder.this, e);

					// 取消语音识别
					cancelRecog();
					// 停止录音
					stopRecorder();
					// 释放音频缓冲区
					releaseAudioBuffer();

					// 调用监听完成回调方法
					listener.onFinish(AsrRecorder.this, AsrRecorderListener.EXCEPTION);

					state = UNINITIALIZED;

				}

			}

		}

	};

	/**
	 * asr录音构造器 	
	 * @param listener  AsrRecorderListener 监听器
	 */
	public AsrRecorder(AsrRecorderListener listener) {
		this.listener = listener;
	}

	/**
	 * 获取介质状态<br>
	 * 		<ul>
	 * 		  <li>介质开始前或结束后 : {@link #UNINITIALIZED}</li>
	 * 		  <li>调用 {@link #start(String, String, String, String)} 后 : {@link #STARTED}</li>
	 * 		  <li>调用 {@link #stop(boolean)} 后等待识别结束 : {@link #STOPPING}</li>
	 * 		 </ul>
	 * @return int 状态 
	 */
	public int getState() {
		// Read without locking; state itself changes only inside the synchronized methods and the
		// handler callbacks.
		return state;
	}

	/**
	 * 设置上报音频事件方式 <br>
	 * 
	 * @param method
	 *            上报方式 有三中状态
	 *            <ul>
	 *            <li>{@link #REPORT_AUDIO_OFF} - 不上传音频数据
	 *            <li>{@link #REPORT_AUDIO_ONLY} - 只上传音频数据
	 *            <li>{@link #REPORT_AUDIO_AND_LEVEL} - 数据和音频电平
	 *            </ul>
	 */
	public void setAudioReportMethod(int method) {

		// Only the three REPORT_ constants are accepted; for example, 3 throws
		// IllegalArgumentException and keeps the previous method. The recording sink reads this
		// field on each write instead of capturing it at start.
		switch (method) {
		case REPORT_AUDIO_OFF:
		case REPORT_AUDIO_ONLY:
		case REPORT_AUDIO_AND_LEVEL:
			break;
		default:
			throw new IllegalArgumentException();
		}

		this.audioReportMethod = method;

	}

	/**
	 * 开始启动asr线程，其中包含两个工作
	 * <ul>
	 * <li>开始录音工作</li>
	 * <li>开始识别工作</li>
	 * </ul>
	 * <p>
	 * 此方法执行后，录音与识别同时开始，开发者需要检查状态与返回值 <br>
	 * 在asr线程启动的初期，会首先启动录音设置，而后开始识别
	 * 
	 * @param config
	 *            识别参数的配置，未指定 realtime 时自动追加 realtime=yes<br>
	 * @param autoAddParam
	 *            原样传给 startAsync<br>
	 * @param initCap
	 *            原样传给 startAsync<br>
	 * @param grammarList
	 *            原样传给 startAsync<br>
	 * @return true 开始成功，false 开始失败<br>
	 * @exception IllegalStateException 
	 *            asr介质状态不为未初始化时抛出异常
	 */
	public synchronized boolean start(String config, String autoAddParam, String initCap, String grammarList) {

		// Only one session at a time: calling start again before the state has been reset to
		// UNINITIALIZED throws IllegalStateException.
		if (getState() != UNINITIALIZED) {
			throw new IllegalStateException();
		}

		/**
		 * 将asr介质处于开始状态
		 */
		state = STARTED;

		/**
		 * 当前步骤，用于设备错误信息
		 */
		String step = "";

		// The parsed map drives the audio format and the recognizer choice, while startAsync
		// receives the raw string, so the realtime default is added to both. For example,
		// "capkey=asr.cloud.freetalk" becomes "capkey=asr.cloud.freetalk,realtime=yes".
		this.config = AsrCommon.parseConfig(config);

		if (!this.config.containsKey("realtime")) {
			this.config.put("realtime", "yes");
			config += ",realtime=yes";
		}

		// 调用asr介质开始监听方法
		listener.onStart(this);

		// 重要：方法执行过程中可能发生停止，需检查当前的状态
		if (getState() != STARTED) {
			// This happens when the listener calls stop() from onStart. With no recognizer yet,
			// stop reports onFinish with CANCELLED and resets the state, and nothing has been
			// allocated here.
			return false;
		}

		try {
			// step names the stage in progress, so a failure can tell onDeviceError where it
			// happened.
			step = "createAudioBuffer";
			/*
			 * 创建音频缓冲区
			 */
			// 音频格式 默认：16000 ， 16
			int sampleRate = 16000;
			int sampleBits = 16;
			String audioFormat = this.config.get("audioFormat");
			// A missing or empty format, or "pcm16k16bit", keeps the 16000 Hz, 16-bit default;
			// each other name maps to a rate and bit depth, e.g. "pcm8k8bit" gives 8000 Hz and 8
			// bits.
			if (null != audioFormat && (!audioFormat.equals("")) && (!audioFormat.equals("pcm16k16bit"))) {
				// pcm 16 采样位数
				if (audioFormat.equals("pcm16k8bit")) {
					sampleRate = 16000;
					sampleBits = 8;
				} else if (audioFormat.equals("pcm8k16bit")) {
					sampleRate = 8000;
					sampleBits = 16;
				} else if (audioFormat.equals("pcm8k8bit")) {
					sampleRate = 8000;
					sampleBits = 8;
				}
				// pcm 11
				else if (audioFormat.equals("pcm11k16bit")) {
					sampleRate = 11025;
					sampleBits = 16;
				} else if (audioFormat.equals("pcm11k8bit")) {
					sampleRate = 11025;
					sampleBits = 8;
				}
				// pcm 22
				else if (audioFormat.equals("pcm22k16bit")) {
					sampleRate = 22050;
					sampleBits = 16;
				} else if (audioFormat.equals("pcm22k8bit")) {
					sampleRate = 22050;
					sampleBits = 8;
				}
				// pcm 44
				else if (audioFormat.equals("pcm44k16bit")) {
					sampleRate = 44100;
					sampleBits = 16;
				} else if (audioFormat.equals("pcm44k8bit")) {
					sampleRate = 44100;
					sampleBits = 8;
				} else {
					// An unknown name is not a DeviceException, so the catch below reports step
					// "createAudioBuffer" with UNKNOWN_ERROR and finishes with DEVICE_ERROR.
					throw new RuntimeException("unsupported audio format: " + audioFormat);
				}
			}

			audioBuffer = new AudioBuffer(1, sampleRate, sampleBits, 60000, bufferHandler);

			step = "createAudioRecorder";
			/*
			 * 创建音频录制设备
			 */
			audioRecorder = createAudioRecorder();

			// The sink tells the recorder the buffer's rate, bits and channels and receives the
			// captured audio. Any exception thrown by start, including a DeviceException, lands in
			// the catch block below.
			step = "startRecorder";
			/*
			 * 开始录音
			 */
			final AudioBuffer buffer = this.audioBuffer;
			// 开始录音，录到的数据写入音频缓冲区
			audioRecorder.start(new IRecordAudioSink() {

				// Called with each captured chunk. Data the buffer does not accept is neither
				// reported nor measured. Otherwise, unless reporting is off, the listener gets the
				// chunk with a level of 0 or with the level computed from its samples.
				public final void write(byte[] data, int offset, int len) {

					if (!buffer.putData(data, offset, len, 0)) {
						return;
					}

					switch (audioReportMethod) {
					case REPORT_AUDIO_OFF:
						return;
					}

					try {
						switch (audioReportMethod) {
						case REPORT_AUDIO_ONLY:
							// 调用音频录制的回调方法
							listener.onAudioRecorded(data, 0);
							break;
						case REPORT_AUDIO_AND_LEVEL:
							// 录制音频电平
							int level = AudioHelper.calcAudioLevel(data, buffer.sampleBits);
							// 调用音频录制的回调方法
							listener.onAudioRecorded(data, level);
							break;
						default:
							throw new IllegalArgumentException("Unknown audio report method");
						}
					} catch (Exception e) {
						// Listener failures in onAudioRecorded are only logged, so they never
						// propagate back out of write.
						StringWriter stringWriter = new StringWriter();
						PrintWriter printWriter = new PrintWriter(stringWriter);
						e.printStackTrace(printWriter);
						CloudLog.e(TAG, stringWriter.toString());
					}

				}

				// These getters are how the recorder learns the format chosen above;
				// AndroidAudioRecorder, for instance, rejects anything but 8 or 16 bits and 1 or 2
				// channels.
				public final int sampleRate() {
					return buffer.sampleRate;
				}

				public final int sampleBits() {
					return buffer.sampleBits;
				}

				public final int channels() {
					return buffer.channels;
				}

			});

		} catch (Exception e) {
			// A DeviceException supplies its own error code, and its message is appended to step,
			// so step becomes "startRecorder: " followed by that message. Any other exception
			// keeps the bare step and UNKNOWN_ERROR.
			int errcode = AudioRecorder.UNKNOWN_ERROR;

			if (e instanceof AudioRecorder.DeviceException) {
				step += ": " + e.getMessage();
				errcode = ((AudioRecorder.DeviceException) (e)).errorCode;
			}
			// 调用录音设备出错回调方法
			listener.onDeviceError(this, step, errcode);
			// 调用完成回调方法
			listener.onFinish(this, AsrRecorderListener.DEVICE_ERROR);

			// On this path the state is reset before the recorder and buffer are released, unlike
			// the handler paths. Both helpers tolerate fields that were never set.
			state = UNINITIALIZED;

			// 停止录音设备
			stopRecorder();
			// 释放音频缓冲区
			releaseAudioBuffer();

			return false;

		}

		// 根据能力创建异步asr介质
		String capkey = this.config.get("capkey");
		// Only realtime=rt with a cloud freetalk capkey gives the realtime recognizer; rt with any
		// other capkey leaves no recognizer. Any other realtime value, including the default yes,
		// chooses by capkey prefix: freetalk, cloud or local, or grammar, local or cloud.
		if ("rt".equals(this.config.get("realtime"))) {
			asrCommon = capkey.startsWith("asr.cloud.freetalk") ? new AsrFreetalkRT(asrHandler) : null;
		} else if (capkey.startsWith("asr.cloud.freetalk") || capkey.startsWith("asr.local.freetalk")) {
			asrCommon = new AsrFreetalk(asrHandler);
		} else if (capkey.startsWith("asr.local.grammar") || capkey.startsWith("asr.cloud.grammar")) {
			asrCommon = new AsrGrammar(asrHandler);
		} else {
			asrCommon = null;
		}

		// No recognizer fits this capkey: the session ends with RECOG_ERROR, and the recorder and
		// buffer are torn down as on a device error.
		if (asrCommon == null) {
			listener.onRecogError(this, "unsupported capkey: " + capkey, 1);
			listener.onFinish(this, AsrRecorderListener.RECOG_ERROR);
			state = UNINITIALIZED;
			stopRecorder();
			releaseAudioBuffer();
			return false;
		}

		// 异步执行asr
		asrCommon.startAsync(AudioHelper.newAudioSource(audioBuffer), config, autoAddParam, initCap, grammarList);

		// True means recording and recognition are running; the outcome comes later through the
		// asrHandler callbacks.
		return true;
	}

	/**
	 * 停止录音 <br>
	 * <p>
	 * 若尚未创建asr介质，直接以 CANCELLED 结束；否则进入 {@link #STOPPING} 状态：
	 * force 为 true 时立即调用 {@link #cancel()}，
	 * 否则等待识别结束，首次进入 STOPPING 时回调 onStopping。
	 */
	public synchronized void stop(boolean force) {

		if (getState() == UNINITIALIZED) {
			return;
		}

		// stopping records whether an earlier stop already ran, so onStopping fires only on the
		// first non-forced stop of a session.
		boolean stopping;
		if (getState() == STOPPING) {
			stopping = true;
		} else {
			stopping = false;
		}

		/*
		 * 停止录音
		 */
		stopRecorder();

		// With no recognizer, for example when stop is called from onStart, the session finishes
		// at once as CANCELLED. Otherwise the state becomes STOPPING and the recognizer finishes
		// through asrHandler, unless force calls cancel(), which now sees STOPPING and finishes
		// with CANCELLED.
		if (asrCommon == null) {
			listener.onFinish(this, AsrRecorderListener.CANCELLED);
			state = UNINITIALIZED;
		} else {
			state = STOPPING;
			if (force) {
				cancel();
			} else {
				if (!stopping) {
					listener.onStopping(this);
				}
			}
		}

		// The buffer is closed on every non-idle stop, forced or not, after the recorder has been
		// stopped.
		releaseAudioBuffer();

	}

	/**
	 * 取消当前的识别 <br>
	 * 仅在 {@link #STOPPING} 状态下有效，以 CANCELLED 原因回调 onFinish；
	 * 在 {@link #STARTED} 状态下调用会抛出 IllegalStateException
	 */
	public synchronized void cancel() {

		if (getState() == UNINITIALIZED) {
			return;
		}

		// cancel works only on a session already in STOPPING; during STARTED it throws, so callers
		// use stop(true) or call stop(false) first.
		if (getState() == STARTED) {
			throw new IllegalStateException();
		}

		if (getState() == STOPPING) {
			cancelRecog();
			listener.onFinish(this, AsrRecorderListener.CANCELLED);
			state = UNINITIALIZED;
		}

	}

	/**
	 * 停止录音 <br>
	 * 调用音频录制接口，停止录音
	 */
	private void stopRecorder() {

		/*
		 * 获取音频录制设备
		 */
		AudioRecorder theAudioRecorder = this.audioRecorder;
		// The field is cleared before stop(), so a second call, e.g. from a handler after stop
		// already ran, does nothing; releaseAudioBuffer and cancelRecog use the same swap.
		this.audioRecorder = null;

		if (theAudioRecorder != null) {
			theAudioRecorder.stop();
		}

	}

	/**
	 * 释放音频缓存区
	 */
	private void releaseAudioBuffer() {

		/*
		 *  获取音频缓存区
		 */
		AudioBuffer theBuffer = this.audioBuffer;
		// Because of the swap, this helper closes a given buffer at most once.
		this.audioBuffer = null;

		if (theBuffer != null) {
			theBuffer.close();
		}

	}

	/**
	 * 取消语音识别
	 */
	private void cancelRecog() {

		/*
		 * 获取异步asr介质
		 */
		AsrCommon theAsrCommon = this.asrCommon;
		// Clearing the field first makes the identity checks in asrHandler reject any callback the
		// recognizer raises during or after cancelAsync.
		this.asrCommon = null;

		if (theAsrCommon != null) {
			theAsrCommon.cancelAsync();
		}

	}

	/**
	 * 创建一个音频录制对象
	 */
	protected abstract AudioRecorder createAudioRecorder();

}
