/*
 * Circular byte buffer that passes synthesized audio from a writer to a reader; read, write, reset
 * and setComplete synchronize on the buffer. write blocks while the buffer is full, until read
 * drains it to half capacity or it is ended. read never blocks and returns the bytes present, -1
 * if empty or -4 once ended. The call order is init, reset, then read and write, then setComplete.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.util.ArrayList;

/**
 * 播放器用到的缓冲区
 *
 */
final class RingBuffer {
    private final String tag = getClass().getSimpleName();

    private byte[] buf; // 开辟的缓冲

    private int capacity; // 缓冲总长度

    private int available; // 缓冲中待读取数据的长度

    private int writePos; // 写入偏移

    private int readPos; // 读取偏移

    private int open; // 1：可读写，0：已结束

    /**
     * Value 1 means a writer is waiting in write for free space, and read clears it with
     * notifyAll; read also clears value 2 when it finds the buffer empty.
     */
    private int waitState; // 等待状态

    private int flags;

    /**
     * addTrack locks on this list object while reset swaps in a new empty list, so a list obtained
     * earlier from getTracks keeps the old entries.
     */
    private ArrayList<TrackEntry> tracks;

    public final int getTotalRead() {

        return totalRead;

    }

    public final int getTotalWritten() {

        return totalWritten;

    }

    private int totalRead; // 已经读取的总数据长度

    private int totalWritten; // 已经写入的数据总数

    public RingBuffer() {

        buf = null;

        capacity = 0;

        available = 0;

        writePos = 0;

        readPos = 0;

        open = 0;

        waitState = 0;

        tracks = new ArrayList<TrackEntry>();

        totalRead = 0;

        totalWritten = 0;

        flags = 0;

    }

    /**
     * Entries go in call order; since totalWritten only grows between resets, their audio starts
     * ascend, as the binary search in TrackEntry.findTrack expects.
     */
    protected final void addTrack(TrackEntry track) {

        synchronized (tracks) {

            if (tracks != null)

                tracks.add(track);

            else {

                tracks = new ArrayList<TrackEntry>();

                tracks.add(track);

            }

        }

    }

    protected final ArrayList<TrackEntry> getTracks() {

        return tracks;

    }

    /**
     * Capacity is 524288 bytes (512 KiB). Call reset afterwards, because init does not set
     * open to 1.
     */
    public final int init(int bufferLen) {

        capacity = 524288;

        available = 0;

        buf = new byte[524288];

        readPos = 0;

        writePos = 0;

        waitState = 0;

        flags = 0;

        return 0;

    }

    /**
     * Ends the buffer: open becomes 0, read and write then return -4, and every waiting thread
     * is woken.
     */
    public final synchronized void setComplete() {

        CloudLog.i(tag, "setComplete! notify");

        markEnded();

        notifyAll();

    }

    public final synchronized void reset() {

        available = 0;

        readPos = 0;

        writePos = 0;

        open = 1;

        totalWritten = 0;

        totalRead = 0;

        tracks = new ArrayList<TrackEntry>();

        waitState = 0;

        flags = 0;

    }

    private synchronized void markEnded() {

        open = 0;

        if (waitState != 0) {

            waitState = 0;

            notifyAll(); // 唤醒所有线程继续处理工作

        }

    }

    /**
     * Copies up to len bytes into out, which must hold len bytes. Example: with 3000 bytes
     * available and len 1024 it copies and returns 1024; with 500 available it copies and returns
     * 500.
     */
    public final synchronized int read(byte[] out, int len) {

        if (open != 1) {

            return -4;

        } else if (available > len) {

            copyOut(out, len);

            // With the 524288-byte capacity, a blocked writer is woken once 262144 bytes or fewer
            // remain unread.
            if (waitState == 1 && available <= capacity / 2) {

                waitState = 0;

                notifyAll(); // 唤醒所有线程继续处理工作

            }

            return len;

        } else {

            if (available <= 0) {

                if (waitState == 2) {

                    waitState = 0;

                    notifyAll(); // 唤醒所有线程继续处理工作

                }

                return -1;

            }

            // The local copy keeps the count from before copyOut lowers the field, so the right
            // length is returned.
            int available = this.available;

            copyOut(out, available);

            if (waitState == 1 && this.available <= capacity / 2) {

                waitState = 0;

                notifyAll(); // 唤醒所有线程继续处理工作

            }

            return available;

        }

    }

    /**
     * Stores all len bytes and returns 0, or returns -4 if the buffer was not open or was ended
     * while waiting. When space is short it copies what fits, keeps the rest in a new array and
     * waits; e.g. 1000 bytes free and len 3000 copies 1000, then retries with the remaining 2000.
     */
    public final synchronized int write(byte[] voice, int len) {

        if (open != 1) {

            return -4;

        }

        int length = len;

        while (length > 0) {

            int space = capacity - available;

            if (space < length) {

                if (space > 0) {

                    copyIn(voice, space);

                    byte[] tail = new byte[length - space];

                    System.arraycopy(voice, space, tail, 0, length - space);

                    voice = tail;

                    length -= space;

                }

                waitState = 1;

                try {

                    wait();

                } catch (InterruptedException e) {

                    e.printStackTrace();

                }

                if (open == 0) {

                    return -4;

                }

            } else {

                copyIn(voice, length);

                length = 0;

            }

        }

        return 0;

    }

    /**
     * Example: readPos 524000 and len 1000 copies 288 bytes from the end and 712 from the start,
     * leaving readPos at 712.
     */
    private void copyOut(byte[] out, int len) {

        if (readPos + len > capacity) {

            int copy = capacity - readPos;

            System.arraycopy(buf, readPos, out, 0, copy);// 先读取到缓冲末尾，再从缓冲开头读取剩余部分

            System.arraycopy(buf, 0, out, copy, len - copy);

        } else {

            System.arraycopy(buf, readPos, out, 0, len);

        }

        readPos = (readPos + len) % capacity; // 当前读buffer读取偏移

        available -= len; // 缓冲中待读取数据的长度

        totalRead += len; // 已经读取的总数据流长度

    }

    /**
     * Callers pass a len no larger than the free space, so the wrapped copy never overwrites
     * unread bytes.
     */
    private void copyIn(byte[] voice, int len) {

        if (writePos + len > capacity) {

            int copy = capacity - writePos;

            System.arraycopy(voice, 0, buf, writePos, copy);

            System.arraycopy(voice, copy, buf, 0, len - copy);

        } else {

            System.arraycopy(voice, 0, buf, writePos, len);

        }

        writePos = (writePos + len) % capacity; // 当前写buffer写入偏移

        available += len; // 缓冲中待读取数据的长度

        totalWritten += len; // 已经写入缓冲的数据总数

    }

}
