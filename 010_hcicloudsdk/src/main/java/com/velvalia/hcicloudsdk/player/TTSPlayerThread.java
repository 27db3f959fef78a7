/*
 * Worker started by TTSCommonPlayer.play. It runs the Synthesizer and the CommonPlayer on two new
 * threads, starting synthesis first, then waits only for the playback thread.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;

/**
 * TTS播放线程类
 */
final class TTSPlayerThread extends Thread {
	private final String TAG = this.getClass().getSimpleName();
    private TTSCommonPlayer mTtsPlayer = null;
	
	public TTSPlayerThread(TTSCommonPlayer ttsPlayer){
		mTtsPlayer = ttsPlayer;
	}
	   
	@Override
	public void run(){
		CloudLog.i(TAG ,"play thread start");
		Synthesizer synthesizer = mTtsPlayer.getSynthesizer();
		CommonPlayer player = mTtsPlayer.getPlayer();
		Thread playerThread = new Thread(player);
		Thread synthesizerThread = new Thread(synthesizer);

		synthesizerThread.start();
		playerThread.start();

		try {
			playerThread.join();
			playerThread = null;
		} catch (InterruptedException e) {
			CloudLog.i(TAG ,"join play thread exception:" + e.toString());
			e.printStackTrace();
		}
		// Cancelling here stops any synthesis still running after playback has ended or been
		// cancelled.
		synthesizer.cancel();
		synthesizer = null;
		player = null;
		CloudLog.i(TAG ,"play thread stop");
	}
}
