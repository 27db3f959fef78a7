/*
 * Runs one speech-recognition pass on a worker thread: init() opens an ASR session from a config
 * string, then run() reads audio chunks from the recorder interface and feeds them to HciCloudAsr,
 * in one of two modes picked by the config's realtime item. Realtime mode sends every chunk to
 * recognition as it arrives; the other mode runs voice checking (VAD) on the chunks first and then
 * recognizes only the voice data it returns. Other threads steer the loop through stop() and
 * cancel(), which only change mRuntimeFlag. Progress, errors and results are reported back to the
 * owning ASRCommonRecorder, and the session is stopped when run() ends.
 */
package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.api.asr.HciCloudAsr;
import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.asr.AsrConfig;
import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;
import com.velvalia.hcicloudsdk.common.asr.VoiceCheckResult;
import com.velvalia.hcicloudsdk.common.utils.CloudAssert;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.recorder.ASRCommonRecorder.RecorderEvent;

/**
 * <p>
 * 音频识别处理线程
 * </p>
 */
final class RecognizeThread implements Runnable {

	/**
	 * Gets the session id appended in init(), so later log lines from this pass can be told apart.
	 */
	private String TAG = "RecognizeThread ";
	private String mRecogConfig;
	private String mRecogGrammar;
	private Session mSession;

	/**
	 * Values of mRuntimeFlag, read by both recognition loops on each pass to choose whether to
	 * keep feeding, finish with a result, or drop everything.
	 */
	private final int RUNTIME_FLAG_RECOGNIZING = 0;
	private final int RUNTIME_FLAG_STOP = 1;
	private final int RUNTIME_FLAG_CANCEL = 2;
	private int mRuntimeFlag = RUNTIME_FLAG_RECOGNIZING;

	private ASRCommonRecorder mAsrCommonRecorder;
	private AudioRecorderInterface mAudioRecorderInterface;

	/**
	 * Reused read buffer, sized in each loop to the minimum buffer size the recorder reported;
	 * each read is copied out of it before use.
	 */
	private byte[] mAudioBuff;

	private boolean isThreadFinish = false;

	public RecognizeThread(ASRCommonRecorder asrCommonRecorder,
			AudioRecorderInterface audioRecorder) {
		if (asrCommonRecorder == null || audioRecorder == null) {
			CloudAssert.assertNotNull(TAG, "param is not null",
					asrCommonRecorder, audioRecorder);
		}

		mAsrCommonRecorder = asrCommonRecorder;
		mAudioRecorderInterface = audioRecorder;
		// Field initializers run before the constructor body, so the false set at the declaration
		// below is already overwritten and notifications start enabled.
		isNotifyRecorder = true;
	}

	/**
	 * Must be called before run(): run() returns at once while mRecogConfig is null, and both
	 * loops use the session created here. Returns the session-start code unchanged.
	 */
	public int init(String recogConfig, String grammar) {
		CloudLog.i(TAG, "init() start");
		if (recogConfig == null) {
			CloudAssert.assertNotNull(TAG, "recogConfig is not null",
					recogConfig);
		}
		CloudLog.v(TAG, "recogConfig: " + recogConfig);
		mRecogConfig = recogConfig;
		mRecogGrammar = grammar;

		mSession = new Session();
		int nRet = HciCloudAsr.hciAsrSessionStart(mRecogConfig, mSession);
		CloudLog.d(TAG, "session start: id " + mSession.getSessionId());
		TAG = TAG + mSession.getSessionId();
        CloudLog.i(TAG, "init() stop");
		return nRet;
	}

	public void stop() {
		CloudLog.d(TAG, "stop() invoke");
		this.mRuntimeFlag = RUNTIME_FLAG_STOP;
	}

	/**
	 * Shared switch for callbacks to the recorder; cancel() clears it so a cancelled pass ends
	 * without further events or state changes.
	 */
	private boolean isNotifyRecorder = false;

	/**
	 * 取消识别，代码逻辑需要录音机或识别引擎接收取消指令，但不触发消息
	 */
	public void cancel() {
		CloudLog.d(TAG, "cancel() invoke");
		isNotifyRecorder = false;
		this.mRuntimeFlag = RUNTIME_FLAG_CANCEL;
	}

