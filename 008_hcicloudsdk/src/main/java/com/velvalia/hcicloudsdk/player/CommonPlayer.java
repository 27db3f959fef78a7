/*
 * Runs the playback loop on its own thread, pulling PCM from the owning TTSCommonPlayer's ring
 * buffer and passing it to a subclass's write. A subclass sizes the read buffer through
 * initReadBuffer and then calls init here to bind the handler and ring buffer. After that, run
 * starts the device, reads and writes in a loop, pauses and resumes as the handler's state
 * changes, and ends on ring-buffer codes, synth-thread state or cancel. Progress events fire when
 * the read position enters a new track entry. Exceptions thrown by play or pause2 become an error
 * state and a device-error event.
 */
package com.velvalia.hcicloudsdk.player;

import android.content.Context;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.util.Arrays;

/**
 * Window和Android的播放声音基类
 * 
 */
public abstract class CommonPlayer implements Runnable {

	private final String tag = getClass().getSimpleName();

	private TTSCommonPlayer ttsPlayer;
	/**
	 * The last track entry reported; run resets it so that the first entry of each session is
	 * always reported.
	 */
	private TrackEntry lastProgress;
	private RingBuffer source;
	/**
	 * Volatile because cancel writes it from another thread while run reads it.
	 */
	private volatile boolean active;
	private byte[] readBuffer;
	/**
	 * Set after every write and cleared when a read finds no data while synthesis is still
	 * running, so the buffering event fires once per gap.
	 */
	private boolean buffering = false;

	/**
	 * 初始化读取缓冲区<br>
	 * 
	 * @param readBufferLength
	 *            数据大小
	 */
	public void initReadBuffer(int readBufferLength) {
		// The length fixes the most bytes moved per loop pass and the size of each trailing
		// silence chunk.
		readBuffer = new byte[readBufferLength];
		return;
	}

	/**
	 * 停止播放循环
	 */
	public void cancel() {
		// The loop checks this at the top of each pass and while waiting in pause.
		active = false;
	}

	public void init(TTSCommonPlayer playerHandler) {
		ttsPlayer = playerHandler;
		source = ttsPlayer.getRingBuffer();
		active = true;
		CloudLog.i(tag, "init getTotleWriteSize = " + source.getTotalWritten() + " hash code:"+ source.hashCode());
	}

	protected abstract void play();

	protected abstract void pause2();

	protected abstract int write(byte[] buffer, int offset, int buffLength);

	protected abstract void stop();

	public void calaProgress() {
		// The read count includes bytes still queued in the device, so the reported text range can
		// run ahead of what is heard.
		int byteOffset = source.getTotalRead();
		TrackEntry te = TrackEntry.findTrack(source.getTracks(), byteOffset);
		if (te != null) {
			// A notification is sent only when isSameTrack says the entry differs from the one
			// last reported.
			if (!te.isSameTrack(lastProgress)) {
				lastProgress = te;
				ttsPlayer.notifyProgress(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_PROGRESS,
						te.getTextStart(), te.getTextEnd());
			}
		}
	}

	/**
	 * 选择音频输出通道
	 * 
	 * @param flag
	 */
	public void setRouteFlag(int flag) {

	}

	/**
	 * 用于支持Audio Focus机制。
	 * 
	 * @param context
	 */
	public void setContext(Context context) {

	}

	/**
	 * Android独有属性，该属性用于确定音频数据的目的地。
	 * 
	 * @param mode
	 *            如AudioManager.STREAM_MUSIC等
	 */
	public void setStreamType(int mode) {

	}

	/**
	 * On failure the device is stopped and the error reported, and false makes run return without
	 * setComplete or an END event.
	 */
	private boolean playSafely() {
		boolean ret = true;
		try {
			play();
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;

			stop();
			ttsPlayer.setPlayerState(TTSCommonPlayer.PLAYER_STATE_ERROR);
			ttsPlayer.notifyError(
					TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_DEVICE_ERROR,
					TTSCommonPlayer.DEVICE_ERROR_OPRATE_DEVICE_FAIL);
		}
		return ret;
	}

