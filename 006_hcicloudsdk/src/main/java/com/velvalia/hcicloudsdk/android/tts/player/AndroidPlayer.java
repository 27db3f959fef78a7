/*
 * Plays synthesized PCM through an Android AudioTrack in streaming mode. init(TTSCommonPlayer)
 * first builds the track from the player's format string, then runs the shared CommonPlayer setup.
 * play, write and stop do nothing while no track exists. End-of-voice waiting pairs a notification
 * marker with the track's listener: waitVoiceEnd blocks on this object's monitor for up to one
 * second, and onMarkerReached wakes it through notifyAll.
 */
package com.velvalia.hcicloudsdk.android.tts.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.AudioTrack.OnPlaybackPositionUpdateListener;
import android.util.Log;

import com.velvalia.hcicloudsdk.player.CommonPlayer;
import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;

final class AndroidPlayer extends CommonPlayer {

	private AudioTrack mDevice = null;

	public AndroidPlayer() {

	}

	@Override
	public void init(TTSCommonPlayer ttsPlayer) {
		// The track and read buffer are built before super.init, so they are ready when the shared
		// setup runs.
		init(ttsPlayer.getAudioFormat());
		super.init(ttsPlayer);
	}

	private int init(String voiceFormat) {
		// An unmatched or null format falls back to 8000 Hz, 16-bit.
		int samples = 8000;
		int encoding = AudioFormat.ENCODING_PCM_16BIT;
		if ("pcm8k8bit".equalsIgnoreCase(voiceFormat)) {
			samples = 8000;
			encoding = AudioFormat.ENCODING_PCM_8BIT;
		} else if ("pcm8k16bit".equalsIgnoreCase(voiceFormat)) {
			samples = 8000;
			encoding = AudioFormat.ENCODING_PCM_16BIT;
		} else if ("pcm16k8bit".equalsIgnoreCase(voiceFormat)) {
			samples = 16000;
			encoding = AudioFormat.ENCODING_PCM_8BIT;
		} else if ("pcm16k16bit".equalsIgnoreCase(voiceFormat)) {
			samples = 16000;
			encoding = AudioFormat.ENCODING_PCM_16BIT;
		} else if ("pcm11k8bit".equalsIgnoreCase(voiceFormat)) {
			samples = 11000;
			encoding = AudioFormat.ENCODING_PCM_8BIT;
		} else if ("pcm11k16bit".equalsIgnoreCase(voiceFormat)) {
			samples = 11000;
			encoding = AudioFormat.ENCODING_PCM_16BIT;
		}

		int minBufferSize = AudioTrack.getMinBufferSize(samples,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, encoding);

		Log.i("AudioReader", "MinBufferSize = " + minBufferSize);

		// The read buffer is sized to one platform minimum, while the track below holds four times
		// that, so several reads can be queued before writes block.
		initReadBuffer(minBufferSize);

		mDevice = new AudioTrack(AudioManager.STREAM_MUSIC, samples,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, encoding, minBufferSize * 4,
				AudioTrack.MODE_STREAM);
		mDevice.setStereoVolume(AudioTrack.getMaxVolume(),
				AudioTrack.getMaxVolume());
		return 0;
	}

	@Override
	public void play() {
		if (null != mDevice) {
			mDevice.play();
		}
	}

	@Override
	public int write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
		int error = 0;
		if(null != mDevice){
			error = mDevice.write(audioData, offsetInBytes, sizeInBytes);
			// Progress is recomputed after each chunk handed to the track.
			calaProgress();
		}
		return error;
	}

	@Override
	public void stop() {
		if (null != mDevice) {
			// Stop is only issued while playing. Release follows in every case and frees the
			// native track.
			if (mDevice.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
				mDevice.stop();
			mDevice.release();
		}
	}

	@Override
	protected void setStartVoicePosition(int startPosition) {
		if (null != mDevice) {
			// The head is moved to the segment start before the listener is attached.
			mDevice.setPlaybackHeadPosition(startPosition);
			// The marker set in waitVoiceEnd wakes it.
			mDevice.setPlaybackPositionUpdateListener(new OnPlaybackPositionUpdateListener() {
						@Override
						public void onMarkerReached(AudioTrack track) {
							notifyVoiceEnd();
						}

						@Override
						public void onPeriodicNotification(AudioTrack track) {
						}
					});
		}
	}

	@Override
	protected void waitVoiceEnd(int endPosition) {
		if (null != mDevice) 
		{
			mDevice.setNotificationMarkerPosition(endPosition);
			final int startPosition = mDevice.getPlaybackHeadPosition();
			// The wait only happens when the head has not yet passed the marker. Otherwise no
			// marker callback would arrive and the call would simply sit out the timeout.
			if (endPosition > startPosition) {
				waitVoiceEnd();
			}
		}
	}

	private synchronized void notifyVoiceEnd() {
		try {
			notifyAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void waitVoiceEnd() {
		try {
			// The 1000 ms cap bounds the stall if the marker callback never fires.
			wait(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
