/*
 * Base playback thread; subclasses supply the audio device through play, write, stop and the two
 * position hooks. init binds the thread to the TTS player's shared AudioBuffer and records where
 * this session's data starts, and initReadBuffer must also run before run because it sizes the
 * chunk array. run copies the buffer chunk by chunk into write, idles while the player is paused,
 * and announces buffering when the buffer runs dry mid-synthesis. It ends on cancel, buffer close,
 * synthesis error, or synthesis end after waitVoiceEnd. Then it marks the buffer complete, stops
 * the device, sets the player idle and sends END.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.util.Arrays;

public abstract class CommonPlayer implements Runnable{
	private final String TAG = getClass().getSimpleName();
	
	protected byte[] mReadBufferData;
	protected AudioBuffer mAudioBuffer;
	/**
	 * Volatile so that cancel called from another thread stops the loop.
	 */
	protected volatile boolean mActive;
	protected TTSCommonPlayer mTtsplayer;
	
	/**
	 * Set after each written chunk, so BUFFERING is sent once per underrun rather than on every
	 * empty read.
	 */
	protected boolean m_bIsNotifyBuffering = false;
	
	/**
	 * Last track reported, so a progress event is sent only when the track changes.
	 */
	private TextTrack mCurrentTrack;
	
	
	public void initReadBuffer(int size){
		mReadBufferData = new byte[size];
	}
	
	


	public void cancel() {
		mActive = false;
	}


	public void init(TTSCommonPlayer ttsplayer){
		this.mTtsplayer = ttsplayer;
		this.mAudioBuffer = ttsplayer.getAudioBuffer();
		
		mActive = true;
		// The baseline is the bytes already written, so waitVoiceEnd measures only this session's
		// data.
		setStartVoicePosition(mAudioBuffer.getTotalWriteSize());
		CloudLog.i(TAG, "init getTotleWriteSize = " + mAudioBuffer.getTotalWriteSize()+" hash code:" + mAudioBuffer.hashCode());
		
	}
	
	protected abstract void play();
	protected abstract int write(byte[] audioData, int offsetInBytes,int sizeInBytes);
	protected abstract void stop();
	
	protected abstract void setStartVoicePosition(int startPosition);
	protected abstract void waitVoiceEnd(int endPosition);
	


	/**
	 * 描述：计算播放进度.
	 */
	public void calaProgress() {
		int totalReadSize = mAudioBuffer.getTotalReadSize();
		// Looks up the track for the bytes read so far. No event is sent when no track matches or
		// when it equals the last one reported.
		TextTrack track = TextTrack.search(mAudioBuffer.getDataPositionList(), totalReadSize);

		if (track != null) {
			if (track.equals(mCurrentTrack)) {
				return;
			}
			mCurrentTrack = track;
			mTtsplayer.notifyPlayerEventProgressChange(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_PROGRESS,
					track.getTextStartPosition(), track.getTextEndPosition());
		}
	}

	
	@Override
	public void run() {
		CloudLog.i(TAG, "play thread begin");
		
		mActive = true;
		// Cleared so that the first matching track of this run gets reported.
		mCurrentTrack = null;
		play();
		
		CloudLog.i(TAG, "start getTotleWriteSize = " + mAudioBuffer.getTotalWriteSize()+" hash code:" + mAudioBuffer.hashCode());
		// 切换播放器状态
		mTtsplayer.setPlayerState(TTSCommonPlayer.PLAYER_STATE_PLAYING);
		// 发送播放开始消息
		mTtsplayer.notifyPlayerEventStateChange(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_BEGIN);

		while(mActive)
		{
			// 播放器处于状态3时等待
			while(mTtsplayer.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_PAUSE)
			{
				// While paused, polls every 200 ms. Synthesis end or cancel also ends the wait, so
				// the loop can drain the buffer and exit.
				Synthesizer synthesizer = mTtsplayer.getSynthesizer();

				// 合成状态为6时结束等待
				if(synthesizer.getSynthesizerState() == Synthesizer.SYNTHESIZER_STATE_END) {
					break;
				}

				// 如果播放器状态非Active就退出循环
				if (!mActive) {
					break;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			// Zeroes the chunk before each read.
			Arrays.fill(mReadBufferData, 0, mReadBufferData.length, (byte)0);
			int readState = mAudioBuffer.read(mReadBufferData, mReadBufferData.length);


			
			// Closed buffer: stop playback.
			if(readState == AudioBuffer.AB_NOT_OPEN)
			{
				break;
			}
			else if(readState == AudioBuffer.AB_BUSY)
			{
				// Buffer paused: try the read again.
				continue;
			}
			else if(readState == AudioBuffer.AB_EMPTY)
			{
				Synthesizer synthesizer = mTtsplayer.getSynthesizer();
				
				// With the buffer empty, the synthesizer state decides the outcome; an error stops
				// playback and reports the engine code.
				if(synthesizer.getSynthesizerState() == Synthesizer.SYNTHESIZER_STATE_ERROR)
				{
					mTtsplayer.notifyPlayerEventError(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_ENGINE_ERROR,
							synthesizer.getLastEngineErrorCode());
					CloudLog.i(TAG, "Synth has somthing to wrong! engine code: "+ "hash code:" + synthesizer.getLastEngineErrorCode());
					break;
				}
				else if(synthesizer.getSynthesizerState() == Synthesizer.SYNTHESIZER_STATE_END)// 要处理播放完毕，释放资源，结束线程
				{
					// Synthesis finished and the buffer is drained, so block until the device has
					// played every written byte before ending.
					waitVoiceEnd(mAudioBuffer.getTotalWriteSize());
					CloudLog.i(TAG, "end getTotleWriteSize = " + mAudioBuffer.getTotalWriteSize() + mAudioBuffer.hashCode());
					
					CloudLog.i(TAG, "Synth complete!");
					break;
				} else {
					
					// Synthesis is still running, so report buffering once until more data is
					// written.
					if(m_bIsNotifyBuffering){
						m_bIsNotifyBuffering = false;
						mTtsplayer.notifyPlayerEventStateChange(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_BUFFERING);
					}
				}
			} else {
				// A non-negative readState is the number of bytes read.
				write(mReadBufferData, 0, readState);
				m_bIsNotifyBuffering = true;
			}
		}
		
		// Closes the buffer and wakes a synthesis thread blocked in write or waitForReadComplete.
		mAudioBuffer.setComplete();// 通知建立缓冲区的线程播放线程退出
		
		stop();
		
		// 切换播放器状态
		mTtsplayer.setPlayerState(TTSCommonPlayer.PLAYER_STATE_IDLE);
		// 通知播放器，结束
		mTtsplayer.notifyPlayerEventStateChange(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_END);
		
		CloudLog.i(TAG, "play thread end");
	}
}
