/*
 * Plays synthesized PCM audio through an Android AudioTrack in streaming mode. init maps the
 * player's audioFormat string to a sample rate and sample width, sizes the shared read buffer,
 * builds the track, and then hands over to CommonPlayer.init. The playback loop in CommonPlayer
 * then drives play, pause2 and write, and stop releases the track. The route flag set before init
 * decides which audio stream the track is built on. A track found uninitialized is rebuilt once
 * before play or pause gives up with an exception.
 */
package com.velvalia.hcicloudsdk.android.tts.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.player.CommonPlayer;
import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;

/**
 * audioTrack方式播放合成器返回的TTS.
 * 
 */
public final class AndroidPlayer extends CommonPlayer {
	private String logTag = "CommonPlayer";

	private AudioTrack audioTrack = null;

	/**
	 * The last format used. The minimum buffer size is recomputed only when the rate or encoding
	 * differs from these, and the starting -1 forces the computation on the first init.
	 */
	private int sampleRate = -1;
	private int encoding = -1;
	private int bufferSize = 0;

	/**
	 * Any value other than PLAYER_FLAG_SPEAKER builds the track on the voice-call stream; it is
	 * read only when a track is built.
	 */
	private int routeFlag = TTSCommonPlayer.PLAYER_FLAG_SPEAKER;

	@Override
	public final void init(final TTSCommonPlayer player) {
		String audioFormat = player.getAudioFormat();
		CloudLog.i(logTag, "init() start");
		// A null or unrecognised format falls through to 16000 Hz 16-bit, the same as auto. For
		// example, "PCM8K8BIT" matches case-insensitively and gives 8000 Hz 8-bit.
		int rate = 16000;
		int enc = AudioFormat.ENCODING_PCM_16BIT;
		if ("pcm8k8bit".equalsIgnoreCase(audioFormat)) {
			rate = 8000;
			enc = AudioFormat.ENCODING_PCM_8BIT;
		} else if ("pcm8k16bit"
				.equalsIgnoreCase(audioFormat)) {
			rate = 8000;
			enc = AudioFormat.ENCODING_PCM_16BIT;
		} else if ("pcm16k8bit"
				.equalsIgnoreCase(audioFormat)) {
			rate = 16000;
			enc = AudioFormat.ENCODING_PCM_8BIT;
		} else if ("pcm16k16bit"
				.equalsIgnoreCase(audioFormat)) {
			rate = 16000;
			enc = AudioFormat.ENCODING_PCM_16BIT;
		} else if ("pcm11k8bit"
				.equalsIgnoreCase(audioFormat)) {
			rate = 11000;
			enc = AudioFormat.ENCODING_PCM_8BIT;
		} else if ("pcm11k16bit"
				.equalsIgnoreCase(audioFormat)) {
			rate = 11000;
			enc = AudioFormat.ENCODING_PCM_16BIT;
		} else if ("auto".equalsIgnoreCase(audioFormat)) {
			rate = 16000;
			enc = AudioFormat.ENCODING_PCM_16BIT;
		}

		if (encoding != enc || sampleRate != rate) {
			bufferSize = AudioTrack.getMinBufferSize(rate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, enc);
			CloudLog.v(logTag, "invoke getMinBufferSize~~return: " + bufferSize);
			encoding = enc;
			sampleRate = rate;
		}

		// The read buffer is the minimum buffer size and the track gets four times that, so each
		// chunk read from the stream fits in the track with room for three more.
		initReadBuffer(bufferSize);
		initAudioTrack();
		CloudLog.i(logTag, "init() stop");
		// The base init runs only after the track exists; it stores the player and its stream and
		// marks the loop active.
		super.init(player);
	}

	/**
	 * Takes effect on the next track build, either in init or in the rebuild inside play or
	 * pause2.
	 */
	@Override
	public final void setRouteFlag(final int flag) {
		this.routeFlag = flag;
	}

	/** 按路由标志创建AudioTrack */
	private void initAudioTrack() {
		if (TTSCommonPlayer.PLAYER_FLAG_SPEAKER == routeFlag) {
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, encoding,
					bufferSize * 4, AudioTrack.MODE_STREAM);
			CloudLog.i(logTag, "speak mode");
		} else {
			audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
					sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					encoding, bufferSize * 4, AudioTrack.MODE_STREAM);
			CloudLog.i(logTag, "headset mode voice call");
		}

		audioTrack.setStereoVolume(AudioTrack.getMaxVolume(),
				AudioTrack.getMaxVolume());
	}

	@Override
	public final void play() {
		if (null != audioTrack) {
			// A track that failed to initialise is rebuilt once with the current settings. A
			// second failure throws, and CommonPlayer.tryPlay turns that into the ERROR state and
			// a device error event; a null track is ignored.
			if (AudioTrack.STATE_INITIALIZED == audioTrack.getState()) {
				audioTrack.play();
			} else {
				initAudioTrack();
				if (AudioTrack.STATE_INITIALIZED == audioTrack.getState()) {
					audioTrack.play();
				} else {
					throw new IllegalStateException(
							"play() called on uninitialized AudioTrack.");
				}
			}
		}
	}

	@Override
	protected final void pause2() {
		if (null != audioTrack) {
			// Uses the same single rebuild as play(); the exception is caught by
			// CommonPlayer.tryPause.
			if (AudioTrack.STATE_INITIALIZED == audioTrack.getState()) {
				audioTrack.pause();
			} else {
				initAudioTrack();
				if (AudioTrack.STATE_INITIALIZED == audioTrack.getState()) {
					audioTrack.pause();
				} else {
					throw new IllegalStateException(
							"pause() called on uninitialized AudioTrack.");
				}
			}
		}
	}

	@Override
	public final int write(final byte[] audioData, final int offsetInBytes,
			final int sizeInBytes) {
		int ret = 0;
		if (null != audioTrack) {
			ret = audioTrack.write(audioData, offsetInBytes, sizeInBytes);
			// Progress is recomputed after every chunk, whatever write returned. With no track
			// nothing is written and 0 is returned.
			calaProgress();
		}
		return ret;
	}

	@Override
	public final void stop() {
		if (null != audioTrack) {
			// Only a playing track is stopped, but the track is always released, so init must
			// build a new one before the next playback.
			if (AudioTrack.PLAYSTATE_PLAYING == audioTrack.getPlayState()) {
				audioTrack.stop();
			}
			audioTrack.release();
		}
	}

}
