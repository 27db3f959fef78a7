/*
 * Desktop CommonPlayer that sends PCM audio to a javax.sound SourceDataLine. init first works out
 * the line format from the owner's audioFormat setting and sizes the shared read buffer, then lets
 * CommonPlayer bind the owner and its data source. play opens and starts the line, write pushes
 * each chunk and reports progress, and stop stops and closes the line.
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
 * 
 * 桌面版java平台播放工具
 */

final class JavaSoundPlayer extends CommonPlayer {

	private final String tag = this.getClass().getSimpleName();

	/**
	 * 音频输出类
	 */
	private SourceDataLine line;
	private int sampleRate;
	private int bitDepth;

	private AudioFormat format;

	public JavaSoundPlayer() {
		super();
	}

	@Override
	public final void init(TTSCommonPlayer player) {
		// This must run before super.init and after the owner has a session, because
		// getAudioFormat reads the session config and returns null when there is none.
		initLine(player.getAudioFormat());
		super.init(player);

	}

	/**
	 * 初始化
	 * 
	 * @return 0
	 */
	private int initLine(String audioFormat) {

		// Unknown or null formats keep these defaults of 8000 Hz and 16 bit. equalsIgnoreCase
		// called on the literal returns false for null, so a null format throws nothing.
		sampleRate = 8000;
		bitDepth = 16;

		if ("pcm8k8bit".equalsIgnoreCase(audioFormat)) {
			sampleRate = 8000;
			bitDepth = 8;
		} else if ("pcm8k16bit".equalsIgnoreCase(audioFormat)) {
			sampleRate = 8000;
			bitDepth = 16;
		} else if ("pcm16k8bit".equalsIgnoreCase(audioFormat)) {
			sampleRate = 16000;
			bitDepth = 8;
		} else if ("pcm16k16bit".equalsIgnoreCase(audioFormat)) {
			sampleRate = 16000;
			bitDepth = 16;
		} else if ("pcm11k8bit".equalsIgnoreCase(audioFormat)) {
			sampleRate = 11000;
			bitDepth = 8;
		} else if ("pcm11k16bit".equalsIgnoreCase(audioFormat)) {
			sampleRate = 11000;
			bitDepth = 16;
		}

		try {
			// Mono, signed, little-endian PCM, one sample a frame, with the frame rate equal to the
			// sample rate.
			format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
					sampleRate, bitDepth, 1, bitDepth / 8, sampleRate, false);

			final DataLine.Info info = new DataLine.Info(SourceDataLine.class,
					format);
			line = (SourceDataLine) AudioSystem.getLine(info);

			// This is half a second of audio, e.g. 16000 frames/s × 2 bytes (16-bit) / 2 = 16000
			// bytes per read.
			final int bufferSize = (int) (format.getFrameSize()
					* format.getFrameRate() / 2);

			// For pcm8k8bit the frame size is 1 byte, so the buffer is 1 × 8000 / 2 = 4000 bytes.
			this.initReadBuffer(bufferSize);

		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}

		return 0;
	}

	@Override
	public final void play() {

		CloudLog.i(tag, "receive threading start");

		try {

			line.open(format);
			// 播放开始
			line.start();

		} catch (Exception e) {
			// playSafe reports the failure as a device error.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public final int write(byte[] audio_data, int i_offset, int i_length) {
		// SourceDataLine.write blocks until the requested bytes are written, which paces the
		// player loop at playback speed. The return value is always 0, whatever was written.
		line.write(audio_data, i_offset, i_length);
		this.calaProgress();
		return 0;
	}

	@Override
	public final void stop() {
		line.stop();
		line.close();
	}

	/**
	 * Does nothing, so during a pause the line stays open and started while the loop simply stops
	 * writing to it.
	 */
	@Override
	protected final void onPause() {

	}

}
