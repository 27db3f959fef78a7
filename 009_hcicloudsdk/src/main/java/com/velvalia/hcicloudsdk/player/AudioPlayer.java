/*
 * Runs a background thread that pulls 20 ms blocks from an IPlayoutAudioSource and passes each one
 * to the subclass's writeBuffer. start calls open, stores the source, launches the thread and
 * waits until the thread publishes its id. stop zeroes that id, waits for the thread to exit, then
 * calls close and clears the source so start can run again.
 */
package com.velvalia.hcicloudsdk.player;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 声音播放类主要用于播放器内部使用. <br/>
 * For internal use of TTS player.
 */
public abstract class AudioPlayer {
  public static final int PLAYER_FLAG_SPEAKER = 0;
  public static final int PLAYER_FLAG_BLUETOOTH_HEADSET = 1;

  private IPlayoutAudioSource source;
  private final ReentrantLock lock = new ReentrantLock();
  private final Condition startedCondition = lock.newCondition();
  private final Condition resumedCondition = lock.newCondition();
  private boolean paused = false;

  /**
   * 0 when no thread runs, otherwise the playback thread's id; zeroing it tells the loop to end.
   */
  private long threadId = 0;

  // 音频播放线程
  private final Runnable playbackTask = new Runnable() {
    @Override
    public final void run() {
      lock.lock();
      threadId = Thread.currentThread().getId();
      startedCondition.signalAll();
      lock.unlock();

      // Bytes in 20 ms per block: 16-bit mono at 16000 Hz gives 2*1*20*16000/1000 = 640.
      int playbackBlockBytes = source.sampleBits() / 8 * source.channels()
          * 20 * source.sampleRate() / 1000; // 20ms
      byte[] buffer = new byte[playbackBlockBytes];
      byte[] defaultBuffer = new byte[playbackBlockBytes]; // 默认音频值
      while (threadId > 0) { // playing
        lock.lock();
        while (paused) { // paused
          try {
            resumedCondition.await();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        lock.unlock();

        int len = source.read(buffer); // read audio data
        // Checked again after read, because stop may run during a blocking read, including from
        // inside read on this same thread.
        if (threadId <= 0) { // stopped
          break;
        }
        
        // 比读取的长度小的音频数据，用默认值填充
        if (len < playbackBlockBytes) {
          // Short reads are padded with zero bytes so every write is a full block. A read of 0
          // writes all 640 zero bytes in the example above.
          System.arraycopy(defaultBuffer, 0, buffer, len, playbackBlockBytes - len);
        }

        // 播放音频数据
        writeBuffer(buffer);
      }

      // Wakes stop, which waits on startedCondition for this exit.
      lock.lock();
      threadId = 0;
      startedCondition.signalAll();
      lock.unlock();
    }
  };


  /**
   * 当音频输入流有数据的时候，开始播放.
   * 
   * @see IPlayoutAudioSource
   * @param audioSource
   *          音频数据流对象
   */
  public synchronized void start(IPlayoutAudioSource audioSource) {
    // A non-null source means a playback run is active; stop clears it.
    if (this.source != null) { // already started
      throw new IllegalStateException("already started");
    }

    // 调用open初始化播放引擎
    open(audioSource);

    // 开始播放音频数据任务线程
    this.source = audioSource;
    new Thread(playbackTask).start();
    lock.lock();
    // The wait is skipped if the thread has already published its id before this lock was taken.
    if (threadId <= 0) {
      try {
        startedCondition.await();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    lock.unlock();
  }

  /**
   * 停止播放，调用close关闭
   */
  public void stop() {
    lock.lock();
    if (threadId > 0) { // started
      long oldThreadId = threadId;
      threadId = 0;
      // When stop runs on the playback thread itself, as when the source's read ends playback,
      // waiting would never return. In that case close runs at once on that thread.
      if (oldThreadId != Thread.currentThread().getId()) {
        try {
          startedCondition.await();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

      close();

      source = null;
    }
    lock.unlock();
  }

  /**
   * 写入音频数据
   * 
   * @param buffer
   *          音频数据
   */
  protected abstract void writeBuffer(byte[] buffer);


  /**
   * 打开播放引擎
   * 
   * @param audioSource
   *          音频数据流对象
   */
  protected abstract void open(IPlayoutAudioSource audioSource);

  /**
   * 关闭播放引擎
   */
  protected abstract void close();


  /**
   * 暂停播放
   */
  public void pause() {
    lock.lock();
    // The loop checks this flag only before each read, so the current block still plays.
    paused = true;
    lock.unlock();
  }

  /**
   * 恢复播放
   */
  public void resume() {
    lock.lock();
    if (paused) {
      paused = false;
      resumedCondition.signal();
    }
    lock.unlock();
  }
}
