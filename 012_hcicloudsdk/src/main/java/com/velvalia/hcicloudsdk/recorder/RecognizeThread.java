/*
 * Records audio through an AudioRecorderInterface and runs cloud speech recognition on it,
 * reporting volume, progress, results and errors back to an ASRCommonRecorder. init must run
 * first: it stores the config and param and starts the session. run then reads the "realtime"
 * config value and picks one of two modes. Realtime mode streams each chunk straight into
 * recognition. The other mode first runs a voice check to collect a voiced segment, then
 * recognizes that segment once. After either mode, run stops the session. The int state field (0
 * recording, 1 stop, 2 cancel) and callbackEnabled are set by stop and cancel and read by the
 * recording loops after each read.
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
 * Runnable that records audio and runs recognition on a session opened by init; stop and cancel
 * are meant to be called from another thread, and the loop picks up the change at its next read.
 */
final class RecognizeThread implements Runnable {
	
	
	
	/**
	 * Callbacks start enabled, and only cancel turns them off.
	 */
	public RecognizeThread(ASRCommonRecorder callback, AudioRecorderInterface audioRecorder) {
		if (callback == null || audioRecorder == null) {
			CloudAssert.assertNotNull(mLogTag, "param is not null", callback, audioRecorder);
		}
		
		this.recorderCallback = callback;
		this.recorder = audioRecorder;
		this.callbackEnabled = true;
	}

	/**
	 * Keeps the config and param for every later engine call and returns the session start code
	 * unchanged; nothing in this class checks that code before run uses the session.
	 */
	public final int init(String config, String param) {
		CloudLog.i(mLogTag, "init(): start");
		if (config == null) {
			CloudAssert.assertNotNull(mLogTag, "recogConfig is not null", config);
		}
		CloudLog.v(mLogTag, "init(): recogConfig: " + config);

		this.recogConfig = config;
		this.recogParam = param;
		this.session = new Session();
		
		int nRet =  HciCloudAsr.hciAsrSessionStart(recogConfig, session);
		CloudLog.v(mLogTag, "init(): session start: id " + session.getSessionId());
		
		// Later log lines carry the session id; calling init twice appends a second id.
		mLogTag += session.getSessionId();
		CloudLog.i(mLogTag, "init(): stop");
		return nRet;
	}

	public final void stop() {
		CloudLog.d(mLogTag, "stop(): enter");
		// Only sets the flag. In realtime mode the next pass makes the final recognition call, and
		// in the other mode it sends the closing voice check (mode 2).
		this.state = 1;
		CloudLog.d(mLogTag, "stop(): leave");
	}

	public final void cancel() {
		CloudLog.d(mLogTag, "cancel(): enter");
		// callbackEnabled is cleared before state becomes 2, so in program order no callback is
		// sent by the time the loop sees the cancel.
		this.callbackEnabled = false;
		this.state = 2;
		CloudLog.d(mLogTag, "cancel(): leave");
	}

	@Override
	public final void run() {
		// Without init there is no session, so it returns before the session stop.
		if (this.recogConfig == null) {
			CloudAssert.assertTrue(mLogTag, "mRecogConfig is NULL", false);
			return;
		}

		// Realtime is chosen only for "yes" or "rt". Any other value, or no value at all, selects
		// the voice-check mode.
		AsrConfig config = new AsrConfig();
		config.parseStringConfig(recogConfig);
		String realtime = config.getParam("realtime");
		boolean isRealtime = false;
		if ("yes".equals(realtime) || "rt".equals(realtime)) {
			isRealtime = true;
		}

		if (isRealtime) {
			recogWithRealtimeMode();
		} else {
			recogNonRealtime();
		}
		
		// Reached after either mode returns, including the early return when the recorder could
		// not be started.
		int stopRet = HciCloudAsr.hciAsrSessionStop(session);
		if (stopRet != 0) {
			CloudLog.e(mLogTag, "RecognizeThread session stop error: " + stopRet);
		}
	}

