/*
 * Pairs the shared TTS player with the Java Sound desktop device.
 */
package com.velvalia.hcicloudsdk.pc.tts.player;

import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;

public class TTSPlayer extends TTSCommonPlayer{
    
    public TTSPlayer() { 
        super(new JavaSoundPlayer());
    }
}
