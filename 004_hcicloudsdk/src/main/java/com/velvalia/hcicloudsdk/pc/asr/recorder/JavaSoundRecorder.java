/*
 * Captures mono, signed, little-endian PCM from a Java Sound input line, in one of six rate and
 * bit-depth pairs named by a string. initRecorder must run first because it opens the line that
 * every other method uses. startRecorder starts capture and arms a lead-in mute, and read then
 * zeroes the first five chunks after each start. stopRecorder and releaseRecorder stop and close
 * that same line.
 */
package com.velvalia.hcicloudsdk.pc.asr.recorder;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.recorder.AudioRecorderInterface;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

final class JavaSoundRecorder implements AudioRecorderInterface {

	private final String logTag = getClass().getSimpleName();

	private AudioFormat format = null;
	private TargetDataLine line;
	private int bufferSize;
	/**
	 * Set by startRecorder. read clears it on its first call after mutedBytes has reached five
	 * chunks.
	 */
	private boolean mutingLeadIn = false;
	private int mutedBytes = 0;
	private int sampleRate;
	private int sampleBits;
	private int chunkSize;

	public JavaSoundRecorder() {

	}

	@Override
	public int initRecorder(String audioFormat) {

		if ("pcm8k8bit".equalsIgnoreCase(audioFormat)) {
			sampleRate = 8000;
			sampleBits = 8;
		} else if ("pcm8k16bit".equalsIgnoreCase(audioFormat)) {
			sampleRate = 8000;
			sampleBits = 16;
		} else if ("pcm16k8bit".equalsIgnoreCase(audioFormat)) {
			sampleRate = 16000;
			sampleBits = 8;
		} else if ("pcm16k16bit".equalsIgnoreCase(audioFormat)) {
			sampleRate = 16000;
			sampleBits = 16;
		} else if ("pcm11k8bit".equalsIgnoreCase(audioFormat)) {
			sampleRate = 11000;
			sampleBits = 8;
		} else if ("pcm11k16bit".equalsIgnoreCase(audioFormat)) {
			sampleRate = 11000;
			sampleBits = 16;
		}

		// Chunk size in bytes, e.g. 16000 / 100 * 2 = 320, so the muted lead-in is 5 × 320 = 1600
		// bytes; at 8000 Hz it is 160 and 800.
		chunkSize = sampleRate / 100 * 2;

		// With one channel the frame size is sampleBits / 8 bytes, and the last argument, false,
		// selects little-endian order.
		format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sampleRate,
				sampleBits, 1, sampleBits / 8, sampleRate, false);
		DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
		try {
			line = (TargetDataLine) AudioSystem.getLine(info);

			if (line == null) {
				return -1;
			}
			line.open(format);

			bufferSize = line.getBufferSize();
			CloudLog.i(logTag, "mBuffSize = " + bufferSize);
		} catch (LineUnavailableException | IllegalArgumentException e) {
			line = null;
			bufferSize = -1;
			CloudLog.i(logTag, "录音机开启失败! ");
			e.printStackTrace();
		}

		return bufferSize;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) {

		// Captured data lands first, so the zeros written below replace it rather than being
		// overwritten by it.
		int read = line.read(buffer, offset, length);

		if (mutingLeadIn) {
			// 开始录音后，用静音覆盖最初的 5 个数据块
			if (mutedBytes < (chunkSize * 5)) {
				byte[] silence = new byte[chunkSize * 5];
				// 如果总长度大于剩余可以补充的长度
				if (length >= (chunkSize * 5) - mutedBytes) {
					System.arraycopy(silence, 0, buffer, offset, (chunkSize * 5)
							- mutedBytes);
					mutedBytes = chunkSize * 5;
				} else {
					System.arraycopy(silence, 0, buffer, offset, length);
					mutedBytes = mutedBytes + length;
				}
			} else {
				mutingLeadIn = false;
			}
		}

		return read;
	}

	@Override
	public void releaseRecorder() {
		line.close();
	}

	@Override
	public void startRecorder() {
		line.start();
		mutingLeadIn = true;
		mutedBytes = 0;
	}

	@Override
	public void stopRecorder() {
		line.stop();
	}

}
