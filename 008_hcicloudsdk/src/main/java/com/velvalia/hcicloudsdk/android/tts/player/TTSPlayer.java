/*
 * Pairs the shared TTS player with the Android AudioTrack device.
 */
package com.velvalia.hcicloudsdk.android.tts.player;

import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;

public class TTSPlayer extends TTSCommonPlayer {

    public TTSPlayer() { 
        super(new AndroidPlayer());
    }
}