	private void recogWithRealtimeMode() {
		
		CloudLog.i(mLogTag, "recogWithRealtimeMode(): enter");
		CloudLog.v(mLogTag, "recogWithRealtimeMode(): recognize config-->"
				+ recogConfig);
		
		int bufferSize = startRecorder();
		// startRecorder has already reported the device error; a size of zero is treated as a
		// failure too.
		if (bufferSize <= 0) {
			return;
		}
		
		AsrRecogResult recogResult = new AsrRecogResult();
		// The buffer is allocated once per run and reused. Each chunk is copied into a new array
		// of the exact length read, so a read of 320 bytes into a 640-byte buffer gives a 320-byte
		// chunk.
		audioBuffer = new byte[bufferSize];
		
		
		
		
		int nRet;
		boolean recognizeFinished = false;
		notifyStateChanged(RecorderEvent.RECORDER_EVENT_BEGIN_RECORD);
		
		CloudLog.i(mLogTag, "recogWithRealtimeMode(): record & recognize start");
		while (!recognizeFinished) {
			int audioLength = -1;
			if ((audioLength = recorder.read(audioBuffer, 0, audioBuffer.length)) == -1) {
				notifyRecorderError(RecorderEvent.RECORDER_EVENT_DEVICE_ERROR, ASRCommonRecorder.DEVICE_ERROR_READ_DATA_FAIL);
				stopAndRelease();
				break;
			}
			
			// On an empty read, cancel ends the loop and plain recording just reads again. In stop
			// state the loop falls through with an empty chunk, which leads to the final
			// recognition below.
			if (audioLength == 0) {
				if (state == 2) {
					stopAndRelease();
					break;
				}

				if (state == 0) {
					continue;
				}
			}
			
			
			byte[] data = new byte[audioLength];
			System.arraycopy(audioBuffer, 0, data, 0, audioLength);
			feedAudio(data);
			int hciRet = 0;
			// While recording, each chunk goes to hciAsrRecog. Code 211 keeps the loop going, and
			// 214 switches to state 1 so the next pass does the final call. Any other code, 0
			// included, ends the loop as an engine error.
			if (this.state == 0) {
				hciRet = HciCloudAsr.hciAsrRecog(
						this.session,
						data, this.recogConfig, 
						this.recogParam, recogResult);
				
				// Partial results are forwarded only when the call returned nonzero and the item
				// list is not empty.
				if (hciRet != 0
						&& recogResult.getRecogItemList() != null
						&& recogResult.getRecogItemList().size() > 0) {
					recorderCallback.onRecogProcess(
							RecorderEvent.RECORDER_EVENT_RECOGNIZE_PROCESS,
							recogResult);
				}

				
				if (hciRet != 211) {
					
					if (hciRet == 214) {
						CloudLog.i(mLogTag, "recogWithRealtimeMode(): engine return stop signature...");
						this.state = 1;
						continue;
					} else {
						
						CloudLog.e(mLogTag, "recogWithRealtimeMode(): !!!recognize Error, Code: "
								+ hciRet);
						
						recognizeFinished = true;
						notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, hciRet);
						stopAndRelease();
						continue;
					}
				}
				continue;
			}

			// The recorder is stopped before the final call, which passes null audio and fills
			// recogResult.
			if (this.state == 1) {
				CloudLog.d(mLogTag, "recogWithRealtimeMode(): state recognize");
				notifyStateChanged(RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE);
				stopAndRelease();
				CloudLog.i(mLogTag, "recogWithRealtimeMode(): recognize start");
				
				nRet = HciCloudAsr.hciAsrRecog(
						this.session, null,
						this.recogConfig, this.recogParam, recogResult);
				CloudLog.i(mLogTag, "recogWithRealtimeMode(): recognize stop, nRet-->" + nRet);
				
				if (this.callbackEnabled) {
					recorderCallback.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
				}

				// State is checked again because cancel may run while the blocking call above is
				// in progress; a cancel drops the result.
				if (this.state == 1) {
					if (nRet == 0) {
						CloudLog.i(mLogTag,
								"recogWithRealtimeMode(): recognize success ");
						recorderCallback.onRecogResult(
								RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE,
								recogResult);
					} else {
						CloudLog.w(mLogTag,
								"recogWithRealtimeMode(): recognize Error, nRet: "
										+ nRet);
						notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
					}
				}
				recognizeFinished = true;
				continue;
			}
			
			// After a cancel no result or error is reported; the recorder state is only reset to
			// idle.
			if (this.state == 2) {
				CloudLog.d(mLogTag, "recogWithRealtimeMode(): state cancel");
				stopAndRelease();
				if (this.callbackEnabled) {
					recorderCallback.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
				}
				recognizeFinished = true;
			}
		}

