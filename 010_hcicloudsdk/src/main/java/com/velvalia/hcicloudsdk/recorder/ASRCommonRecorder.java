/*
 * Controls speech recording and recognition on the shared ASR engine as a state machine. init
 * starts the engine and treats an engine that is already initialized as a success. start runs a
 * new RecognizeThread on its own thread over the buffered recorder. stopAndRecog and confirm pass
 * calls on to that thread, and cancel ends it. release cancels and then shuts down the engine.
 * Listener callbacks are dropped when no listener is set.
 */
package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.api.asr.HciCloudAsr;
import com.velvalia.hcicloudsdk.common.HciErrorCode;
import com.velvalia.hcicloudsdk.common.asr.AsrGrammarId;
import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

public class ASRCommonRecorder {
	protected final String TAG = "ASRCommonRecorder";
	/**
	 * init sets IDLE or NOT_INIT, cancel and confirm return to IDLE, and a failed release sets
	 * ERROR. This class never sets RECORDING or RECOGING itself; other code sets them through
	 * setRecorderState.
	 */
	public static final int RECORDER_STATE_NOT_INIT = 0;
	public static final int RECORDER_STATE_IDLE = 1;
	public static final int RECORDER_STATE_RECORDING = 2;
	public static final int RECORDER_STATE_RECOGING = 3;
	public static final int RECORDER_STATE_CONFIRM = 4;
	public static final int RECORDER_STATE_ERROR = 5;

	public static final int DEVICE_ERROR_INIT_RECORDER_FAIL = 0;
	public static final int DEVICE_ERROR_START_RECORDER_FAIL = 1;
	public static final int DEVICE_ERROR_READ_DATA_FAIL = 2;

	public static enum RecorderEvent {
		RECORDER_EVENT_BEGIN_RECORD, RECORDER_EVENT_HAVING_VOICE, RECORDER_EVENT_NO_VOICE_INPUT, RECORDER_EVENT_VOICE_BUFFER_FULL, RECORDER_EVENT_END_RECORD, RECORDER_EVENT_BEGIN_RECOGNIZE, RECORDER_EVENT_RECOGNIZE_COMPLETE, RECORDER_EVENT_ENGINE_ERROR, RECORDER_EVENT_DEVICE_ERROR
	}

	private Thread mRecorderThread;
	private RecognizeThread mRecognizeThread;
	private ASRRecorderListener mRecorderListener = null;
	/**
	 * init sets initInvoke and clears isRecorderCancel, and cancel sets isRecorderCancel. start
	 * reads both and then clears them. In the sequence init, then cancel, then start, the new
	 * recognize thread is cancelled at once.
	 */
	private boolean isRecorderCancel = false;
	private boolean initInvoke = false;
	private AudioRecorderInterface mRecorderInterface;
	private int mRecorderState = RECORDER_STATE_NOT_INIT;

	/**
	 * ASR语音识别类
	 * 
	 * @param recorderInterface
	 *            AudioRecorderInterface接口
	 */
	public ASRCommonRecorder(AudioRecorderInterface recorderInterface) {
		// Every recorder call and the device release in finalize go through this buffered wrapper,
		// not through the interface the caller passed.
		mRecorderInterface = new BufferedAudioRecorder(recorderInterface);

	}

	public int getRecorderState() {
		return mRecorderState;
	}

	protected void setRecorderState(int nRecorderState) {
		mRecorderState = nRecorderState;
	}

	/**
	 * 初始化识别引擎
	 * 
	 * @param initParam
	 *            初始化配置
	 * @param recorderListener
	 *            录音机监听器
	 */
	public void init(String initParam, ASRRecorderListener recorderListener) {
		CloudLog.i(TAG, "init() start");
		// The flags are set before the null check, so a null listener throws with initInvoke
		// already true and the engine not yet initialized.
		initInvoke = true;
		isRecorderCancel = false;
		mRecorderListener = recorderListener;
		if (null == mRecorderListener) {
			throw new IllegalArgumentException("ASRRecorderListener 对象为空");
		}

		CloudLog.v(TAG, "initParam: " + initParam);
		int nRet = HciCloudAsr.hciAsrInit(initParam);
		// A success and HCI_ERR_ASR_ALREADY_INIT both lead to IDLE. Any other code is reported
		// first and then leaves the state at NOT_INIT.
		if (nRet == 0) {
			// 初始化成功
			mRecorderState = RECORDER_STATE_IDLE;
			CloudLog.v(TAG, "recorder init succeed!");

		} else if (nRet == HciErrorCode.HCI_ERR_ASR_ALREADY_INIT) {
			// 已经初始化过了
			CloudLog.v(TAG, "recorder has already init!");
			mRecorderState = RECORDER_STATE_IDLE;
		} else {
			// 初始化错误
			CloudLog.v(TAG, "recorder init failed! errorCode: " + nRet);
			notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
			mRecorderState = RECORDER_STATE_NOT_INIT;

		}
		CloudLog.i(TAG, "init() stop");
	}

