/*
 * Runs one playback session for a TTSCommonPlayer: it takes the player's SynthThread and
 * CommonPlayer, starts each on a new thread, waits only for the playback thread to end, then
 * cancels synthesis so it stops filling the shared RingBuffer.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;

/**
 * 执行播放处理的线程
 */

final class PlayThread extends Thread {
	private final String tag = getClass().getSimpleName();

	private TTSCommonPlayer player;

	public PlayThread(TTSCommonPlayer player) {
		this.player = player;
	}

	@Override
	public final void run() {
		CloudLog.i(tag, "play thread start");
		SynthThread synthThread = player.getSynthThread();
		CommonPlayer commonPlayer = player.getCommonPlayer();

		if (synthThread == null || commonPlayer == null) { // 如果对象为空，直接返回
			return;
		}

		// 创建执行合成和播放线程
		Thread playThread = new Thread(commonPlayer);

		Thread synthThreadNow = new Thread(synthThread);

		synthThreadNow.start();
		playThread.start();

		// 执行join,直到播放结束
		try {
			playThread.join();
		} catch (InterruptedException ex) {
			CloudLog.i(tag, "join play thread exception:" + ex.toString());
			ex.printStackTrace();
		}

		// Cancel clears the callback's keep flag, sets state 6 and drops the SynthThread's buffer
		// reference.
		synthThread.cancel();

		CloudLog.i(tag, "play thread stop");
	}
}
