/*
 * Runs the playback loop on its own thread: it reads chunks from the synthesis stream into a
 * shared buffer and hands them to the subclass's write. Along the way it reports begin, progress,
 * buffering, error and end events through the owning TTSCommonPlayer. init and initReadBuffer must
 * run before run, because the loop uses the stream, player and buffer they set. Pause and resume
 * are not signalled directly: the loop polls the owner's state and calls pause2 or play when it
 * changes, and cancel clears the active flag to end the loop.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.util.Arrays;

/**
 * 播放器抽象类.
 */
public abstract class CommonPlayer implements Runnable {
	/** 合成流. */
	private SynthStream stream;
	private TTSCommonPlayer player;
	private final String tag;
	private byte[] buffer;

	/**
	 * Written by cancel from the controlling thread and read by the loop, hence volatile.
	 */
	private volatile boolean active;

	/**
	 * Set after each written chunk and cleared when a later read finds no data while synthesis is
	 * still running, so BUFFERING is sent once per stall rather than on every empty read.
	 */
	private boolean buffering = false;

	public CommonPlayer() {
		tag = getClass().getSimpleName();
	}

	/**
	 * init写缓冲.
	 * 
	 * @param sizeInbytes
	 *            缓冲大小
	 */
	public void initReadBuffer(final int sizeInbytes) {
		buffer = new byte[sizeInbytes];
	}

	/** 取消 */
	public void cancel() {
		this.active = false;
	}

	/**
	 * 初始化.
	 * 
	 * @param aPlayer
	 *            播放器
	 */
	public void init(final TTSCommonPlayer aPlayer) {
		this.player = aPlayer;
		this.stream = player.getStream();
		this.active = true;
		CloudLog.i(this.tag, "init getTotleWriteSize = "
				+ this.stream.getTotleWriteSize() + " hash code:" + stream.hashCode());
	}

	protected abstract void play();

	/** 暂停 */
	protected abstract void pause2();

	/**
	 * 写音频数据到Track中.
	 * 
	 * @param audioData
	 * @param offsetInBytes
	 * @param sizeInBytes
	 * @return 返回写入的数目
	 */
	protected abstract int write(byte[] audioData, int offsetInBytes,
			int sizeInBytes);

	/**
	 * 停止播放.
	 */
	protected abstract void stop();

	private ProgressInfo lastInfo;

	/**
	 * 计算通知合成进度
	 */
	public void calaProgress() {
		// Progress comes from the stream's read and write counters. Nothing is sent when
		// ProgressInfo.create returns null or when isSame matches the previously reported info.
		int writeSize = this.stream.getWriteSize();
		int readSize = stream.getReadSize();
		ProgressInfo info = ProgressInfo.create(readSize, writeSize);
		if (null != info) {
			if (info.isSame(lastInfo)) {
				return;
			}
			lastInfo = info;
			player.notifyProgress(
					TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_PROGRESS,
					info.getCurrent(), info.getTotal());
		}
	}

	/** 设置路由类型 */
	public void setRouteFlag(final int flag) {

	}

	/** 尝试播放 */
	private boolean tryPlay() {
		try {
			this.play();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception from the device stops it, marks the owner as ERROR and reports a
			// device error. Returning false makes run exit without closing the stream or sending
			// END.
			this.stop();
			this.player
					.setState(TTSCommonPlayer.PLAYER_STATE_ERROR);
			this.player.notifyError(
					TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_DEVICE_ERROR,
					TTSCommonPlayer.DEVICE_ERROR_OPRATE_DEVICE_FAIL);
			return false;
		}
		return true;
	}

	/** 尝试暂停 */
	private boolean tryPause() {
		try {
			this.pause2();
		} catch (Exception e) {
			e.printStackTrace();
			this.stop();
			this.player
					.setState(TTSCommonPlayer.PLAYER_STATE_ERROR);
			this.player.notifyError(
					TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_DEVICE_ERROR,
					TTSCommonPlayer.DEVICE_ERROR_OPRATE_DEVICE_FAIL);
			return false;
		}
		return true;
	}

