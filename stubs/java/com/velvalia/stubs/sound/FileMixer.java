/*
 * Stand-in for the desktop's sound devices (see FileMixerProvider): a mixer whose TargetDataLine
 * records the PCM file named by the system property "stubs.sound.capture" (silence when unset or
 * once the file ends) and whose SourceDataLine plays to the file named by "stubs.sound.playback"
 * (nothing is kept when unset), both at real-time pace, for any linear PCM format.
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
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Serves as the one mixer (INSTANCE) that hands out file-backed source and target lines for signed
 * or unsigned linear PCM in either byte order. It keeps the lines reported through lineOpened so
 * that getSourceLines and getTargetLines can return them. It fires OPEN and CLOSE events to its
 * listeners only when its own open flag actually changes.
 */
public final class FileMixer implements Mixer {

	/** System property: raw PCM file the capture lines read, in the format they are opened with. */
	public static final String CAPTURE_FILE = "stubs.sound.capture";
	/** System property: file each playback line writes what it played to (truncated on open). */
	public static final String PLAYBACK_FILE = "stubs.sound.playback";

	static final Mixer.Info INFO = new Mixer.Info("File sound device", "velvalia stubs",
			"Capture from and play to files at real-time pace", "1.0") {
	};
	static final FileMixer INSTANCE = new FileMixer();

	private static final int U = AudioSystem.NOT_SPECIFIED;
	private static final AudioFormat[] FORMATS = {
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, U, U, U, U, U, false),
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, U, U, U, U, U, true),
			new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, U, U, U, U, U, false),
			new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, U, U, U, U, U, true) };
	private static final DataLine.Info SOURCE = new DataLine.Info(SourceDataLine.class, FORMATS, U, U);
	private static final DataLine.Info TARGET = new DataLine.Info(TargetDataLine.class, FORMATS, U, U);

	private final List<Line> openLines = new ArrayList<>();
	private final List<LineListener> listeners = new ArrayList<>();
	private boolean open;

	private FileMixer() {
	}

	@Override
	public Mixer.Info getMixerInfo() {
		return INFO;
	}

	@Override
	public Line.Info[] getSourceLineInfo() {
		return new Line.Info[] { SOURCE };
	}

	@Override
	public Line.Info[] getTargetLineInfo() {
		return new Line.Info[] { TARGET };
	}

	@Override
	public Line.Info[] getSourceLineInfo(Line.Info info) {
		return info.matches(SOURCE) ? getSourceLineInfo() : new Line.Info[0];
	}

	@Override
	public Line.Info[] getTargetLineInfo(Line.Info info) {
		return info.matches(TARGET) ? getTargetLineInfo() : new Line.Info[0];
	}

	@Override
	public boolean isLineSupported(Line.Info info) {
		return info.matches(SOURCE) || info.matches(TARGET);
	}

	@Override
	public Line getLine(Line.Info info) throws LineUnavailableException {
		if (info.matches(SOURCE)) {
			return new FileSourceDataLine(this, SOURCE);
		}
		if (info.matches(TARGET)) {
			return new FileTargetDataLine(this, TARGET);
		}
		throw new IllegalArgumentException("line not supported: " + info);
	}

	@Override
	public int getMaxLines(Line.Info info) {
		return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
	}

	synchronized void lineOpened(Line line, boolean opened) {
		if (opened) {
			openLines.add(line);
		} else {
			openLines.remove(line);
		}
	}

	@Override
	public synchronized Line[] getSourceLines() {
		return openLines.stream().filter(l -> l instanceof SourceDataLine).toArray(Line[]::new);
	}

	@Override
	public synchronized Line[] getTargetLines() {
		return openLines.stream().filter(l -> l instanceof TargetDataLine).toArray(Line[]::new);
	}

	@Override
	public void synchronize(Line[] lines, boolean maintainSync) {
		throw new IllegalArgumentException("synchronization not supported");
	}

	@Override
	public void unsynchronize(Line[] lines) {
		throw new IllegalArgumentException("synchronization not supported");
	}

	@Override
	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
		return false;
	}

	@Override
	public Line.Info getLineInfo() {
		return new Line.Info(Mixer.class);
	}

	@Override
	public void open() {
		setOpen(true);
	}

	/**
	 * Closing only clears the flag and notifies listeners, so the lines held in openLines stay
	 * open, whereas the JDK's own mixers close their open lines when the mixer is closed.
	 */
	@Override
	public void close() {
		setOpen(false);
	}

	private void setOpen(boolean value) {
		LineListener[] ls;
		synchronized (this) {
			if (open == value) {
				return;
			}
			open = value;
			ls = listeners.toArray(new LineListener[0]);
		}
		for (LineListener l : ls) {
			l.update(new LineEvent(this, value ? LineEvent.Type.OPEN : LineEvent.Type.CLOSE, U));
		}
	}

	@Override
	public synchronized boolean isOpen() {
		return open;
	}

	@Override
	public Control[] getControls() {
		return new Control[0];
	}

	@Override
	public boolean isControlSupported(Control.Type control) {
		return false;
	}

	@Override
	public Control getControl(Control.Type control) {
		throw new IllegalArgumentException("control not supported: " + control);
	}

	@Override
	public synchronized void addLineListener(LineListener listener) {
		listeners.add(listener);
	}

	@Override
	public synchronized void removeLineListener(LineListener listener) {
		listeners.remove(listener);
	}
}
