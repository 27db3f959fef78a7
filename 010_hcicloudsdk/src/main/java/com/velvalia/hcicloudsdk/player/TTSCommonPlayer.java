/*
 * Runs text-to-speech playback as a state machine over a shared TTS engine and a supplied
 * CommonPlayer. init starts the engine, and a static counter shared by every instance makes only
 * the first successful init start it and only the last release shut it down. Each play builds a
 * fresh AudioBuffer and Synthesizer, hands this object to the CommonPlayer, then starts a
 * TTSPlayerThread that runs synthesis and playback. pause and resume only change the state and
 * notify the listener. stop cancels the buffer, player and synthesizer and waits for the worker
 * thread to end.
 */
package com.velvalia.hcicloudsdk.player;

import android.content.Context;
import android.media.AudioManager;

import com.velvalia.hcicloudsdk.android.tts.player.AndroidPlayer;
import com.velvalia.hcicloudsdk.api.tts.HciCloudTts;
import com.velvalia.hcicloudsdk.common.HciErrorCode;
import com.velvalia.hcicloudsdk.common.tts.TtsConfig;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

public class TTSCommonPlayer {
	
	private final String TAG = "TTSCommonPlayer";
	
	/**
	 * Route values accepted by setPlayerRouteFlag. The speaker is the default until that method
	 * changes it.
	 */
	public static final int PLAYER_FLAG_SPEAKER = 0;
	public static final int PLAYER_FLAG_BLUETOOTH_HEADSET = 1;
	
	/**
	 * 播放器初始化的次数
	 */
	private static int mInitCount = 0; 
	
	/**
	 * 设置播放器的播放模式，默认播放模式是扬声器
	 */
	private int mRouteFlag = PLAYER_FLAG_SPEAKER;
	
	/**
	 * init moves NOT_INIT to IDLE, play moves IDLE to PLAYING, and pause and resume switch between
	 * PLAYING and PAUSE. ERROR is set here only when the engine release fails.
	 */
	public final static int PLAYER_STATE_NOT_INIT = 0;
	public final static int	PLAYER_STATE_IDLE = 1;
	public final static int	PLAYER_STATE_PLAYING = 2;
	public final static int	PLAYER_STATE_PAUSE = 3;	
	public final static int	PLAYER_STATE_ERROR = 4;
	
	public final static int DEVICE_ERROR_START_DEVICE_FAIL = 0;
	public final static int DEVICE_ERROR_OPRATE_DEVICE_FAIL = 1;	
	
	/**
	 * This class itself sends only PAUSE, RESUME and ENGINE_ERROR. Any other event can arrive only
	 * through the protected notify methods.
	 */
	public static enum PlayerEvent{
		PLAYER_EVENT_BEGIN,
		PLAYER_EVENT_PAUSE,
		PLAYER_EVENT_RESUME,
		PLAYER_EVENT_PROGRESS,
		PLAYER_EVENT_BUFFERING,
		PLAYER_EVENT_END,
		PLAYER_EVENT_ENGINE_ERROR,		
		PLAYER_EVENT_DEVICE_ERROR
	}
	
	/**
	 * Both are rebuilt on every play and set to null in stop and release, so they are null
	 * whenever no play is running.
	 */
	private AudioBuffer mAudioBuffer = null;
	private Synthesizer mSynthesizer = null;
	
	private CommonPlayer mCommonPlayer = null;
	
	private int mTtsPlayerState;
	/**
	 * Defaults to PROMPT. This class only stores and returns the flag and never reads it itself.
	 */
	private int mPlayerStopFlag = PLAYER_STOP_FLAG_PROMPT; 
	private String mTtsInitParam; 
	
	private TTSPlayerThread mTtsPlayerThread;
	protected TTSPlayerListener mTtsPlayerListener;
	
	public static final int PLAYER_STOP_FLAG_NORMAL = 0;
	public static final int PLAYER_STOP_FLAG_PROMPT = 1;
	
	public int getPlayerState(){
		return mTtsPlayerState;
	}
	
	public int getPlayerStopFlag(){
		return mPlayerStopFlag;
	}
	
	/**
	 * 上下文
	 */
	private Context mContext = null;

	/**
	 * 设置上下文，如果用蓝牙耳机需要设置上下文
	 * @param context
	 */
	public void setContext(Context context){
		mContext = context;
	}
	
	/**
	 * The player is kept for the object's lifetime until release. It gets this object through init
	 * in play.
	 */
	public TTSCommonPlayer(CommonPlayer player){
		mCommonPlayer = player;
		setPlayerState(PLAYER_STATE_NOT_INIT);
	}
	
	public void setPlayerStopFlag(int stopFlag){
		this.mPlayerStopFlag = stopFlag;		
	}
	
