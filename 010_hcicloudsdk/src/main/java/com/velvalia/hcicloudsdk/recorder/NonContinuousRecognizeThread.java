/*
 * Records audio from the local recorder and runs it through the cloud ASR engine in one of two
 * ways. The realtime path feeds each chunk to hciAsrRecog as it is read, then makes one closing
 * call with null audio to get the result. The non-realtime path feeds chunks to hciAsrVoiceCheck
 * until it reports an outcome, then sends the voice data it collected to a single recognize call.
 * Both loops re-read the inherited state field on every pass. Both report progress through
 * notifyEvent, release the recorder, and set the recorder to idle while active is set.
 */
package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.api.asr.HciCloudAsr;
import com.velvalia.hcicloudsdk.common.asr.AsrConfig;
import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;
import com.velvalia.hcicloudsdk.common.asr.VoiceCheckResult;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

final class NonContinuousRecognizeThread extends RecognizeThread {

	private String tag = NonContinuousRecognizeThread.class.getSimpleName() + " ";

	public NonContinuousRecognizeThread(ASRCommonRecorder asrRecorder, AudioRecorderInterface localRecorder) {
		super(asrRecorder, localRecorder);
	}

	// state: 0 = recognizing, 1 = stopped, 2 = cancelled
	@Override
	protected final void recogRealtime() {

		CloudLog.i(tag, "recogWithRealtimeMode(): enter");
		CloudLog.v(tag, "recogWithRealtimeMode(): recognize config-->" + recogConfig);

		// A non-positive buffer size means the recorder did not start; this method then returns
		// without sending any event of its own.
		int bufferSize = startLocalRecorder();
		if (bufferSize <= 0) {
			return;
		}

		AsrRecogResult recogResult = new AsrRecogResult();
		boolean isFinish = false;
		// The buffer is refilled on each read, and only the bytes actually read are copied out.
		// For example, a 3200-byte buffer with a 1280-byte read yields a 1280-byte chunk.
		buffer = new byte[bufferSize];

		notifyEvent(RecorderEvent.RECORDER_EVENT_BEGIN_RECORD);

		CloudLog.i(tag, "recogWithRealtimeMode(): record & recognize start");

		do {
			int bufferReadResult = localRecorder.read(buffer, 0, buffer.length);

			// 读取buffer失败
			if (bufferReadResult == -1) {
				// On a read failure the loop is left at once, so isFinish is never needed on this
				// path.
				notifyEvent(RecorderEvent.RECORDER_EVENT_DEVICE_ERROR, ASRCommonRecorder.DEVICE_ERROR_READ_DATA_FAIL);
				releaseLocalRecorder();
				// The recorder state is reset only while active is still set.
				if (active) {
					asrRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
				}
				break;
			}

			// A zero-length read while state is 1 is not skipped: it falls through so that the
			// closing recognize call still happens.
			if (bufferReadResult == 0) {
				// 识别取消状态，释放设备退出
				if (state == 2) {
					releaseLocalRecorder();
					break;
				}
				// 识别未停止，继续不断的读数据
				else if (state == 0) {
					// In a do-while, continue jumps to the !isFinish test, which is still true
					// here, so reading simply resumes.
					continue;
				}
			}

			byte[] audioData = new byte[bufferReadResult];
			System.arraycopy(buffer, 0, audioData, 0, bufferReadResult);
			notifyVolume(audioData);

			if (state == 0) {
				int nRet = HciCloudAsr.hciAsrRecog(session, audioData, recogConfig, recogParams, recogResult);
				switch (nRet) {
				// 211 leaves state unchanged, so the next chunk is read and sent.
				case 211:
					break;
				case 214:
					CloudLog.i(tag, "recogWithRealtimeMode(): engine return stop signature...");
					// The next pass still reads one more chunk, then takes the state 1 branch for
					// the closing call.
					state = 1;
					break;
				default:
					CloudLog.e(tag, "recogWithRealtimeMode(): !!!recognize Error, Code: " + nRet);
					notifyEvent(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
					releaseLocalRecorder();
					if (active) {
						asrRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
					}
					isFinish = true;
					break;
				}
			} else if (state == 1) {
				CloudLog.d(tag, "recogWithRealtimeMode(): state recognize");
				notifyEvent(RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE);
				releaseLocalRecorder();
				CloudLog.i(tag, "recogWithRealtimeMode(): recognize start");
				// The recorder is already released, so no reads overlap this blocking call.
				int nRet = HciCloudAsr.hciAsrRecog(session, null, recogConfig, recogParams, recogResult);
				CloudLog.i(tag, "recogWithRealtimeMode(): recognize stop, nRet-->" + nRet);
				long duration = 0;
				CloudLog.v(tag, "duration: " + duration);
				if (active) {
					asrRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
				}
				// State is tested again after the blocking call; if it changed during the call,
				// neither a result nor an error is reported.
				if (state == 1) {
					if (nRet == 0) {
						CloudLog.i(tag, "recogWithRealtimeMode(): recognize success ");
						asrRecorder.notifyRecogFinish(RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE, recogResult);
					} else {
						CloudLog.w(tag, "recogWithRealtimeMode(): recognize Error, nRet: " + nRet);
						notifyEvent(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
					}
				}
				isFinish = true;
			} else if (state == 2) {
				CloudLog.d(tag, "recogWithRealtimeMode(): state cancel");
				releaseLocalRecorder();
				if (active) {
					asrRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
				}
				isFinish = true;
			}
		} while (!isFinish);

		CloudLog.i(tag, "recogWithRealtimeMode(): leave");
	}

	@Override
	protected final void recogNonRealtime() {

		CloudLog.i(tag, "recogWithNonRealtimeMode() enter");

		int bufferSize = startLocalRecorder();
		if (bufferSize <= 0) {
			return;
		}

		CloudLog.v(tag, "recogWithNonRealtimeMode(): recognize config-->" + recogConfig);

		AsrConfig asrConfig = new AsrConfig();
		asrConfig.parseStringConfig(recogConfig);

		// 尝试获取是否8k的音频
		String audioFormat = asrConfig.getParam("audioFormat");
		if (audioFormat != null && audioFormat.equals("pcm8k16bit")) {
			asrConfig.addParam("maxSeconds", "20");
		} else {
			asrConfig.addParam("maxSeconds", "10");
		}
		String voiceCheckConfig = asrConfig.getStringConfig();
		CloudLog.i(tag, "recogWithNonRealtimeMode(): limit config-->" + voiceCheckConfig);

		// 初始化voice check
		int nRet = HciCloudAsr.hciAsrVoiceCheck(session, HciCloudAsr.CHECK_FLAG_BEGIN, new byte[10], voiceCheckConfig, new VoiceCheckResult());
		// If the begin check fails, the method returns before BEGIN_RECORD is sent.
		if (nRet != 0) {
			notifyEvent(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
			releaseLocalRecorder();
			if (active) {
				asrRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
			}
			return;
		}

		buffer = new byte[bufferSize];
		boolean isFinish = false;
		boolean doRecognize = true;
		byte[] dataToRecognize = null;

		notifyEvent(RecorderEvent.RECORDER_EVENT_BEGIN_RECORD);
		CloudLog.i(tag, "recogWithNonRealtimeMode(): voice check begin");
		do {
			int bufferReadResult = localRecorder.read(buffer, 0, buffer.length);

			if (bufferReadResult == -1) {
				notifyEvent(RecorderEvent.RECORDER_EVENT_DEVICE_ERROR, ASRCommonRecorder.DEVICE_ERROR_READ_DATA_FAIL);
				doRecognize = false;
				break;
			}

			if (bufferReadResult == 0) {
				// 识别取消状态，释放设备退出
				if (state == 2) {
					doRecognize = false;
					break;
				}
				// 识别未停止，继续不断的读数据
				else if (state == 0) {
					continue;
				}
			}

			// A zero-length read reaches this point only when state is neither 0 nor 2. In that
			// case a 10-byte array is passed instead; arraycopy copies nothing into it, so it
			// stays all zeros.
			byte[] audioData = null;
			if (bufferReadResult == 0) {
				audioData = new byte[10];
			} else {
				audioData = new byte[bufferReadResult];
			}

			System.arraycopy(buffer, 0, audioData, 0, bufferReadResult);
			notifyVolume(audioData);

			VoiceCheckResult voiceCheckResult = new VoiceCheckResult();
			// 识别正在进行
			if (state == 0) {
				CloudLog.i(tag, "recogWithNonRealtimeMode(): state recognize");
				nRet = HciCloudAsr.hciAsrVoiceCheck(session, HciCloudAsr.CHECK_FLAG_PROGRESS, audioData, voiceCheckConfig, voiceCheckResult);
				if (nRet != 0) {
					dataToRecognize = null;
					doRecognize = false;
					notifyEvent(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
					break;
				}
			} else if (state == 1) {
				CloudLog.i(tag, "recogWithNonRealtimeMode(): state stop");
				// When state is 1, the chunk goes to the voice check with the end flag.
				nRet = HciCloudAsr.hciAsrVoiceCheck(session, HciCloudAsr.CHECK_FLAG_END, audioData, voiceCheckConfig, voiceCheckResult);
				if (nRet != 0) {
					dataToRecognize = null;
					doRecognize = false;
					notifyEvent(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
					break;
				}
			} else if (state == 2) {
				CloudLog.i(tag, "recogWithNonRealtimeMode(): state cancel");
				dataToRecognize = null;
				doRecognize = false;
				break;
			}

			int stateVoiceCheck = voiceCheckResult.getVoiceCheckState();

			CloudLog.d(tag, "recogWithNonRealtimeMode(): non-realtime mode,current state: " + stateVoiceCheck);

			// An ended voice, a user stop or a full buffer each take the collected voice data and
			// end the loop. A full buffer sends its own event instead of END_RECORD. Voice begin
			// only sends an event. No voice input ends the loop without recognition, and any other
			// result keeps reading.
			switch (stateVoiceCheck) {
			case VoiceCheckResult.VAD_USER_STOP:
			case VoiceCheckResult.VAD_VOICE_END:
				dataToRecognize = voiceCheckResult.getVoiceData();
				notifyEvent(RecorderEvent.RECORDER_EVENT_END_RECORD);
				isFinish = true;
				state = 1;
				break;

			case VoiceCheckResult.VAD_BUFF_FULL:
				CloudLog.d(tag, "buff full");
				notifyEvent(RecorderEvent.RECORDER_EVENT_VOICE_BUFFER_FULL);
				isFinish = true;
				dataToRecognize = voiceCheckResult.getVoiceData();
				state = 1;
				break;

			case VoiceCheckResult.VAD_VOICE_BEGIN:
				notifyEvent(RecorderEvent.RECORDER_EVENT_HAVING_VOICE);
				break;

			case VoiceCheckResult.VAD_NO_VOICE_INPUT:
				notifyEvent(RecorderEvent.RECORDER_EVENT_NO_VOICE_INPUT);
				doRecognize = false;
				dataToRecognize = null;
				isFinish = true;
				break;

			default:
				break;
			}
		} while (!isFinish);
		CloudLog.i(tag, "recogWithNonRealtimeMode(): voice check end");

		// 先释放资源
		releaseLocalRecorder();
		if (doRecognize) {
			CloudLog.i(tag, "recogWithNonRealtimeMode(): recognize begin");
			// Voice data that is null or empty is reported as no voice input rather than being
			// sent to the engine.
			if (dataToRecognize != null && dataToRecognize.length > 0) {
				notifyEvent(RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE);
				AsrRecogResult recogResult = new AsrRecogResult();
				nRet = HciCloudAsr.hciAsrRecog(session, dataToRecognize, recogConfig, recogParams, recogResult);

				CloudLog.i(tag, "recogWithNonRealtimeMode(): recognize error, nRet-->" + nRet);
				if (active) {
					asrRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
				}
				if (nRet != 0) {
					notifyEvent(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, nRet);
				} else {
					// If state became 2 during the recognize call, the completion is not
					// delivered.
					if (state != 2) {
						asrRecorder.notifyRecogFinish(RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE, recogResult);
					}
				}
			} else {
				notifyEvent(RecorderEvent.RECORDER_EVENT_NO_VOICE_INPUT);
				if (active) {
					asrRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
				}
			}
		} else {
			// No recognition is run here: a read failure, a cancel, a voice-check error or no
			// voice input only returns the recorder to idle.
			if (active) {
				asrRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
			}
		}

		CloudLog.i(tag, "recogWithNonRealtimeMode() leave");
	}
}
