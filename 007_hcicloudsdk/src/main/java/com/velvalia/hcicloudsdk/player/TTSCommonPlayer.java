/*
 * Public front end of the TTS player. It keeps a state machine (not initialized, idle, playing,
 * paused, error) and links the TTS engine, a fresh AudioDataBuffer and SynthSession for each play,
 * and the CommonPlayer passed to the constructor. init and release bring the engine up and down.
 * play builds the buffer and session, sets up the player and starts a PlayThread. pause and resume
 * only change state and notify, and the player thread polls that state; stop cancels the player
 * and joins the PlayThread. The player thread reports back through setState and the notify
 * methods, and calls made in the wrong state throw IllegalStateException.
 */
package com.velvalia.hcicloudsdk.player;

import android.content.Context;
import android.media.AudioManager;

import com.velvalia.hcicloudsdk.api.tts.HciCloudTts;
import com.velvalia.hcicloudsdk.common.HciErrorCode;
import com.velvalia.hcicloudsdk.common.tts.TtsConfig;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

/**
 * TTS播放结构体，包含开始合成、暂停、恢复、结束功能
 */

public abstract class TTSCommonPlayer {

    private final String tag = this.getClass().getSimpleName();

    // 语音输出设备：扬声器
    public static final int PLAYER_FLAG_SPEAKER = 0;
    // 语音输出设备：蓝牙耳机
    public static final int PLAYER_FLAG_BLUETOOTH_HEADSET = 1;

    /**
     * Stored so that play can turn Bluetooth SCO on or off; only setPlayerRouteFlag changes it.
     */
    private int routeFlag = PLAYER_FLAG_SPEAKER;

    public static final int PLAYER_STATE_NOT_INIT = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSE = 3;
    // 错误状态，需要重新初始化才可以继续使用
    public static final int PLAYER_STATE_ERROR = 4;

    /*
     * 播放器事件
     */
    public enum PlayerEvent {
        PLAYER_EVENT_BEGIN, PLAYER_EVENT_PAUSE, PLAYER_EVENT_RESUME, PLAYER_EVENT_PROGRESS, PLAYER_EVENT_BUFFERING, PLAYER_EVENT_END, PLAYER_EVENT_ENGINE_ERROR, // 引擎错误事件
        PLAYER_EVENT_DEVICE_ERROR; //声音设备错误事件
    }

    /**
     * 播放器设备启动错误
     */
    public static final int DEVICE_ERROR_START_DEVICE_FAIL = 0;

    /**
     * 播放器操作设备错误
     */
    public static final int DEVICE_ERROR_OPRATE_DEVICE_FAIL = 1;

    private AudioDataBuffer source = null;
    private SynthSession session = null;

    private CommonPlayer player = null;
    private PlayThread playThread;

    private TTSPlayerListener listener;
    /**
     * Written by the methods here and by the player thread through setState; the player loop polls
     * it to detect a pause.
     */
    private int state;

    /**
     * 用于存放初始化配置
     */
    private String initConfig;

    /*
     * 标记播放器在结束播放的时候采用的停止方式
     */
    private int stopFlag = 0;

    /**
     * 正常结束：结束前写入静音数据后停止
     */
    public static final int PLAYER_STOP_FLAG_NORMAL = 0;

    /**
     * 提示音方式结束：等待150毫秒后停止
     */
    public static final int PLAYER_STOP_FLAG_PROMPT = 1;

    /**
     * Optional Android context; without it, play skips Bluetooth routing and only logs a warning.
     */
    private Context context = null;

    public void setContext(Context context) {
        this.context = context;
    }


    public int getPlayerState() {
        return this.state;
    }

    public int getPlayerStopFlag() {
        return this.stopFlag;
    }

    public void setPlayerStopFlag(int stopFlag) {
        this.stopFlag = stopFlag;
    }

    /**
     * 设置播放器用于播放的音频设备 <br>
     * 播放设备包括： <li>PLAYER_FLAG_SPEAKER 扬声器</li> <li>PLAYER_FLAG_BLUETOOTH_HEADSET 蓝牙耳机</li>
     *
     * @param flag
     *            播放设备
     */
    public void setPlayerRouteFlag(int flag) {

        // Any value other than the two route constants throws. A valid flag goes to the player
        // first, then is stored for the next play.
        if (flag == PLAYER_FLAG_BLUETOOTH_HEADSET || flag == PLAYER_FLAG_SPEAKER) {
            player.setRouteFlag(flag);
            this.routeFlag = flag;

            CloudLog.d(tag, "set player flag: " + flag);

            return;
        }
        throw new IllegalArgumentException("error route flag:" + flag);

    }

