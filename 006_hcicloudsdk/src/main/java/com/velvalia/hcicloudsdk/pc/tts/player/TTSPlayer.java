/*
 * Hands the common TTS player a Java Sound playback implementation.
 */
package com.velvalia.hcicloudsdk.pc.tts.player;

import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;

public class TTSPlayer extends TTSCommonPlayer {

	public TTSPlayer() {
		super(new PcPlayer());
	}

}
