/*
 * Plays 8- or 16-bit mono or stereo PCM on Android through a streaming AudioTrack, and serves as
 * the Android half of AudioPlayer. open builds and starts the track, and it must run before
 * writeBuffer, which the base class's playback thread calls once per block. close stops and
 * releases the track and clears the field, after which pause, resume and setVolume do nothing.
 */
package com.velvalia.hcicloudsdk.android.tts.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.velvalia.hcicloudsdk.player.AudioPlayer;
import com.velvalia.hcicloudsdk.player.IPlayoutAudioSource;

public class AndroidAudioPlayer extends AudioPlayer {

  private final Context context;
  private final int streamType;
  private final int routeFlag;
  private AudioTrack audioTrack = null;

  /** 创建声音播放器
   * @param context Android的Context
   * @param routeFlag PLAYER_FLAG_SPEAKER or PLAYER_FLAG_BLUETOOTH_HEADSET,
   *          only used if the streamType is not set.
   * @param streamType takes precedence over routeFlag if set. e.g. AudioManager.STREAM_MUSIC
   */
  public AndroidAudioPlayer(Context context, int routeFlag, int streamType) {
    this.context = context;
    this.routeFlag = routeFlag;
    this.streamType = streamType;
  }

  // 写入音频流数据到播放器
  @Override
  protected final void writeBuffer(byte[] buffer) {
    audioTrack.write(buffer, 0, buffer.length);
  }

  // 初始化声音播放器
  @Override
  protected final void open(IPlayoutAudioSource audioSource) {
    if (context == null) {
      throw new IllegalStateException("Context is null");
    }

    if (!(audioSource.channels() == 1 || audioSource.channels() == 2)) {
      throw new IllegalArgumentException(
          "wrong channels of audioProvider, mono or stereo only");
    }

    // Bytes in 10 ms of audio, computed in integer steps. For 16-bit mono at 16000 Hz:
    // 2*1*16000/1000*10 = 320. At 11025 Hz the /1000 truncates 22050 to 22, giving 220.
    int blockBytes = audioSource.sampleBits() / 8 * audioSource.channels()
        * audioSource.sampleRate() / 1000 * 10; // 10ms

    int playSampleRateinHz = audioSource.sampleRate();
    int playAudioFormat;
    if (audioSource.sampleBits() == 16) {
      playAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    } else if (audioSource.sampleBits() == 8) {
      playAudioFormat = AudioFormat.ENCODING_PCM_8BIT;
    } else {
      throw new IllegalArgumentException("playBuffer.sampleBits");
    }

    int playChannelConfig;
    if (audioSource.channels() == 1) {
      playChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
    } else if (audioSource.channels() == 2) {
      playChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
    } else {
      throw new IllegalArgumentException("playBuffer.channels");
    }

    int androidStreamType;
    // A non-negative streamType wins. Otherwise routeFlag 0 (speaker) maps to STREAM_MUSIC and any
    // other non-negative flag maps to STREAM_VOICE_CALL. When both are negative, as with
    // TTSPlayer's defaults of -1, open fails.
    if (this.streamType >= 0) {
      androidStreamType = streamType;
    } else if (routeFlag >= 0) {
      androidStreamType =
          routeFlag == PLAYER_FLAG_SPEAKER ? AudioManager.STREAM_MUSIC
              : AudioManager.STREAM_VOICE_CALL;
    } else {
      throw new IllegalStateException(
          "should set streamType or routeFlag before init");
    }

    // The track's buffer is the platform minimum for this rate, channel layout and encoding.
    int iMinBufferSize =
        AudioTrack.getMinBufferSize(playSampleRateinHz, playChannelConfig,
            playAudioFormat);

    AudioTrack audioTrack = new AudioTrack(androidStreamType,
        playSampleRateinHz, playChannelConfig, playAudioFormat,
        iMinBufferSize, AudioTrack.MODE_STREAM);
    // After starting, 10 ms of zero bytes are written before any real audio. A negative return is
    // an AudioTrack error code, so the track is stopped and open fails.
    audioTrack.play();

    byte[] preBuffer = new byte[blockBytes];
    int ret = audioTrack.write(preBuffer, 0, preBuffer.length);
    if (ret < 0) {
      audioTrack.stop();
      throw new IllegalStateException("AudioTrack.write error = " + ret);
    }

    // The field is set only after the track has started and accepted data, so writeBuffer and
    // close work on that track.
    this.audioTrack = audioTrack;
  }

  // 停止声音播放器
  @Override
  protected final void close() {
    audioTrack.stop();
    audioTrack.release();
    audioTrack = null;
  }

  /**
   * This replaces the base pause without calling it, so only the track pauses and the base class's
   * paused flag stays false.
   */
  @Override
  public void pause() {
    if (audioTrack != null) {
      audioTrack.pause();
    }
  }

  @Override
  public void resume() {
    if (audioTrack != null) {
      audioTrack.play();
    }
  }

  /**
   * Applies the same gain to both channels; the accepted range comes from getMinVolume and
   * getMaxVolume.
   */
  public void setVolume(float volume) {
    if (audioTrack != null) {
      audioTrack.setStereoVolume(volume, volume);
    }
  }

  public float getMinVolume() {
    return AudioTrack.getMinVolume();
  }

  public float getMaxVolume() {
    return AudioTrack.getMaxVolume();
  }
}
