/*
 * Stand-in for the desktop's microphone (see FileMixer): records the raw PCM file named by the
 * system property "stubs.sound.capture", read from its start on each open, at the format's frame
 * rate while started; silence when the property is unset or the file has ended. It keeps every
 * frame captured until it is read, so a late reader loses nothing.
 */
package com.velvalia.stubs.sound;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

final class FileTargetDataLine extends FileDataLine implements TargetDataLine {

	private InputStream source;
	/** Frames handed out by read() or flushed. */
	private long delivered;

	FileTargetDataLine(FileMixer mixer, DataLine.Info info) {
		super(mixer, info);
	}

	@Override
	protected void openDevice() throws LineUnavailableException {
		delivered = 0;
		String path = System.getProperty(FileMixer.CAPTURE_FILE);
		try {
			source = path == null ? null : new BufferedInputStream(new FileInputStream(path));
		} catch (IOException e) {
			LineUnavailableException ex = new LineUnavailableException("no capture file: " + path);
			ex.initCause(e);
			throw ex;
		}
	}

	@Override
	protected void closeDevice() {
		try {
			if (source != null) {
				source.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		source = null;
	}

	/** Captured frames wait for read(): nothing to bring up to the clock. */
	@Override
	protected void settle() {
	}

	/** The next len bytes of the file, then silence. */
	private void fill(byte[] b, int off, int len) {
		int got = 0;
		try {
			while (source != null && got < len) {
				int n = source.read(b, off + got, len - got);
				if (n < 0) {
					break;
				}
				got += n;
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		boolean signed = AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding());
		int sampleBytes = Math.max(1, (format.getSampleSizeInBits() + 7) / 8);
		for (int i = got; i < len; i++) {
			int inSample = i % sampleBytes;
			boolean msb = format.isBigEndian() ? inSample == 0 : inSample == sampleBytes - 1;
			b[off + i] = (byte) (!signed && msb ? 0x80 : 0);
		}
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) {
		if (len % frame != 0) {
			throw new IllegalArgumentException("not a whole number of frames: " + len);
		}
		int done = 0;
		while (open && done < len) {
			long ready = (clock() - delivered) * frame;
			if (ready > 0) {
				int n = (int) Math.min(ready, len - done);
				fill(b, off + done, n);
				delivered += n / frame;
				done += n;
			} else if (!running) {
				break;
			} else {
				waitFrames((len - done) / frame);
			}
		}
		return done;
	}

	@Override
	public synchronized int available() {
		return open ? (int) ((clock() - delivered) * frame) : 0;
	}

	@Override
	public synchronized void flush() {
		if (open) {
			int n = (int) ((clock() - delivered) * frame);
			fill(new byte[n], 0, n);
			delivered += n / frame;
			notifyAll();
		}
	}

	/** A capture line holds nothing that waits to be played. */
	@Override
	public void drain() {
	}

	@Override
	public synchronized boolean isActive() {
		return running;
	}

	@Override
	public synchronized long getLongFramePosition() {
		return open ? clock() : 0;
	}
}
