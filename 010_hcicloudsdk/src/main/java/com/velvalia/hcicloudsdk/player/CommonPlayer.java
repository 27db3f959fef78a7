/*
 * Drives playback of synthesized audio on its own thread. run starts the device, then repeatedly
 * reads chunks from the shared AudioBuffer into a reused buffer and hands them to the platform's
 * write, which reports text progress through calaProgress. The loop polls the player state to
 * pause and resume, and reads the Synthesizer state to end on an engine error, or once synthesis
 * has ended and the buffer is empty. initReadBuffer and init must run before run, because the loop
 * uses the buffer, the AudioBuffer and the player. After the loop the device is stopped, the
 * buffer is marked complete, the player goes idle and an END event is sent.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.util.Arrays;

/**
 * 用于将tts或本地合成的数据在设备上进行播放
 *
 */
public abstract class CommonPlayer implements Runnable {
	private final String SPECIAL_DISTINGUISH_TAG = "";
	private final String TAG = "CommonPlayer";// 日志输出的TAG

	/** 每次循环读取PCM音频数据的缓冲区 */
	protected byte[] mReadBufferData;

	/** 用于存储音频播放的PCM的数据buffer */
	protected AudioBuffer mAudioBuffer;
	/** 是否继续循环播放 */
	protected volatile boolean mActive;
	/** 用于返回进度监听 **/
	protected TTSCommonPlayer mTtsplayer;
	/** 通知主线程需不需要缓冲 **/
	protected boolean m_bIsNotifyBuffering = false;
	/** 用来计算现在的位置当前是属于哪个词语 */
	private TextTrack mCurrentTrack;

	/**
	 * 创建每次循环读取数据的缓冲区
	 */
	public void initReadBuffer(int readBufferSize /* 每个循环内读写数据大小 */) {
		mReadBufferData = new byte[readBufferSize];
	}

	/**
	 * 取消播放
	 */
	public void cancel() {
		// Only clears the flag. run notices it at the top of the loop or while paused, then stops
		// the device as for a user stop.
		mActive = false;
	}

	/**
	 * 初始化播放器
	 */
	public void init(TTSCommonPlayer ttsplayer) {
		mTtsplayer = ttsplayer;
		mAudioBuffer = mTtsplayer.getAudioBuffer();
		mActive = true;
		CloudLog.i(TAG, "init getTotleWriteSize = " + mAudioBuffer.getTotalWriteSize()
				+ " hash code:" + mAudioBuffer.hashCode());
	}

	protected abstract void play();

	protected abstract void pause();
	
	

	/**
	 * 对不同的平台，播放实现不同
	 *
	 */
	protected abstract int write(byte[] readBufferData /* 写入播放的buffer数组 */,
			int offsetInBytes /* 写入相对数组头的偏移位置 */,
			int size /* 写入数据大小，单位字节 */);

	protected abstract void stop();

	protected abstract void setStartVoicePosition(int startPosition);

	protected abstract void waitVoiceEnd(int endVoiceDataPosition);


	/**
	 * 计算播放进度
	 */
	public void calaProgress() {
		// The track is looked up by the total bytes read from the buffer, not by what the device
		// has played.
		int totalReadSize = mAudioBuffer.getTotalReadSize();
		TextTrack textTrack = TextTrack.search(
				mAudioBuffer.getDataPositionList(), totalReadSize);
		if (textTrack != null) {
			if (!textTrack.equals(mCurrentTrack)) {
				mCurrentTrack = textTrack;
				mTtsplayer.notifyPlayerEventProgressChange(
						TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_PROGRESS, textTrack.getTextStartPosition(),
						textTrack.getTextEndPosition());
			}
		}

	}

	/**
	 * Starts the device. On failure it reports a device error and clears mActive, so run() ends as
	 * after a stop.
	 */
	private boolean playSafely() {
		try {
			play();
			return true;
		} catch (RuntimeException e) {
			e.printStackTrace();
			mActive = false;
			mTtsplayer.notifyPlayerEventError(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_DEVICE_ERROR,
					TTSCommonPlayer.DEVICE_ERROR_OPRATE_DEVICE_FAIL);
			return false;
		}
	}

