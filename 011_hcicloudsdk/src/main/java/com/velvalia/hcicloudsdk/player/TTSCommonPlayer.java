/*
 * Controls a text-to-speech session from the app's side. init starts the engine; play builds a
 * SynthStream and SynthTask for the text, initialises the CommonPlayer and starts a player thread;
 * pause, resume and stop change the state field that the playback loop polls. State goes from
 * NOT_INIT to IDLE on init, from IDLE to PLAYING on play, and between PLAYING and PAUSE on pause
 * and resume. The loop sets it back to IDLE when it ends, and device or release failures set
 * ERROR. init, release, play, pause, resume, canStop and stop are synchronized, and all but init
 * and canStop throw IllegalStateException in the wrong state.
 */
package com.velvalia.hcicloudsdk.player;

import android.content.Context;
import android.media.AudioManager;

import com.velvalia.hcicloudsdk.api.tts.HciCloudTts;
import com.velvalia.hcicloudsdk.common.HciErrorCode;
import com.velvalia.hcicloudsdk.common.tts.TtsConfig;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

/**
 * 合成播放器控制类.
 */
public abstract class TTSCommonPlayer {

	/** 用户输入init初始化参数. */
	private String initConfig;

	/**
	 * The device-side player, whose run loop reads this object's state, stream and task.
	 */
	private CommonPlayer commonPlayer = null;

	private Context context = null;
	/**
	 * Both are rebuilt on each play and cleared by stop, so getStream and getTask return null
	 * before the first play and after stop.
	 */
	private SynthStream stream = null;
	private SynthTask task = null;

	private PlayerThread playerThread;
	private final String tag;

	public static final int PLAYER_FLAG_SPEAKER = 0;
	public static final int PLAYER_FLAG_BLUETOOTH_HEADSET = 1;

	/**
	 * Used here for the Bluetooth SCO decision in play; the device player keeps its own copy, set
	 * through setRouteFlag.
	 */
	private int routeFlag = PLAYER_FLAG_SPEAKER;

	public static final int PLAYER_STATE_NOT_INIT = 0;

	public static final int PLAYER_STATE_IDLE = 1;

	public static final int PLAYER_STATE_PLAYING = 2;

	public static final int PLAYER_STATE_PAUSE = 3;

	public static final int PLAYER_STATE_ERROR = 4;

	/**
	 * Written by the player thread through setState as well as by the synchronized methods here.
	 */
	private int state;

	/**
	 * With PLAYER_STOP_FLAG_PROMPT, the playback loop stops after a short wait at the end instead
	 * of padding with silence.
	 */
	private int stopFlag = PLAYER_STOP_FLAG_NORMAL;
	public static final int PLAYER_STOP_FLAG_NORMAL = 0;
	public static final int PLAYER_STOP_FLAG_PROMPT = 1;

	/** 音频设备异常情况：初始化audioTrack失败 */
	public static final int DEVICE_ERROR_START_DEVICE_FAIL = 0;
	/** 音频设备异常情况：播放中断失败 */
	public static final int DEVICE_ERROR_OPRATE_DEVICE_FAIL = 1;

	/**
	 * 构造播放器.
	 */
	public TTSCommonPlayer(final CommonPlayer player) {
		tag = this.getClass().getSimpleName();
		this.commonPlayer = player;
		this.state = PLAYER_STATE_NOT_INIT;
	}

	/**
	 * 获取播放器状态.
	 * 
	 * @return 播放器状态
	 */
	public int getPlayerState() {
		return this.state;
	}

	/**
	 * 获取播放器是否以提示音结束的标志.
	 * 
	 * @return 提示音结束标志
	 * @see TTSCommonPlayer#PLAYER_STOP_FLAG_NORMAL
	 * @see TTSCommonPlayer#PLAYER_STOP_FLAG_PROMPT
	 */
	public int getPlayerStopFlag() {
		return this.stopFlag;
	}

	/**
	 * 设置上下文.
	 * 
	 * @param aContext
	 *            上下文
	 */
	public void setContext(final Context aContext) {
		this.context = aContext;
	}

	/**
	 * 设置播放器stop提示音标志.
	 * 
	 * @param aStopFlag
	 *            提示音标志
	 */
	public void setPlayerStopFlag(final int aStopFlag) {
		this.stopFlag = aStopFlag;
	}

	/**
	 * 设置是否是耳机模式
	 * 
	 * @param aRouteFlag
	 *            路由标志
	 * @see TTSCommonPlayer#PLAYER_FLAG_SPEAKER
	 * @see TTSCommonPlayer#PLAYER_FLAG_BLUETOOTH_HEADSET
	 */
	public void setPlayerRouteFlag(final int aRouteFlag) {
		// Only the two route constants are accepted. The device player is told first, and the new
		// route applies to the next track build and the next play().
		if (aRouteFlag != PLAYER_FLAG_BLUETOOTH_HEADSET
				&& aRouteFlag != PLAYER_FLAG_SPEAKER) {
			throw new IllegalArgumentException("error route flag:"
					+ aRouteFlag);
		}

		commonPlayer.setRouteFlag(aRouteFlag);
		routeFlag = aRouteFlag;
		CloudLog.d(tag, "set player flag: " + aRouteFlag);
	}

