/*
 * Runs one playback. It starts the synthesis session's thread and then the player's thread, and
 * waits only for the player thread to finish. Afterwards it stops synthesis, whether playback
 * ended on its own or was cancelled.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;

/**
 * 播放线程，启动合成线程和播放器线程并等待播放结束。
 */

final class PlayThread extends Thread {

    private final String tag = this.getClass().getSimpleName();
    private TTSCommonPlayer owner;

    public PlayThread(TTSCommonPlayer ttsPlayer) {
        super();
        owner = ttsPlayer;
    }

    @Override
    public final void run() {
        CloudLog.i(tag, "play thread start");


        SynthSession session = owner.getSession();
        CommonPlayer player = owner.getPlayer();

        Thread playerThread;
        Thread streamThread;

        playerThread = new Thread(player);
        streamThread = new Thread(session);

        streamThread.start();
        playerThread.start();

        try {
            playerThread.join();
        } catch (InterruptedException e) {
            // An interrupted join is only logged; synthesis is still stopped below.
            CloudLog.i(tag, "join play thread exception:" + e.toString());
            e.printStackTrace();
        }

        // 此时已经播放完毕或者停止
        session.stopSynth();

        CloudLog.i(tag, "play thread stop");
    }


}
