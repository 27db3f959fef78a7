/*
 * Public TTS player front end built on HciCloudTts. init and release manage the engine. Each play
 * builds a new RingBuffer, SynthThread and PlayThread, hands itself to the CommonPlayer given at
 * construction, and starts the PlayThread. playerState guards the call order: play needs IDLE,
 * pause needs PLAYING, resume needs PAUSE, and stop needs one of those two. play, pause, resume,
 * stop and release throw IllegalStateException before init. Listener callbacks go through
 * notifyEvent, notifyProgress and notifyError.
 */
package com.velvalia.hcicloudsdk.player;

import android.content.Context;
import android.media.AudioManager;

import com.velvalia.hcicloudsdk.api.tts.HciCloudTts;
import com.velvalia.hcicloudsdk.common.HciErrorCode;
import com.velvalia.hcicloudsdk.common.tts.TtsConfig;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

/*
 * TTS播放器通用类
 */
public abstract class TTSCommonPlayer {
	private final String tag = this.getClass().getSimpleName();

	/**
	 * 播放器状态，未初始化
	 */
	public static final int PLAYER_STATE_NOT_INIT = 0;
	/**
	 * 播放器状态，空闲
	 */
	public static final int PLAYER_STATE_IDLE = 1;
	/**
	 * 播放器状态，播放中
	 */
	public static final int PLAYER_STATE_PLAYING = 2;
	/**
	 * 播放器状态，暂停中
	 */
	public static final int PLAYER_STATE_PAUSE = 3;
	/**
	 * 播放器状态，错误状态
	 */
	public static final int PLAYER_STATE_ERROR = 4;

	/*
	 * 播放器错误类型
	 */
	/**
	 * 错误：启动设备失败
	 */
	public static final int DEVICE_ERROR_START_DEVICE_FAIL = 0;
	/**
	 * 错误：操作设备失败
	 */
	public static final int DEVICE_ERROR_OPRATE_DEVICE_FAIL = 1;

	/**
	 * 播放器播放目标标记：扬声器
	 */
	public static final int PLAYER_FLAG_SPEAKER = 0;
	/**
	 * 播放器播放目标标记：蓝牙耳机
	 */
	public static final int PLAYER_FLAG_BLUETOOTH_HEADSET = 1;

	/**
	 * 播放器播放事件
	 */
	public enum PlayerEvent {
		/**
		 * 播放器事件：播放开始
		 */
		PLAYER_EVENT_BEGIN,
		/**
		 * 播放器事件：播放暂停
		 */
		PLAYER_EVENT_PAUSE,
		/**
		 * 播放器事件：播放恢复
		 */
		PLAYER_EVENT_RESUME,
		/**
		 * 播放器事件：播放进度变化
		 */
		PLAYER_EVENT_PROGRESS,
		/**
		 * 播放器事件：缓冲中
		 */
		PLAYER_EVENT_BUFFERING,
		/**
		 * 播放器事件：播放结束
		 */
		PLAYER_EVENT_END,
		/**
		 * 播放器事件：播放器组件错误
		 */
		PLAYER_EVENT_ENGINE_ERROR,
		/**
		 * 播放器事件：播放设备错误
		 */
		PLAYER_EVENT_DEVICE_ERROR
	}

	// 播放器状态
	private int playerState;

	// 播放器结束标示
	private int playerStopFlag = PLAYER_STOP_FLAG_NORMAL;
	/**
	 * Stop flag values; this class only stores the flag and returns it.
	 */
	public static final int PLAYER_STOP_FLAG_NORMAL = 0;
	public static final int PLAYER_STOP_FLAG_PROMPT = 1;

	/**
	 * buffer and synthThread are replaced by each play and cleared by stop; package classes reach
	 * them through the protected getters.
	 */
	private RingBuffer buffer = null;
	private SynthThread synthThread = null;

	private CommonPlayer commonPlayer = null;
	// 通道标识
	private int routeFlag = PLAYER_FLAG_SPEAKER;

	/**
	 * Rebuilt by each play and set to null after a successful join in stop.
	 */
	private PlayThread playThread;

	private TTSPlayerListener listener;

	/**
	 * Kept from init, which initializes the engine with it.
	 */
	private String config = null;

	/**
	 * commonPlayer must not be null, because setContext, setPlayerRouteFlag and play dereference
	 * it; the player starts in NOT_INIT.
	 */
	public TTSCommonPlayer(CommonPlayer commonPlayer) {
		this.commonPlayer = commonPlayer;
		playerState = PLAYER_STATE_NOT_INIT;
	}

	/**
	 * @return 返回播放器状态
	 */
	public int getPlayerState() {
		return playerState;
	}

