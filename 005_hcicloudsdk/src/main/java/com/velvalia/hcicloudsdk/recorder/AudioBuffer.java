package com.velvalia.hcicloudsdk.recorder;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 音频缓冲区
 */
public final class AudioBuffer {
	public final int channels;
	public final int sampleRate;
	public final int sampleBits;
	public final int sampleBytes;
	public final int bufferTime;
	
	/**
	 * While set, getData waits even when data is present and puts do not wake getters; putPaused
	 * holds back putData the same way.
	 */
	private boolean getPaused = false;
	private boolean putPaused = false;
	
	private byte[] buffer;
	/**
	 * readPos always stays inside the array, in [0, buffer.length). writePos leads it by the
	 * stored byte count, up to readPos + buffer.length, so writePos may exceed buffer.length and
	 * writePos - readPos is always the fill level.
	 */
	private int readPos, writePos;
	
	private final IAudioBufferHandler handler;
	
	private final int flags;	// Cache handler.getFlags()
	
	/**
	 * 统计传入的音频总数据量
	 */
	private long totalBytesPut = 0;
	
	/**
	 * 统计取出的音频总数据量
	 */
	private long totalBytesGet = 0;
	
	/**
	 * Every handler callback runs on the calling thread with this lock held. Since the lock is
	 * reentrant, a callback may call back into this buffer, but a slow callback stalls the other
	 * side.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	private final Condition notEmpty = lock.newCondition();
	private final Condition notFull = lock.newCondition();
	
	/**
	 * 构造函数
	 * @param channels 声道数
	 * @param sampleRate 采样率，可以为11025, 22050, 44100, 或其他1000的整数倍的任意值
	 * @param sampleBits 采样位数，只能为8,16,24,32中的其中一个
	 * @param bufferTime 缓冲时间，[100ms, 60s]
	 * @param handler 事件处理回调
	 */
	public AudioBuffer(int channels, int sampleRate, int sampleBits, int bufferTime, IAudioBufferHandler handler)
	{
		if (handler == null)
			throw new IllegalArgumentException("handler");
		
		if (sampleBits < 8 || sampleBits > 32 || sampleBits % 8 != 0)
			throw new IllegalArgumentException("sampleBits is not one of 8, 16, 24 and 32");
		if (sampleRate != 11025 && sampleRate != 22050 && sampleRate != 44100 && sampleRate % 1000  != 0)
			throw new IllegalArgumentException("bad sampleRate");
		if (bufferTime < 100 || bufferTime > 60000)
			throw new IllegalArgumentException("bufferTime is not in range [100ms, 60s]");
		
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.sampleBits = sampleBits;
		// Bytes per frame across all channels, e.g. 16 bits stereo gives 4; every put length must
		// be a multiple of it.
		this.sampleBytes = sampleBits / 8 * channels;
		this.bufferTime = bufferTime;
		
		this.readPos = this.writePos = 0;
		// Capacity is bufferTime worth of frames: mono 16-bit at 16000 Hz for 100 ms gives 2 * (100
		// * 16000 / 1000) = 3200 bytes. The frame count is taken in long, since 60 s at 44100 Hz
		// passes the int range.
		this.buffer = new byte[sampleBytes * (int) ((long) bufferTime * sampleRate / 1000)];
		
		this.handler = handler;
		this.flags = handler.getFlags();
	}
	
	/**
	 * 获取从构造函数到现在为止累计传了进来的音频数据字节数
	 * @return
	 */
	public final long bytesPut()
	{
		return totalBytesPut;
	}
	
	/**
	 * 获取从构造函数到现在为止累计取出的音频数据字节数
	 * @return
	 */
	public final long bytesGet()
	{
		return totalBytesGet;
	}
	
	/**
	 * 关闭缓冲区对象
	 */
	public final void close()
	{
		lock.lock();
		
		// A second close does nothing; only the first call wakes waiters and reports onClosed.
		if (buffer != null)
		{
			buffer = null;
			
			// Wakes every blocked put and get so they see buffer == null and return false or 0.
			notEmpty.signalAll();
			notFull.signalAll();
			
			if (this.handler != null) {
				this.handler.onClosed();
			}
		}
		
		lock.unlock();
	}
	
