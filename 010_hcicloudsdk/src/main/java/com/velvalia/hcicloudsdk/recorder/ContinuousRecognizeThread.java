/*
 * Runs continuous recording with recognition: audio is read from a local recorder in buffer-sized
 * chunks, and the shared state field (0 recognizing, 1 stop, 2 cancel, as the logs name them)
 * decides what each chunk does. In realtime mode chunks are streamed into the open session until
 * the engine signals a stop, then a RealtimeRecogThread finishes that session while the recording
 * thread opens a new one. In non-realtime mode a voice check cuts the audio into utterances, and
 * each one goes to a OneShotRecogThread while restartSession opens the next session. The recording
 * loop and the recognition threads share state, so a cancel blocks success notices from threads
 * still running.
 */
package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.api.asr.HciCloudAsr;
import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.asr.AsrConfig;
import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;
import com.velvalia.hcicloudsdk.common.asr.VoiceCheckResult;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.io.ByteArrayOutputStream;

/**
 * 连续录音识别线程
 * 
 */
final class ContinuousRecognizeThread extends RecognizeThread {

	private String tag = "ContinuousRecognizeThread ";

	public ContinuousRecognizeThread(ASRCommonRecorder recorder, AudioRecorderInterface localRecorder) {
		super(recorder, localRecorder);
	}

	/**
	 * 实时流识别
	 */
	@Override
	protected final void recogRealtime() {
		CloudLog.i(tag, "recogWithRealtimeMode(): enter");

		CloudLog.v(tag, "recogWithRealtimeMode(): recognize config-->" + recogConfig);

		// A non-positive size means the recorder did not start, and the method returns before any
		// buffer, notification or session change.
		int minLoadDataBufferSize = startLocalRecorder();
		if (minLoadDataBufferSize <= 0) {
			return;
		}

		// One result object is reused for every streaming call in the loop.
		AsrRecogResult result = new AsrRecogResult();

		int recogCode = 0;

		// 线程退出标记
		boolean finished = false;

		// 申请缓冲区
		buffer = new byte[minLoadDataBufferSize];

		// 通知状态变化
		notifyStateChanged(RecorderEvent.RECORDER_EVENT_BEGIN_RECORD);
		CloudLog.i(tag, "recogWithRealtimeMode(): record & recognize start");

		while (!finished) {
			// 读取录音数据
			int readLength = localRecorder.read(buffer, 0, buffer.length);

			// A -1 read is treated as a device failure; the recorder state is set to idle only
			// while the thread is still active.
			if (readLength == -1) {
				// 出现录音设备错误

				notifyEvent(RecorderEvent.RECORDER_EVENT_DEVICE_ERROR, ASRCommonRecorder.DEVICE_ERROR_READ_DATA_FAIL);

				// 释放本地录音机
				releaseLocalRecorder();

				if (active) {
					asrRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
				}

				finished = true;
				continue;
			}

			// An empty read ends the loop on cancel and polls again while recognizing; in state 1
			// it falls through, so the stop branch still runs with an empty chunk.
			if (readLength == 0) {
				if (state == 2) {
					// 什么都不用做了
					finished = true;

					// 释放本地录音机
					releaseLocalRecorder();

					continue;
				}
				if (state == 0) {
					continue;
				}
			}

			// The chunk is copied into an exact-length array because the engine and notifyVolume
			// take whole arrays, not a length.
			byte[] realData = new byte[readLength];

			System.arraycopy(buffer, 0, realData, 0, readLength);

			// 通知音量变化
			notifyVolume(realData);

			if (state == 0) {
				// 间断识别

				CloudLog.d(tag, "recogWithRealtimeMode(): state recoginzing");
				recogCode = HciCloudAsr.hciAsrRecog(session, realData, recogConfig, recogParams, result);

				// 211 only sends the loop on to read the next chunk; the session stays open.
				if (recogCode == 211) {
					continue;
				}

				// Setting state 1 makes the next chunk take the stop branch, which hands this
				// session to a recognition thread.
				if (recogCode == 214) {
					CloudLog.i(tag, "recogWithRealtimeMode(): engine return stop signature...");

					state = 1;
					continue;
				}

				// 其余返回值均按识别错误处理
				CloudLog.e(tag, "recogWithRealtimeMode(): !!!recognize Error, Code: " + recogCode);

				notifyEvent(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, recogCode);

				finished = true;

				// 释放本地录音机
				releaseLocalRecorder();

				if (active) {
					asrRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
				}
			} else if (state == 1) {
				CloudLog.d(tag, "recogWithRealtimeMode(): state stop");

				// 通知进入开始识别阶段
				notifyStateChanged(RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE);

				// The finished session goes to its own thread, which stops it, so recording can go
				// on; the field is replaced just below, leaving the old session owned only by that
				// thread.
				new RealtimeRecogThread(session).start();

				state = 0;
				session = new Session();
				recogCode = HciCloudAsr.hciAsrSessionStart(recogConfig, session);

				// A new session that fails to start ends the whole loop, because later chunks
				// would have no session to go to.
				if (recogCode != 0) {
					CloudLog.e(tag, "Realtime Mode : recognize Error, Code: " + recogCode);

					notifyEvent(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, recogCode);

					finished = true;

					// 释放本地录音机
					releaseLocalRecorder();

					if (active) {
						asrRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
					}
				} else {
					CloudLog.d(tag, "session start: id " + session.getSessionId());
				}

			} else if (state == 2) {
				CloudLog.d(tag, "recogWithRealtimeMode(): state cancel");

				// 释放本地录音机
				releaseLocalRecorder();

				if (active) {
					asrRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
				}

				finished = true;
			}
		}

		CloudLog.i(tag, "recogWithRealtimeMode(): leave");
	}