	/**
	 * 开始识别
	 * 
	 * @param recogConfig
	 *            识别配置
	 * @param recogGrammar
	 *            语法数据
	 */
	public void start(String recogConfig, String recogGrammar) {
		CloudLog.i(TAG, "start() start");
		CloudLog.v(TAG, "recogConfig: " + recogConfig);

		// 如果还没有调用init函数，则抛出异常
		if (mRecorderState == RECORDER_STATE_NOT_INIT) {
			// Only IDLE and ERROR get past these checks.
			CloudLog.e(TAG, "RECORDER_STATE_NOT_INIT");
			throw new IllegalStateException("录音机未初始化！");
		}
		// 正在录音时不能开始
		if (mRecorderState == RECORDER_STATE_RECORDING) {
			CloudLog.e(TAG, "RECORDER_STATE_RECORDING");
			throw new IllegalStateException("录音机正在录音！");
		}
		// 正在识别时不能开始
		if (mRecorderState == RECORDER_STATE_RECOGING) {
			throw new IllegalStateException("录音机正在识别！");
		}
		// 正在确认结果时不能开始
		if (mRecorderState == RECORDER_STATE_CONFIRM) {
			throw new IllegalStateException("录音机正在确认结果！");
		}

		// A previous thread is finished before its reference is replaced.
		if (mRecognizeThread != null) {
			mRecognizeThread.finishThread();
		}
		
		mRecognizeThread = new RecognizeThread(this, mRecorderInterface);
		CloudLog.d(TAG, "start current recorder thread: "
				+ mRecognizeThread.hashCode());
		
		// A non-zero code is reported and no thread starts. The state is left unchanged in both
		// cases.
		int nRet = mRecognizeThread.init(recogConfig,recogGrammar);
		
		if (nRet == 0) {
			mRecorderThread = new Thread(mRecognizeThread);
			mRecorderThread.start();
		} else {
			notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
			mRecognizeThread = null;
		}
		// A cancel that came between init and this first start also cancels the thread that was
		// just started.
		if (initInvoke && isRecorderCancel) {
			CloudLog.i("ASRCommonRecorder", "recognize has finished");
			cancel();
		}
		
		isRecorderCancel  = false;
		initInvoke = false;
		CloudLog.i(TAG, "start() stop");
	}

	/**
	 * 取消录音
	 */
	public void cancel() {
		CloudLog.i(TAG, " cancel() start");
		// On NOT_INIT this does nothing. Otherwise the state becomes IDLE, and the cancelled
		// thread stays referenced, so a later confirm can still reach it.
		if (mRecorderState != RECORDER_STATE_NOT_INIT) {
			isRecorderCancel = true;
			// 如果存以前的识别线程，不管是否在识别，都使他结束
			if (mRecognizeThread != null) {
				mRecognizeThread.cancel();
				mRecognizeThread.finishThread();
				CloudLog.d(TAG, "cancel : current recog thread: "
						+ mRecognizeThread.hashCode());
			} else {
				CloudLog.d(TAG, "audioRecorder is null");
			}
			mRecorderState = RECORDER_STATE_IDLE;
		}
		CloudLog.i(TAG, " cancel() stop");
	}

	/**
	 * 停止录音，并开始识别
	 */
	public void stopAndRecog() {
		CloudLog.i(TAG, " stopAndRecog() begin");
		if (mRecorderState == RECORDER_STATE_NOT_INIT) {
			throw new IllegalStateException("录音机未初始化！");
		}
		if (mRecorderState == RECORDER_STATE_IDLE) {
			throw new IllegalStateException("录音机未开始录音！");
		}
		if (mRecorderState == RECORDER_STATE_RECOGING) {
			throw new IllegalStateException("录音机正在识别！");
		}
		if (mRecorderState == RECORDER_STATE_CONFIRM) {
			throw new IllegalStateException("录音机正在确认结果！");
		}
		// Only RECORDING and ERROR get here. The request is passed to the current RecognizeThread.
		mRecognizeThread.stop();
		CloudLog.i(TAG, " stopAndRecog() end");
	}