    /**
     * 获取合成参数audioFormat
     * 
     * @return 当前Session合成参数audioFormat
     */
    public String getAudioFormat() {
        if (session == null) {
            return null;
        }
        // Each call parses the current session's config string into a new TtsConfig. With no
        // session it returns null, and JavaSoundPlayer then keeps its 8000 Hz, 16-bit defaults.
        TtsConfig config = new TtsConfig();
        config.parseStringConfig(session.getConfig());
        return config.getParam("audioFormat");
    }

    /**
     * 初始化播放器
     *
     * @param initParam
     *            初始化参数串
     * @param ttsPlayerListener
     *            播放器事件监听器
     */
    public void init(String initParam, TTSPlayerListener ttsPlayerListener) {

        this.initConfig = initParam;

        this.listener = ttsPlayerListener;

        int initTtsResult = HciCloudTts.hciTtsInit(this.initConfig);

        CloudLog.d(tag, "player init " + initTtsResult);

        // An engine that is already initialized counts as success, so calling init twice still
        // leaves the player idle.
        if (initTtsResult == HciErrorCode.HCI_ERR_NONE || initTtsResult == HciErrorCode.HCI_ERR_TTS_ALREADY_INIT) {
            this.state = PLAYER_STATE_IDLE;
        } else {
            this.state = PLAYER_STATE_NOT_INIT;
            this.notifyError(PlayerEvent.PLAYER_EVENT_ENGINE_ERROR, initTtsResult);
        }
    }

    /**
     * 释放播放器，和init方法对应
     */
    public void release() {

        if (this.getPlayerState() == PLAYER_STATE_NOT_INIT) {
            // PLAYER_STATE_NOT_INIT 播放器状态表示初始化未完成，无法使用
            throw new IllegalStateException("播放器还没有初始化！");
        }

        // 如果还在播放，先停止
        if (this.canStop()) {
            stop();
        }

        // Release can be refused while a synthesis session is still active. It is then retried up
        // to 10 more times, 200 ms apart, so the wait lasts about 2 s at most.
        int releaseResult = HciCloudTts.hciTtsRelease();

        int retryCount = 0;
        //如果还有合成会话存在，等待合成会话结束
        while (releaseResult == HciErrorCode.HCI_ERR_ACTIVE_SESSION_EXIST && retryCount < 10) {
            CloudLog.i(tag, "TTSPlayer waitting for session stop ...");
            retryCount++;
            // 等待合成线程结束
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            releaseResult = HciCloudTts.hciTtsRelease();

        }


        // Success returns the player to not-initialized, so init is needed again before the next
        // play. Any other code leaves the player in the error state.
        if (releaseResult == HciErrorCode.HCI_ERR_NONE) {
            // 释放成功
            this.state = PLAYER_STATE_NOT_INIT;
        } else {
            // 释放失败，播放器无法再使用
            this.state = PLAYER_STATE_ERROR;
            this.notifyError(PlayerEvent.PLAYER_EVENT_ENGINE_ERROR, releaseResult);
        }
    }

