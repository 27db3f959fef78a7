/*
 * Plays synthesized PCM through a Java Sound SourceDataLine as the desktop half of CommonPlayer's
 * loop. init turns the format string into a rate and bit depth, builds a signed little-endian mono
 * AudioFormat, gets a matching line and sizes the read buffer, all before the base init binds the
 * ring buffer. play opens and starts the line, write hands each chunk to the line and then reports
 * progress, and stop stops and closes the line. pause2 does nothing, so during a pause the line
 * stays started while the base loop waits.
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
 * Window播放声音
 * 
 */
final class JavaSoundPlayer extends CommonPlayer {

	private final String logTag = getClass().getSimpleName();

	private AudioFormat audioFormat;
	private SourceDataLine lineOut;

	private int sampleRate;

	private int bitDepth;

	public JavaSoundPlayer() {
		super();
	}

	@Override
	public final void init(TTSCommonPlayer playerHandler) {
		String audioFormat = playerHandler.getAudioFormat();
		configureFormat(audioFormat);
		super.init(playerHandler);
	}

	private int configureFormat(String format) {

		// Unrecognised or null formats fall back to 8 kHz 16-bit.
		sampleRate = 8000;
		bitDepth = 16;
		if ("pcm8k8bit".equalsIgnoreCase(format)) {
			sampleRate = 8000;
			bitDepth = 8;
		} else if ("pcm8k16bit".equalsIgnoreCase(format)) {
			sampleRate = 8000;
			bitDepth = 16;
		} else if ("pcm16k8bit".equalsIgnoreCase(format)) {
			sampleRate = 16000;
			bitDepth = 8;
		} else if ("pcm16k16bit".equalsIgnoreCase(format)) {
			sampleRate = 16000;
			bitDepth = 16;
		} else if ("pcm11k8bit".equalsIgnoreCase(format)) {
			sampleRate = 11000;
			bitDepth = 8;
		} else if ("pcm11k16bit".equalsIgnoreCase(format)) {
			sampleRate = 11000;
			bitDepth = 16;
		}

		// The format is signed little-endian mono with one sample (bitDepth / 8 bytes) a frame,
		// and the frame rate equals the sample rate.
		audioFormat = new AudioFormat(
				AudioFormat.Encoding.PCM_SIGNED,
				sampleRate,
				bitDepth,
				1,
				bitDepth / 8,
				sampleRate, false);

		try {
			// Failure to find a line for this format is rethrown as IllegalStateException, which
			// makes init itself fail.
			lineOut = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(
					SourceDataLine.class, audioFormat));

			// The read buffer holds half a second of audio. At 16 kHz 16-bit this is 2 * 16000 / 2
			// = 16000 bytes.
			int readBufferLength = (int) (audioFormat.getFrameSize()
					* audioFormat.getFrameRate() / 2);
			this.initReadBuffer(readBufferLength);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

		// The result is not used by init.
		return 0;
	}

	@Override
	protected final void pause2() {
		// 暂时缺少具体的暂停步骤
	}

	@Override
	public final void play() {
		CloudLog.i(logTag, "receive threading start");

		try {
			lineOut.open(audioFormat);
			lineOut.start();
		} catch (Exception e) {
			// playSafely reports the failure as a device error.
			throw new IllegalStateException(e);
		}

	}

	@Override
	public final int write(byte[] buffer, int offset, int buffLength) {
		// SourceDataLine.write blocks until the bytes are queued, which paces the read loop to the
		// device. The method always returns 0.
		lineOut.write(buffer, offset, buffLength);
		calaProgress();
		return 0;
	}

	@Override
	public final void stop() {
		// A closed line is opened again by the next play.
		lineOut.stop();
		lineOut.close();
	}
}