	/**
	 * 确认识别结果
	 * 
	 * @param confirmResult
	 *            确认结果
	 */
	public void confirm(String confirmResult) {
		CloudLog.i(TAG, " confirm() begin");
		if (mRecorderState == RECORDER_STATE_NOT_INIT) {
			throw new IllegalStateException("录音机未初始化！");
		}
		if (mRecorderState == RECORDER_STATE_RECORDING) {
			throw new IllegalStateException("录音机正在录音！");
		}
		if (mRecorderState == RECORDER_STATE_RECOGING) {
			throw new IllegalStateException("录音机正在识别！");
		}
		// A second confirm while CONFIRM is set returns silently. IDLE and ERROR go on to confirm.
		if (mRecorderState == RECORDER_STATE_CONFIRM) {
			return;
		}

		confirmAsync(confirmResult);
		CloudLog.i(TAG, " confirm() end");
	}

	/**
	 * 确认
	 * 
	 * @param confirmResult
	 *            确认结果
	 */
	private void confirmAsync(final String confirmResult) {
		CloudLog.i(TAG, " confirmAsync() start");
		mRecorderState = RECORDER_STATE_CONFIRM;
		// The engine confirm runs off the caller's thread. It reads mRecognizeThread when it runs,
		// so a start() in between makes it confirm the newer thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mRecognizeThread != null) {
					mRecognizeThread.confirm(confirmResult);
				}
			}
		}).start();
		// IDLE is set right after the thread starts, not when the engine confirm finishes, so a
		// confirm() that follows at once also passes the checks.
		mRecorderState = RECORDER_STATE_IDLE;
		CloudLog.i(TAG, " confirmAsync() end");
	}

	/**
	 * 录音机释放
	 */
	public void release() {
		CloudLog.i(TAG, " release() start");
		if (mRecorderState == RECORDER_STATE_NOT_INIT) {
			throw new IllegalStateException("录音机未初始化！");
		}
		// Cancelling first ends any running recognize thread before the engine release is tried.
		cancel();
		int nRet = HciCloudAsr.hciAsrRelease();
		// 引擎仍在工作时重试释放
		while (nRet == HciErrorCode.HCI_ERR_ACTIVE_SESSION_EXIST) {
			// After the first failed attempt, each retry calls release again and then sleeps 200
			// ms. The loop has no limit, and interrupts are only printed.
			nRet = HciCloudAsr.hciAsrRelease();
			CloudLog.v(TAG, "wait for release...");
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Any other non-zero code leaves the state at ERROR, so release can be called again.
		if (nRet != 0) {
			CloudLog.e(TAG, "release error: " + nRet);
			mRecorderState = RECORDER_STATE_ERROR;
			notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
		} else {
			mRecorderState = RECORDER_STATE_NOT_INIT;
			CloudLog.d(TAG, "AsrRecorder release succeed");
		}
		CloudLog.i(TAG, " release() stop");
	}

	protected void notifyRecorderStateChange(RecorderEvent recorderEvent) {
		if (mRecorderListener != null) {
			mRecorderListener.onRecorderEventStateChange(recorderEvent);
		}
	}

	/**
	 * Listeners get the state change first and then the result, both carrying the same event.
	 */
	protected void notifyRecorderRecogFinsh(RecorderEvent recorderEvent,
			AsrRecogResult recordRecogResult) {
		if (mRecorderListener != null) {
			mRecorderListener.onRecorderEventStateChange(recorderEvent);
			mRecorderListener.onRecorderEventRecogFinsh(recorderEvent,
					recordRecogResult);
		}
	}

	protected void notifyRecorderError(RecorderEvent recorderEvent,
			int errorCode) {
		if (mRecorderListener != null) {
			mRecorderListener.onRecorderEventError(recorderEvent, errorCode);
		}
	}

	protected void notifyRecorderRecording(byte[] voiceData, int volume) {
		if (mRecorderListener != null) {
			mRecorderListener.onRecorderRecording(voiceData, volume);
		}
	}

	/**
	 * 加载语法
	 * 
	 * @param config
	 *            配置
	 * @param grammarData
	 *            语法内容
	 * @param grammarId
	 *            out参数，语法Id
	 */
	public int LoadGrammar(String config, String grammarData,
			AsrGrammarId grammarId) {
		// Passes the call straight to the engine with no state check. The engine fills grammarId,
		// and its return code is returned unchanged.
		return HciCloudAsr.hciAsrLoadGrammar(config, grammarData, grammarId);
	}

	/**
	 * 卸载语法
	 * 
	 * @param grammarId
	 *            语法Id
	 */
	public int UnLoadGrammar(AsrGrammarId grammarId) {
		return HciCloudAsr.hciAsrUnloadGrammar(grammarId);
	}

	@Override
	protected void finalize() throws Throwable {
		// When the object is garbage-collected, the recording device is released through the
		// buffered wrapper.
		if (mRecorderInterface != null) {
			CloudLog.d(TAG, "release recorder device");
			mRecorderInterface.releaseRecorder();
		}
		super.finalize();
	}
}
