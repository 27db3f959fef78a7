/*
 * Plays synthesized speech as mono PCM through an Android AudioTrack in streaming mode, filling in
 * the device hooks of CommonPlayer. init builds the track from the player's format string before
 * handing over to the base class, choosing the music stream or the voice-call stream from the
 * route flag. write feeds the track. waitVoiceEnd sets a notification marker whose listener,
 * installed by setStartVoicePosition, wakes a bounded wait on this object's monitor.
 */
package com.velvalia.hcicloudsdk.android.tts.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.player.CommonPlayer;
import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;

public final class AndroidPlayer extends CommonPlayer {
	private String TAG = "CommonPlayer";
	// device use to play sound
	private AudioTrack mDevice = null;// AudioTrack play sound
	
	/**
	 * These hold the format of the last track built, so the minimum buffer size is looked up again
	 * only when either value changes.
	 */
	int mLastSamples = -1;
	int mLastBits = -1;

	int mInitSize = 0;// 初始化大小
	/**
	 * Read only in init, so setRouteFlag must be called before init to affect the stream type.
	 */
	int mRouteFlag = TTSCommonPlayer.PLAYER_FLAG_SPEAKER;// 播放模式，0扬声器，非0通话

	@Override
	public void init(TTSCommonPlayer player) {
		// The track is built before super.init runs.
		init(player.getAudioFormat());
		super.init(player);

	}

	public void setRouteFlag(int routeFlag) {
		mRouteFlag = routeFlag;
	}

	@Override
	public void play() {
		if (mDevice != null)
			mDevice.play();
	}

	@Override
	public int write(final byte[] audioData, final int offsetInBytes,
			final int sizeInBytes) {
		int error = 0;

		if (mDevice != null) {
			error = mDevice.write(audioData, offsetInBytes, sizeInBytes);
			// Called only when a device exists, after each write.
			calaProgress();
		}

		// Returns 0 when no track exists; otherwise returns the count or error code from
		// AudioTrack.write.
		return error;
	}
	
	@Override
	public void stop() {
		if (mDevice != null) {
			// 判断如果是播放状态，则停止播放
			if (mDevice.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				mDevice.stop();
			}
			// The track is released whether or not it was playing.
			mDevice.release();
		}
	}

	@Override
	protected void setStartVoicePosition(int nStartPosition) {
		if (mDevice != null) {
			mDevice.setPlaybackHeadPosition(nStartPosition);

			// Only the marker callback is used: reaching the marker wakes any thread blocked in
			// waitVoiceEnd().
			mDevice.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
				@Override
				public void onPeriodicNotification(AudioTrack track) {
				}

				@Override
				public void onMarkerReached(AudioTrack track) {
					notifyVoiceEnd();
				}
			});
		}
	}

	@Override
	protected void waitVoiceEnd(int endPosition) {

		// 设置播放结束位置
		CloudLog.i(TAG, "waitVoiceEnd(I) start " + endPosition);

		if (mDevice != null) {

			int byteLen = 2;// 一个采样长度，默认为2字节，即16bit
			if (mLastBits == AudioFormat.ENCODING_PCM_8BIT) {
				byteLen = 1;// 如果当前为8bit，则即1字节
			} else if (mLastBits == AudioFormat.ENCODING_PCM_16BIT) {
				byteLen = 2;// 如果当前为16bit，则即2字节
			}

			// Converts a byte offset to a mono frame count. For example, 32000 bytes of 16-bit
			// audio give marker 16000, which is one second at 16 kHz.
			endPosition /= byteLen;// 将byte大小转换为frame大小
			mDevice.setNotificationMarkerPosition(endPosition);
			int nPosition = mDevice.getPlaybackHeadPosition();
			// The thread waits only while the play head is short of the marker. The wait lasts at
			// most 1000 ms, so it returns on timeout even if playback has further to go.
			if (endPosition > nPosition) {
				waitVoiceEnd();
			}
		}

		CloudLog.i(TAG, "waitVoiceEnd(I) stop ");
	}

	private synchronized void notifyVoiceEnd() {
		try {
			// notifyAll needs this monitor, which is held here because the method is synchronized.
			notifyAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void waitVoiceEnd() {
		CloudLog.i(TAG, "waitVoiceEnd(I) start ");

		try {
			wait(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		CloudLog.i(TAG, "waitVoiceEnd(I) stop ");
	}

	@Override
	protected void pause() {
		if (mDevice != null)
			mDevice.pause();
	}

	private int init(String audioFormat) {

		int samples = 16000;
		int bits = AudioFormat.ENCODING_PCM_16BIT;
		CloudLog.i(TAG, "init() start");

		if ("pcm8k8bit".equalsIgnoreCase(audioFormat)) {
			samples = 8000;
			bits = AudioFormat.ENCODING_PCM_8BIT;
		} else if ("pcm8k16bit".equalsIgnoreCase(audioFormat)) {
			samples = 8000;
			bits = AudioFormat.ENCODING_PCM_16BIT;
		} else if ("pcm16k8bit".equalsIgnoreCase(audioFormat)) {
			samples = 16000;
			bits = AudioFormat.ENCODING_PCM_8BIT;
		} else if ("pcm16k16bit".equalsIgnoreCase(audioFormat)) {
			samples = 16000;
			bits = AudioFormat.ENCODING_PCM_16BIT;
		} else if ("pcm11k8bit".equalsIgnoreCase(audioFormat)) {
			samples = 11000;
			bits = AudioFormat.ENCODING_PCM_8BIT;
		} else if ("pcm11k16bit".equalsIgnoreCase(audioFormat)) {
			samples = 11000;
			bits = AudioFormat.ENCODING_PCM_16BIT;
		} else if ("auto".equalsIgnoreCase(audioFormat)) {
			samples = 16000;
			bits = AudioFormat.ENCODING_PCM_16BIT;
		}

		if(mLastBits != bits || mLastSamples != samples) {
			mInitSize = AudioTrack.getMinBufferSize(samples,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, bits);
			CloudLog.v(TAG, "invoke getMinBufferSize~~return: " + mInitSize);
			mLastBits = bits;
			mLastSamples = samples;
		}

		// The base class's read buffer is sized from the same minimum that the track uses.
		initReadBuffer(mInitSize);

		// Both branches allocate four times the minimum buffer; only the stream type differs.
		if (mRouteFlag == TTSCommonPlayer.PLAYER_FLAG_SPEAKER) {
			// 设置音频流类型为STREAM_MUSIC，输出到扬声器
			mDevice = new AudioTrack(AudioManager.STREAM_MUSIC, samples,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, bits, mInitSize * 4,	AudioTrack.MODE_STREAM);
			CloudLog.i(TAG, "speak mode");
		} else {
			mDevice = new AudioTrack(AudioManager.STREAM_VOICE_CALL, samples,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, bits, mInitSize * 4,	AudioTrack.MODE_STREAM);
			CloudLog.i(TAG, "headset mode voice call");
		}
		// 设置音量为最大
		mDevice.setStereoVolume(AudioTrack.getMaxVolume(),
				AudioTrack.getMaxVolume());

		CloudLog.i(TAG, "init() stop");
		return 0;
	}
}