	private boolean voiceStarted = false;

	private ByteArrayOutputStream pcmStream = null;

	/** The voice check's config: the recognition config with the max-seconds limit. */
	private String vcConfig;

	/**
	 * 非实时流识别
	 */
	@Override
	protected final void recogNonRealtime() {
		CloudLog.i(tag, "recogWithNonRealtimeMode() enter");

		// 开启本地录音机
		int minLoadDataBufferSize = startLocalRecorder();
		if (minLoadDataBufferSize <= 0) {
			return;
		}

		CloudLog.v(tag, "recogWithNonRealtimeMode(): recognize config-->" + recogConfig);

		int vcErrCode;
		vcConfig = recogConfig;

		AsrConfig config = new AsrConfig();
		config.parseStringConfig(vcConfig);
		String format = config.getParam("audioFormat");
		// Only exactly "pcm8k16bit" gets 20 seconds. The limit lives in vcConfig, which
		// restartSession uses too.
		if (format != null && format.equals("pcm8k16bit")) {
			// 如果使用8k 录音机， 录音时间设置成20s
			config.addParam("maxSeconds", "20");
		} else {
			// 其他情况， 录音时间设置成10s
			config.addParam("maxSeconds", "10");
		}

		// The serialized config now carries the limit; for example, a config with no audioFormat
		// gets null and so maxSeconds 10.
		vcConfig = config.getStringConfig();

		CloudLog.i(tag, "recogWithNonRealtimeMode(): limit config-->" + vcConfig);

		// 音量检测开始，标志 0
		vcErrCode = HciCloudAsr.hciAsrVoiceCheck(session, HciCloudAsr.CHECK_FLAG_BEGIN, new byte[10], vcConfig,
				new VoiceCheckResult());
		// If the first voice check fails, the method releases the recorder and returns before
		// BEGIN_RECORD is ever sent.
		if (vcErrCode != 0) {
			notifyEvent(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, vcErrCode);
			releaseLocalRecorder();
			if (active) {
				asrRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
			}
			return;
		}

		// 线程退出标记
		boolean finished = false;

		// 是否执行库内识别
		boolean doRecog = true;

		// 申请缓冲区
		buffer = new byte[minLoadDataBufferSize];

		// 通知状态变化
		notifyStateChanged(RecorderEvent.RECORDER_EVENT_BEGIN_RECORD);
		CloudLog.i(tag, "recogWithNonRealtimeMode(): voice check begin");

		while (!finished) {
			// 读取录音数据
			int readLength = localRecorder.read(buffer, 0, buffer.length);

			if (readLength == -1) {
				// 出现录音设备错误
				notifyEvent(RecorderEvent.RECORDER_EVENT_DEVICE_ERROR, ASRCommonRecorder.DEVICE_ERROR_READ_DATA_FAIL);

				// 跳出音量监测循环
				break;
			}

			if (readLength == 0) {

				if (state == 2) {
					// 什么都不用做了
					break;
				}

				if (state == 0) {
					// 等待录音机有新的数据
					continue;
				}
			}

			byte[] realData = null;

			// Only a stop with an empty read gets here with zero bytes; a 10-byte array is sent in
			// that case, like the begin call's placeholder, and copying zero bytes leaves it as
			// allocated.
			if (readLength == 0) {
				realData = new byte[10];
			} else {
				realData = new byte[readLength];
			}

			System.arraycopy(buffer, 0, realData, 0, readLength);

			// 通知音量变化
			notifyVolume(realData);

			// A fresh result is made each pass so a stale voice-check state is never acted on
			// twice.
			VoiceCheckResult vcrs = new VoiceCheckResult();
			if (state == 0) {
				CloudLog.i(tag, "recogWithNonRealtimeMode(): state recognize");

				// 送入音量检测数据，标志 1
				vcErrCode = HciCloudAsr.hciAsrVoiceCheck(session, HciCloudAsr.CHECK_FLAG_PROGRESS, realData,
						vcConfig, vcrs);
				if (vcErrCode != 0) {
					notifyEvent(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, vcErrCode);

					// 跳出音量监测循环
					break;
				}
			} else if (state == 1) {
				CloudLog.i(tag, "recogWithNonRealtimeMode(): state stop");

				// 结束音量检测，标志 2
				vcErrCode = HciCloudAsr.hciAsrVoiceCheck(session, HciCloudAsr.CHECK_FLAG_END, realData,
						vcConfig, vcrs);

				if (vcErrCode != 0) {
					notifyEvent(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, vcErrCode);

					// 跳出音量监测循环
					break;
				}
			} else if (state == 2) {
				CloudLog.i(tag, "recogWithNonRealtimeMode(): state cancel");

				// 取消录音
				break;
			}

			CloudLog.d(tag, "recogWithNonRealtimeMode(): non-realtime mode,"
					+ "current state: " + vcrs.getVoiceCheckState());

			switch (vcrs.getVoiceCheckState()) {
			// State is set to 1 before recognition; restartSession puts it back to 0. If doRecog
			// is false, state stays 1 and the next chunk ends the voice check instead.
			case VoiceCheckResult.VAD_USER_STOP:
			case VoiceCheckResult.VAD_VOICE_END:
				// 检测到语音结束

				CloudLog.i(tag, "voice check end");

				// 获取检测到的语音数据
				byte[] vcdata = vcrs.getVoiceData();

				// 已经完成了检测
				state = 1;

				if (doRecog) {
					// 开始识别
					if (!recognizeVoice(vcdata)) {
						// 重新开始会话失败，音量检测退出
						finished = true;
					}
				}

				break;

			// A full buffer is handled like the end of speech: the audio gathered so far is
			// recognized.
			case VoiceCheckResult.VAD_BUFF_FULL:
				// 录音缓冲区已满
				notifyStateChanged(RecorderEvent.RECORDER_EVENT_VOICE_BUFFER_FULL);

				// 获取检测到的语音数据

				byte[] vcdata2 = vcrs.getVoiceData();

				// 已经完成了检测
				state = 1;

				if (doRecog) {
					// 开始识别

					if (!recognizeVoice(vcdata2)) {
						// 重新开始会话失败，音量检测退出
						finished = true;
					}
				}

				break;

			case VoiceCheckResult.VAD_VOICE_BEGIN:
				// 检测到语音输入
				notifyStateChanged(RecorderEvent.RECORDER_EVENT_HAVING_VOICE);

				// 检测到语音信号，就可以执行识别操作
				doRecog = true;

				break;

			// No recognition thread will own this session, so it is stopped here before a new one
			// starts.
			case VoiceCheckResult.VAD_NO_VOICE_INPUT:
				// 没有语音输入
				notifyStateChanged(RecorderEvent.RECORDER_EVENT_NO_VOICE_INPUT);

				// 不执行识别
				doRecog = false;

				// The session heard nothing and goes unrecognized, so it is stopped here.
				HciCloudAsr.hciAsrSessionStop(session);
				if (!restartSession()) {
					finished = true;
				}

				break;

			default:
				break;
			}
		}

		// Every exit from the loop, by break or by finished, reaches this release.
		CloudLog.i(tag, "recogWithNonRealtimeMode(): voice check end");

		// 释放本地录音机
		releaseLocalRecorder();

		if (active) {
			asrRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
		}

		CloudLog.i(tag, "recogWithNonRealtimeMode() stop ");
	}

