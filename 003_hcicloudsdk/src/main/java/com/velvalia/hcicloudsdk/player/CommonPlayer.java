/*
 * Base class for platform players and the Runnable whose run method drives a whole playback. A
 * subclass sizes readBuffer through initReadBuffer before init; init stores the TTSCommonPlayer
 * and its synth buffer and marks the player active. run starts the device, then repeatedly reads
 * chunks from the synth buffer and passes them to the subclass write. It polls pause state every
 * 50 ms and ends on the end marker, an engine error, synthesis completion or cancel. Normal exits
 * stop the device, recycle the buffer, set the state to idle and send END; device failures in play
 * or pause instead leave the error state.
 */
package com.velvalia.hcicloudsdk.player;

import android.content.Context;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.player.TTSCommonPlayer.PlayerEvent;

import java.util.Arrays;

/**
 * 播放器基类，用于封装不同平台播放差异
 *
 */
public abstract class CommonPlayer implements Runnable {
	/** 日志标识*/
	private  final String logTag = getClass().getSimpleName();

	/** 播放缓冲区*/
	private byte[] readBuffer;

	/** 是否开始缓冲*/
	private boolean buffering = false;

	/** 播放状态*/
	private volatile boolean active;

	/** 播放器引擎*/
	private TTSCommonPlayer ttsPlayer;

	/** 播放数据缓冲区*/
	private  SynthBuffer synthBuffer;

	/** 上一次播放的进度*/
	private  ProgressInfo lastProgress;

	/**
	 * 初始化播放缓冲区
	 * 
	 * 
	 * @param size 缓冲区大小
	 */
	public void initReadBuffer(int size) {
		// The size set here is the chunk that run reads and writes on each loop round.
		readBuffer = new byte[size];
	}

	// 停止播放
	public void cancel() {
		// active is volatile so a cancel from another thread is seen. run checks it at the top of
		// each round and on each pause poll, so a write already in progress finishes first.
		active = false;
	}

	/**
	 * 初始化播放器，获取合成数据缓冲区
	 */
	public void init(TTSCommonPlayer ttsCommon) {
		
		ttsPlayer = ttsCommon;
		// 获取合成数据缓冲区
		synthBuffer = ttsPlayer.getSynthBuffer();

		// 标记为播放中
		active = true;

		CloudLog.i(logTag, "init getTotleWriteSize = " + synthBuffer.getTotalWriteSize()  + " hash code:" + synthBuffer.hashCode());
	}


	/**
	 * 播放
	 */
	protected abstract void play() ;

	/**
	 * 暂停播放
	 */
	protected abstract void pause2() ;

	/**
	 * 真正播放写数据
	 * 
	 * @param readbuf 音频数据
	 * @param offset 数据偏移
	 * @param writeSize 写入大小
	 * @return 写入结果
	 */
	protected abstract int write(byte[] readbuf, int offset, int writeSize) ;

	/**
	 * 停止播放并释放资源
	 */
	protected abstract void stop() ;

	/**
	 * sdk获取播放进度并广播该消息
	 */
	public void calaProgress() {
		// A progress event is sent only when the range differs from the last one sent, so repeated
		// writes inside one range produce a single event.
		int readSize = synthBuffer.getReadSize();
		ProgressInfo pi = ProgressInfo.create(synthBuffer.getSynthData(), readSize);
		if (pi != null && !pi.isSame(lastProgress)) {
			lastProgress = pi;
			ttsPlayer.notifyPlayerEvent(PlayerEvent.PLAYER_EVENT_PROGRESS, pi.getBeginPos() , pi.getEndPos()); // 通知监听者播放进度
		}
	}

	/**
	 * 设置播放设备为扬声器或耳机, 0为扬声器，1为耳机
	 * 只有android平台实现本方法
	 * @param routeFlag 扬声器或耳机
	 * 
	 */
	public  void setRouteFlag(int routeFlag)
	{
		
	}
	/**
	 * 设置播放上下文，用于保证audio focus,只有android平台实现本方法
	 * @param context 上下文
	 */
	public  void setContext(Context context)
	{
	} 
	
	/**
	 * This is a no-op by default; only the Android player uses a stream type.
	 */
	public void setStreamType(int type)
	{
		
	}
	
	/**
	 * 安全播放，如果播放失败发送播放器错误事件，然后销毁播放器
	 * 
	 * @return 是否成功
	 */
	private boolean safePlay() {
		// On any failure the device is stopped, the state becomes ERROR and a DEVICE_ERROR event
		// is sent. Returning false makes run exit at once, skipping recycle, the idle state and
		// END.
		boolean bRet = true;
		try {
			play();
		} catch (Exception e) {
			e.printStackTrace();
			bRet = false;
			stop(); // 释放资源
			ttsPlayer.setPlayerState(TTSCommonPlayer.PLAYER_STATE_ERROR);
			// 发送播放器错误消息
			ttsPlayer.notifyPlayerEvent(PlayerEvent.PLAYER_EVENT_DEVICE_ERROR, TTSCommonPlayer.DEVICE_ERROR_OPRATE_DEVICE_FAIL);
		}
		return bRet;
	}

