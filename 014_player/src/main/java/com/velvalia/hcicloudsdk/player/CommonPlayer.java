/*
 * Streams synthesized audio from the shared AudioBuffer of a TTSCommonPlayer to a playback device
 * that subclasses supply through play, pause, write and stop. init must run before run, because it
 * binds mTtsplayer and mAudioBuffer. initReadBuffer must also run first, because its size sets how
 * many bytes each read and write handles. run starts the device, then loops reading chunks while
 * it watches the player state for pause and the synthesizer status for end or error. It finishes
 * by stopping the device according to the stop flag, clearing the buffer and reporting END.
 * cancel, called from another thread, ends the loop by clearing mActive.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.util.Arrays;

public abstract class CommonPlayer implements Runnable {

    private final String logTag = this.getClass().getSimpleName();

    // 音频数据缓冲区
    protected AudioBuffer mAudioBuffer;

    // 控制变量，当mActive变量为true时，线程保持运行
    protected volatile boolean mActive;
    // 从AudioBuffer读取的语音数据保存在mReadBufferData中
    protected byte[] mReadBufferData;

    protected TTSCommonPlayer mTtsplayer;
    /**
     * Set after every write and cleared when a BUFFERING event is sent, so only one BUFFERING
     * event goes out per stall, and none goes out before the first data is written.
     */
    protected boolean m_bIsNotifyBuffering = false;

    public void initReadBuffer(int size) {
        mReadBufferData = new byte[size];
    }

    /**
     * Only clears the flag; run notices it at its next outer pass or while polling in pause, and
     * then takes the user-stop path.
     */
    public void cancel() {
        mActive = false;
    }

    public void init(TTSCommonPlayer player) {
        mTtsplayer = player;
        mAudioBuffer = mTtsplayer.getAudioBuffer();
        mActive = true;
        CloudLog.i(logTag, "init getTotleWriteSize = " + mAudioBuffer.getTotalWriteSize() + " hash code:" + mAudioBuffer.hashCode());
    }

    protected abstract void play();

    protected abstract void pause();

    protected abstract int write(byte[] audioData, int offsetInBytes, int sizeInBytes);

    protected abstract void stop();

    protected abstract void setStartVoicePosition(int time);

    protected abstract void waitVoiceEnd(int time);

    private PlaybackProgress lastProgress;

    /**
     * Builds the progress from the buffer's marks and its total read count, and notifies only when
     * the result differs from the last one reported. run resets lastProgress, so the first
     * progress of a new session is always reported.
     */
    public void calaProgress() {
        int readSize = mAudioBuffer.getTotalReadSize();
        PlaybackProgress pp = PlaybackProgress.create(mAudioBuffer.getProgressMarks(), readSize);
        if (pp != null && !pp.isSameAs(lastProgress)) {
            lastProgress = pp;
            mTtsplayer.notifyPlayerEventProgressChange(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_PROGRESS, pp.getStart(),
                    pp.getEnd());
        }
    }

    public void setRouteFlag(int routeFlag) {
    }

    /**
     * Any exception from play stops the device, sets the error state and reports a device error;
     * returning false makes run exit without an END event.
     */
    private boolean playSafely() {
        boolean result = true;
        try {
            play();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
            stop();
            mTtsplayer.setPlayerState(TTSCommonPlayer.PLAYER_STATE_ERROR);
            mTtsplayer.notifyPlayerEventError(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_DEVICE_ERROR,
                    TTSCommonPlayer.DEVICE_ERROR_OPRATE_DEVICE_FAIL);
        }
        return result;
    }

    private boolean pauseSafely() {
        boolean result = true;
        try {
            pause();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
            stop();
            mTtsplayer.setPlayerState(TTSCommonPlayer.PLAYER_STATE_ERROR);
            mTtsplayer.notifyPlayerEventError(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_DEVICE_ERROR,
                    TTSCommonPlayer.DEVICE_ERROR_OPRATE_DEVICE_FAIL);
        }
        return result;
    }

    @Override
    public void run() {

        CloudLog.i(logTag, "player thread start");

        // 从run方法进来时，player状态必须处于非stop方法。
        mActive = true;
        lastProgress = null;
        if (!playSafely()) {
            return;
        }

        // 通知开始播放
        mTtsplayer.notifyPlayerEventStateChange(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_BEGIN);

        boolean bIsPause = false;
        boolean bIsSynthComplete = false;
        Synthesizer synthesizer = mTtsplayer.getSynthesizer();
        if (synthesizer == null) {
            return;
        }

        // The inner loop ends every pass without a break with continue outer, so the break after
        // it is reached only through an inner break and leaves both loops.
        outer:
        while (mActive) {
            // 处理播放器的状态
            if (mTtsplayer.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_PAUSE && !pauseSafely()) {
                return;
            }
            // Reset on each outer pass, so play is called again just once after each pause.
            bIsPause = false;
            while (true) {
                if (mTtsplayer.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_PAUSE) {
                    // 暂停了
                    bIsPause = true;
                    // 暂停的时候，调用了stop方法，这个位置需要检测一下mActive的状态值
                    if (!mActive) {
                        CloudLog.i(logTag, "mActive changed to false, break looper");
                        break;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // 从暂停中恢复，需要重新开始播放
                if (bIsPause && !playSafely()) {
                    return;
                }
                Arrays.fill(mReadBufferData, 0, mReadBufferData.length, (byte) 0);
                int readRet = mAudioBuffer.readData(mReadBufferData, mReadBufferData.length);
                // Leaves the loop with bIsSynthComplete still false, so the exit goes through the
                // user-stop branch.
                if (readRet == -4) {
                    break;
                }
                if (readRet == -3) {
                    // 不连续时读取的内容作废
                    // 不应该执行write方法
                } else if (readRet == -1) {
                    // Synthesizer status is checked only when no data is available, so audio
                    // already queued is played before an end or error is acted on. An error exit
                    // also leaves bIsSynthComplete false.
                    if (synthesizer.getSynthStatus() == 7) {
                        // 合成出错了
                        CloudLog.i(logTag, "Synth has somthing to wrong! engine code: hash code:"
                                + synthesizer.getErrorCode());
                        mTtsplayer.notifyPlayerEventError(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_ENGINE_ERROR,
                                synthesizer.getErrorCode());
                        break;
                    }
                    if (synthesizer.getSynthStatus() == 6) {
                        // 合成结束
                        CloudLog.i(logTag, "Synth complete! ");
                        bIsSynthComplete = true;
                        break;
                    }
                    // 暂无数据可读，通知正在缓冲
                    if (m_bIsNotifyBuffering) {
                        m_bIsNotifyBuffering = false;
                        mTtsplayer.notifyPlayerEventStateChange(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_BUFFERING);
                    }
                } else {
                    // Only the readRet bytes actually read are passed to the device.
                    write(mReadBufferData, 0, readRet);
                    m_bIsNotifyBuffering = true;
                }
                continue outer;
            }
            break;
        }

        // 离开推流线程前，需要根据stopFlag来做出相应的停止处理
        if (bIsSynthComplete) {
            // With the prompt flag, the player waits 150 ms and stops without padding. Otherwise,
            // unless the loop ended in pause, it writes four full buffers of silence and pauses
            // before stopping.
            if (mTtsplayer.getPlayerStopFlag() == TTSCommonPlayer.PLAYER_STOP_FLAG_PROMPT) {
                CloudLog.i(logTag, "player stop flag prompt");
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // 停止player
                stop();
            } else {
                CloudLog.i(logTag, "player stop flag normal");
                if (!bIsPause) {
                    // 写入静音数据
                    // 让player有足够的数据停止播放
                    Arrays.fill(mReadBufferData, 0, mReadBufferData.length, (byte) 0);
                    for (int i = 0; i < 4; i++) {
                        write(mReadBufferData, 0, mReadBufferData.length);
                    }
                    if (!pauseSafely())
                        return;
                }
                // 停止player
                stop();
            }
        } else {
            CloudLog.i(logTag, "user stop synthesize");
            stop();
        }
        // 为了能够保持前后音频的一致性，应该将已播放的音频数据全部清空
        mAudioBuffer.clear();
        // IDLE and END are reached on every exit from the loop, but not on the early returns taken
        // when the synthesizer is null or play or pause fails.
        mTtsplayer.setPlayerState(TTSCommonPlayer.PLAYER_STATE_IDLE);
        mTtsplayer.notifyPlayerEventStateChange(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_END);
    }
}