	/**
	 * The thread takes the current session before restartSession replaces the field. A false
	 * return means the next session or its voice check failed.
	 */
	private boolean recognizeVoice(byte[] data) {
		CloudLog.i(tag, "recognize begin");
		notifyStateChanged(RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE);

		new OneShotRecogThread(data, session).start();

		return restartSession();
	}

	/**
	 * The voice check is still begun even if the session failed to start; either failure gives
	 * false, and the caller then ends the loop.
	 */
	private boolean restartSession() {
		boolean success = true;

		state = 0;
		int recogCode;
		session = new Session();
		recogCode = HciCloudAsr.hciAsrSessionStart(recogConfig, session);

		if (recogCode != 0) {
			CloudLog.e(tag, "Realtime Mode : recognize Error, Code: " + recogCode);

			notifyEvent(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, recogCode);

			success = false;
		} else {
			CloudLog.d(tag, "session start: id " + session.getSessionId());
		}
		// 再次重启音量检测
		int vcErrCode = HciCloudAsr.hciAsrVoiceCheck(session, HciCloudAsr.CHECK_FLAG_BEGIN, new byte[10],
				vcConfig, new VoiceCheckResult());

		if (vcErrCode != 0) {
			notifyEvent(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, vcErrCode);

			success = false;
		}

		return success;
	}