	/**
	 * 判断当前对象是否已经关闭
	 * @return true if this object is already closed, otherwise false
	 */
	public final boolean isClosed()
	{
		lock.lock();
		
		boolean result = buffer == null;
		
		lock.unlock();
		
		return result;
	}
	
	/**
	 * 判断当前缓冲区是否为空（内部无数据）
	 * @return	true if there is no data in the buffer, otherwise false
	 */
	public final boolean isEmpty()
	{
		lock.lock();
		
		try {
			if (buffer == null)
				throw new IllegalStateException("AudioBuffer is closed already");
			
			return readPos == writePos;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * 判断当前缓冲区是否为满（内部数据大小等于缓冲时间内的数据量）
	 * @return true if there is no spare space in the buffer, otherwise false
	 */
	public final boolean isFull()
	{
		lock.lock();
		
		try {
			if (buffer == null)
				throw new IllegalStateException("AudioBuffer is closed already");
			
			// Full means writePos leads readPos by the whole capacity, which the position rule
			// allows.
			return writePos - readPos == buffer.length;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * 获取当前缓冲区内数据的字节长度
	 * @return 当前缓冲区内数据的字节长度
	 */
	public final int length()
	{
		lock.lock();
		
		try {
			if (buffer == null)
				throw new IllegalStateException("AudioBuffer is closed already");
			
			return writePos - readPos;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * 获取当前缓冲区内的数据时长，毫秒为单位
	 * @return 当前缓冲区内的数据时长，毫秒为单位
	 */
	public final int timeLength()
	{
		// Counts whole frames only and truncates: 3200 bytes of 16-bit mono at 16000 Hz is 1600
		// frames, and 1600 * 1000 / 16000 = 100 ms.
		return length() / sampleBytes * 1000 / sampleRate;
	}
	
	/**
	 * 将数据放入缓冲区，非阻塞，如果当前没有足够空间来放置，那么立即返回
	 * @param data 欲放入缓冲区的数据
	 * @return true if the data has been put into the buffer, otherwise false
	 */
	public final boolean putDataNB(byte[] data)
	{
		return putData(data, 0, data.length, 0);
	}
	
	/**
	 * 将数据放入缓冲区，非阻塞，如果当前没有足够空间来放置，那么立即返回
	 * @param data 欲放入缓冲区的数据
	 * @return true if the data has been put into the buffer, otherwise false
	 */
	public final boolean putDataNB(byte[] data, int off)
	{
		return putData(data, off, data.length - off, 0);
	}
	
	/**
	 * 将数据放入缓冲区，非阻塞，如果当前没有足够空间来放置，那么立即返回
	 * @param data 欲放入缓冲区的数据
	 * @return true if the data has been put into the buffer, otherwise false
	 */
	public final boolean putDataNB(byte[] data, int off, int len)
	{
		return putData(data, off, len, 0);
	}
	
	/**
	 * 将数据放入缓冲区，阻塞或非阻塞，如果当前没有足够空间来放置，那么阻塞等待2中的一个先发生：
	 * ①有足够的缓冲区空间来放置；②阻塞给定的timeout时间；
	 * @param data 欲放入缓冲区的数据
	 * @param timeout 可以取负数，0，正数，负数表示无限等待，0则立即返回，正数表示阻塞给定timeout毫秒后返回
	 * @return true if the data has been put into the buffer, otherwise false
	 */
	public final boolean putData(byte[] data, int timeout)
	{
		return putData(data, 0, data.length, timeout);
	}
	
	/**
	 * 将数据放入缓冲区，阻塞或非阻塞，如果当前没有足够空间来放置，那么阻塞等待2中的一个先发生：
	 * ①有足够的缓冲区空间来放置；②阻塞给定的timeout时间；
	 * @param data 欲放入缓冲区的数据
	 * @param timeout 可以取负数，0，正数，负数表示无限等待，0则立即返回，正数表示阻塞给定timeout毫秒后返回
	 * @return true if the data has been put into the buffer, otherwise false
	 */
	public final boolean putData(byte[] data, int off, int timeout)
	{
		return putData(data, off, data.length - off, timeout);
	}
	
	/**
	 * 将数据放入缓冲区，阻塞或非阻塞，如果当前没有足够空间来放置，那么阻塞等待2中的一个先发生：
	 * ①有足够的缓冲区空间来放置；②阻塞给定的timeout时间；
	 * @param data 欲放入缓冲区的数据，len必须是通道数*采样位数/8的整数倍
	 * @param timeout 可以取负数，0，正数，负数表示无限等待，0则立即返回，正数表示阻塞给定timeout毫秒后返回
	 * @return true if the data has been put into the buffer, otherwise false
	 */
	public final boolean putData(byte[] data, int off, int len, int timeout)
	{
		if (off < 0 || off > data.length)
			throw new IndexOutOfBoundsException("offset");
		if (len < 0 || off + len > data.length)
			throw new IndexOutOfBoundsException("length");
		// Partial frames are rejected so stored data always stays frame-aligned.
		if (len % sampleBytes != 0)
			throw new IllegalArgumentException("length");
		
		// An empty put succeeds even on a closed or paused buffer.
		if (len == 0)
			return true;
		
		lock.lock();
		
		try {
			// Only whole chunks are stored: the call waits until all len bytes fit rather than
			// writing part of them.
			while (buffer == null || buffer.length - (writePos - readPos) < len || putPaused)
			{
				if (buffer == null)
					return false;
				
				if (timeout == 0)
					return false;
				
				// Each pass waits up to timeout afresh, so wakeups that still find no room can
				// stretch the total wait. An interrupt is printed and the wait resumes, which
				// clears the thread's interrupt status.
				try {
					if (timeout < 0) {
						notFull.await();
					} else {
						if (!notFull.await(timeout, TimeUnit.MILLISECONDS))
							return false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if (buffer == null)
				return false;
			
			int bufferLength = buffer.length;
			
			// writePos can run up to buffer.length past its slot; e.g. with capacity 1600,
			// writePos 1700 maps to index 100.
			int writePosInBuffer = writePos >= bufferLength ? writePos - bufferLength : writePos;
			int writeEndPos = writePos + len;
			
			// When the write wraps, writeEndPos becomes an array index: writePos 1500, len 200 and
			// capacity 1600 give 100, so 100 bytes go to the tail and 100 to the head.
			if (writeEndPos > bufferLength)
				writeEndPos -= bufferLength;
			
			// An end equal to the start index means a full-capacity write that starts mid-array,
			// which also takes the split branch.
			if (writePosInBuffer < writeEndPos) {
				System.arraycopy(data, off, buffer, writePosInBuffer, writeEndPos - writePosInBuffer);
			} else {
				int length1 = bufferLength - writePosInBuffer;
				System.arraycopy(data, off, buffer, writePosInBuffer, length1);
				int length2 = len - length1;
				System.arraycopy(data, off + length1, buffer, 0, length2);
			}
			
			writePos += len;
			totalBytesPut += len;
			
			// Waking getters while gets are paused would not release them; resumeGet signals
			// instead.
			if (!getPaused) {
				notEmpty.signalAll();
			}
			
			// Reported only when this put made the buffer exactly full.
			if (readPos + bufferLength == writePos) {
				if ((flags & IAudioBufferHandler.bufferFull) != 0) {
					handler.onBufferFull();
				}
			}
			
			if ((flags & IAudioBufferHandler.putData) != 0) {
				handler.onDataPut(len, totalBytesPut);
			}
			
			return true;
		}
		finally
		{
			lock.unlock();
		}
	}
	
	/**
	 * 根据给定的data的大小从缓冲区取数据，非阻塞，如果当前缓冲区无数据，那么立即返回0，否则尽量填满data中的数据
	 * @param data 由于存取缓冲区内部数据
	 * @return 取出的数据量
	 */
	public final int getDataNB(byte[] data)
	{
		return getData(data, 0, data.length, 0);
	}
	
	/**
	 * 根据给定的data的大小从缓冲区取数据，非阻塞，如果当前缓冲区无数据，那么立即返回0，否则尽量填满data中的数据
	 * @param data 由于存取缓冲区内部数据
	 * @param offset 
	 * @return 取出的数据量
	 */
	public final int getDataNB(byte[] data, int offset)
	{
		return getData(data, offset, data.length - offset, 0);
	}
	
	/**
	 * 根据给定的data的大小从缓冲区取数据，非阻塞，如果当前缓冲区无数据，那么立即返回0，否则尽量填满data中的数据
	 * @param data 由于存取缓冲区内部数据
	 * @param offset
	 * @param length
	 * @return 取出的数据量
	 */
	public final int getDataNB(byte[] data, int offset, int length)
	{
		return getData(data, offset, length, 0);
	}
	
	/**
	 * 根据给定的data的大小从缓冲区取数据，阻塞或非阻塞，如果当前缓冲区无数据，则等待缓冲区中新增了数据后才返回，返回0则表示未取到数据或缓冲区已经处于关闭状态
	 * @param data 由于存取缓冲区内部数据
	 * @param timeout 阻塞式还是非阻塞式，若取0则为非阻塞，若为负则无限阻塞
	 * @return 取出的数据量
	 */
	public final int getData(byte[] data, int timeout)
	{
		return getData(data, 0, data.length, timeout);	
	}
	
	/**
	 * 根据给定的data的大小从缓冲区取数据，阻塞或非阻塞，如果当前缓冲区无数据，则等待缓冲区中新增了数据后才返回，返回0则表示未取到数据或缓冲区已经处于关闭状态
	 * @param data 由于存取缓冲区内部数据
	 * @param offset
	 * @param timeout 阻塞式还是非阻塞式，若取0则为非阻塞，若为负则无限阻塞
	 * @return 取出的数据量
	 */
	public final int getData(byte[] data, int offset, int timeout)
	{
		return getData(data, offset, data.length - offset, timeout);	
	}
	
	/**
	 * 根据给定的data的大小从缓冲区取数据，阻塞或非阻塞，如果当前缓冲区无数据，则等待缓冲区中新增了数据后才返回，返回0则表示未取到数据或缓冲区已经处于关闭状态
	 * @param data 由于存取缓冲区内部数据
	 * @param off
	 * @param len 需要取得的数据长度
	 * @param timeout 阻塞式还是非阻塞式，若取0则为非阻塞，若为负则无限阻塞
	 * @return 取出的数据量
	 */
	public final int getData(byte[] data, int off, int len, int timeout)
	{
		if (off < 0 || off > data.length)
			throw new IndexOutOfBoundsException("offset");
		if (len < 0 || off + len > data.length)
			throw new IndexOutOfBoundsException("length");
		if (len % sampleBytes != 0)
			throw new IllegalArgumentException("length");
		
		if (len == 0)
			return 0;
		
		lock.lock();
		
		try {
			// Once closed, any remaining data can no longer be read: the wait returns 0 when
			// buffer is null, and the check after the loop does the same.
			while (writePos - readPos == 0 || getPaused)
			{
				if (buffer == null)
					return 0;
				
				if (timeout == 0)
					return 0;
				
				try {
					if (timeout < 0) {
						notEmpty.await();
					} else {
						if (!notEmpty.await(timeout, TimeUnit.MILLISECONDS))
							return 0;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if (buffer == null)
				return 0;
			
			// Returns whatever is stored up to len, so a get can return fewer bytes than requested
			// without waiting for more.
			int length = len < writePos - readPos ? len : writePos - readPos;
			
			int bufferSize = buffer.length;
			
			// readPos is already an array index, so only the copy needs splitting: readPos 1500,
			// length 200 and capacity 1600 read 100 bytes from the tail, then 100 from the head.
			if (readPos + length > bufferSize) {
				int length1 = bufferSize - readPos;
				System.arraycopy(buffer, readPos, data, off, length1);
				int length2 = length - length1;
				System.arraycopy(buffer, 0, data, off + length1, length2);
			} else {
				System.arraycopy(buffer, readPos, data, off, length);
			}
			
			readPos += length;
			
			// Both positions are rebased together to keep readPos inside the array and preserve
			// writePos - readPos.
			if (readPos >= bufferSize) {
				readPos -= bufferSize;
				writePos -= bufferSize;
			}
			
			totalBytesGet += length;
			
			if (!putPaused) {
				notFull.signalAll();
			}
			
			// Fires only when this get drained the buffer.
			if (readPos == writePos && isBufferEmptyEnabled()) {
				handler.onBufferEmpty();
			}
			
			if ((flags & IAudioBufferHandler.getData) != 0) {
				handler.onDataGet(length, totalBytesGet);
			}
			
			return length;
		}
		finally
		{
			lock.unlock();
		}
	}
	
	private boolean isBufferEmptyEnabled() {
		return (flags & IAudioBufferHandler.bufferEmpty) != 0;
	}
	
	/**
	 * 清空缓冲区
	 */
	public final void flush()
	{
		lock.lock();
		
		// onBufferEmpty is reported only on a change from non-empty to empty.
		boolean notify = readPos != writePos;
		
		// Stored data is discarded; getters are not woken since nothing was added.
		readPos = writePos = 0;
		
		if (!putPaused) {
			notFull.signalAll();
		}
		
		if (notify && isBufferEmptyEnabled()) {
			handler.onBufferEmpty();
		}
		
		lock.unlock();
	}
	
	/**
	 * 暂停获取行为，当队列空时，不能被阻塞式的get方法解除阻塞。
	 */
	public final void pauseGet()
	{
		lock.lock();
		
		try
		{
			if (buffer == null)
				throw new IllegalStateException("AudioBuffer is closed already");
			
			// Repeated pauses do nothing; onGetPaused is reported only on a change of state.
			if (!getPaused) {
				getPaused = true;
				if ((flags & IAudioBufferHandler.getPause) != 0) {
					handler.onGetPaused(true);
				}
			}
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * 恢复已经暂停的获取行为。
	 */
	public final void resumeGet()
	{
		lock.lock();
		
		try
		{
			if (buffer == null)
				throw new IllegalStateException("AudioBuffer is closed already");
			
			if (getPaused) {
				getPaused = false;
				if ((flags & IAudioBufferHandler.getPause) != 0) {
					handler.onGetPaused(false);
				}
				// Releases getters that waited out the pause while data was present.
				notEmpty.signalAll();
			}
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * 当前是否处于暂停获取状态
	 * @return true if paused, otherwise false
	 */
	public final boolean isGetPaused()
	{
		lock.lock();
		
		try
		{
			if (buffer == null)
				throw new IllegalStateException("AudioBuffer is closed already");
			
			return getPaused;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * 暂停放入行为，当队列满时，调用此方法，不能解除put方法的阻塞。
	 */
	public final void pausePut()
	{
		lock.lock();
		
		try
		{
			if (buffer == null)
				throw new IllegalStateException("AudioBuffer is closed already");
			
			if (!putPaused) {
				putPaused = true;
				if ((flags & IAudioBufferHandler.putPause) != 0) {
					handler.onPutPaused(true);
				}
			}
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * 恢复已经暂停的放入行为。
	 * <p>注意：
	 * 超出阻塞时间的put方法、put非阻塞，依然不能恢复
	 */
	public final void resumePut()
	{
		lock.lock();
		
		try
		{
			if (buffer == null)
				throw new IllegalStateException("AudioBuffer is closed already");
			
			if (putPaused) {
				putPaused = false;
				if ((flags & IAudioBufferHandler.putPause) != 0) {
					handler.onPutPaused(false);
				}
				// Releases putters that waited out the pause while room was available.
				notFull.signalAll();
			}
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * 当前是否处于暂停放入音频状态
	 * @return true if put paused, otherwise false
	 */
	public final boolean isPutPaused()
	{
		lock.lock();
		
		try
		{
			if (buffer == null)
				throw new IllegalStateException("AudioBuffer is closed already");
			
			return putPaused;
		} finally {
			lock.unlock();
		}
	}
}