	/**
	 * Forwards a confirmation to the engine on the current session; a non-zero return code is
	 * passed on as an engine error.
	 */
	public void confirm(String confirmResult) {
		CloudLog.i(TAG, "confirm() start");
		int nRet = HciCloudAsr.hciAsrConfirm(mSession, confirmResult);
		if (nRet != 0) {
			notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
		}
		CloudLog.i(TAG, "confirm() end");
	}

	public void finishThread() {
		isThreadFinish = true;
	}

	/**
	 * The session is stopped after whichever mode finishes, including after early returns on
	 * device or engine errors.
	 */
	@Override
	public void run() {
		if (mRecogConfig == null) {
			CloudAssert.assertTrue(TAG, "mRecogConfig is NULL", false);
			return;
		}

		if (isRealtime()) {
			CloudLog.i(TAG, "realtime mode");
			recogWithRealtimeMode();
		} else {
			CloudLog.i(TAG, "non-realtime mode");
			recogWithNonRealtimeMode();
		}

		int nRet = HciCloudAsr.hciAsrSessionStop(mSession);
		CloudLog.i(TAG,
				"session stop id: " + mSession.getSessionId() + " return:"
						+ nRet);
	}

	/**
	 * 返回配置（识别、录音参数）中的realtime项是否打开，作为判断录音+识别是否是实时的判断标准
	 */
	private boolean isRealtime() {
		// Only the exact value "yes" selects realtime mode; a missing item or any other value
		// gives the voice-check mode.
		AsrConfig config = new AsrConfig();
		config.parseStringConfig(mRecogConfig);
		String realtimeMode = config.getParam("realtime");
		return "yes".equals(realtimeMode);
	}

	/**
	 * Besides reporting the error, this puts the recorder back to idle, so callers do not reset
	 * the state again after calling it.
	 */
	private void notifyRecorderError(RecorderEvent event, int nErrorCode) {
		if (isNotifyRecorder) {
			mAsrCommonRecorder.notifyRecorderError(event, nErrorCode);
			mAsrCommonRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
		}
	}

