/*
 * Plays PCM through a javax.sound output line for the shared loop in CommonPlayer. init maps the
 * format string to a rate and sample size, gets a line and sizes the loop's read buffer. play
 * opens and starts the line, write pushes bytes to it and updates text progress, and stop stops
 * and closes it. setStartVoicePosition and waitVoiceEnd together measure how much of the written
 * audio the line has actually played.
 */
package com.velvalia.hcicloudsdk.pc.tts.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.player.CommonPlayer;
import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/**
 * PC音频播放实现
 */

final class PcPlayer extends CommonPlayer {
	private final String TAG = getClass().getSimpleName();
	private int samples;// 采样率
	private int bits;// 量化的精度
	private SourceDataLine line;
	private AudioFormat format;

	private long startAudioPosition;
	private int startPosition;

	@Override
	public void init(TTSCommonPlayer ttsplayer) {
		// The string overload must run first, since it creates the line and the read buffer before
		// the base class takes the player's AudioBuffer.
		init(ttsplayer.getAudioFormat());
		super.init(ttsplayer);
	}

	public PcPlayer() {

	}

	/**
	 * Unrecognised formats fall back to 8 kHz 16-bit. Returns 0; a failure to get the line throws.
	 */
	public int init(String audioFormat) {
		samples = 8000;
		bits = 16;

		if ("pcm8k8bit"
				.equalsIgnoreCase(audioFormat)) {
			samples = 8000;
			bits = 8;
		} else if ("pcm8k16bit"
				.equalsIgnoreCase(audioFormat)) {
			samples = 8000;
			bits = 16;
		} else if ("pcm16k8bit"
				.equalsIgnoreCase(audioFormat)) {
			samples = 16000;
			bits = 8;
		} else if ("pcm16k16bit"
				.equalsIgnoreCase(audioFormat)) {
			samples = 16000;
			bits = 16;
		} else if ("pcm11k8bit"
				.equalsIgnoreCase(audioFormat)) {
			samples = 11000;
			bits = 8;
		} else if ("pcm11k16bit"
				.equalsIgnoreCase(audioFormat)) {
			samples = 11000;
			bits = 16;
		}
		try {
			format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, samples, bits, 1,bits / 8, samples, false);
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
			line = (SourceDataLine) AudioSystem.getLine(info);
			// 每次读取半秒的音频数据
			int length = (int) (format.getFrameSize() * format.getFrameRate() / 2f);

			// The length is frame size times frame rate over two; pcm16k16bit gives 2 * 16000 / 2
			// = 16000 bytes.
			initReadBuffer(length);
		} catch (Exception e) {
			throw new IllegalStateException(e);

		}

		return 0;
	}

	@Override
	public void play() {
		CloudLog.i(TAG, "receive threading start");
		try {
			line.open(format);
			line.start();
		} catch (Exception e) {
			// The player reports the failure as a device error.
			throw new IllegalStateException(e);
		}

	}

	@Override
	public int write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
		line.write(audioData, offsetInBytes, sizeInBytes);
		// SourceDataLine.write blocks until the line has taken the bytes, so progress is updated
		// as audio is queued. The return value is always 0.
		calaProgress();
		return 0;
	}

	@Override
	public void stop() {

		line.stop();

		line.close();

	}
	
	@Override
	protected void pause() {
		
		
	}

	@Override
	protected void setStartVoicePosition(int startVoiceDataPosition) {
		startPosition = startVoiceDataPosition;
		// Records the line's frame count at this point, so that waitVoiceEnd measures only the
		// frames played since then.
		startAudioPosition = line.getFramePosition();

	}

	@Override
	protected void waitVoiceEnd(int endVoiceDataPosition) {
		int writeByteCount = endVoiceDataPosition - startPosition;
		CloudLog.i(TAG, "play byte:"+(line.getLongFramePosition() - startAudioPosition));
		CloudLog.i(TAG, "write byte:"+writeByteCount);
		// Frames are turned into bytes with bits/8 because the line is mono, so 8000 frames at 16
		// bits are 16000 bytes. The loop polls every 50 ms until that count reaches the bytes
		// written between the two positions.
		while ((line.getLongFramePosition() - startAudioPosition) * bits / 8 < writeByteCount) {
			CloudLog.i(TAG, "play byte:"+(line.getLongFramePosition() - startAudioPosition));
			CloudLog.i(TAG, "write byte:"+writeByteCount);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}
}
