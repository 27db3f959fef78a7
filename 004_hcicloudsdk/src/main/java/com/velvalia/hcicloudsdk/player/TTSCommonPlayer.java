/*
 * Drives text-to-speech playback as a state machine over the TTS engine, a Synthesizer and a
 * device-specific CommonPlayer. init starts the engine and moves the state from NOT_INIT to IDLE.
 * play builds a fresh PlayerAudioBuffer and Synthesizer for each utterance, binds the CommonPlayer
 * to them and starts a PlayerThread. pause and resume only change the state, which
 * CommonPlayer.run checks. stop deactivates the buffer, cancels both sides and joins the thread.
 * Events reach the optional listener through the notify methods, which the playback loop also
 * calls.
 */
package com.velvalia.hcicloudsdk.player;

import android.content.Context;
import android.media.AudioManager;

import com.velvalia.hcicloudsdk.api.tts.HciCloudTts;
import com.velvalia.hcicloudsdk.common.HciErrorCode;
import com.velvalia.hcicloudsdk.common.tts.TtsConfig;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

/**
 * 所有TTS Player的基类，用于ANDROID， JAVA SE 通过JDK调用播放功能，进行语音合成和播放
 */
public abstract class TTSCommonPlayer {
	
	private final String logTag = getClass().getSimpleName();
	
	public static final int PLAYER_FLAG_SPEAKER = 0;
	public static final int PLAYER_FLAG_BLUETOOTH_HEADSET = 1;

	/**
	 * play reads this to decide Bluetooth SCO routing; it changes only through setPlayerRouteFlag.
	 */
	private int routeFlag = 0;
	
	public static final int PLAYER_STATE_NOT_INIT = 0;
	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_PAUSE = 3;
	public static final int PLAYER_STATE_ERROR = 4;

	public static final int DEVICE_ERROR_START_DEVICE_FAIL = 0;
	public static final int DEVICE_ERROR_OPRATE_DEVICE_FAIL = 1;

	public enum PlayerEvent {
		PLAYER_EVENT_BEGIN, 
		
		PLAYER_EVENT_PAUSE, 
		PLAYER_EVENT_RESUME, 
		
		PLAYER_EVENT_PROGRESS, 
		
		PLAYER_EVENT_BUFFERING, 
		PLAYER_EVENT_END, 
		
		PLAYER_EVENT_ENGINE_ERROR, 
		PLAYER_EVENT_DEVICE_ERROR
	}

	private PlayerAudioBuffer audioBuffer = null;
	
	private Synthesizer synthesizer = null;
	
	private CommonPlayer player = null;

	/**
	 * Written both by the caller's thread and by CommonPlayer.run, which sets IDLE or ERROR when
	 * playback ends.
	 */
	private int playerState;
	
	/**
	 * Read by CommonPlayer.run once synthesis ends: PROMPT stops after a short wait, and any other
	 * value pads with silence first.
	 */
	private int stopFlag = 0;
	
	/**
	 * 正常停止
	 */
	public static final int PLAYER_STOP_FLAG_NORMAL = 0;
	
	/**
	 * 提示音停止播放
	 */
	public static final int PLAYER_STOP_FLAG_PROMPT = 1;

	private PlayerThread playerThread;

	private TTSPlayerListener listener;

	private String config;

	public TTSCommonPlayer(CommonPlayer aplayer) {
		this.player = aplayer;
		setPlayerState(PLAYER_STATE_NOT_INIT);
	}

	public int getPlayerState() {
		return playerState;
	}

	public int getPlayerStopFlag() {
		return stopFlag;
	}
	
	private Context context = null;
	
	public void setContext(Context aCtx) {
		context = aCtx;
	}

	public void setPlayerStopFlag(int flag) {
		this.stopFlag = flag;
	}
	
	public void setPlayerRouteFlag(int flag){
		if(flag != PLAYER_FLAG_BLUETOOTH_HEADSET && flag != PLAYER_FLAG_SPEAKER){
			throw new IllegalArgumentException("error route flag:" + flag);
		}
		
		this.player.setRouteFlag(flag);
		this.routeFlag = flag;
		CloudLog.d(logTag, "set player flag: " + flag);
	}

	public String getAudioFormat() {

		if (synthesizer == null) {
			return null;
		}

		TtsConfig ttsConfig = new TtsConfig();
		// Parses the config that play passed to the synthesizer and returns its audioFormat
		// parameter.
		ttsConfig.parseStringConfig(this.synthesizer.getConfig());

		return ttsConfig.getParam("audioFormat");
	}

	public void init(String aConfig, TTSPlayerListener aListener) {
		this.config = aConfig;
		listener = aListener;

		int iRet = HciCloudTts.hciTtsInit(this.config);
		CloudLog.d(logTag, "player init " + iRet);

		// An engine that is already initialized counts as success.
		if (iRet == 0 || iRet == HciErrorCode.HCI_ERR_TTS_ALREADY_INIT) {
			setPlayerState(PLAYER_STATE_IDLE);
		} else {
			setPlayerState(PLAYER_STATE_NOT_INIT);

			notifyPlayerEventError(PlayerEvent.PLAYER_EVENT_ENGINE_ERROR, iRet);
		}
	}

