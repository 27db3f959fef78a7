/*
 * Runs a TTS player's playback loop on its own thread. It pulls PCM from the owner's
 * AudioDataBuffer into a fixed read buffer and hands each chunk to the subclass's write. Meanwhile
 * it polls the owner's state for pause and the synthesis session for completion or failure. Both
 * init and initReadBuffer must run before run, since run reads from the source and fills the
 * buffer. The active flag is volatile because cancel is called from another thread to end the
 * loop, and subclasses supply the device steps play, onPause, write and stop.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.util.Arrays;

public abstract class CommonPlayer implements Runnable {

    private final String tag = this.getClass().getSimpleName();

    /**
     * 从AudioDataBuffer中读出来的音频数据
     */
    private byte[] buffer;

    private AudioDataBuffer source;

    private volatile boolean active;

    private TTSCommonPlayer owner;

    /**
     * Last progress sent to the listener. run resets it to null, so the first progress computed in
     * each run is always reported.
     */
    private ProgressInfo lastProgress;

    /*
     * 写入数据后置为true，无数据可读时据此发出缓冲事件
     */
    private boolean buffering = false;

    public void init(TTSCommonPlayer owner) {
        this.owner = owner;

        // The owner must already hold the buffer; TTSCommonPlayer.play creates it before calling
        // init.
        source = this.owner.getSource();

        active = true;
        CloudLog.i(tag, "init getTotleWriteSize = " + source.getTotalWriteSize() + " hash code:" + source.hashCode());
    }

    /*
     * 设置音频写缓存的大小
     */
    public void initReadBuffer(int size) {
        buffer = new byte[size];
    }

    /*
     * 结束播放循环
     */
    public void cancel() {
        active = false;
    }

    /**
     * 播放前前置条件
     */
    protected abstract void play();

    /**
     * 暂停前置条件
     */
    protected abstract void onPause();

    /**
     * @param audio_data
     *            写入数据
     * @param i_offset
     *            数据起始位置
     * @param i_length
     *            数据写入长度
     * @return 数据写入长度
     */
    protected abstract int write(byte[] audio_data, int i_offset, int i_length);

    /**
     * 停止前置条件
     */
    protected abstract void stop();

    /*
     * 计算合成进度
     */
    public void calaProgress() {
        // Progress comes from the source's read size against its total size. ProgressInfo.of may
        // return null, and an event fires only when the result differs from the last one sent, so
        // writes that leave the position unchanged send nothing.
        int complete = source.getReadSize();

        int total = source.getTotalSize();
        ProgressInfo info = ProgressInfo.of(total, complete);
        if (info != null && !info.isSame(lastProgress)) {
            lastProgress = info;
            owner.notifyProgress(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_PROGRESS,
                    info.getTextOffset(), info.getCurrentTime());
        }
    }

    /* 此方法用于android平台custom player显示调用 */
    public void setRouteFlag(int flag) {

    }

    /**
     * Wraps play so that a device failure stops the device, moves the owner to the error state and
     * sends a device error. run then returns at once, skipping the flush, the idle state and the
     * END event.
     */
    private boolean playSafe() {
        boolean isSuccess = true;
        try {
            play();
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
            stop();
            owner.setState(TTSCommonPlayer.PLAYER_STATE_ERROR);
            owner.notifyError(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_DEVICE_ERROR,
                    TTSCommonPlayer.DEVICE_ERROR_OPRATE_DEVICE_FAIL);
        }

        return isSuccess;
    }

    /**
     * Same failure handling as playSafe, applied around onPause.
     */
    private boolean onPauseSafe() {
        boolean isSuccess = true;
        try {
            onPause();
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
            stop();
            owner.setState(TTSCommonPlayer.PLAYER_STATE_ERROR);
            owner.notifyError(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_DEVICE_ERROR,
                    TTSCommonPlayer.DEVICE_ERROR_OPRATE_DEVICE_FAIL);
        }
        return isSuccess;
    }

    @Override
    public void run() {
        CloudLog.i(tag, "player thread start");

        active = true;
        lastProgress = null;

        if (!playSafe()) {
            return; // 播放失败
        }

        owner.notifyEvent(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_BEGIN);

        boolean isPause = false;
        boolean isSynthOver = false;

        SynthSession session = owner.getSession();
        int data_len = 0;

        playLoop:
        while (active) {

            // onPause runs once each time a pause begins. The wait loop below then checks the
            // owner's state every 50 ms until resume or cancel.
            if (owner.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_PAUSE) {
                if (!onPauseSafe()) {
                    return; // 暂停失败
                }
            }

            isPause = false;
            while (owner.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_PAUSE) {
                // 暂停阻塞
                isPause = true;

                if (!active) {
                    // 停止时退出暂停等待
                    CloudLog.i(tag, "mActive changed to false, break looper");
                    // Leaving through the label skips the resume and the read. isSynthOver stays
                    // false, so the device is just stopped.
                    break playLoop;
                }

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (isPause) {
                // After a wait, play is called again to restart the device.
                if (!playSafe()) { // resume
                    return; // resume失败
                }
            }

            Arrays.fill(buffer, 0, buffer.length, (byte) 0);
            // The buffer is cleared first. read fills up to its whole length and returns either a
            // byte count or one of the negative codes handled below.
            data_len = source.read(buffer, buffer.length);

            if (data_len == -4) { // 数据播放完毕
                break;
            } else if (data_len == -3) {// 缓冲中
                continue;
            } else if (data_len == -1) { // 暂无数据
                // With no data, the session state decides what happens: 7 ends the loop with an
                // engine error carrying the session's error code, 6 ends it as finished synthesis,
                // and any other state keeps waiting.
                if (session.getState() == 7) {
                    CloudLog.i(tag, "Synth has somthing to wrong! engine code: hash code:" + session.getErrorCode());
                    owner.notifyError(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_ENGINE_ERROR, session.getErrorCode());
                    break;
                } else if (session.getState() == 6) {
                    CloudLog.i(tag, "Synth complete! ");
                    isSynthOver = true;
                    break;
                } else {// 读取数据失败但合成未结束，继续等待
                    // Each write sets buffering, so BUFFERING fires once per run of empty reads
                    // that follows played data, not on every empty read.
                    if (buffering) {
                        buffering = false;
                        owner.notifyEvent(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_BUFFERING);
                    }
                    continue;
                }


            } else {
                // 正常写数据
                write(buffer, 0, data_len);
                buffering = true;
            }

        }

        // 停止播放
        if (isSynthOver) {
            // Only a natural end of synthesis gets here; a cancel or an engine error goes to the
            // plain stop below.
            if (owner.getPlayerStopFlag() == TTSCommonPlayer.PLAYER_STOP_FLAG_PROMPT) {
                // 等待150毫秒后停止
                CloudLog.i(tag, "player stop flag prompt");

                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                stop();

            } else {
                CloudLog.i(tag, "player stop flag normal");
                // 结束前写入少量静音数据
                if (!isPause) {
                    Arrays.fill(buffer, 0, buffer.length, (byte) 0);

                    // With JavaSoundPlayer's half-second buffer, 4 × 0.5 s = 2 s of silence is
                    // queued before the device stops. This step is skipped when the last loop pass
                    // had paused.
                    for (int i = 0; i < 4; i++) {
                        write(buffer, 0, buffer.length);
                    }

                    if (!onPauseSafe()) {
                        return; // 播放结束暂停失败
                    }
                }

                stop();
            }
        } else {
            CloudLog.i(tag, "user stop synthesize");
            stop();
        }


        // Every exit that reaches this point discards leftover data, returns the owner to idle and
        // sends END.
        source.flush();

        owner.setState(TTSCommonPlayer.PLAYER_STATE_IDLE);

        owner.notifyEvent(TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_END);
    }
}