	/**
	 * Only the two "begin" events also change the recorder state; the four other listed events are
	 * passed through as is, and any other event trips the assertion.
	 */
	private void notifyRecorderStateChange(RecorderEvent event) {
		CloudLog.d(TAG, "notify state: " + event.name());
		if (isNotifyRecorder) {
			switch (event) {
			case RECORDER_EVENT_BEGIN_RECORD:
				mAsrCommonRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_RECORDING);
				mAsrCommonRecorder
						.notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_BEGIN_RECORD);
				break;
			case RECORDER_EVENT_BEGIN_RECOGNIZE:
				mAsrCommonRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_RECOGING);
				mAsrCommonRecorder
						.notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE);
				break;
			case RECORDER_EVENT_END_RECORD:
			case RECORDER_EVENT_HAVING_VOICE:
			case RECORDER_EVENT_NO_VOICE_INPUT:
			case RECORDER_EVENT_VOICE_BUFFER_FULL:
				mAsrCommonRecorder.notifyRecorderStateChange(event);
				break;
			default:
				CloudAssert.assertTrue(TAG,
						"error argment in method notifyRecorderStateChanged()",
						false);
				break;
			}
		}
	}

	/**
	 * Computes a volume from the chunk and hands both to the recorder for live feedback.
	 */
	private void notifyRecorderRecording(byte[] voiceData) {
		if (isNotifyRecorder) {
			int volume = Volume.calculateVolume(voiceData, 16);
			mAsrCommonRecorder.notifyRecorderRecording(voiceData, volume);
		}
	}

	private String getConfigItemValue(String recogConfig, String itemKey) {
		AsrConfig config = new AsrConfig();
		config.parseStringConfig(recogConfig);
		return config.getParam(itemKey);
	}

	/**
	 * Returns the recorder's minimum buffer size on success, or -1 when init or start fails; both
	 * failures are already reported here, so callers just return on a value of 0 or less.
	 */
	private int startRecorder() {
		CloudLog.i(TAG, "init recorder");
		/* 初始化录音设备 */
		String audioFormat = getConfigItemValue(mRecogConfig, "audioFormat");
		int recorderMinBufferSize = mAudioRecorderInterface.initRecorder(audioFormat);
		if (recorderMinBufferSize == -1) {
			notifyRecorderError(RecorderEvent.RECORDER_EVENT_DEVICE_ERROR, ASRCommonRecorder.DEVICE_ERROR_INIT_RECORDER_FAIL);
		} else {
			try {
				/* 启动录音设备 */
				mAudioRecorderInterface.startRecorder();
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
				mAudioRecorderInterface.releaseRecorder();
				notifyRecorderError(RecorderEvent.RECORDER_EVENT_DEVICE_ERROR,
						ASRCommonRecorder.DEVICE_ERROR_START_RECORDER_FAIL);
				// The recorder was initialized but failed to start, so it is released here and -1
				// is returned as for an init failure.
				recorderMinBufferSize = -1;
			}
		}
		return recorderMinBufferSize;
	}

	private void stopRecorder() {
		mAudioRecorderInterface.stopRecorder();
		mAudioRecorderInterface.releaseRecorder();
	}

	private void recogWithRealtimeMode() {
		CloudLog.i(TAG, "recogWithRealtimeMode() start");
		int recorderMinBufferSize = startRecorder();
		// A size of 0 is treated like a failure too, because it could not size the read buffer.
		if ( recorderMinBufferSize <= 0 ) {
			return;
		}

		CloudLog.v(TAG, "Realtime Mode ~ recog config: " + mRecogConfig);
		AsrRecogResult asrResult = new AsrRecogResult();

		mAudioBuff = new byte[recorderMinBufferSize];

		/* 循环结束标志 */
		boolean endLoop = false;

		/* 录音、识别状态变更 , 录音机开始录制 */
		notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_BEGIN_RECORD);

		CloudLog.i(TAG, "record & recognize start");
		/* 是否已进入过识别过程 */
		boolean isRecogStart = false;
		// Each pass reads one chunk and acts on mRuntimeFlag as it is at that moment, so stop() or
		// cancel() take effect at the next read.
		while (!endLoop) {
			/* 从音频输入设备中读取音频数据 */
			int readSize = mAudioRecorderInterface.read(mAudioBuff, 0, mAudioBuff.length);
			if (readSize == -1) {
				notifyRecorderError(RecorderEvent.RECORDER_EVENT_DEVICE_ERROR, ASRCommonRecorder.DEVICE_ERROR_READ_DATA_FAIL);
				stopRecorder();
				break;
			}

			// An empty read is retried while recognizing and ends the loop on cancel; with the
			// stop flag it falls through with an empty chunk, so the stop branch below still runs.
			if (readSize == 0) {
				if (mRuntimeFlag == RUNTIME_FLAG_CANCEL) {
					stopRecorder();
					break;
				} else if (mRuntimeFlag == RUNTIME_FLAG_RECOGNIZING) {
					continue;
				}
			}

			/* 初始化音频数据保留的buffer空间 */
			byte[] data = new byte[readSize];
			System.arraycopy(mAudioBuff, 0, data, 0, readSize);

			/* 通知录音机录音中 */
			notifyRecorderRecording(data);
			/*
			 * （1）mRuntimeFlag=0：边录音边识别 （2）mRuntimeFlag=1：结束录音，获取识别结果
			 * （3）mRuntimeFlag=2：取消
			 */
			if (mRuntimeFlag == RUNTIME_FLAG_RECOGNIZING) {
				// 识别中
				CloudLog.d(TAG, "-->recognize");
				// Feeds this chunk to the engine; isRecogStart records that at least one chunk
				// went in, which decides later whether a final result can be asked for.
				int errorCode = HciCloudAsr.hciAsrRecog(mSession, data,
						mRecogConfig, mRecogGrammar, asrResult);
				isRecogStart = true;

				// 211 keeps the loop going; 214 turns the flag to stop so the next pass fetches
				// the final result; any other code ends the pass with an engine error.
				if (errorCode == 211) {
					continue;
				} else if (errorCode == 214) {
					CloudLog.i(TAG, "engine return stop signature...");
					this.mRuntimeFlag = RUNTIME_FLAG_STOP;
				} else {
					CloudLog.e(TAG, "Realtime Mode : recognize Error, Code: "
							+ errorCode);

					notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR,
							errorCode);
					
					endLoop = true;
					stopRecorder();
				}
			} else if (mRuntimeFlag == RUNTIME_FLAG_STOP) {
				CloudLog.d(TAG, "-->recognize");

				// On stop, the recorder is told recognition has begun and recording is shut down
				// before the engine is asked for a result.
				notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE);

				stopRecorder();

				// 识别已经开始
				if (isRecogStart) {
					CloudLog.i(TAG, "Realtime Mode: recog start");
					// Null data asks the engine for the result of the chunks already fed on this
					// session.
					int errorCode = HciCloudAsr.hciAsrRecog(mSession, null,
							mRecogConfig, mRecogGrammar, asrResult);
					CloudLog.i(TAG, "Realtime Mode: recog stop");
					if (isNotifyRecorder) {
						mAsrCommonRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
					}
					// The flag is checked again because cancel() may have come in during the call;
					// in that case no result or error is reported.
					if (mRuntimeFlag == RUNTIME_FLAG_STOP) {
						// 识别成功
						if (errorCode == 0) {

							CloudLog.i(TAG,
									"Realtime Mode : recognize success ");
							mAsrCommonRecorder
									.notifyRecorderRecogFinsh(
											RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE,
											asrResult);
						} else {
							// 识别失败
							CloudLog.w(TAG,
									"Realtime Mode : recognize Error, Code: "
											+ errorCode);

							notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR,
									errorCode);
						}
					}
				} else {
					// 识别一次没开始
					CloudLog.i(TAG, "Realtime Mode : recognize no voice input!");
					// With no chunk ever fed, a completed event is still sent, carrying the
					// untouched result object.
					if (isNotifyRecorder) {
						mAsrCommonRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
						mAsrCommonRecorder
								.notifyRecorderRecogFinsh(
										RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE,
										asrResult);
					}
				}

				endLoop = true;

			} else if (mRuntimeFlag == RUNTIME_FLAG_CANCEL) {
				// Cancel releases the recorder and ends the loop without any result event.
				CloudLog.d(TAG, "-->recognize");
				stopRecorder();
				if (isNotifyRecorder) {
					mAsrCommonRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
				}
				endLoop = true;
			}
		}

		CloudLog.i(TAG, "recogWithRealtimeMode() stop : ");
	}

    /**
     * Records until the voice check reports an end, a full buffer or no voice, or until stop or
     * cancel; then recognizes the returned voice data in one call.
     */
    private void recogWithNonRealtimeMode() {
	
		CloudLog.i(TAG, "recogWithNonRealtimeMode() start");

		int recorderMinBufferSize = startRecorder();
		if ( recorderMinBufferSize <= 0 ) {
			return;
		}

		CloudLog.v(TAG, "non-Realtime Mode ~ recog config: " + mRecogConfig);
		/* 判断接收的录音参数是否支持 */
		VoiceCheckResult vcResult = new VoiceCheckResult();
		// Opens voice checking with a 10-byte zeroed buffer; a non-zero code here releases the
		// recorder and ends the pass before any recording event is sent.
		int errorCode = HciCloudAsr.hciAsrVoiceCheck(mSession,
				HciCloudAsr.CHECK_FLAG_BEGIN, new byte[10], mRecogConfig,
				vcResult);
		if (errorCode != 0) {
			stopRecorder();
			notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR,
					errorCode);
			return;
		}

		mAudioBuff = new byte[recorderMinBufferSize];
		/* 循环结束标志 */
		boolean endLoop = false;

		/* 是否需要进行等待识别结果 */
		boolean isRecognize = true;

		/* 截取的可用音频数据 */
		byte[] voiceBuff = null;
		
		/* 录音、识别状态变更，录音机开始录制 */
		notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_BEGIN_RECORD );
		
		/* 开始录音并进行语音检测 */
		CloudLog.i(TAG, "voice check begin");

		// isRecognize is cleared on every exit that should skip recognition: read failure, cancel,
		// check error or no voice input.
		while (!endLoop) {
			/* 从音频输入设备中读取音频数据 */
			int readSize = mAudioRecorderInterface.read(mAudioBuff, 0, mAudioBuff.length);
			if (readSize == -1) {
				notifyRecorderError(RecorderEvent.RECORDER_EVENT_DEVICE_ERROR, ASRCommonRecorder.DEVICE_ERROR_READ_DATA_FAIL);
				isRecognize = false;
				break;
			}

			if (readSize == 0) {
				if (mRuntimeFlag == RUNTIME_FLAG_CANCEL) {
					isRecognize = false;
					break;
				} else if (mRuntimeFlag == RUNTIME_FLAG_RECOGNIZING) {
					continue;
				}
			}

			byte[] data = null;
			// When the stop flag is set and nothing was read, a 10-byte zeroed array is passed
			// instead of an empty one.
			if(readSize == 0){
				data = new byte[10];
			}else{
				data = new byte[readSize];
			}
			System.arraycopy(mAudioBuff, 0, data, 0, readSize);
			VoiceCheckResult result = new VoiceCheckResult();

			notifyRecorderRecording(data);
			
			// While recognizing, each chunk goes to voice checking with the progress flag; once
			// stop() is called the next chunk is sent with the end flag, which should make the
			// check return its final voice data.
			if (mRuntimeFlag == RUNTIME_FLAG_RECOGNIZING) {
				CloudLog.d(TAG, "-->recognize");
				errorCode = HciCloudAsr.hciAsrVoiceCheck(mSession,
						HciCloudAsr.CHECK_FLAG_PROGRESS, data,
						mRecogConfig, result);
				if (errorCode != 0) {
					voiceBuff = null;
					notifyRecorderError(
							RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, errorCode);
					isRecognize = false;
					break;
				}
			} else if (mRuntimeFlag == RUNTIME_FLAG_STOP) {
				CloudLog.d(TAG, "-->stop");
				errorCode = HciCloudAsr.hciAsrVoiceCheck(mSession,
						HciCloudAsr.CHECK_FLAG_END, data,
						mRecogConfig, result);
				if (errorCode != 0) {
					voiceBuff = null;
					notifyRecorderError(
							RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, errorCode);
					isRecognize = false;
					break;
				}
			} else if (mRuntimeFlag == RUNTIME_FLAG_CANCEL) {
				CloudLog.d(TAG, "-->cancel");
				voiceBuff = null;
				isRecognize = false;
				break;
			}

			CloudLog.d(TAG, "non-realtime mode,current state: "
					+ result.getVoiceCheckState());
			
			// Both end states and a full buffer take the collected voice data and set the flag to
			// stop, which the recognition step below checks against cancel; a voice-begin state
			// only notifies and keeps recording.
			switch (result.getVoiceCheckState()) {
			case VoiceCheckResult.VAD_USER_STOP:
			case VoiceCheckResult.VAD_VOICE_END:
				notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_END_RECORD);
				voiceBuff = result.getVoiceData();
				endLoop = true;
				mRuntimeFlag = RUNTIME_FLAG_STOP;
				break;
			case VoiceCheckResult.VAD_BUFF_FULL:
				CloudLog.d(TAG, "buff full");
				notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_VOICE_BUFFER_FULL);
				voiceBuff = result.getVoiceData();
				endLoop = true;
				mRuntimeFlag = RUNTIME_FLAG_STOP;
				break;
			case VoiceCheckResult.VAD_VOICE_BEGIN:
				notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_HAVING_VOICE);
				break;
			case VoiceCheckResult.VAD_NO_VOICE_INPUT:
				notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_NO_VOICE_INPUT);
				voiceBuff = null;
				isRecognize = false;
				endLoop = true;
				break;
			}
		}
		
		CloudLog.i(TAG, "voice check end");

		// The recorder is released once here for every exit from the loop, including the error and
		// cancel breaks.
		stopRecorder();

		if (isRecognize) {
			CloudLog.i(TAG, "recognize begin");
			// Null or empty voice data (for example when the loop ended only by cancel or no
			// voice) is reported as no voice input instead of being recognized.
			if (voiceBuff != null && voiceBuff.length > 0) {
				
				notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE);
				
				AsrRecogResult result = new AsrRecogResult();
				errorCode = HciCloudAsr.hciAsrRecog(mSession, voiceBuff, mRecogConfig,
						mRecogGrammar, result);
				CloudLog.v(TAG, "recognize error code: " + errorCode);
				if (isNotifyRecorder)
					mAsrCommonRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
				if (errorCode == 0) {
					// A cancel that arrives during recognition suppresses the completed event even
					// when the engine succeeded.
					if (mRuntimeFlag != RUNTIME_FLAG_CANCEL) {
						mAsrCommonRecorder.notifyRecorderRecogFinsh(
								RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE,
								result);
					}
				} else {
					notifyRecorderError(
							RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, errorCode);
				}

			} else {
				notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_NO_VOICE_INPUT);
				if (isNotifyRecorder) {
					mAsrCommonRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
				}
			}
		} else {
			if (isNotifyRecorder) {
				mAsrCommonRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
			}
		}

		CloudLog.i(TAG, "recogWithNonRealtimeMode() stop ");
	}

}