	@Override
	public void run() {
		CloudLog.i(tag, "player thread start");
		this.active = true;
		// Cleared so the first progress of this run is not compared with the previous run's last
		// value.
		this.lastInfo = null;
		boolean isPause = false;// 暂停
		boolean isFinish = false;// 合成成功结束
		if (!tryPlay()) {
			return;
		}
		this.player.notifyEvent(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_BEGIN);
		// With no task the loop never starts, and BEGIN goes out without a matching END.
		SynthTask task = this.player.getTask();
		if (null == task) {
			return;
		}

		outer:
		while (true) {
			if (!this.active) {
				break;
			}

			// Every written chunk returns to this point through continue outer, so a pause is
			// noticed before the next chunk is read.
			if (this.player.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_PAUSE) {
				if (!tryPause()) {
					return;
				}
			}

			isPause = false;
			while (true) {
				// 这里要考虑暂停
				if (this.player.getPlayerState() != TTSCommonPlayer.PLAYER_STATE_PAUSE) {
					// isPause is true only after the inner loop has slept for a pause, so the
					// device is restarted once on resume.
					if (isPause) {
						if (!tryPlay()) {
							return;
						}
					}
					Arrays.fill(buffer, 0, buffer.length, (byte) 0);
					int readLen = 0;
					readLen = stream.read(buffer, buffer.length);

					// 读取返回-4时结束播放循环
					if (readLen == -4) {
						break;
					}
					// 读取返回-3时重新检查播放状态
					if (readLen == -3) {
						continue outer;
					}
					// 读取返回-1时根据合成任务状态处理
					if (readLen == -1) {
						// State 7 is handled as an engine failure and reported with the task's
						// error code, and state 6 ends the loop as a normal finish. Any other
						// state means synthesis is still running, so the loop reads again.
						if (task.getState() == 7) {
							CloudLog.i(tag,
									"Synth has somthing to wrong! engine code: hash code:"
											+ task.getErrorCode());
							this.player
									.notifyError(
											TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_ENGINE_ERROR,
											task.getErrorCode());
							break;
						} else if (task.getState() == 6) {
							CloudLog.i(tag, "Synth complete! ");
							isFinish = true;
							break;
						} else {
							if (buffering) {
								buffering = false;
								this.player
										.notifyEvent(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_BUFFERING);
							}
						}
						continue outer;
					}
					write(buffer, 0, readLen);
					buffering = true;
					continue outer;
				} else {
					// While paused, the thread checks every 50 ms and still leaves if cancel has
					// cleared active.
					isPause = true;
					if (!active) {
						CloudLog.i(tag, "mActive changed to false, break looper");
						break;
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		}

		if (isFinish) {
			// With the prompt flag, the device is stopped after a 150 ms wait. Otherwise, four
			// zero-filled buffers are written first (for AndroidPlayer that is bufferSize*4 bytes,
			// the size of its track buffer), then the track is paused and stopped.
			if (this.player.getPlayerStopFlag() == TTSCommonPlayer.PLAYER_STOP_FLAG_PROMPT) {
				CloudLog.i(tag, "player stop flag prompt");
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				stop();
			} else {
				CloudLog.i(tag, "player stop flag normal");
				if (!isPause) {
					Arrays.fill(buffer, 0, buffer.length, (byte) 0);
					for (int i = 0; i < 4; i++) {
						write(buffer, 0, buffer.length);
					}
					if (!tryPause()) {
						return;
					}
				}
				stop();
			}
		} else {
			// Reached on cancel, on an engine error or on a -4 read; the device is stopped without
			// silence padding.
			CloudLog.i(tag, "user stop synthesize");
			stop();
		}
		// The loop's own exit closes the stream and returns the owner to IDLE, so a new play() is
		// accepted after END.
		this.stream.close();
		this.player.setState(TTSCommonPlayer.PLAYER_STATE_IDLE);
		this.player.notifyEvent(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_END);
	}
}