	private boolean pauseSafely() {
		boolean ret = true;
		try {
			pause2();
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;

			stop();
			ttsPlayer.setPlayerState(TTSCommonPlayer.PLAYER_STATE_ERROR);
			ttsPlayer.notifyError(
					TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_DEVICE_ERROR,
					TTSCommonPlayer.DEVICE_ERROR_OPRATE_DEVICE_FAIL);
		}
		return ret;
	}

	@Override
	public void run() {
		CloudLog.i(tag, "player thread start");

		// Set again here, so a cancel that comes before run starts has no effect.
		active = true;
		lastProgress = null;

		// 开始播放
		if (playSafely() == false) {
			return; // 播放异常时停止运行
		}

		ttsPlayer.notifyEvent(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_BEGIN);

		boolean pausePlayerFlag = false;
		boolean processSuccess = false;
		SynthThread synthThread = ttsPlayer.getSynthThread();
		if (synthThread == null) { // 合成线程为空时，停止播放器线程
			return;
		}

		playerLoop: for (; active;) {
			// pause2 is called once when a pause is seen; the loop below then waits.
			if (ttsPlayer.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_PAUSE) { // 判断状态为暂停时暂停播放
				if (pauseSafely() == false) { // 暂停发生异常时退出
					return;
				}
			}

			pausePlayerFlag = false;
			// 暂停期间等待恢复
			while (ttsPlayer.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_PAUSE) {
				pausePlayerFlag = true;
				if (active == false) {
					CloudLog.i(tag, "mActive changed to false, break looper");
					break playerLoop;
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Resuming restarts the device through play, which on Android asks for audio focus
			// again.
			if (pausePlayerFlag) {
				if (playSafely() == false) {
					return;
				}
			}
			// ring buffer中拿数据
			Arrays.fill(readBuffer, 0, readBuffer.length, (byte) 0);
			int size = source.read(readBuffer, readBuffer.length);
			// -4 ends the loop without success, -3 skips this pass, and -1 means no data, in which
			// case the synth thread's state decides what happens. Any other value is taken as a
			// byte count.
			switch (size) {
			case -4:
				break playerLoop;
			case -3: // 不写入数据，继续读取
				break;
			case -1:
				// State 7 ends with an engine error carrying the synth's error code; state 6 ends
				// successfully. Other states keep polling.
				if (synthThread.getState() == 7) {
					CloudLog.i(tag, "Synth has somthing to wrong! engine code: hash code:"+synthThread.getErrorCode());
					ttsPlayer.notifyError(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_ENGINE_ERROR, synthThread.getErrorCode());
					break playerLoop;
				} else if (synthThread.getState() == 6) {
					CloudLog.i(tag, "Synth complete! ");
					processSuccess = true;
					break playerLoop;
				}
				
				if (buffering) {
					buffering = false;
					ttsPlayer.notifyEvent(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_BUFFERING);
				}
				break;
			default:
				write(readBuffer, 0, size);
				buffering = true;
				break;
			}
		}

		// On success with the prompt flag, the loop waits 150 ms and then stops. Otherwise, unless
		// the last pass was paused, four silent buffers are written and the device paused before
		// stop. With the desktop 16 kHz 16-bit half-second buffer, that is 4 × 16000 bytes, or two
		// seconds of silence.
		if (processSuccess) { // 合成完成时，写入一段数据
			if (ttsPlayer.getPlayerStopFlag() == TTSCommonPlayer.PLAYER_STOP_FLAG_PROMPT) {
				CloudLog.i(tag, "player stop flag prompt");

				// 等待数据播放完成
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				stop();
			} else {
				CloudLog.i(tag, "player stop flag normal");
				if (!pausePlayerFlag) {
					Arrays.fill(readBuffer, 0, readBuffer.length, (byte) 0);
					for (int i = 0; i < 4; ++i) {
						write(readBuffer, 0, readBuffer.length);
					}

					if (pauseSafely() == false) {
						return;
					}

				}

				stop();
			}
		} else {
			CloudLog.i(tag, "user stop synthesize");
			stop();
		}
		// 发送播放结束信息
		source.setComplete();
		ttsPlayer.setPlayerState(TTSCommonPlayer.PLAYER_STATE_IDLE);
		ttsPlayer.notifyEvent(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_END);
	}
}