	/**
	 * 显式识别进程
	 */
	final class OneShotRecogThread extends Thread {

		/**
		 * The thread keeps its own session reference, so a restart on the recording thread cannot
		 * change which session it recognizes or stops.
		 */
		private byte[] audio;
		private Session session;

		public OneShotRecogThread(byte[] data, Session session) {
			audio = data;
			this.session = session;
		}

		@Override
		public final void run() {
			int errCode;
			AsrRecogResult result = new AsrRecogResult();

			errCode = HciCloudAsr.hciAsrRecog(session, audio, recogConfig, recogParams, result);
			CloudLog.v(tag, "recognize error code: " + errCode);
			if (errCode == 0) {
				// A cancel blocks only the success notice; engine errors are still reported.
				if (state != 2) {
					asrRecorder.notifyRecogFinish(RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE, result);
				}
			} else {
				notifyEvent(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, errCode);
			}

			// The session is stopped whatever the outcome, because the recording thread has
			// already moved on to a new one.
			HciCloudAsr.hciAsrSessionStop(session);
			CloudLog.d(tag, "session stop: id " + session.getSessionId());
		}
	}

	/**
	 * 实时流识别线程
	 */
	final class RealtimeRecogThread extends Thread {
		private Session session;

		public RealtimeRecogThread(Session session) {
			this.session = session;
		}

		@Override
		public final void run() {
			int errCode;
			AsrRecogResult result = new AsrRecogResult();
			long duration = 0;

			CloudLog.i(tag, "Realtime Mode: recog start");
			// No new audio is passed; this session already holds the chunks that the recording
			// loop streamed into it.
			errCode = HciCloudAsr.hciAsrRecog(session, null, recogConfig, recogParams, result);
			CloudLog.i(tag, "Realtime Mode: recog stop");

			CloudLog.v(tag, "duration: " + duration);

			// Here a cancel blocks both the result and any error notice.
			if (state != 2) {
				if (errCode == 0) {
					CloudLog.i(tag, "Realtime Mode : recognize success ");

					// 通知识别结果
					asrRecorder.notifyRecogFinish(RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE, result);
				} else {
					CloudLog.w(tag, "Realtime Mode : recognize Error, Code: " + errCode);

					notifyEvent(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, errCode);
				}
			}

			HciCloudAsr.hciAsrSessionStop(session);
			CloudLog.d(tag, "session stop: id " + session.getSessionId());
		}
	}

	/**
	 * 取消录音
	 *
	 * 调用该方法取消录音
	 */
	@Override
	public final void cancel() {
		// END_RECORD is sent before the superclass cancel runs.
		notifyStateChanged(RecorderEvent.RECORDER_EVENT_END_RECORD);

		super.cancel();
	}

	@Override
	public final void stop() {
		// Stopping is only logged, so in this class a recording ends on cancel or on an error.
		CloudLog.i(tag, "连续录音识别不支持停止录音");
	}

	@Override
	public final void confirm(String recordId) {
		// Confirmation is only logged; nothing is uploaded.
		CloudLog.i(tag, "连续录音识别不支持上传确认结果");
	}

}