	/**
	 * 获取播放的音频类型.
	 * 
	 * @return 音频类型
	 */
	public String getAudioFormat() {
		// Parsed from the current task's session config on each call. The device player's init
		// reads it, which is why play creates the task before initialising the device player.
		if (null == task) {
			return null;
		}
		TtsConfig config = new TtsConfig();
		config.parseStringConfig(task.getConfig());
		return config.getParam("audioFormat");

	}

	/**
	 * 初始化播放器.
	 * 
	 * @param config
	 *            初始化参数
	 * @param listener
	 *            播放器状态监听器
	 */
	public synchronized void init(final String config,
			final TTSPlayerListener listener) {

		this.initConfig = config;
		// 设置监听器
		this.listener = listener;

		// The listener is already stored, so a failure here can be reported. An engine that is
		// already initialised counts as success.
		int code = HciCloudTts.hciTtsInit(initConfig);

		CloudLog.d(tag, "player init " + code);
		if (code != HciErrorCode.HCI_ERR_NONE
				&& code != HciErrorCode.HCI_ERR_TTS_ALREADY_INIT) {
			state = PLAYER_STATE_NOT_INIT;
			notifyError(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_ENGINE_ERROR,
					code);
			return;
		}
		state = PLAYER_STATE_IDLE;

	}

	/**
	 * 释放播放器资源.
	 */
	public synchronized void release() {
		if (PLAYER_STATE_NOT_INIT == getPlayerState()) {
			throw new IllegalStateException("播放器还没有初始化！");
		}

		// An active session is stopped first, which also joins the player thread before the engine
		// is released.
		if (canStop()) {
			stop();
		}

		int retValue = HciCloudTts.hciTtsRelease();
		// Release is retried up to ten more times, 200 ms apart, while a session is still active.
		// That is about two seconds at most before the error is reported and the state becomes
		// ERROR.
		int count = 0;
		// 返回18时等待会话结束后重试
		while (retValue == HciErrorCode.HCI_ERR_ACTIVE_SESSION_EXIST
				&& count < 10) {
			CloudLog.i(tag, "TTSPlayer waitting for session stop ...");
			count++;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			retValue = HciCloudTts.hciTtsRelease();
		}
		if (retValue == HciErrorCode.HCI_ERR_NONE) {
			this.state = PLAYER_STATE_NOT_INIT;
		} else {
			this.state = PLAYER_STATE_ERROR;
			notifyError(
					TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_ENGINE_ERROR,
					retValue);
		}
	}

	/**
	 * 播放文本.
	 * 
	 * @param text
	 *            播放文本内容
	 * @param sessionConfig
	 *            会话参数
	 */
	public synchronized void play(final String text, final String sessionConfig) {
		CloudLog.i(tag, "user start play");

		if (PLAYER_STATE_NOT_INIT == getPlayerState()) {
			throw new IllegalStateException("播放器还没有初始化！");
		}
		if (PLAYER_STATE_PAUSE == getPlayerState()) {
			throw new IllegalStateException("播放器处于暂停状态");
		}
		// Only IDLE is accepted, so in the ERROR state play is rejected with this message until a
		// successful init sets IDLE again.
		if (PLAYER_STATE_IDLE != getPlayerState()) {
			throw new IllegalStateException("播放器已经开始播放了！");
		}
		// 由context来控制是否开启蓝牙耳机的功能

		if (null != context) {
			AudioManager am = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			// Bluetooth SCO is started for the headset route and switched off otherwise. Without a
			// context, the route only changes which audio stream the device player uses.
			if (PLAYER_FLAG_BLUETOOTH_HEADSET == routeFlag) {
				am.startBluetoothSco();
				CloudLog.i(tag, "start bluetooth headset");
			} else {
				// 如果正在使用蓝牙通话模式，关闭它
				if (am.isBluetoothScoOn()) {
					am.stopBluetoothSco();
				}
			}
		} else {
			CloudLog.w(tag, "context is null");
		}
		// 创建数据结构
		this.stream = new SynthStream();
		this.stream.setBufferSize(1024 * 512);
		this.stream.start();
		// 启动合成
		this.task = new SynthTask();
		this.task.setStream(this.stream);
		this.task.setConfig(sessionConfig);
		this.task.setText(text);
		this.task.start();

		// 初始化发声器
		this.commonPlayer.init(this);
		// 启动合成播放线程
		this.playerThread = new PlayerThread(this);
		// State becomes PLAYING before the thread starts, so the loop's first pause check sees it,
		// and pause or stop called after play returns are accepted.
		this.state = PLAYER_STATE_PLAYING;
		this.playerThread.start();
	}