	/**
	 * 设置播放器的播放路由
	 * @param flag PLAYER_FLAG_SPEAKER或PLAYER_FLAG_BLUETOOTH_HEADSET
	 */
	public void setPlayerRouteFlag(int flag){
		// Any value other than 0 or 1 throws. For a player that is not an AndroidPlayer the call
		// does nothing, and mRouteFlag stays as it was, so play will not start Bluetooth SCO.
		if (flag != PLAYER_FLAG_BLUETOOTH_HEADSET && flag != PLAYER_FLAG_SPEAKER) {
			throw new IllegalArgumentException("error route flag:" + flag);
		}
		if (mCommonPlayer instanceof AndroidPlayer) {
			AndroidPlayer player = (AndroidPlayer) mCommonPlayer;
			player.setRouteFlag(flag);
			mRouteFlag = flag;
			CloudLog.d(TAG,"set player flag OK!");
		}
	}
	
	/**
	 * 获取当前合成数据的音频格式（配置项audioFormat），
	 * 合成器不存在时返回空。
	 * @return
	 */
	public String getAudioFormat(){
		// Parses the synthesizer's config string and reads audioFormat from it, so the result
		// reflects the playConfig passed to the current play.
		if (mSynthesizer == null) {
			return null;
		}
		TtsConfig config = new TtsConfig();
		config.parseStringConfig(mSynthesizer.getConfig());
		return config.getParam("audioFormat");
	}

	/**
	 * The listener is stored before the engine init, so an engine failure during this call is
	 * already reported to it.
	 */
	public void init(String initParam, TTSPlayerListener playerListener) {
		mTtsInitParam = initParam; 
		mTtsPlayerListener = playerListener;
		initSynthesizer(mTtsInitParam);
	}

	private void initSynthesizer(String initParam) {
		// mInitCount is static, so every instance shares it. Only the first init calls hciTtsInit;
		// later ones add to the count and ready this player. If the first init fails, the count stays 0.
		if (mInitCount == 0) {
			int nRet = HciCloudTts.hciTtsInit(initParam);
			if (nRet == 0) {
				setPlayerState(PLAYER_STATE_IDLE);
				mInitCount++;
			} else {
				setPlayerState(PLAYER_STATE_NOT_INIT);
				notifyPlayerEventError(PlayerEvent.PLAYER_EVENT_ENGINE_ERROR,
						nRet);
			}
		} else {
			setPlayerState(PLAYER_STATE_IDLE);
			mInitCount++;
		}
	}

