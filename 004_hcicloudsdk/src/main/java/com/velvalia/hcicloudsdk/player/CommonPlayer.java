/*
 * Moves synthesized audio from the shared PlayerAudioBuffer to a device subclass and reports
 * begin, buffering, progress, end and error events through the owning TTSCommonPlayer. init must
 * run before run so that the buffer is bound. run starts the device, checks the player state for
 * pause, and copies chunks through mReadBufferData to write. It stops when the buffer is
 * deactivated, when the synthesizer ends or fails, or when cancel clears mActive. tryPlay and
 * tryPause turn device exceptions into the ERROR state and a device error event, after which run
 * returns without sending END.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.player.TTSCommonPlayer.PlayerEvent;

import java.util.Arrays;

public abstract class CommonPlayer implements Runnable {

	private final String logTag = getClass().getSimpleName();

	protected byte[] mReadBufferData;

	protected PlayerAudioBuffer mAudioBuffer;

	/**
	 * cancel clears this from another thread while the loop reads it.
	 */
	protected volatile boolean mActive;

	protected TTSCommonPlayer mTtsplayer;

	/**
	 * Set after every write and cleared when BUFFERING is sent, so each underrun reports BUFFERING
	 * only once.
	 */
	protected boolean m_bIsNotifyBuffering = false;
	
	/**
	 * The last mark reported. A new PROGRESS event is sent only for a mark that isSameAs reports
	 * as different, and run resets this to null.
	 */
	private PlayProgress lastProgress;

	public void initReadBuffer(int readBufferLen) {
		mReadBufferData = new byte[readBufferLen];
	}

	public void cancel() {
		mActive = false;
	}

	/**
	 * 播放初始化，在Play之前调用
	 * 
	 * @param player 所属的TTS播放器
	 */
	public void init(TTSCommonPlayer player) {
		mTtsplayer = player;
		mAudioBuffer = mTtsplayer.getAudioBuffer();
		mActive = true;

		CloudLog.i(logTag, "init getTotleWriteSize = "
				+ mAudioBuffer.getWrittenBytes() + " hash code:"
				+ mAudioBuffer.hashCode());
	}

	protected abstract void play();

	protected abstract void pause();

	protected abstract int write(byte[] data, int offset, int len);

	protected abstract void stop();

	/**
	 * 记录开始播放语音前的buffer的position，用于结束时判断语音是否播放完毕
	 * @param pos 开始播放语音前的buffer的position
	 */
	protected abstract void setStartVoicePosition(int pos);
	
	/**
	 * 等待语音播放到指定的position
	 * 
	 * @param pos 语音结束时的buffer的position
	 */
	protected abstract void waitVoiceEnd(int pos);

	public void calaProgress() {

		// Progress follows the bytes taken out of the buffer, not the bytes already heard.
		int readBytes = this.mAudioBuffer.getReadBytes();
		PlayProgress progress = PlayProgress.findByReadBytes(
				this.mAudioBuffer.getProgressMarks(), readBytes);
		
		if (progress != null) {
			if (!progress.isSameAs(lastProgress)) {
				lastProgress = progress;
				mTtsplayer.notifyPlayerEventProgressChange(
						PlayerEvent.PLAYER_EVENT_PROGRESS, progress.getCurrentPosition(),
						progress.getTotal());
			}
		}
	}

	public void setRouteFlag(int routeFlag) {
	}

	private boolean tryPlay() {

		boolean isStartDeviceOK = true;

		try {
			play();
		} catch (Exception e) {
			isStartDeviceOK = false;
			e.printStackTrace();

			// The device is released before the state becomes ERROR.
			stop();

			mTtsplayer.setPlayerState(TTSCommonPlayer.PLAYER_STATE_ERROR);
			mTtsplayer.notifyPlayerEventError(
					PlayerEvent.PLAYER_EVENT_DEVICE_ERROR,
					TTSCommonPlayer.DEVICE_ERROR_OPRATE_DEVICE_FAIL);
		}

		return isStartDeviceOK;
	}

	private boolean tryPause() {

		boolean isStopDeviceOK = true;

		try {
			pause();
		} catch (Exception e) {
			isStopDeviceOK = false;
			e.printStackTrace();

			stop();

			mTtsplayer.setPlayerState(TTSCommonPlayer.PLAYER_STATE_ERROR);
			mTtsplayer.notifyPlayerEventError(
					PlayerEvent.PLAYER_EVENT_DEVICE_ERROR,
					TTSCommonPlayer.DEVICE_ERROR_OPRATE_DEVICE_FAIL);
		}

		return isStopDeviceOK;
	}

	@Override
	public void run() {
		CloudLog.i(logTag, "player thread start");

		mActive = true;
		lastProgress = null;
		if (!tryPlay()) {
			return;
		}

		mTtsplayer.notifyPlayerEventStateChange(PlayerEvent.PLAYER_EVENT_BEGIN);

		boolean isPauseState = false;
		boolean isSynthComplete = false;
		Synthesizer synth = mTtsplayer.getSynthesizer();

		playLoop:
		while (mActive) {
			// While paused, tryPause is called on every pass of the outer loop.
			if (mTtsplayer.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_PAUSE) {
				if (!tryPause()) {
					return;
				}
			}

			isPauseState = false;

			// While paused this loop sleeps in 50 ms steps; otherwise it does one read and jumps
			// back to the outer loop, which re-checks for pause.
			while (true) {
				if (mTtsplayer.getPlayerState() != TTSCommonPlayer.PLAYER_STATE_PAUSE) {
					// When leaving a pause, the device is started again before the next read.
					if (isPauseState) {
						if (!tryPlay()) {
							return;
						}
					}

					int returnLen;
					Arrays.fill(mReadBufferData, 0, mReadBufferData.length,(byte) 0);

					returnLen = mAudioBuffer.readData(mReadBufferData,
							mReadBufferData.length);

					// -4 means the buffer was deactivated, by stop or by setComplete.
					if (returnLen == -4) { // 播放已停止
						break;
					} else if (returnLen == -3) {
						continue playLoop;
					} else if (returnLen == -1) { // Buffer中没有数据
						if (synth.getSynthStatus() == Synthesizer.SYNTHESIZER_STATE_ERROR) { // 合成出错
							CloudLog.i(logTag, "Synth has somthing to wrong! engine code: hash code:" + synth.getErrorCode());
							mTtsplayer
									.notifyPlayerEventError(
											PlayerEvent.PLAYER_EVENT_ENGINE_ERROR,
											synth.getErrorCode());
							break;
						} else if (synth.getSynthStatus() == Synthesizer.SYNTHESIZER_STATE_END) { // 已经合成完，且Buffer中没有剩余数据
							CloudLog.i(logTag, "Synth complete! ");
							isSynthComplete = true;
							break;
						} else { // 正在合成
							if (m_bIsNotifyBuffering) {
								m_bIsNotifyBuffering = false;

								mTtsplayer
										.notifyPlayerEventStateChange(PlayerEvent.PLAYER_EVENT_BUFFERING);
							}

							continue playLoop;
						}
					}

					// Only the returnLen bytes actually read are written.
					write(mReadBufferData, 0, returnLen);

					m_bIsNotifyBuffering = true;

					continue playLoop;
				} else {
					isPauseState = true;
				}

				if (!mActive) {
					CloudLog.i(logTag, "mActive changed to false, break looper");
					break;
				}

				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Reached only when the inner loop breaks, so the outer loop never runs again after
			// it.
			break;
		}

		if (isSynthComplete) {
			// 多消耗声卡中的数据
			boolean writeComplete = false;

			// With the prompt flag, playback waits 150 ms and then stops without any silence
			// padding.
			if (mTtsplayer.getPlayerStopFlag() == TTSCommonPlayer.PLAYER_STOP_FLAG_PROMPT) {

				writeComplete = true;

				CloudLog.i(logTag, "player stop flag prompt");

				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				stop();
			}

			if (!writeComplete) {
				CloudLog.i(logTag, "player stop flag normal");
				if (!isPauseState) {
					Arrays.fill(mReadBufferData, 0, mReadBufferData.length,
							(byte) 0);
					// Four buffers of zeros push the last audio through the device before it is
					// paused and stopped; with JavaSoundPlayer's half-second buffer this is two
					// seconds of silence.
					for (int i = 0; i < 4; i++) {
						write(mReadBufferData, 0, mReadBufferData.length);
					}

					if (!tryPause()) {
						return;
					}
				}

				stop();
			}

		} else {
			CloudLog.i(logTag, "user stop synthesize");
			stop();
		}

		// Deactivates the buffer, which wakes any writer blocked in writeData with -4, before the
		// player goes IDLE and END is sent.
		mAudioBuffer.setComplete();

		mTtsplayer
				.setPlayerState(TTSCommonPlayer.PLAYER_STATE_IDLE);
		mTtsplayer.notifyPlayerEventStateChange(PlayerEvent.PLAYER_EVENT_END);
	}
}
