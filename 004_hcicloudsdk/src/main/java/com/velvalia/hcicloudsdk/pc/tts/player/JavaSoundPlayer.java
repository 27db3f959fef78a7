/*
 * Plays mono, signed, little-endian PCM through a Java Sound output line, as the device layer
 * beneath CommonPlayer. init takes the audio format string from the owning TTSCommonPlayer,
 * obtains the line and sizes the shared read buffer, then runs the base init. play opens and
 * starts the line, write pushes each chunk and then reports progress, and stop stops and closes
 * the line. setStartVoicePosition and waitVoiceEnd share a frame-position baseline, so a caller
 * can block until the bytes it wrote have been played.
 */
package com.velvalia.hcicloudsdk.pc.tts.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.player.CommonPlayer;
import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

final class JavaSoundPlayer extends CommonPlayer {

	private final String logTag = getClass().getSimpleName();

	private AudioFormat format;
	private SourceDataLine line;
	private int sampleRate;

	private int bitsPerSample;
	private int voiceStartPosition;

	public JavaSoundPlayer() {

	}

	@Override
	public void init(TTSCommonPlayer player) {

		String audioFormat = player.getAudioFormat();
		configureFormat(audioFormat);

		super.init(player);
	}

	private int configureFormat(String audioFormat) {

		// These defaults apply when the string matches none of the six names, null included: 8000
		// Hz, 16-bit.
		bitsPerSample = 16;
		sampleRate = 8000;

		if ("pcm8k8bit".equalsIgnoreCase(audioFormat)) {
			sampleRate = 8000;
			bitsPerSample = 8;
		} else if ("pcm8k16bit".equalsIgnoreCase(audioFormat)) {
			sampleRate = 8000;
			bitsPerSample = 16;
		} else if ("pcm16k8bit".equalsIgnoreCase(audioFormat)) {
			sampleRate = 16000;
			bitsPerSample = 8;
		} else if ("pcm16k16bit".equalsIgnoreCase(audioFormat)) {
			sampleRate = 16000;
			bitsPerSample = 16;
		} else if ("pcm11k8bit".equalsIgnoreCase(audioFormat)) {
			sampleRate = 11000;
			bitsPerSample = 8;
		} else if ("pcm11k16bit".equalsIgnoreCase(audioFormat)) {
			sampleRate = 11000;
			bitsPerSample = 16;
		}

		try {
			format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
					sampleRate, bitsPerSample, 1, bitsPerSample / 8, sampleRate, false);
			DataLine.Info datalineInfo = new DataLine.Info(
					SourceDataLine.class, format);
			// The line is only obtained here; play opens it later with the same format.
			line = (SourceDataLine) AudioSystem.getLine(datalineInfo);

			float duration = 0.5F;// (s)
			// The read buffer holds half a second of audio, e.g. frame size 2 (16-bit) × 16000
			// frames/s × 0.5 = 16000 bytes.
			int bufferSize = (int) (format.getFrameSize() * format.getFrameRate() * duration);

			this.initReadBuffer(bufferSize);
		} catch (Exception e) {
			// A failure here leaves init, and therefore TTSCommonPlayer.play, as an
			// IllegalStateException.
			throw new IllegalStateException(e);
		}

		return 0;
	}

	@Override
	public void play() {
		CloudLog.i(logTag, "receive threading start");

		try {
			line.open(format);
			line.start();
		} catch (Exception e) {
			// The player reports the failure as a device error.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Nothing happens here, so the line stays started while paused and CommonPlayer simply stops
	 * writing to it.
	 */
	@Override
	protected void pause() {

	}

	@Override
	public int write(byte[] data, int offset, int len) {

		// The progress report follows each write, and the return value is always 0.
		line.write(data, offset, len);
		calaProgress();

		return 0;
	}

	@Override
	public void stop() {
		line.stop();
		line.close();
	}

	@Override
	protected void setStartVoicePosition(int pos) {
		voiceStartPosition = pos;
		// The baseline frame count, paired with the buffer position passed in.
		startFramePosition = line.getFramePosition();
	}

	private long startFramePosition;

	@Override
	protected void waitVoiceEnd(int pos) {
		// Bytes written since setStartVoicePosition, e.g. pos 48000 − 16000 = 32000.
		int totalWriteByte = pos - voiceStartPosition;
		
		CloudLog.i(logTag, "play byte:" + ((line.getLongFramePosition() - startFramePosition)));
		CloudLog.i(logTag, "write byte:" + totalWriteByte);
		
		while (true) {
			// Played bytes are frames × bits / 8; at 16 bits, 32000 bytes are reached after 16000
			// frames. The check repeats every 50 ms and has no timeout.
			if (((line.getLongFramePosition() - startFramePosition)
					* (bitsPerSample) / 8) >= totalWriteByte) {
				break;
			}

			
			CloudLog.i(logTag, "play byte:" + ((line.getLongFramePosition() - startFramePosition)));
			CloudLog.i(logTag, "write byte:" + totalWriteByte);
			
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