	/**
	 * 暂停播放.
	 */
	public synchronized void pause() {
		CloudLog.i(tag, "user pause");

		if (PLAYER_STATE_NOT_INIT == getPlayerState()) {
			throw new IllegalStateException("播放器还没有初始化！");
		}
		if (PLAYER_STATE_PLAYING != getPlayerState()) {
			throw new IllegalStateException("播放器没有播放！");
		}
		// Only the state changes here; the playback loop sees it before its next chunk and pauses
		// the device itself.
		this.state = PLAYER_STATE_PAUSE;
		notifyEvent(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_PAUSE);
	}

	/**
	 * 继续播放.
	 * 
	 */
	public synchronized void resume() {
		CloudLog.i(tag, "user resume");

		if (PLAYER_STATE_NOT_INIT == getPlayerState()) {
			throw new IllegalStateException("播放器还没有初始化！");
		}
		if (PLAYER_STATE_PAUSE != getPlayerState()) {
			throw new IllegalStateException("播放器没有暂停！");
		}
		// The loop, sleeping in its pause check, sees PLAYING and restarts the device itself.
		this.state = PLAYER_STATE_PLAYING;
		notifyEvent(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_RESUME);
	}

	public synchronized boolean canStop() {
		return this.state == PLAYER_STATE_PAUSE
				|| this.state == PLAYER_STATE_PLAYING;
	}

	/**
	 * 停止播放.
	 */
	public synchronized void stop() {
		CloudLog.i(tag, "user stop play");

		if (PLAYER_STATE_NOT_INIT == getPlayerState()) {
			throw new IllegalStateException("播放器还没有初始化！");
		}
		if (!canStop()) {
			throw new IllegalStateException("播放器没有播放！");
		}
		// The stream, the loop's active flag and the task are all shut down before the join, so
		// the loop ends at its next check. The thread itself then stops the device, sets IDLE and
		// sends END.
		if (null != stream) {
			stream.close();
		}

		if (null != commonPlayer) {
			commonPlayer.cancel();
		}

		if (null != task) {
			task.cancel();
		}
		try {
			this.playerThread.join();
			this.playerThread = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.stream = null;
		this.task = null;
	}

	// -----------------------------------以下供扩展类使用---------------------------------------

	/**
	 * 获取播放流.
	 * 
	 * @return 播放流
	 */
	protected final SynthStream getStream() {
		return this.stream;
	}

	/**
	 * 获取播放任务.
	 * 
	 * @return 播放任务
	 */
	protected final SynthTask getTask() {
		return this.task;
	}

	/**
	 * 获取发声器.
	 * 
	 * @return 发声器
	 */
	protected final CommonPlayer getCommonPlayer() {
		return this.commonPlayer;
	}

	/**
	 * 设置播放器状态.
	 * 
	 * @param aState
	 *            播放器状态
	 */
	protected final void setState(final int aState) {
		// Not synchronized, so the player thread can set IDLE or ERROR while stop() holds the lock
		// and waits in join.
		this.state = aState;
	}

	/**
	 * 通知播放器事件.
	 * 
	 * @param event
	 *            播放器事件
	 */
	protected final void notifyEvent(final PlayerEvent event) {
		// Callbacks run on the calling thread, which for BEGIN, progress, buffering and END is the
		// player thread.
		if (null == this.listener) {
			return;
		}
		this.listener.onPlayerEventStateChange(event);
	}

	/**
	 * 通知播放器进度.
	 * 
	 * @param event
	 *            播放器事件
	 * @param current
	 *            当前进度
	 * @param totle
	 *            总进度
	 */
	protected final void notifyProgress(final PlayerEvent event,
			final int current, final int totle) {
		if (null == this.listener) {
			return;
		}
		this.listener.onPlayerEventProgressChange(event, current, totle);
	}

	/**
	 * 通知播放器错误.
	 * 
	 * @param event
	 *            播放器事件
	 * @param code
	 *            错误码
	 */
	protected final void notifyError(final PlayerEvent event, final int code) {
		if (null == this.listener) {
			return;
		}
		this.listener.onPlayerEventPlayerError(event, code);
	}

	/** 播放器状态变化监听器. */
	private TTSPlayerListener listener;

	/**
	 * 播放器事件说明.
	 */
	public enum PlayerEvent {
		/** 播放开始. */
		PLAYER_EVENT_BEGIN,
		/** 播放暂停. */
		PLAYER_EVENT_PAUSE,
		/** 播放继续. */
		PLAYER_EVENT_RESUME,
		/** 播放进度. */
		PLAYER_EVENT_PROGRESS,
		/** 播放缓冲. */
		PLAYER_EVENT_BUFFERING,
		/** 播放结束. */
		PLAYER_EVENT_END,
		/** 引擎错误. */
		PLAYER_EVENT_ENGINE_ERROR,
		/** 音频设备错误. */
		PLAYER_EVENT_DEVICE_ERROR
	}

}