	/**
	 * 播放器释放
	 */
	public void release(){
		// An active play is stopped first, so the worker thread has ended before the engine is
		// released.
		if (getPlayerState() == PLAYER_STATE_NOT_INIT) {
			throw new IllegalStateException("播放器还没有初始化！");
		}
		// 如果未结束播放，则停止播放
		if (canStop()) {
			stop();
		}
		// A count of 1 means this is the last initialized player, so it alone releases the engine.
		// If the release fails, the count is not decremented and the state becomes ERROR.
		if (mInitCount == 1) {
			int nRet = HciCloudTts.hciTtsRelease();
			// 引擎仍在工作时等待后重试
			while (nRet == HciErrorCode.HCI_ERR_ACTIVE_SESSION_EXIST) {
				try {
					// The retry loop sleeps 50 ms between attempts and has no upper bound. An
					// interrupt is only printed, and the loop continues.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				nRet = HciCloudTts.hciTtsRelease();
			}
			if (nRet == 0) {
				setPlayerState(PLAYER_STATE_NOT_INIT);
				mInitCount--;
			} else {
				setPlayerState(PLAYER_STATE_ERROR);
				notifyPlayerEventError(PlayerEvent.PLAYER_EVENT_ENGINE_ERROR,
						nRet);
			}
		} else {
			setPlayerState(PLAYER_STATE_NOT_INIT);
			mInitCount--;
		}
		// These references are cleared even when the engine release failed, including the
		// CommonPlayer given to the constructor.
		mSynthesizer = null;
		mCommonPlayer = null;
		mAudioBuffer = null;
	}

	/**
	 * 文本播放
	 * 
	 * @param playText
	 *            需要播放的文本
	 * @param playConfig
	 *            播放配置
	 */
	public void play(String playText, String playConfig) {
		CloudLog.i(TAG, "user start play");
		// Only IDLE passes these checks. The separate tests give NOT_INIT, PAUSE and PLAYING or
		// ERROR distinct messages.
		if (getPlayerState() == PLAYER_STATE_NOT_INIT) {
			throw new IllegalStateException("播放器还没有初始化！");
		}
		if (getPlayerState() == PLAYER_STATE_PAUSE) {
			throw new IllegalStateException("播放器处于暂停状态");
		}
		if (getPlayerState() != PLAYER_STATE_IDLE) {
			throw new IllegalStateException("播放器已经开始播放了！");
		}

		// 如果为蓝牙耳机播放，需要设置播放模式
		if (mContext != null) {
			// The Bluetooth route starts SCO. Any other route stops an SCO link that is already
			// on, so audio goes back to the normal output.
			AudioManager am = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
			if (mRouteFlag == PLAYER_FLAG_BLUETOOTH_HEADSET) {
				am.startBluetoothSco();
				CloudLog.i(TAG, "start bluetooth headset");
			} else {
				if (am.isBluetoothScoOn()) {
					am.stopBluetoothSco();
				}
			}
		} else {
			CloudLog.w(TAG, "context is null");
		}

		// 512 * 1024 = 524288 is the capacity passed to create. The buffer is opened before the
		// synthesizer receives it.
		mAudioBuffer = new AudioBuffer();
		mAudioBuffer.create(512 * 1024);
		mAudioBuffer.open();
		mSynthesizer = new Synthesizer(this);

		mSynthesizer.setAudioBuffer(mAudioBuffer);
		mSynthesizer.setConfig(playConfig);
		mSynthesizer.setPlayText(playText);
		// The config and text must be set before prepareSynth. The CommonPlayer is initialized
		// only after the buffer and synthesizer exist, so the getters below return them.
		mSynthesizer.prepareSynth();
		mCommonPlayer.init(this);

		mTtsPlayerThread = new TTSPlayerThread(this);
		// This is set only after the setup, so an exception in the setup above leaves the state
		// IDLE, and before the thread starts, which sets IDLE again when it ends.
		setPlayerState(PLAYER_STATE_PLAYING);
		mTtsPlayerThread.start();
	}

	/**
	 * 暂停播放
	 */
	public void pause() {
		// Only the state and listener change here. Nothing in this method calls the player or the
		// synthesizer.
		CloudLog.i(TAG, "user pause");
		if (getPlayerState() == PLAYER_STATE_NOT_INIT) {
			throw new IllegalStateException("播放器还没有初始化！");
		}
		if (getPlayerState() != PLAYER_STATE_PLAYING) {
			throw new IllegalStateException("播放器没有播放！");
		}

		setPlayerState(PLAYER_STATE_PAUSE);
		notifyPlayerEventStateChange(PlayerEvent.PLAYER_EVENT_PAUSE);
	}

	/**
	 * 恢复播放
	 */
	public void resume() {
		CloudLog.i(TAG, "user resume");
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
	 * 当前是否可以调用stop实现停止播放
	 */
	public boolean canStop(){
		// True only for PLAYING or PAUSE. IDLE, ERROR and NOT_INIT return false.
		if (mTtsPlayerState == PLAYER_STATE_PAUSE ||
				mTtsPlayerState == PLAYER_STATE_PLAYING) {
			return true;
		}
		return false;
	}
	
	/**
	 * 停止播放
	 */
	public void stop() {
		CloudLog.i(TAG, "user stop play");
		if (getPlayerState() == PLAYER_STATE_NOT_INIT) {
			throw new IllegalStateException("播放器还没有初始化！");
		}
		if (!canStop()) {
			throw new IllegalStateException("播放器没有播放！");
		}
		// First the buffer is marked complete, then the player and the synthesizer are cancelled,
		// so the worker thread can finish before join blocks on it.
		if (mAudioBuffer != null) {
			// 标记缓冲区数据已完成
			mAudioBuffer.setComplete();
		}
		if (mCommonPlayer != null) {
			mCommonPlayer.cancel();
		}
		if (mSynthesizer != null) {
			mSynthesizer.cancel();
		}
		try {
			// Blocks the caller until TTSPlayerThread.run returns, and that happens only after the
			// playback thread ends. If the join is interrupted, the thread reference is kept.
			mTtsPlayerThread.join();
			mTtsPlayerThread = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// These are cleared only after the join. The worker thread fetched its own references when
		// it started. This method does not change the state.
		mAudioBuffer = null;
		mSynthesizer = null;
	}

	protected AudioBuffer getAudioBuffer() {
		return mAudioBuffer;
	}

	protected Synthesizer getSynthesizer() {
		return mSynthesizer;
	}
	
	protected CommonPlayer getPlayer(){
		return mCommonPlayer;
	}	
	
	/**
	 * A plain field write. It sends no listener event.
	 */
	protected void setPlayerState(int playerState){
		this.mTtsPlayerState = playerState;
	}
	
	/**
	 * Each notify method drops the event when no listener was given to init.
	 */
	protected void notifyPlayerEventStateChange(PlayerEvent playerEvent){
		if(mTtsPlayerListener != null){
			mTtsPlayerListener.onPlayerEventStateChange(playerEvent);
		}
	}
	
	protected void notifyPlayerEventProgressChange(PlayerEvent playerEvent, int currentTime, int totalTime){
		if(mTtsPlayerListener != null){
			mTtsPlayerListener.onPlayerEventProgressChange(playerEvent, currentTime, totalTime);
		}
	}
	
	protected void notifyPlayerEventError(PlayerEvent playerEvent, int errorCode){
		if(mTtsPlayerListener != null){
			mTtsPlayerListener.onPlayerEventPlayerError(playerEvent, errorCode);
		}
	}
}
