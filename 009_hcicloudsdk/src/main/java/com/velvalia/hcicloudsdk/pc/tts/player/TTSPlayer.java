/*
 * Desktop TTS player that reuses the shared synthesis and playback logic and supplies a new
 * PcAudioPlayer as the audio output for each play.
 */
package com.velvalia.hcicloudsdk.pc.tts.player;

import com.velvalia.hcicloudsdk.player.AudioPlayer;
import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;
import com.velvalia.hcicloudsdk.player.TTSPlayerListener;

/**
 * @brief  TTS 播放器类
 *
 */
public class TTSPlayer extends TTSCommonPlayer {

  /** 创建TTS播放器
   * @param listener  TTS播放器的监听程序
   */
  public TTSPlayer(TTSPlayerListener listener) {
    super(listener);
  }

  @Override
  protected final AudioPlayer createAudioPlayer() {
    return new PcAudioPlayer();
  }
}