	/**
	 * 播放线程
	 */
	public void run() {
		CloudLog.i(TAG, "player thread start");
		mActive = true;
		mCurrentTrack = null;
		boolean isPlayerPause = false;
		
		// If the device fails to start, mActive is already false, so the loop is skipped. run then
		// takes the user-stop path and sends END without ever sending BEGIN.
		if (playSafely()) {
			mTtsplayer.notifyPlayerEventStateChange(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_BEGIN);
		}
		boolean isSynthesizeFinish = false;
		Synthesizer synthesizer = mTtsplayer.getSynthesizer();
		loop:
		while (mActive) {
			// 播放器状态3：暂停
			if (mTtsplayer.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_PAUSE){
				pause();
			}
			isPlayerPause = false;
			while (mTtsplayer.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_PAUSE) {
				isPlayerPause = true;
				if (!mActive) {
					// 播放已取消,中断播放循环
					CloudLog.i(TAG, "mActive changed to false, break looper");
					break loop;	
				}
				
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Resuming from a pause restarts the device through play, and a failure here ends the
			// loop.
			if (isPlayerPause && !playSafely()) {
				break loop;
			}
			
			// 上次写入的数据,需要全部清零处理
			Arrays.fill(mReadBufferData, 0, mReadBufferData.length, (byte) 0);
			// The state is taken before the read: taken after an empty read, it could already be
			// END with the last audio written in between, and that audio would be dropped.
			int synthesizerState = synthesizer.getSynthesizerState();
			int audioReadLen = mAudioBuffer.read(mReadBufferData,
					mReadBufferData.length);
			if (audioReadLen == AudioBuffer.AB_NOT_OPEN) {
				// 停止
				break loop;
			} else if (audioReadLen == AudioBuffer.AB_BUSY) {
				// 暂停
				continue;
			} else if (audioReadLen == AudioBuffer.AB_EMPTY) {
				if (synthesizerState == Synthesizer.SYNTHESIZER_STATE_ERROR) {
					// 合成失败
					CloudLog.i(
							TAG,
							"Synth has somthing to wrong! engine code: hash code:"
									+ synthesizer.getLastEngineErrorCode());
					mTtsplayer
							.notifyPlayerEventError(
									TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_ENGINE_ERROR,
									synthesizer.getLastEngineErrorCode());
					break loop;
				} else if (synthesizerState == Synthesizer.SYNTHESIZER_STATE_END) {
					// 合成完毕
					CloudLog.i(TAG, "Synth complete! ");
					isSynthesizeFinish = true;
					break loop;
				}
				// 没有数据,跳过,继续读取
				if (m_bIsNotifyBuffering) {
					// 通知进入缓冲状态
					m_bIsNotifyBuffering = false;
					mTtsplayer
							.notifyPlayerEventStateChange(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_BUFFERING);
				}
				continue;
			}

			write(mReadBufferData, 0, audioReadLen);
			// Armed after each write, so BUFFERING is sent once for each stretch of empty reads
			// that follows written audio.
			m_bIsNotifyBuffering = true;
			

		}
		if (isSynthesizeFinish) {
			// 合成完成

			// 等待播放结束
			if (mTtsplayer.getPlayerStopFlag() == TTSCommonPlayer.PLAYER_STOP_FLAG_PROMPT) {
				// 提示停止的方式
				CloudLog.i(TAG, "player stop flag prompt");
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 准备停止
			 	stop();
			} else {
				CloudLog.i(TAG, "player stop flag normal");
				// Skipped when the loop ended right after a pause. Otherwise four zero-filled
				// buffers follow the last audio before pause and stop; with PcPlayer's half-second
				// buffer that is two seconds of silence.
				if (!isPlayerPause) {
					// 写入0数据长度
					Arrays.fill(mReadBufferData, 0, mReadBufferData.length,
							(byte) 0);
					for (int i = 0; i < 4; i++) {
						write(mReadBufferData, 0, mReadBufferData.length);
					}
					// 暂停
					pause();
				}
				// 停止数据播放
				stop();
			}

		} else {
			CloudLog.i(TAG, "user stop synthesize");
			// 用户手动停止
			// 停止数据播放
			stop();
		}

		// Marks the shared buffer complete whichever way the loop ended.
		mAudioBuffer.setComplete();

		mTtsplayer.setPlayerState(TTSCommonPlayer.PLAYER_STATE_IDLE);

		mTtsplayer.notifyPlayerEventStateChange(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_END);

	}

}