	/**
	 * @return 获取播放器结束标志位
	 */
	public int getPlayerStopFlag() {
		return playerStopFlag;
	}

	private Context context = null;

	/**
	 * play uses the context to get the AudioManager for Bluetooth SCO routing; without a context,
	 * routing is skipped with a warning.
	 */
	public void setContext(Context context) {
		this.context = context;
		commonPlayer.setContext(context);
	}

	/**
	 * 设置播放器结束标志位
	 * 
	 * @param playerStopFlag
	 *            结束标志位
	 */
	public void setPlayerStopFlag(int playerStopFlag) {
		this.playerStopFlag = playerStopFlag;
	}

	/**
	 * 设置播放通道，扬声器或是蓝牙耳机
	 * 
	 * @param flag
	 * @see #PLAYER_FLAG_SPEAKER PLAYER_FLAG_BLUETOOTH_HEADSET
	 */
	public void setPlayerRouteFlag(int flag) {
		// Only 0 and 1 are accepted; any other flag throws before commonPlayer or routeFlag
		// change.
		if (flag != PLAYER_FLAG_BLUETOOTH_HEADSET
				&& flag != PLAYER_FLAG_SPEAKER) {
			throw new IllegalArgumentException("error route flag:" + flag);
		}

		commonPlayer.setRouteFlag(flag);
		routeFlag = flag;
		CloudLog.d(tag, "set player flag: " + flag);
	}

	/**
	 * 获取播放器初始化时设置的播放格式
	 * 
	 * @return TTS播放器初始化时设置的播放格式
	 */
	public String getAudioFormat() {
		// Returns null before the first play and after stop, which clears synthThread; otherwise
		// it parses the config string of the latest play.
		if (null == synthThread) {
			return null;
		}

		TtsConfig config = new TtsConfig();
		config.parseStringConfig(synthThread.getParam());
		return config.getParam("audioFormat");
	}

	/**
	 * TTS播放器初始化
	 * 
	 * @param config
	 *            TTS播放器初始化时设置
	 * @param listener
	 *            TTS播放器回调
	 * @see TTSPlayerListener
	 */
	public synchronized void init(String config, TTSPlayerListener listener) {
		// Engine init. An already-initialized engine counts as success, so init can be repeated;
		// any other code leaves NOT_INIT and sends ENGINE_ERROR with that code to the listener.
		this.config = config;
		this.listener = listener;

		int ret = HciCloudTts.hciTtsInit(this.config);
		CloudLog.d(tag, "player init " + ret);
		if (ret == 0 || ret == HciErrorCode.HCI_ERR_TTS_ALREADY_INIT) {
			playerState = PLAYER_STATE_IDLE;
		} else {
			playerState = PLAYER_STATE_NOT_INIT;
			notifyError(PlayerEvent.PLAYER_EVENT_ENGINE_ERROR, ret);
		}
	}

	/**
	 * Throws before init, stops any playing or paused session, then releases the engine. While a
	 * session is still active it retries up to 10 times at 200 ms, so it waits at most about 2
	 * seconds. Success sets NOT_INIT; any other final code sets ERROR and notifies the listener.
	 */
	public synchronized void release() {
		if (getPlayerState() == PLAYER_STATE_NOT_INIT) {
			throw new IllegalStateException("\u64ad\u653e\u5668\u8fd8\u6ca1\u6709\u521d\u59cb\u5316\uff01");
		}

		if (canStop()) {
			stop();
		}

		int ret = HciCloudTts.hciTtsRelease();
		int retries = 0;
		// 会话尚未结束时等待后重试释放
		while (ret == HciErrorCode.HCI_ERR_ACTIVE_SESSION_EXIST && retries < 10) {
			CloudLog.i(tag, "TTSPlayer waitting for session stop ...");
			retries++;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ret = HciCloudTts.hciTtsRelease();
		}

		if (ret == 0) {
			playerState = PLAYER_STATE_NOT_INIT;
		} else {
			playerState = PLAYER_STATE_ERROR;
			notifyError(PlayerEvent.PLAYER_EVENT_ENGINE_ERROR, ret);
		}
	}