		CloudLog.i(mLogTag, "recogWithRealtimeMode(): leave");
	}

	/**
	 * Reports nothing after cancel; otherwise it also puts the recorder state back to 1.
	 */
	private void notifyRecorderError(RecorderEvent event, int errorCode) {
		if (callbackEnabled) {
			recorderCallback.onError(event, errorCode);
			recorderCallback.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
		}
	}

	/**
	 * Events are passed on only while callbacks are enabled. The two begin events also update the
	 * recorder's state, the four listed voice events are just forwarded, and any other event goes
	 * to the assertion.
	 */
	private void notifyStateChanged(RecorderEvent event) {
		CloudLog.i(mLogTag, "notifyRecorderStateChangestate-->" + event.name());

		if (callbackEnabled) {
			switch (event) {
			case RECORDER_EVENT_NO_VOICE_INPUT:
			case RECORDER_EVENT_HAVING_VOICE:
			case RECORDER_EVENT_VOICE_BUFFER_FULL:
			case RECORDER_EVENT_END_RECORD:
				recorderCallback.onStateChanged(event);
				break;
			case RECORDER_EVENT_BEGIN_RECORD:
				recorderCallback.setRecorderState(ASRCommonRecorder.RECORDER_STATE_RECORDING);
				recorderCallback.onStateChanged(
						RecorderEvent.RECORDER_EVENT_BEGIN_RECORD);
				break;
			case RECORDER_EVENT_BEGIN_RECOGNIZE:
				recorderCallback.setRecorderState(ASRCommonRecorder.RECORDER_STATE_RECOGING);
				recorderCallback.onStateChanged(
						RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE);
				break;
			default:
				CloudAssert.assertTrue(mLogTag,
						"error argment in method notifyRecorderStateChanged()", false);
				break;
			}
		}
	}

	/**
	 * The volume is computed only when a listener will receive it.
	 */
	private void feedAudio(byte[] data) {
		if (callbackEnabled) {
			int volume = BufferedAudioRecorder.AudioFrameMeter.calculateVolume(
					data, 16);
			recorderCallback.onRecording(data, volume);
		}
	}

	/**
	 * Returns the buffer size from initRecorder, or -1 on failure. An init result of -1 reports an
	 * init error. An IllegalStateException from start releases the recorder, reports a start error
	 * and also yields -1.
	 */
	private int startRecorder() {
		CloudLog.i(mLogTag, "startRecorder(): enter");
		int bufferSize = -1;
		AsrConfig config = new AsrConfig();
		config.parseStringConfig(this.recogConfig);
		String audioFormat = config.getParam("audioFormat");

		if ((bufferSize = recorder.initRecorder(audioFormat)) == -1) {
			 notifyRecorderError(RecorderEvent.RECORDER_EVENT_DEVICE_ERROR, ASRCommonRecorder.DEVICE_ERROR_INIT_RECORDER_FAIL);
		} else {
			CloudLog.i(mLogTag, "startRecorder(): local recorder init success");
			try {
				recorder.startRecorder();
				CloudLog.i(mLogTag, "startRecorder(): local recorder start success");
			} catch (IllegalStateException e) {
				e.printStackTrace();
				recorder.releaseRecorder();
				notifyRecorderError(RecorderEvent.RECORDER_EVENT_DEVICE_ERROR, ASRCommonRecorder.DEVICE_ERROR_START_RECORDER_FAIL);
				bufferSize = -1;
			}
		}
		CloudLog.i(mLogTag, "startRecorder(): leave");
		return bufferSize;
	}

	/**
	 * Stops capture and then frees the device. The realtime loop calls it on each branch that ends
	 * the loop, and the voice-check mode calls it once after its loop.
	 */
	private void stopAndRelease() {
		recorder.stopRecorder();
		recorder.releaseRecorder();
	}

	private void recogNonRealtime() {
		CloudLog.i(mLogTag, "recogWithNonRealtimeMode() enter");

		int bufferSize = startRecorder();
		if (bufferSize <= 0) {
			return;
		}

		CloudLog.v(mLogTag,
				"recogWithNonRealtimeMode(): recognize config-->"
						+ recogConfig);

		String recogCfg = this.recogConfig;
		
		AsrConfig config = new AsrConfig();
		config.parseStringConfig(recogCfg);
		String audioFormat = config.getParam("audioFormat");
		// maxSeconds becomes 20 for pcm8k16bit and 10 for any other or missing format. It is added
		// only to recogCfg, which the voice checks use; final recognition still uses the
		// unmodified recogConfig.
		if (audioFormat != null && audioFormat.equals("pcm8k16bit")) {
			config.addParam("maxSeconds", "20");
		} else {
			config.addParam("maxSeconds", "10");
		}

		recogCfg = config.getStringConfig();
		CloudLog.i(mLogTag,
				"recogWithNonRealtimeMode(): limit config-->" + recogCfg);

		// An opening voice check in mode 0 with a 10-byte buffer. If it fails, the recorder is
		// stopped and the engine error is reported before any recording event is sent.
		int hciRet = HciCloudAsr.hciAsrVoiceCheck(this.session, 0,
				new byte[10], recogCfg, new VoiceCheckResult());
		if (hciRet != 0) {
			stopAndRelease();
			notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, hciRet);
			return;
		}

		boolean isVoiceOk = true;
		audioBuffer = new byte[bufferSize];
		byte[] voiceData = null;
		boolean recogFinished = false;
		notifyStateChanged(RecorderEvent.RECORDER_EVENT_BEGIN_RECORD);
		CloudLog.i(mLogTag,
				"recogWithNonRealtimeMode(): voice check begin");
		
		while (!recogFinished) {
			int audioBufferLength;
			if ((audioBufferLength = recorder.read(audioBuffer, 0, audioBuffer.length)) == -1) {
				isVoiceOk = false;
				notifyRecorderError(RecorderEvent.RECORDER_EVENT_DEVICE_ERROR, ASRCommonRecorder.DEVICE_ERROR_READ_DATA_FAIL);
				break;				
			}
			
			if (audioBufferLength == 0) {
				if (state == 2) {
					isVoiceOk = false;
					break;
				}
				if (state == 0) {
					continue;
				}
			}

			// When a read returned 0 in stop state, data stays a 10-byte array of zeros, and the
			// copy of 0 bytes leaves it unchanged.
			byte[] data = new byte[10];
			if(audioBufferLength != 0)
			    data = new byte[audioBufferLength];
			
			System.arraycopy(audioBuffer, 0, data, 0, audioBufferLength);
			
			feedAudio(data);

			VoiceCheckResult vcResult = new VoiceCheckResult();
			// Recording sends mode 1 checks, a stop sends one mode 2 check, and a cancel leaves
			// the loop without a check.
			if (state == 0) {
				hciRet = HciCloudAsr.hciAsrVoiceCheck(this.session,
						1, data, recogCfg, vcResult);
				if (hciRet != 0) {
					isVoiceOk = false;
					voiceData = null;
					notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, hciRet);
					break;
				}
			} else {
				
				if (state == 1) {
					CloudLog.i(mLogTag, "recogWithNonRealtimeMode(): state stop");
					hciRet = HciCloudAsr.hciAsrVoiceCheck(this.session,
							2, data, recogCfg, vcResult);
					if (hciRet != 0) {
						isVoiceOk = false;
						voiceData = null;
						notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, hciRet);
						break;
					}
				} else if (state == 2) {
					CloudLog.i(mLogTag, "recogWithNonRealtimeMode(): state cancel");
					voiceData = null;
					isVoiceOk = false;
					break;
				}
			}
			
			
			// Voice end, user stop and a full buffer take the collected voice data, end the loop
			// and set state to 1; the check at the end treats any state other than 2 as not
			// cancelled. No voice input ends the loop with no recognition. Voice begin and any
			// unlisted result keep reading.
			switch (vcResult.getVoiceCheckState()) {			
			  case VoiceCheckResult.VAD_USER_STOP:
			  case VoiceCheckResult.VAD_VOICE_END:
				  notifyStateChanged(RecorderEvent.RECORDER_EVENT_END_RECORD);
				  voiceData = vcResult.getVoiceData();
			      recogFinished = true;
				  state = 1;
				  break;
			  case VoiceCheckResult.VAD_NO_VOICE_INPUT:
				  voiceData = null;
				  isVoiceOk = false;
				  recogFinished = true;
				  notifyStateChanged(RecorderEvent.RECORDER_EVENT_NO_VOICE_INPUT);
				  break;
			  case VoiceCheckResult.VAD_VOICE_BEGIN:
				  notifyStateChanged(RecorderEvent.RECORDER_EVENT_HAVING_VOICE);
				  break;
			  case VoiceCheckResult.VAD_BUFF_FULL:
				  CloudLog.d(mLogTag,
						  "buff full");
				  notifyStateChanged(RecorderEvent.RECORDER_EVENT_VOICE_BUFFER_FULL);
				  voiceData = vcResult.getVoiceData();
				  recogFinished = true;
				  state = 1;
				  break;
			}
		}
		
		CloudLog.i(mLogTag, "recogWithNonRealtimeMode(): voice check end");
		// Every break from the loop reaches this point, so the recorder is stopped here once,
		// whichever way the loop ended.
		stopAndRelease();
		// isVoiceOk is false after a read error, an engine error, a cancel or a no-voice result.
		// In those cases only the idle state is set, and any error was already reported inside the
		// loop.
		if (isVoiceOk) {
			CloudLog.i(mLogTag, "recogWithNonRealtimeMode(): recognize begin");
			if (voiceData != null && voiceData.length > 0) {
				notifyStateChanged(RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE);
				AsrRecogResult recogResult = new AsrRecogResult();
				int recogRet = HciCloudAsr.hciAsrRecog(session,
						voiceData, this.recogConfig, recogParam, recogResult);
				CloudLog.i(mLogTag, "recogWithNonRealtimeMode(): recognize error, nRet-->"
						+ recogRet);
				if (this.callbackEnabled) {
					recorderCallback.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
				}
				if (recogRet == 0) {
					// A cancel that arrives during the blocking recognition call drops the result.
					if (state != 2) {
						recorderCallback.onRecogResult(
								RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE,
								recogResult);
					}
				} else {
					notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, recogRet);
				}
				
			} else {
				// Voice check finished without collecting data, so this is reported the same way
				// as a no-voice result.
				notifyStateChanged(RecorderEvent.RECORDER_EVENT_NO_VOICE_INPUT);
				if (this.callbackEnabled) {
					recorderCallback.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
				}
			}
		} else if (this.callbackEnabled) {
			recorderCallback.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
		}
		CloudLog.i(mLogTag, "recogWithNonRealtimeMode() leave");
	}

	
	private ASRCommonRecorder recorderCallback;								
	private AudioRecorderInterface recorder;								
	private String recogConfig;												
	private String recogParam;
		
	/**
	 * Sized by startRecorder on each run and reused for every read in that run.
	 */
	private byte[] audioBuffer;												
	// 0: recording, 1: stop requested, 2: cancelled
	private int state = 0;													
	/**
	 * When false, results from the realtime final call are still gated only by state; the other
	 * notifications check this flag.
	 */
	private boolean callbackEnabled = false;								
	private String mLogTag = "RecognizeThread ";							
	/**
	 * Created by init, used by every engine call, and stopped at the end of run.
	 */
	private Session session;
}
