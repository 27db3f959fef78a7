/*
 * Runs one playback session: it takes the synthesizer and the player from the TTSCommonPlayer,
 * starts each on its own thread, and waits for the player thread to end.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;

/**
 * 播放流程的主线程，分别开启合成线程和播放线程
 */
final class PlayThread extends Thread {
    private final String logTag = this.getClass().getSimpleName();

    private TTSCommonPlayer ttsPlayer;

    public PlayThread(TTSCommonPlayer player) {
        this.ttsPlayer = player;
    }

    @Override
    public final void run() {
        CloudLog.i(logTag, "play thread start");
        Synthesizer synthesizer = ttsPlayer.getSynthesizer();
        CommonPlayer audioplayer = ttsPlayer.getPlayer();
        // Without both parts, no threads are started and nothing is reported.
        if (synthesizer == null || audioplayer == null) {
            return;
        }
        // 开启合成和播放线程
        Thread playerThread = new Thread(audioplayer);
        Thread synthesizerThread = new Thread(synthesizer);

        synthesizerThread.start();
        playerThread.start();

        // 等待播放完成
        try {
            playerThread.join();
        } catch (InterruptedException e) {
            CloudLog.i(logTag, "join play thread exception:" + e.toString());
            e.printStackTrace();
        }

        // 关闭合成器
        synthesizer.cancel();

        CloudLog.i(logTag, "play thread stop");
    }

}