    /**
     * 播放器开始合成并播放 state :idle >> playing
     * @throws IllegalStateException 当设备处于非idle状态时，不允许发出此操作
     *
     * @param synthText
     *            合成文本
     * @param synthConfig
     *            合成参数串
     */
    public void play(String synthText, String synthConfig) {
        CloudLog.i(tag, "user start play");

        if (this.getPlayerState() == PLAYER_STATE_NOT_INIT) {
            // PLAYER_STATE_NOT_INIT 播放器状态表示初始化未完成，无法使用
            throw new IllegalStateException("播放器还没有初始化！");
        }

        if (this.getPlayerState() == PLAYER_STATE_PAUSE) {
            // PLAYER_STATE_PAUSE 播放器状态 暂停
            throw new IllegalStateException("播放器处于暂停状态");
        }

        // Only the idle state gets past here; playing and error both throw.
        if (this.getPlayerState() != PLAYER_STATE_IDLE) {
            throw new IllegalStateException("播放器已经开始播放了！");
        }

        // android平台蓝牙接口使用代码
        if (context != null) {
            // The Bluetooth flag starts SCO; the speaker flag stops SCO, but only when it is on.
            AudioManager audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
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

        // 创建数据写入缓冲区
        source = new AudioDataBuffer();
        source.setCapacity(524288); // 512K
        // Each play creates a new buffer and session in place of the ones stop cleared to null.
        source.open();

        // 创建合成会话，并将输出内容设置为该缓冲区
        session = new SynthSession();
        session.setOutput(source);

        session.setConfig(synthConfig);
        session.setText(synthText);
        // The session must hold its config before player.init runs, because players such as
        // JavaSoundPlayer read audioFormat from it during init.
        session.prepare();

        // 初始化播放器
        player.init(this);

        // 执行播放线程
        playThread = new PlayThread(this);
        // Set before the thread starts, so the state the thread sets when it ends is kept. pause()
        // accepts only this state.
        this.state = PLAYER_STATE_PLAYING;
        playThread.start();
    }

    /**
     * 暂停播放 state : playing >> pause
     * 
     * @throws IllegalStateException
     *             当播放器不处于播放状态时调用此方法，会抛出异常
     */
    public void pause() {

        CloudLog.i(tag, "user pause");

        if (this.getPlayerState() == PLAYER_STATE_NOT_INIT) {
            // PLAYER_STATE_NOT_INIT 播放器状态表示初始化未完成，无法使用
            throw new IllegalStateException("播放器还没有初始化！");
        }

        // Only a playing player can pause. The player thread sees the new state on its next loop
        // pass, calls onPause and waits.
        if (this.getPlayerState() != PLAYER_STATE_PLAYING) {
            throw new IllegalStateException("播放器没有播放！");
        }

        // 此处设置播放状态，播放线程根据此值决定是否暂停播放
        this.state = PLAYER_STATE_PAUSE;

        this.notifyEvent(PlayerEvent.PLAYER_EVENT_PAUSE);

    }

    /**
     * 继续播放 当播放器为暂停状态下调用
     * <li>state : pause >> playing</li>
     * @throws IllegalStateException 当播放器不处于暂停状态时调用此方法，会抛出异常
     */
    public void resume() {

        CloudLog.i(tag, "user resume");

        if (this.getPlayerState() == PLAYER_STATE_NOT_INIT) {
            // PLAYER_STATE_NOT_INIT 播放器状态表示初始化未完成，无法使用
            throw new IllegalStateException("播放器还没有初始化！");
        }

        // Setting playing ends the player thread's 50 ms wait loop, after which it calls play on
        // the device again.
        if (this.getPlayerState() != PLAYER_STATE_PAUSE) {
            throw new IllegalStateException("播放器没有暂停！");
        }

        // 此处设置播放状态，播放线程根据此值决定是否暂停播放
        this.state = PLAYER_STATE_PLAYING;

        this.notifyEvent(PlayerEvent.PLAYER_EVENT_RESUME);

    }

    /**
     * 判断播放器是否可停止
     *
     * @return true:播放器可停止（在播放或暂停状态）false:播放器不可停止（其他）
     */
    public boolean canStop() {
        if (this.state == PLAYER_STATE_PAUSE || this.state == PLAYER_STATE_PLAYING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 停止语音播放 state: playing/pause >> idle
     * 
     * @throws IllegalStateException
     *             当播放器处于不播放状态时，调用此方法会抛出异常
     */
    public void stop() {

        CloudLog.i(tag, "user stop play");

        if (this.getPlayerState() == PLAYER_STATE_NOT_INIT) {
            // PLAYER_STATE_NOT_INIT 播放器状态表示初始化未完成，无法使用
            throw new IllegalStateException("播放器还没有初始化！");
        }

        if (!this.canStop()) {
            throw new IllegalStateException("播放器没有播放！");
        }

        // Flushing discards buffered audio, cancel clears the player's active flag, and stopping
        // the session halts new data. join then waits for the PlayThread, which itself waits for
        // the player thread.
        if (source != null) {
            source.flush();
        }

        if (player != null) {
            player.cancel();
        }

        // 结束合成会话
        if (session != null) {
            session.stopSynth();
        }

        try {
            // The move back to idle comes from the player thread's end steps, not from this
            // method; join only waits for them.
            playThread.join();
            playThread = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Cleared so getAudioFormat returns null until the next play builds new ones.
        source = null;
        session = null;

    }

    /**
     * 获取语音数据，用于播放器播放
     * 
     * @return 播放数据流
     */
    protected final AudioDataBuffer getSource() {
        return source;
    }

    protected final SynthSession getSession() {
        return session;
    }

    /**
     * 获取播放器实例
     *
     * @return 播放器实例
     */
    protected final CommonPlayer getPlayer() {
        return player;
    }

    /**
     * 构造函数
     */
    public TTSCommonPlayer(CommonPlayer commonPlayer) {

        // 创建播放器

        player = commonPlayer;

        // 初始化播放器状态为未初始化
        this.state = PLAYER_STATE_NOT_INIT;
    }

    /**
     * The player thread uses this to set idle after playback, or error after a device failure.
     */
    protected final void setState(int state) {
        this.state = state;
    }

    /*
     * 抛出事件
     */
    protected final void notifyEvent(PlayerEvent event) {
        // Like the other two notify methods, this does nothing when no listener is set.
        if (listener != null) {
            listener.onPlayerEventStateChange(event);
        }
    }

    protected final void notifyProgress(PlayerEvent event, int textOffset,
                                        int currentTime) {
        if (listener != null) {
            listener.onPlayerEventProgressChange(event, textOffset,
                    currentTime);
        }
    }

    /*
     * 抛出错误信息事件
     */
    protected final void notifyError(PlayerEvent event, int errorCode) {
        if (listener != null) {
            listener.onPlayerEventPlayerError(event, errorCode);
        }
    }
}