	/**
	 * 开始播放
	 * 
	 * @param text
	 *            需要播放的文本
	 * @param ttsConfig
	 *            TTS合成配置
	 * @throws IllegalStateException
	 *             <li>1，播放器未初始化</li>
	 *             <li>2，播放器已经处于播放或者暂停中</li>
	 */
	public synchronized void play(String text, String ttsConfig) {
		CloudLog.i(tag, "user start play");
		// The checks run in order: not initialized, paused, then any other non-IDLE state such as
		// PLAYING or ERROR; each throws with its own message.
		if (getPlayerState() == PLAYER_STATE_NOT_INIT) {
			throw new IllegalStateException("\u64ad\u653e\u5668\u8fd8\u6ca1\u6709\u521d\u59cb\u5316\uff01");
		}

		if (getPlayerState() == PLAYER_STATE_PAUSE) {
			throw new IllegalStateException("\u64ad\u653e\u5668\u5904\u4e8e\u6682\u505c\u72b6\u6001");
		}

		if (getPlayerState() != PLAYER_STATE_IDLE) {
			throw new IllegalStateException("\u64ad\u653e\u5668\u5df2\u7ecf\u5f00\u59cb\u64ad\u653e\u4e86\uff01");
		}

		// 设置播放通道
		if (context != null) {
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			// 如果是蓝牙耳机则打开蓝牙SCO
			if (routeFlag == PLAYER_FLAG_BLUETOOTH_HEADSET) {
				// The Bluetooth route starts SCO; the speaker route stops SCO only if it is
				// currently on.
				audioManager.startBluetoothSco();
				CloudLog.i(tag, "start bluetooth headset");
			} else {
				if (audioManager.isBluetoothScoOn()) {
					audioManager.stopBluetoothSco();
				}
			}
		} else {
			CloudLog.w(tag, "context is null");
		}

		// A fresh 512 KiB buffer per call. reset sets open to 1; without it read and write
		// both return -4.
		buffer = new RingBuffer();
		buffer.init(524288);

		buffer.reset();

		// 创建合成线程
		synthThread = new SynthThread();
		synthThread.setRingBuffer(buffer);
		synthThread.setParam(ttsConfig);
		synthThread.setText(text);
		synthThread.markStarted();

		// 设置播放类
		commonPlayer.setStreamType(-1);
		// This overload passes -1 as the stream type where the three-argument play passes the
		// caller's value. CommonPlayer gets this player before PlayThread starts, since PlayThread
		// runs it right away.
		commonPlayer.init(this);

		// 创建播放线程
		playThread = new PlayThread(this);
		// PlayThread reads synthThread and commonPlayer through the getters, so both must be set
		// before start, and the state too, so the state the thread sets when it ends is kept.
		playerState = PLAYER_STATE_PLAYING;
		playThread.start();
	}

	/**
	 * 开始播放
	 * 
	 * @param text
	 *            需要播放的文本
	 * @param ttsConfig
	 *            TTS合成配置
	 * @param streamType
	 *            播放类型
	 * @throws IllegalStateException
	 *             <li>1，播放器未初始化</li>
	 *             <li>2，播放器已经处于播放或者暂停中</li>
	 */
	public synchronized void play(String text, String ttsConfig, int streamType) {
		// Same sequence as the two-argument play, except that streamType reaches
		// CommonPlayer.setStreamType.
		CloudLog.i(tag, "user start play");
		if (getPlayerState() == PLAYER_STATE_NOT_INIT) {
			throw new IllegalStateException("\u64ad\u653e\u5668\u8fd8\u6ca1\u6709\u521d\u59cb\u5316\uff01");
		}

		if (getPlayerState() == PLAYER_STATE_PAUSE) {
			throw new IllegalStateException("\u64ad\u653e\u5668\u5904\u4e8e\u6682\u505c\u72b6\u6001");
		}

		if (getPlayerState() != PLAYER_STATE_IDLE) {
			throw new IllegalStateException("\u64ad\u653e\u5668\u5df2\u7ecf\u5f00\u59cb\u64ad\u653e\u4e86\uff01");
		}

		// 设置播放通道
		if (context != null) {
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			// 如果是蓝牙耳机则打开蓝牙SCO
			if (routeFlag == PLAYER_FLAG_BLUETOOTH_HEADSET) {
				audioManager.startBluetoothSco();
				CloudLog.i(tag, "start bluetooth headset");
			} else {
				if (audioManager.isBluetoothScoOn()) {
					audioManager.stopBluetoothSco();
				}
			}
		} else {
			CloudLog.w(tag, "context is null");
		}

		buffer = new RingBuffer();
		buffer.init(524288);

		buffer.reset();

		// 创建合成线程
		synthThread = new SynthThread();
		synthThread.setRingBuffer(buffer);
		synthThread.setParam(ttsConfig);
		synthThread.setText(text);
		synthThread.markStarted();

		// 设置播放类
		commonPlayer.setStreamType(streamType);
		commonPlayer.init(this);

		// 创建播放线程
		playThread = new PlayThread(this);
		playerState = PLAYER_STATE_PLAYING;
		playThread.start();
	}

