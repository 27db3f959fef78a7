/*
 * Bounded ring buffer that passes PCM bytes from a synthesis thread (write) to a playback thread
 * (read), coordinated through this object's monitor. create sizes the storage, and open must
 * follow, because read and write return AB_NOT_OPEN while closed. A writer that runs out of space
 * blocks until the reader drains the buffer to half or less. waitForReadComplete blocks until a
 * read finds the buffer empty, and close and setComplete wake a blocked writer. Cumulative read
 * and write byte counts and a list of text tracks let the player map bytes played to text
 * positions.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.util.ArrayList;

final class AudioBuffer {
	
	private final String TAG = getClass().getSimpleName();
	
    // 音频buffer状态表
	public static final int AB_SUCCESS = 0;
	/**
	 * Status codes are negative so read can return either a non-negative byte count or a status in
	 * one int.
	 */
	public static final int AB_EMPTY = -1;
	public static final int AB_FULL = -2;
	public static final int AB_BUSY = -3;
	public static final int AB_NOT_OPEN = -4;

    // 写线程的状态表
	public static final int WRITER_STATE_NONE = 0x0; // 空闲
	/**
	 * Set while write waits for space; a read clears it and notifies once the buffer is at most
	 * half full.
	 */
	public static final int WRITER_STATE_WAIT_FOR_WRITE = 0x1; // 等待写入
	/**
	 * Set by waitForReadComplete; a read clears it and notifies when it finds the buffer empty.
	 */
	public static final int WRITER_STATE_WAIT_FOR_READ_COMPLETE = 0x2; // 等待读取完成

    // 读线程的状态表
	public static final int READER_STATE_NONE = 0x0; // 空闲
	/**
	 * While paused, read returns AB_BUSY without consuming data.
	 */
	public static final int READER_STATE_PAUSED = 0x1; // 暂停

	private byte[] data = null; // 缓存数据
    private int max_size = 0; // 缓存大小
    /**
     * Bytes stored; this is what tells a full buffer from an empty one when head equals tail.
     */
    private int actual_size = 0; // 有效数据大小
    /**
     * Next write index; only writeCyclic moves it, modulo max_size.
     */
    private int head = 0; // 数据开始处
    /**
     * Next read index; only readCyclic moves it, modulo max_size.
     */
    private int tail = 0; // 数据结束出

    /**
     * 1 when open. At 0, read and write return AB_NOT_OPEN and a blocked write gives up.
     */
    private int opened = 0; // 是否可用
    private int writer_state = WRITER_STATE_NONE; // 写线程状态
    private int reader_state = READER_STATE_NONE; // 读线程状态


    /**
     * 播放文本的分段信息集合
     */
    private ArrayList<TextTrack> m_DataPositionList = new ArrayList<TextTrack>();
    
    //记录当前buffer读取的总字节数，包括暂停状态
    private int m_nTotalReadSize = 0;
    //记录当前buffer写入的总字节数，包括暂停状态
    private int m_nTotalWriteSize = 0;

    /**
     * Bytes consumed since the last open, used to find the text track now playing.
     */
    public int getTotalReadSize(){
    	return m_nTotalReadSize;
    }
    
    /**
     * Bytes stored since the last open; playback compares its progress against this at the end.
     */
    public int getTotalWriteSize(){
    	return m_nTotalWriteSize;
    }

    /**
     * 描述：设置播放结束位置.
     *
     * @param position
     *            the new last position
     */
    protected void setLastPosition(TextTrack position) {
        synchronized (m_DataPositionList) {
            if (m_DataPositionList != null) {
                m_DataPositionList.add(position);
            } else {
                m_DataPositionList = new ArrayList<TextTrack>();
                m_DataPositionList.add(position);
            }
        }
    }

    /**
     * 描述：获取当前播放文本内容位置信息.
     *
     * @return the data position list
     */
    protected ArrayList<TextTrack> getDataPositionList() {
        // Returns the live list field, not a copy.
        return m_DataPositionList;
    }
    
    /**
     * 描述：清空播放文本内容位置信息.
     */
    protected void clearDataPosition() {
        synchronized (m_DataPositionList) {
            m_DataPositionList.clear();
        }
    }


	/**
	 * 描述：获取缓冲区当前有效数据.
	 *
	 * @return 返回缓冲区当前数据的字节数
	 */
	public int getActualSize() {
		return actual_size;
	}

    /**
     * 描述：获取缓冲区的大小.
     *
     * @return 返回缓冲区的大小
     */
	public int getMaxSize() {
		return max_size;
	}

    /**
     * 描述：创建缓冲区.
     *
     * @param size 缓冲区的大小
     * @return 返回0-成功
     */
	public int create(int size) {
		// Resets indices and states but not opened or the cumulative counters, so open must still
		// be called before use.
		max_size = size;
		actual_size = 0;
		data = new byte[size];
		tail = 0;
		head = 0;
		writer_state = WRITER_STATE_NONE;
		reader_state = READER_STATE_NONE;
		return AB_SUCCESS;
	}

    /**
     * 描述：设置播放结束，关闭可用性标志，通知等待的写线程退出.
     */
	public synchronized void setComplete() {
		CloudLog.i(TAG, "setComplete! notify");
		// close notifies only when a writer is waiting; this notifyAll wakes any thread waiting on
		// the buffer regardless.
		close();
		notifyAll();
	}


    /**
     * 描述：销毁缓存区.
     */
	public void destroy() {
	}

	/**
	 * 描述：打开缓存区，使其可用.
	 */
	public synchronized void open() {
		// Discards stored bytes, counters and the track list, so each session starts empty.
		actual_size = 0;
		tail = 0;
		head = 0;
		opened = 1;

		m_nTotalWriteSize = 0;
		m_nTotalReadSize = 0;
        m_DataPositionList = new ArrayList<TextTrack>();
		
		writer_state = WRITER_STATE_NONE;
		reader_state = READER_STATE_NONE;
	}

	/**
	 * 描述：关闭缓冲区, 通知等待的写线程退出.
	 */
	public synchronized void close() {
		opened = 0;
		// A woken writer sees opened == 0 and returns AB_NOT_OPEN.
		if (writer_state != WRITER_STATE_NONE) {
			writer_state = WRITER_STATE_NONE;
			notifyAll();
		}
	}

	/**
	 * 描述：暂停读线程.
	 */
	public synchronized void pause() {
		if (1 == opened) {
			reader_state = READER_STATE_PAUSED;
		}
	}

	/**
	 * 描述：回复读线程.
	 */
	public synchronized void resume() {
		if (1 == opened) {
			reader_state = READER_STATE_NONE;
		}
	}

	/**
	 * 描述：播放线程从中读取数据.
	 *
	 * @param data 要读取的缓冲区
	 * @param size 要读取的字节数
	 * @return 实际读取的字节数，若成功则返回此值，若失败返回如下值：
	 * <br>AB_BUSY；AB_NOT_OPEN； AB_EMPTY.
	 */
	public synchronized int read(byte[] data, int size) {
		// Returns min(size, actual_size) bytes or a negative status; the data array must hold at
		// least size bytes.
		int real_size = size;
		if (1 == opened) {
			if (READER_STATE_NONE == reader_state) {
				// With 1000 bytes stored and size 400, 400 bytes are read. With 300 stored, the
				// else branch reads all 300. With 0 stored, the result is AB_EMPTY.
				if (actual_size > size) { // 有足够的数据可读
					// A waiting writer is woken only once at most half the buffer is full; with
					// max_size 32000, that means actual_size ≤ 16000.
					readCyclic(data, size);
					// 由于读走了一部分数据，唤醒可用于写
					if (WRITER_STATE_WAIT_FOR_WRITE == writer_state 
						&& actual_size <= max_size / 2) { 
						writer_state = WRITER_STATE_NONE;
						notifyAll();
					}
				} else if (actual_size <= 0) { // 没有足够的数据可读
					// 无数据写完，直接播放完毕
					if (WRITER_STATE_WAIT_FOR_READ_COMPLETE == writer_state) {
						// A read that finds the buffer empty while a writer sits in
						// waitForReadComplete means everything written has been read, so that
						// writer is released.
						writer_state = WRITER_STATE_NONE;
						notifyAll();
					}
					return AB_EMPTY;
				} else {
					real_size = actual_size;
					readCyclic(data, real_size);
					if (WRITER_STATE_WAIT_FOR_WRITE == writer_state 
						&& actual_size <= max_size / 2) {// 由于读走了一部分数据，唤醒可用于写
						writer_state = WRITER_STATE_NONE;
						notifyAll();
					}
				}
			} else {
				// Paused: nothing is consumed.
				return AB_BUSY;
			}
			return real_size;
		} else {
			return AB_NOT_OPEN;
		}
	}

	/**
	 * 描述：合成线程向其中写数据.
	 *
	 * @param data 要写的缓冲区
	 * @param size 要写的字节数
	 * @return 返回如下值：
	 * <br>AB_SUCCESS；AB_NOT_OPEN.
	 */
	public synchronized int write(byte[] data, int size) {
		int write_size = 0;
		if (1 == opened) {
			// Loops until every byte is stored or the buffer closes. wait releases the monitor so
			// that read can drain the buffer meanwhile.
			while (size > 0) {
				write_size = max_size - actual_size;
				if (write_size < size) { // 没有足够的空间可以写入
					if (write_size > 0) {
						// Fills the free space, then moves the remainder into a new array starting
						// at index 0, because writeCyclic always copies from index 0. With max
						// 100, 90 stored and size 30, 10 bytes are written and 20 carried over.
						writeCyclic(data, write_size);
						size -= write_size;
						byte[] temp = new byte[size];
						System.arraycopy(data, write_size, temp, 0, size);
						data = temp;
					}
					
					// After waking, the loop recomputes free space, so a wake that freed nothing
					// simply waits again.
					writer_state = WRITER_STATE_WAIT_FOR_WRITE;
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// Closed while waiting: the remaining bytes are dropped.
					if (0 == opened) {
						return AB_NOT_OPEN;
					}
				} else {
					writeCyclic(data, size);
					size = 0;
				}
			}
		} else {
			return AB_NOT_OPEN;
		}
		return AB_SUCCESS;
	}

	/**
	 * 描述：等待合成线程播放结束.
	 *
	 * @return 返回值0-成功
	 */
	public synchronized int waitForReadComplete() {
		if (1 == opened) {
			// Returns when a read finds the buffer empty or when close or setComplete notify;
			// returns at once if not open.
			writer_state = WRITER_STATE_WAIT_FOR_READ_COMPLETE;
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return AB_SUCCESS;
	}

	/**
	 * 描述：读线程从缓冲区中读取数据.
	 *
	 * @param data 数据缓存
	 * @param size 读取的最大字节数
	 */
	public void readCyclic(byte[] data, int size) {
		// The caller must hold the monitor and pass size ≤ actual_size. With max 100, tail 90 and
		// size 30, bytes 90–99 then 0–19 are copied and tail becomes 20.
		if (tail + size > max_size) {
			int size0 = max_size - tail;
			System.arraycopy(this.data, tail, data, 0, size0);
			System.arraycopy(this.data, 0, data, size0, size - size0);
		} else {
			System.arraycopy(this.data, tail, data, 0, size);
		}

		tail = (tail + size) % max_size;
		actual_size -= size;

		m_nTotalReadSize += size;
	}

	/**
	 * 描述：写线程向缓冲区写入数据.
	 *
	 * @param data 数据缓存
	 * @param size 写入的最大字节数
	 */
	public void writeCyclic(byte[] data, int size) {
		// The caller must hold the monitor and pass size ≤ free space. Copies from data index 0
		// and splits at the array end in the same way as readCyclic.
		if (head + size > max_size) {
			int size0 = max_size - head;
			System.arraycopy(data, 0, this.data, head, size0);
			System.arraycopy(data, size0, this.data, 0, size - size0);
		} else {
			System.arraycopy(data, 0, this.data, head, size);
		}

		head = (head + size) % max_size;
		actual_size += size;
		
		m_nTotalWriteSize += size;
	}
}