	public void release() {

		if (getPlayerState() == PLAYER_STATE_NOT_INIT) {
			throw new IllegalStateException("播放器还没有初始化！");
		}

		// Any playing utterance is stopped first, because the engine release fails while a session
		// is active.
		if (canStop()) {
			stop();
		}

		int iRet = HciCloudTts.hciTtsRelease();
		int waitTime = 0;
		// Retries up to ten times, 200 ms apart, about two seconds in all; if a session still
		// exists after that, the last code is reported and the state becomes ERROR.
		while (iRet == HciErrorCode.HCI_ERR_ACTIVE_SESSION_EXIST) {
			if (waitTime < 10) {
				CloudLog.i(logTag, "TTSPlayer waitting for session stop ..." );

				waitTime++;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			} else {
				break;
			}

			iRet = HciCloudTts.hciTtsRelease();
		}

		if (iRet == 0) {
			setPlayerState(PLAYER_STATE_NOT_INIT);
		} else {
			setPlayerState(PLAYER_STATE_ERROR);
			notifyPlayerEventError(PlayerEvent.PLAYER_EVENT_ENGINE_ERROR, iRet);
		}
	}

	public void play(String aText, String aParams) {
		
		CloudLog.i(logTag, "user start play");
		
		if (getPlayerState() == PLAYER_STATE_NOT_INIT) {
			throw new IllegalStateException("播放器还没有初始化！");
		}

		if (getPlayerState() == PLAYER_STATE_PAUSE) {
			throw new IllegalStateException("播放器处于暂停状态");
		}

		// Only IDLE may start playback; PAUSE and PLAYING each throw their own message.
		if (getPlayerState() != PLAYER_STATE_IDLE) {
			throw new IllegalStateException("播放器已经开始播放了！");
		}
		
		// Without a context, the audio route is left as it is.
		if (context !=null ) {
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			
			if ( routeFlag == PLAYER_FLAG_BLUETOOTH_HEADSET ) {
				audioManager.startBluetoothSco();
				CloudLog.i(logTag, "start bluetooth headset");
			} else if (audioManager.isBluetoothScoOn()) {
				audioManager.stopBluetoothSco();
			}
		} else {
			CloudLog.w(logTag, "context is null");
		}
		
		audioBuffer = new PlayerAudioBuffer();
		audioBuffer.allocate(0x80000);
		// reset must follow allocate, since only reset marks the buffer active.
		audioBuffer.reset();

		synthesizer = new Synthesizer();
		synthesizer.setAudioBuffer(audioBuffer);
		// The synthesizer has its config before player.init runs, because JavaSoundPlayer.init
		// reads the audio format from it through getAudioFormat.
		synthesizer.setConfig(aParams);
		synthesizer.setText(aText);

		synthesizer.startSynthesis();
		player.init(this);

		playerThread = new PlayerThread(this);
		// The state is set before the thread starts, so the IDLE or ERROR the thread sets when it
		// ends is not overwritten.
		setPlayerState(PLAYER_STATE_PLAYING);
		playerThread.start();
	}

	public void pause() {
		
		CloudLog.i(logTag, "user pause");
		
		if (getPlayerState() == PLAYER_STATE_NOT_INIT) {
			throw new IllegalStateException("播放器还没有初始化！");
		}

		if (getPlayerState() != PLAYER_STATE_PLAYING) {
			throw new IllegalStateException("播放器没有播放！");
		}

		// Only the state changes; CommonPlayer.run sees it on its next pass and stops writing.
		setPlayerState(PLAYER_STATE_PAUSE);
		notifyPlayerEventStateChange(PlayerEvent.PLAYER_EVENT_PAUSE);
	}

	public void resume() {
		
		CloudLog.i(logTag, "user resume");
		
		if (getPlayerState() == PLAYER_STATE_NOT_INIT) {
			throw new IllegalStateException("播放器还没有初始化！");
		}

		if (getPlayerState() != PLAYER_STATE_PAUSE) {
			throw new IllegalStateException("播放器没有暂停！");
		}

		setPlayerState(PLAYER_STATE_PLAYING);
		notifyPlayerEventStateChange(PlayerEvent.PLAYER_EVENT_RESUME);
	}

	/**
	 * True only while the state is PLAYING or PAUSE.
	 */
	public boolean canStop() {
		boolean bRet = true;
		if (playerState != PLAYER_STATE_PAUSE
				&& playerState != PLAYER_STATE_PLAYING) {
			bRet = false;
		}
		return bRet;
	}

	public void stop() {
		
		CloudLog.i(logTag, "user stop play");
		
		if (getPlayerState() == PLAYER_STATE_NOT_INIT) {
			throw new IllegalStateException("播放器还没有初始化！");
		}

		if (!canStop()) {
			throw new IllegalStateException("播放器没有播放！");
		}
		
		if (audioBuffer != null) {
			// Deactivating the buffer first makes readData return -4 and wakes any writer blocked
			// in writeData, so the playback loop can finish before the join.
			audioBuffer.setComplete();
		}
		
		if (player != null) {
			player.cancel();
		}
		
		if (synthesizer != null) {
			synthesizer.cancelSynthesis();
		}
		
		try {
			playerThread.join();
			playerThread = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Cleared so that the next play creates new ones; getAudioFormat returns null until then.
		audioBuffer = null;
		synthesizer = null;
	}

	// internal functions
	protected PlayerAudioBuffer getAudioBuffer() {
		return audioBuffer;
	}

	protected Synthesizer getSynthesizer() {
		return synthesizer;
	}

	protected CommonPlayer getPlayer() {
		return player;
	}

	protected void setPlayerState(int aState) {
		playerState = aState;
	}

	protected void notifyPlayerEventStateChange(PlayerEvent aEvent) {
		if (listener != null)
			listener.onPlayerEventStateChange(aEvent);
	}

	protected void notifyPlayerEventProgressChange(PlayerEvent aEvent,
			int aCurPos, int aToTal) {
		if (listener != null)
			listener.onPlayerEventProgressChange(aEvent, aCurPos, aToTal);
	}

	protected void notifyPlayerEventError(PlayerEvent aEvent,
			int aErrorCodeType) {
		if (listener != null)
			listener.onPlayerEventPlayerError(aEvent, aErrorCodeType);
	}
}
