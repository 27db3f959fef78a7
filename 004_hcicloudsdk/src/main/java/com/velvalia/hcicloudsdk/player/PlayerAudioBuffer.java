/*
 * Holds synthesized audio in a fixed circular byte array that a writer thread and a reader thread
 * share, guarded by the object's own monitor. reset must follow allocate, since only reset marks
 * the buffer active. writeData blocks while the buffer is full, until the reader drains it to half
 * capacity or the buffer is deactivated. readData never blocks: it returns a byte count, -1 when
 * the buffer is empty, or -4 once it is inactive. Cumulative read and write counts since reset,
 * and a list of progress marks, support progress reporting.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.util.ArrayList;

/**
 * Internal buffer class to exchange data between Player and Synthesizer.
 */
final class PlayerAudioBuffer {

	private final String logTag = getClass().getSimpleName();

	private byte[] buffer = null;

	private int capacity = 0;
	private int available = 0;
	private int writePos = 0;
	private int readPos = 0;

	/**
	 * 1 while reads and writes are accepted; reset sets it and deactivate clears it.
	 */
	private int active = 0;

	/**
	 * 1 means a writer is waiting for free space; readData wakes it and clears this value.
	 */
	private int waitState = 0;
	private int pendingCount = 0;

	/**
	 * Guarded by its own lock rather than the buffer's monitor; reset swaps in a new list.
	 */
	private ArrayList<PlayProgress> progressMarks = new ArrayList<PlayProgress>();

	// 累计读出与写入的字节数
	private int totalRead = 0;
	private int totalWritten = 0;

	public final int getReadBytes() {
		return totalRead;
	}

	public final int getWrittenBytes() {
		return totalWritten;
	}

	protected final void addProgressMark(PlayProgress progress) {
		synchronized (progressMarks) {
			if (progressMarks != null) {
				progressMarks.add(progress);
			} else {
				progressMarks = new ArrayList<PlayProgress>();
				progressMarks.add(progress);
			}
		}
	}

	protected final ArrayList<PlayProgress> getProgressMarks() {
		return progressMarks;
	}

	public final int allocate(final int size) {
		// Capacity is fixed at 0x80000 = 524288 bytes, and active is left as it was.
		int iSize = 0x80000;

		capacity = iSize;
		available = 0;
		buffer = new byte[iSize];
		readPos = 0;
		writePos = 0;
		waitState = 0;
		pendingCount = 0;

		return 0;
	}

	public final synchronized void setComplete() {
		CloudLog.i(logTag, "setComplete! notify");
		deactivate();
		notifyAll();
	}

	public final synchronized void reset() {
		available = 0;
		readPos = 0;
		writePos = 0;
		active = 1;
		totalWritten = 0;
		totalRead = 0;

		progressMarks = new ArrayList<PlayProgress>();

		waitState = 0;
		pendingCount = 0;
	}

	private synchronized void deactivate() {
		active = 0;

		if (waitState != 0) {
			waitState = 0;
			notifyAll();
		}
	}

	public final synchronized int readData(final byte[] dest, int length) {
		if (active == 1) {

			// Copies at most length bytes; when fewer are held it copies all of them and returns
			// that smaller count.
			if (available > length) {
				copyOut(dest, length);
				// A waiting writer is woken only once the buffer is at most half full, e.g. 262144
				// of 524288 bytes.
				if (waitState == 1 && available <= capacity / 2) {
					waitState = 0;
					notifyAll();
				}
				return length;
			} else if (available <= 0) {
				if (waitState == 2) {
					waitState = 0;
					notifyAll();
				}
				return -1;
			} else {
				int n = available;

				copyOut(dest, n);
				if (waitState == 1 && available <= capacity / 2) {
					waitState = 0;
					notifyAll();
				}
				return n;
			}
		} else {
			return -4;
		}
	}

	public final synchronized int writeData(byte[] dataIn, int length) {

		if (active == 1) {
			while (length > 0) {
				int n = capacity - available;

				if (n >= length) {
					copyIn(dataIn, length);
					length = 0;
				} else {
					// When the buffer is full, the part that fits is copied in and the remainder
					// moves to a new array before waiting.
					if (n > 0) {
						// Write first part of the buffer to fill the whole
						// if any space left (n > 0).
						copyIn(dataIn, n);

						length -= n;

						byte[] rest = new byte[length];
						System.arraycopy(dataIn, n, rest, 0, length);
						dataIn = rest;
					}

					waitState = 1;
					try {
						// wait releases the monitor so readData and setComplete can run; after
						// waking, the loop checks the free space again.
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// If the buffer was deactivated while waiting, the unwritten remainder is
					// dropped.
					if (active == 0) {
						return -4;
					}
				}
			}
		} else {
			return -4;
		}

		return 0;
	}

	private void copyOut(final byte[] dataOut, int length) {

		// Wrap-around example: with readPos 524000 and length 1000, 288 bytes come from the end
		// and 712 from the start, leaving readPos at 712.
		if (readPos + length > capacity) {
			int n1 = capacity - readPos;
			int n2 = length - n1;

			System.arraycopy(buffer, readPos, dataOut, 0, n1);
			System.arraycopy(buffer, 0, dataOut, n1, n2);
		} else {
			System.arraycopy(buffer, readPos, dataOut, 0, length);
		}

		readPos = (readPos + length) % capacity;
		available -= length;

		totalRead += length;
	}

	private void copyIn(byte[] dataIn, int length) {
		if (writePos + length > capacity) {
			int n1 = capacity - writePos;
			int n2 = length - n1;

			System.arraycopy(dataIn, 0, buffer, writePos, n1);
			System.arraycopy(dataIn, n1, buffer, 0, n2);
		} else {
			System.arraycopy(dataIn, 0, buffer, writePos, length);
		}

		writePos = (writePos + length) % capacity;
		available += length;

		totalWritten += length;
	}

}