	/**
	 * 暂停播放，{@link #resume()}方法可恢复播放
	 * 
	 * @throws IllegalStateException
	 *             <li>1，播放器未初始化</li>
	 *             <li>2，播放器没有播放</li>
	 */
	public synchronized void pause() {
		// Only moves PLAYING to PAUSE and fires PAUSE; this method does not touch the threads or
		// the buffer.
		CloudLog.i(tag, "user pause");
		if (getPlayerState() == PLAYER_STATE_NOT_INIT) {
			throw new IllegalStateException("\u64ad\u653e\u5668\u8fd8\u6ca1\u6709\u521d\u59cb\u5316\uff01");
		}

		if (getPlayerState() != PLAYER_STATE_PLAYING) {
			throw new IllegalStateException("\u64ad\u653e\u5668\u6ca1\u6709\u64ad\u653e\uff01");
		}

		playerState = PLAYER_STATE_PAUSE;

		notifyEvent(PlayerEvent.PLAYER_EVENT_PAUSE);
	}

	/**
	 * 恢复播放
	 * 
	 * @throws IllegalStateException
	 *             <li>1，播放器未初始化</li>
	 *             <li>2，播放器没有暂停不能恢复</li>
	 */
	public synchronized void resume() {
		// Only moves PAUSE back to PLAYING and fires RESUME.
		CloudLog.i(tag, "user resume");
		if (getPlayerState() == PLAYER_STATE_NOT_INIT) {
			throw new IllegalStateException("\u64ad\u653e\u5668\u8fd8\u6ca1\u6709\u521d\u59cb\u5316\uff01");
		}

		if (getPlayerState() != PLAYER_STATE_PAUSE) {
			throw new IllegalStateException("\u64ad\u653e\u5668\u6ca1\u6709\u6682\u505c\uff01");
		}

		playerState = PLAYER_STATE_PLAYING;

		notifyEvent(PlayerEvent.PLAYER_EVENT_RESUME);
	}

	/**
	 * @return 播放器是否处于可以停止的状态
	 */
	public synchronized boolean canStop() {
		// True only for PLAYING or PAUSE; stop and release both rely on it.
		if (playerState == PLAYER_STATE_PAUSE
				|| playerState == PLAYER_STATE_PLAYING) {
			return true;
		}

		return false;
	}

	/**
	 * 停止播放
	 * 
	 * @throws IllegalStateException
	 *             <li>1，播放器未初始化</li>
	 *             <li>2，播放器没有播放</li>
	 */
	public synchronized void stop() {
		// Tears down in order. setComplete comes first so that a synthesis thread blocked in
		// RingBuffer.write returns -4 and later reads return -4. Then the player and synthesis are
		// cancelled, and PlayThread is joined. The player lock is held during the join, and
		// playerState is left as it was.
		CloudLog.i(tag, "user stop play");
		if (getPlayerState() == PLAYER_STATE_NOT_INIT) {
			throw new IllegalStateException("\u64ad\u653e\u5668\u8fd8\u6ca1\u6709\u521d\u59cb\u5316\uff01");
		}

		if (!canStop()) {
			throw new IllegalStateException("\u64ad\u653e\u5668\u6ca1\u6709\u64ad\u653e\uff01");
		}

		if (buffer != null) {
			buffer.setComplete();
		}

		if (commonPlayer != null) {
			commonPlayer.cancel();
		}

		if (synthThread != null) {
			synthThread.cancel();
		}

		try {
			// PlayThread.run ends by cancelling synthesis after its join on the playback thread.
			playThread.join();
			playThread = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Cleared so that getAudioFormat returns null and the next play builds new ones.
		buffer = null;
		synthThread = null;
	}

	protected final RingBuffer getRingBuffer() {
		return buffer;
	}

	protected final SynthThread getSynthThread() {
		return synthThread;
	}

	protected final CommonPlayer getCommonPlayer() {
		return commonPlayer;
	}

	/**
	 * Unsynchronized, unlike the public state methods.
	 */
	protected final void setPlayerState(int playerState) {
		this.playerState = playerState;
	}

	/**
	 * All three notify helpers drop the event when no listener was given to init.
	 */
	protected final void notifyEvent(PlayerEvent event) {
		if (listener != null) {
			listener.onPlayerEventStateChange(event);
		}
	}

	protected final void notifyProgress(PlayerEvent event, int textStart,
			int textEnd) {
		if (listener != null) {
			listener.onPlayerEventProgressChange(event, textStart, textEnd);
		}
	}

	protected final void notifyError(PlayerEvent event, int errorType) {
		if (listener != null) {
			listener.onPlayerEventPlayerError(event, errorType);
		}
	}

}
