package com.velvalia.hcicloudsdk.android.tts.player;

import android.content.Context;

import com.velvalia.hcicloudsdk.player.AudioPlayer;
import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;
import com.velvalia.hcicloudsdk.player.TTSPlayerListener;

/**
 * @brief  TTS 播放器类
 *
 */
public class TTSPlayer extends TTSCommonPlayer {

  private Context context;
  /**
   * -1 means unset; AndroidAudioPlayer throws at play time if both this and streamType are still
   * negative.
   */
  private int routeFlag = -1;
  private int streamType = -1;

  /** 创建TTS播放器
   * @param listener  TTS播放器的监听程序
   */
  public TTSPlayer(TTSPlayerListener listener) {
    super(listener);
  }

  /** 创建TTS播放器
   * @param listener  TTS播放器的监听程序
   * @param context Android的Context
   */
  public TTSPlayer(TTSPlayerListener listener, Context context) {
    super(listener);
    this.context = context;
  }

  /** 获取Android Context 对象
   * @return Context对象
   */
  public Context getContext() {
    return context;
  }

  /** 设置Android Context 对象
   * @param context Context对象 
   */
  public void setContext(Context context) {
    this.context = context;
  }

  public int getRouteFlag() {
    return routeFlag;
  }

  
  /** 设置声音播放器指定的音频输出设备
   * @param routeFlag 音频输出设备，可以是以下值：<br/>
   *  AudioPlayer.PLAYER_FLAG_SPEAKER :  内置扬声器<br/>
   *  AudioPlayer.PLAYER_FLAG_BLUETOOTH_HEADSET： 蓝牙耳机<br/>
   */
  public void setRouteFlag(int routeFlag) {
    this.routeFlag = routeFlag;
  }

  public int getStreamType() {
    return streamType;
  }

  public void setStreamType(int streamType) {
    this.streamType = streamType;
  }

  @Override
  protected final AudioPlayer createAudioPlayer() {
    // The current context, route and stream are read on every play, so a change takes effect on
    // the next play.
    return new AndroidAudioPlayer(context, routeFlag, streamType);
  }
}
