/*
 * Stand-in for the desktop's speaker (see FileMixer): takes what is written into a buffer and plays
 * it at the format's frame rate while started, so write() blocks once the buffer is full and the
 * frame position counts what has been played. What is played, after the MASTER_GAIN control, goes
 * to the file named by the system property "stubs.sound.playback" (truncated on open) when it is set.
 */
package com.velvalia.stubs.sound;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

final class FileSourceDataLine extends FileDataLine implements SourceDataLine {

	private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6.0206f,
			0.01f, -1, 0f, "dB") {
	};
	private OutputStream sink;
	/** Ring of buffered bytes; bytes written and bytes played since open. */
	private byte[] ring;
	private long written;
	private long played;

	FileSourceDataLine(FileMixer mixer, DataLine.Info info) {
		super(mixer, info);
		controls.add(gain);
	}

	@Override
	protected void openDevice() throws LineUnavailableException {
		ring = new byte[bufferSize];
		written = 0;
		played = 0;
		String path = System.getProperty(FileMixer.PLAYBACK_FILE);
		try {
			sink = path == null ? null : new BufferedOutputStream(new FileOutputStream(path));
		} catch (IOException e) {
			LineUnavailableException ex = new LineUnavailableException("no playback file: " + path);
			ex.initCause(e);
			throw ex;
		}
	}

	@Override
	protected void closeDevice() {
		try {
			if (sink != null) {
				sink.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		sink = null;
	}

	@Override
	protected synchronized void settle() {
		long now = clock() * frame;
		if (now > written) {
			// The buffer ran dry: the clock waits for the next data.
			now = written;
			setClock(written / frame);
		}
		if (now > played) {
			play(now);
			notifyAll();
		}
	}

	/** Hands the buffered bytes up to the given count to the file. */
	private void play(long upTo) {
		byte[] out = new byte[(int) (upTo - played)];
		for (int i = 0; i < out.length; i++) {
			out[i] = ring[(int) ((played + i) % ring.length)];
		}
		played = upTo;
		if (sink == null) {
			return;
		}
		applyGain(out);
		try {
			sink.write(out);
			sink.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Scales signed 8 and 16-bit samples by the MASTER_GAIN setting. */
	private void applyGain(byte[] b) {
		float factor = (float) Math.pow(10, gain.getValue() / 20);
		int bits = format.getSampleSizeInBits();
		if (factor == 1f || !AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding())) {
			return;
		}
		if (bits == 8) {
			for (int i = 0; i < b.length; i++) {
				b[i] = (byte) Math.max(-128, Math.min(127, Math.round(b[i] * factor)));
			}
		} else if (bits == 16) {
			int hi = format.isBigEndian() ? 0 : 1;
			for (int i = 0; i + 1 < b.length; i += 2) {
				int s = (b[i + hi] << 8) | (b[i + 1 - hi] & 0xff);
				s = Math.max(-32768, Math.min(32767, Math.round(s * factor)));
				b[i + hi] = (byte) (s >> 8);
				b[i + 1 - hi] = (byte) s;
			}
		}
	}

	@Override
	public synchronized int write(byte[] b, int off, int len) {
		int done = 0;
		while (open && done < len) {
			settle();
			int space = bufferSize - (int) (written - played);
			if (space > 0) {
				int n = Math.min(space, len - done);
				for (int i = 0; i < n; i++) {
					ring[(int) ((written + i) % ring.length)] = b[off + done + i];
				}
				written += n;
				done += n;
			} else {
				// Half the buffer at most, so that the buffer does not run dry meanwhile.
				waitFrames(Math.min(len - done, bufferSize / 2) / frame + 1);
			}
		}
		return done;
	}

	@Override
	public synchronized int available() {
		if (!open) {
			return 0;
		}
		settle();
		return bufferSize - (int) (written - played);
	}

	/** Blocks until what was written has been played (at once when the line is stopped). */
	@Override
	public synchronized void drain() {
		while (open && running) {
			settle();
			if (written == played) {
				break;
			}
			waitFrames((written - played) / frame + 1);
		}
	}

	@Override
	public synchronized void flush() {
		if (open) {
			settle();
			written = played;
			notifyAll();
		}
	}

	@Override
	public synchronized boolean isActive() {
		if (!open) {
			return false;
		}
		settle();
		return running && written > played;
	}

	@Override
	public synchronized long getLongFramePosition() {
		if (!open) {
			return 0;
		}
		settle();
		return played / frame;
	}
}
