/*
 * Stand-in for the desktop's sound devices (see FileMixer): what its capture and playback lines
 * share. A line's clock runs at the format's frame rate while the line is started.
 */
package com.velvalia.stubs.sound;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

abstract class FileDataLine implements DataLine {

	private final FileMixer mixer;
	private final DataLine.Info info;
	private final List<LineListener> listeners = new ArrayList<>();
	protected final List<Control> controls = new ArrayList<>();

	protected AudioFormat format;
	/** Bytes per frame and the buffer size in bytes, set on open. */
	protected int frame;
	protected int bufferSize;
	protected boolean open;
	protected boolean running;

	/** Frames on the clock when it was last set, and the time (ns) it was set. */
	private long clockBase;
	private long clockStart;

	FileDataLine(FileMixer mixer, DataLine.Info info) {
		this.mixer = mixer;
		this.info = info;
	}

	/** Opens the file behind the line. */
	protected abstract void openDevice() throws LineUnavailableException;

	/** Closes the file behind the line. */
	protected abstract void closeDevice();

	/** Brings the line's data up to the clock (what was captured or played by now). */
	protected abstract void settle();

	/** Frames the clock has counted since open; it stands still while the line is stopped. */
	protected synchronized long clock() {
		if (!running) {
			return clockBase;
		}
		return clockBase + (long) ((System.nanoTime() - clockStart) * (double) format.getFrameRate() / 1e9);
	}

	protected synchronized void setClock(long frames) {
		clockBase = frames;
		clockStart = System.nanoTime();
	}

	/** Waits (lock released) about as long as the clock takes to count the given frames. */
	protected void waitFrames(long frames) {
		long ms = running ? Math.max(1, frames * 1000 / (long) format.getFrameRate()) : 50;
		try {
			wait(Math.min(ms, 200));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}

	public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
		synchronized (this) {
			if (open) {
				return;
			}
			if (format.getFrameRate() <= 0 || format.getFrameSize() <= 0) {
				throw new IllegalArgumentException("format needs a frame rate and a frame size: " + format);
			}
			this.format = format;
			frame = format.getFrameSize();
			// Without a size, the buffer holds a tenth of a second.
			int size = bufferSize > 0 ? bufferSize : (int) (format.getFrameRate() / 10) * frame;
			this.bufferSize = Math.max(frame, size - size % frame);
			running = false;
			setClock(0);
			openDevice();
			open = true;
		}
		mixer.lineOpened(this, true);
		fire(LineEvent.Type.OPEN);
	}

	public void open(AudioFormat format) throws LineUnavailableException {
		open(format, AudioSystem.NOT_SPECIFIED);
	}

	@Override
	public void open() throws LineUnavailableException {
		open(new AudioFormat(16000f, 16, 1, true, false));
	}

	@Override
	public void close() {
		synchronized (this) {
			if (!open) {
				return;
			}
			settle();
			running = false;
			open = false;
			closeDevice();
			notifyAll();
		}
		mixer.lineOpened(this, false);
		fire(LineEvent.Type.CLOSE);
	}

	@Override
	public void start() {
		synchronized (this) {
			if (!open || running) {
				return;
			}
			setClock(clockBase);
			running = true;
			notifyAll();
		}
		fire(LineEvent.Type.START);
	}

	@Override
	public void stop() {
		synchronized (this) {
			if (!running) {
				return;
			}
			settle();
			setClock(clock());
			running = false;
			notifyAll();
		}
		fire(LineEvent.Type.STOP);
	}

	@Override
	public synchronized boolean isOpen() {
		return open;
	}

	@Override
	public synchronized boolean isRunning() {
		return running;
	}

	@Override
	public synchronized AudioFormat getFormat() {
		return format;
	}

	@Override
	public synchronized int getBufferSize() {
		return bufferSize;
	}

	@Override
	public int getFramePosition() {
		return (int) getLongFramePosition();
	}

	@Override
	public long getMicrosecondPosition() {
		long frames = getLongFramePosition();
		synchronized (this) {
			return format == null ? 0 : (long) (frames * 1e6 / format.getFrameRate());
		}
	}

	@Override
	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	@Override
	public Line.Info getLineInfo() {
		return info;
	}

	@Override
	public Control[] getControls() {
		return controls.toArray(new Control[0]);
	}

	@Override
	public boolean isControlSupported(Control.Type type) {
		return controls.stream().anyMatch(c -> c.getType().equals(type));
	}

	@Override
	public Control getControl(Control.Type type) {
		return controls.stream().filter(c -> c.getType().equals(type)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("control not supported: " + type));
	}

	@Override
	public synchronized void addLineListener(LineListener listener) {
		listeners.add(listener);
	}

	@Override
	public synchronized void removeLineListener(LineListener listener) {
		listeners.remove(listener);
	}

	private void fire(LineEvent.Type type) {
		LineListener[] ls;
		synchronized (this) {
			ls = listeners.toArray(new LineListener[0]);
		}
		long position = getLongFramePosition();
		for (LineListener l : ls) {
			l.update(new LineEvent(this, type, position));
		}
	}
}