	/**
	 * 安全暂停播放，如果暂停失败发送播放器错误事件，然后销毁播放器
	 * 
	 * @return 是否成功
	 */
	private boolean safePause() {
		// Same handling as safePlay, applied to pause2.
		boolean bRet = true;
		try {
			pause2();
		} catch (Exception e) {
			e.printStackTrace();
			bRet = false;
			stop(); // 释放资源
			ttsPlayer.setPlayerState(TTSCommonPlayer.PLAYER_STATE_ERROR);
			// 发送播放器错误消息
			ttsPlayer.notifyPlayerEvent(PlayerEvent.PLAYER_EVENT_DEVICE_ERROR, TTSCommonPlayer.DEVICE_ERROR_OPRATE_DEVICE_FAIL);
		}
		return bRet;
	}

	/**
	 * 播放
	 */
	@Override
	public void run() {
		CloudLog.i(logTag, "player thread start");

		// Resetting lastProgress makes the first progress event of this run always fire.
		active = true;
		lastProgress = null;

		if (!safePlay()) {
			return;
		}

		ttsPlayer.notifyPlayerEvent(PlayerEvent.PLAYER_EVENT_BEGIN); // 通知监听者播放开始

		// 合成引擎
		SynthEngine synthEngine = ttsPlayer.getSynthEngine();
		// Without an engine, run returns here after BEGIN, before the loop and the stop and END
		// steps.
		if (synthEngine == null) {
			return;
		}

		boolean bSynthComplete = false; // 是否合成完毕
		boolean isPaused = false; // 本轮是否等待过暂停
		playLoop:
		while (active) {
			// 是否有暂停状态（3为暂停）
			if (ttsPlayer.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_PAUSE) {
				// The device is paused each round that starts in the pause state; the wait below
				// then holds the thread.
				if (!safePause()) {
					return;
				}
			}

			// isPaused records whether this round waited. When it did, the device is started again
			// through safePlay before reading.
			isPaused = false;

			// 等待播放
			do {
				// 暂停状态等待
				if (ttsPlayer.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_PAUSE) {
					isPaused = true;

					if (!active) {
						CloudLog.i(logTag, "mActive changed to false, break looper");
						break playLoop;
					}
					try {
						// The pause state and active are polled every 50 ms, so a cancel during a
						// pause ends the loop within one poll.
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else 
					break;
			} while (true);

			// 暂停播放后，重头继续播放
			if (isPaused) {
				if (!safePlay()) {
					return;
				}
			}

			// 数组重置为0
			Arrays.fill(readBuffer, 0, readBuffer.length, (byte) 0);
			// 从缓冲区读取播放数据
			int nRet = synthBuffer.read(readBuffer,  readBuffer.length) ;
			// 读取到结束标志，跳出
			if (nRet == -4) {
				// -4 ends the loop without marking completion, so the stop-and-end branch runs. -3
				// retries the read.
				break;

			}
			if (nRet == -3) {
				continue;
			}
			if (nRet == -1) { // 暂无可读数据
				// When no data is ready, the engine status decides the outcome: 7 sends
				// ENGINE_ERROR and ends the loop, 6 marks completion, and any other status keeps
				// polling.
				if (synthEngine.getSynthStatus() == 7) { // 引擎错误
					CloudLog.i(logTag, "Synth has somthing to wrong! engine code: hash code:" + synthEngine.getErrorCode());
					ttsPlayer.notifyPlayerEvent(PlayerEvent.PLAYER_EVENT_ENGINE_ERROR, synthEngine.getErrorCode()); // 发送引擎错误消息
					break;

				} else if (synthEngine.getSynthStatus() == 6) {
					// 合成完毕
					CloudLog.i(logTag, "Synth complete! ");
					bSynthComplete = true;
					break;

				} else {
					// 取消缓冲
					if (buffering) {
						buffering = false;
						ttsPlayer.notifyPlayerEvent(PlayerEvent.PLAYER_EVENT_BUFFERING);
					}

					continue;
				}
			}

			// 写入数据，播放
			write(readBuffer, 0, nRet);
			
			if (!buffering)
				buffering = true;

		}

		// On completion with the PROMPT flag, run waits 150 ms and then stops. Otherwise, unless
		// the last round waited in pause, it writes four zero-filled buffers before pausing and
		// stopping. For a 1280-byte buffer that is 5120 bytes of silence.
		if (bSynthComplete) {
			// 合成完毕
			
				if (ttsPlayer.getPlayerStopFlag() == TTSCommonPlayer.PLAYER_STOP_FLAG_PROMPT) {
					CloudLog.i(logTag, "player stop flag prompt");

					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					stop(); // 释放资源
				} else {
					CloudLog.i(logTag, "player stop flag normal");
					// 未暂停重复写数据
					if (!isPaused) {
						Arrays.fill(readBuffer, 0, readBuffer.length, (byte) 0);

						for (int i = 0; i < 4; i++) {
							write(readBuffer, 0, readBuffer.length);
						}

						// 写完数据后暂停
						if (!safePause()) {
							return;
						}
					}

					stop(); // 释放资源
				}
			

		} else {
			CloudLog.i(logTag, "user stop synthesize");
			stop(); // 释放资源
		}

		// 回收合成数据
		synthBuffer.recycle();
		// The engine-error, end-marker, cancel and completion paths all end here.
		ttsPlayer.setPlayerState(TTSCommonPlayer.PLAYER_STATE_IDLE);
		
		ttsPlayer.notifyPlayerEvent(PlayerEvent.PLAYER_EVENT_END); // 通知监听者播放完毕后停止
	}

	

}
