/*
 * Couples a TtsSynthesizer with an AudioPlayer to speak text and report progress to a
 * TTSPlayerListener. play picks the PCM format from the config and starts a subclass-made
 * AudioPlayer whose source reads from a TtsAudioBuffer. It then starts synthesis, whose callbacks
 * append audio and segments to that buffer. The playback thread's read reports progress, buffering
 * and the end, and calls stop once all audio has played. pause and resume only flip a flag that
 * makes read return nothing, and seek applies either at once or when synthesis reaches the target.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.api.tts.HciCloudTts;
import com.velvalia.hcicloudsdk.common.tts.ITtsSynthHandler;
import com.velvalia.hcicloudsdk.common.tts.TtsConfig;
import com.velvalia.hcicloudsdk.common.tts.TtsSynthSyllable;
import com.velvalia.hcicloudsdk.common.tts.TtsSynthesizer;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * @brief TTS 基础播放器类
 *
 */
public abstract class TTSCommonPlayer {
  private static final String TAG = TTSCommonPlayer.class.getSimpleName();
  /**
   * 声音播放器状态
   */
  public static final int PLAYER_STATE_IDLE = 1; // 闲置状态
  public static final int PLAYER_STATE_PLAYING = 2; // 播放状态
  public static final int PLAYER_STATE_PAUSE = 3; // 暂停状态
  public static final int PLAYER_STATE_ERROR = 4; // 错误状态

  private int playerState = PLAYER_STATE_IDLE; // 初始状态为闲置状态

  final TTSPlayerListener listener; // TTS播放监听器

  private AudioPlayer audioPlayer; // 音频播放器

  private TtsSynthesizer ttsSynthesizer; // TTS合成器

  /**
   * Kept after playback so that replaying finished text with the same config reuses its audio
   * without resynthesizing.
   */
  TtsAudioBuffer progress;
  /**
   * Last position sent to the listener; -1 makes the next read report again.
   */
  protected int lastPosition;


  /**
   * Set to true only by the three-argument play, and only after playback starts; it makes stop
   * release the engine.
   */
  private boolean ttsEngInitialized = false;

  /** 创建TTS播放器
   * @param listener  TTS播放器监听程序
   */
  public TTSCommonPlayer(TTSPlayerListener listener) {
    this.listener = listener;
    this.playerState = PLAYER_STATE_IDLE;
  }

  /**
   * 获取播放器状态
   */
  public int getPlayerState() {
    return playerState;
  }

  /**
   * 初始化合成引擎后播放文本
   * @param text 需要合成并播放的文本
   * @param configJsonString 合成配置
   * @param initConfig 合成引擎的初始化配置
   */
  public void play(String text, String configJsonString, String initConfig) {
    // 初始化合成引擎
    int returnValue = HciCloudTts.hciTtsInit(initConfig);
    CloudLog.i(TAG, "HciCloudTts.hciTtsInit = " + returnValue);
    // A failed init is reported to the listener and nothing plays.
    if (returnValue != 0) {
      listener.onPlayerEventPlayerError(PlayerEvent.ENGINE_ERROR, returnValue);
      return;
    }
    // If the inner play throws, the flag stays false and the engine is released here.
    try {
      ttsEngInitialized = false;
      play(text, configJsonString);
      ttsEngInitialized = true;
    } finally {
      if (!ttsEngInitialized) {
        // 播放失败后，则注销TTS引擎
        HciCloudTts.hciTtsRelease();
      }
    }
  }
    
  /**
   * 播放文本
   * @param text 需要合成并播放的文本
   * @param configJsonString 合成配置
   */
  public void play(String text, String configJsonString) {
    // Cleared so that stop does not release an engine this call did not initialize.
    ttsEngInitialized = false;
    if (getPlayerState() == PLAYER_STATE_PAUSE) {
      throw new IllegalStateException("播放器处于暂停状态");
    }
    if (getPlayerState() != PLAYER_STATE_IDLE) {
      throw new IllegalStateException("播放器已经开始播放了！");
    }

    boolean restart = true;
    // Reuse only applies when the previous buffer finished synthesizing and both text and config
    // match exactly.
    if (progress != null) {
      if (progress.finished) {
        if (progress.text.compareTo(text) == 0 && progress.config.compareTo(configJsonString) == 0) {
          restart = false;
        }
      }
    }

    if (!restart) {
      // Rewinds the buffered audio. paused keeps read returning 0 until setup ends, and -1 forces
      // the first position report.
      progress.seekToPosition(0);
      paused = true;
      lastPosition = -1;
    } else {
      progress = new TtsAudioBuffer(text, configJsonString);
    }

    // 创建声音播放器
    audioPlayer = createAudioPlayer();

    TtsConfig config = new TtsConfig();
    config.parseStringConfig(configJsonString);
    String audioFormat = config.getParam("audioFormat");
    int sampleBits;
    int sampleRate;

    // A missing or empty audioFormat means 16 kHz 16-bit, and names such as pcm11k8bit map to
    // 11025 Hz and 8 bits. Any other name throws before the AudioPlayer starts.
    if (audioFormat == null || audioFormat.equals("") || audioFormat.equals("pcm16k16bit")) {
      sampleBits = 16;
      sampleRate = 16000;
    } else if (audioFormat.equals("pcm16k8bit")) {
      sampleBits = 8;
      sampleRate = 16000;
    } else if (audioFormat.equals("pcm8k16bit")) {
      sampleBits = 16;
      sampleRate = 8000;
    } else if (audioFormat.equals("pcm8k8bit")) {
      sampleBits = 8;
      sampleRate = 8000;
    } else if (audioFormat.equals("pcm11k16bit")) {
      sampleBits = 16;
      sampleRate = 11025;
    } else if (audioFormat.equals("pcm11k8bit")) {
      sampleBits = 8;
      sampleRate = 11025;
    } else if (audioFormat.equals("pcm22k16bit")) {
      sampleBits = 16;
      sampleRate = 22050;
    } else if (audioFormat.equals("pcm22k8bit")) {
      sampleBits = 8;
      sampleRate = 22050;
    } else if (audioFormat.equals("pcm44k16bit")) {
      sampleBits = 16;
      sampleRate = 44100;
    } else if (audioFormat.equals("pcm44k8bit")) {
      sampleBits = 8;
      sampleRate = 44100;
    } else {
      throw new RuntimeException("unsupported audio format: " + audioFormat);
    }

    // 通过AudioPlayer.start传入一个IPlayoutAudioSource对象，播放器播放数据时，会通过回调将待播放的数据传入给AudioPlayer进行播放
    // 将TTS合成内容设置为AudioPlayer的数据播放来源
    // start启动了播放器播放工作，阻塞等待播放线程启动
    audioPlayer.start(new IPlayoutAudioSource() {
      private boolean buffering;

      @Override
      public final int channels() {
        // The source is always mono.
        return 1;
      }

      @Override
      public final int sampleBits() {
        return sampleBits;
      }

      @Override
      public final int sampleRate() {
        return sampleRate;
      }

      @Override
      public final int read(byte[] buffer) {
        // Returning 0 while paused makes AudioPlayer write a full block of zero bytes.
        if (paused) {
          return 0; // pausing
        }

        int len = 0;
        try {
          len = progress.readAudio(buffer);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        // An empty read means either that synthesis finished and the buffer is drained, or that
        // playback is waiting for more audio.
        if (len == 0) {
          // buffering
          if (progress.finished) {
            // done
            if (lastPosition != progress.getEstimatedDuration()) {
              listener.onPlayerEventProgressChange(PlayerEvent.PROGRESS,
                  progress.getEstimatedDuration(), progress.getEstimatedDuration(),
                  progress.getEstimatedDuration());
              lastPosition = progress.getEstimatedDuration();
              stop();
            }
          } else {
            // BUFFERING is sent once per stall; the flag is reset as soon as data arrives.
            if (!buffering) {
              // begin buffering
              buffering = true;
              listener.onPlayerEventStateChange(PlayerEvent.BUFFERING);
            }
          }
        } else {
          // playing
          if (buffering) {
            // end buffering
            buffering = false;
          }

          TextSegment seg = progress.getCurrentSegment();
          SyllableSpan syllable = progress.getCurrentSyllable();
          if (seg != null && syllable != null) {
            // send progress change event
            if (lastPosition != progress.getCurrentPosition()) {
              lastPosition = progress.getCurrentPosition();
              listener
                  .onPlayerEventProgressChange(PlayerEvent.PROGRESS,
                      progress.getCurrentPosition(), progress.getTotalDuration(),
                      progress.getEstimatedDuration());
              listener.onPlayerEventProgressChange(PlayerEvent.PROGRESS,
                  seg.charStart, seg.charStart + seg.charLength, seg.text,
                  syllable.syllable);
            }
          }
        }

        return len;
      }
    });

    // When reusing a finished buffer, no synthesizer is created and only the buffered audio plays.
    if (restart) {
      // start synth
      ttsSynthesizer = new TtsSynthesizer(new ITtsSynthHandler() {
        @Override
        public final void onSynthSyllables(String text, ArrayList<TtsSynthSyllable> syllables) {
          progress.addSegment(text, syllables);

          lastPosition = progress.getCurrentPosition();
          listener.onPlayerEventProgressChange(PlayerEvent.PROGRESS,
              progress.getCurrentPosition(), progress.getTotalDuration(),
              progress.getEstimatedDuration());

          // A pending seek applies as soon as synthesized audio covers it. For example, a seek to
          // 5000 while the total is 3000 waits until the total exceeds 5000.
          if (seekTarget >= 0) {
            if (seekTarget < progress.getTotalDuration()) {
              progress.seekToTime(seekTarget);
              listener.onPlayerEventSeek(PlayerEvent.SEEK, seekTarget);
              seekTarget = -1;

              if (resumeAfterSeek) {
                resume();
              }
            }
          }
        }

        @Override
        public final void onSynthStart() {
          lastPosition = -1;
        }

        @Override
        public final void onSynthError(int errorCode) {
          listener.onPlayerEventPlayerError(PlayerEvent.ENGINE_ERROR, errorCode);
        }

        @Override
        public final void onSynthFinish(boolean hasRemainingText) {
          // read uses this flag to tell the end of the text from buffering.
          progress.finished = true;
        }

        @Override
        public final void onSynthAudioData(byte[] audioData) {
          progress.appendAudio(audioData);
        }
      });
      // try starting synthesizer
      ttsSynthesizer.start(text, configJsonString);
    }

    // The state becomes PLAYING only after the player and synthesizer start; clearing paused then
    // lets read deliver audio.
    playerState = PLAYER_STATE_PLAYING;
    listener.onPlayerEventStateChange(PlayerEvent.BEGIN);
    paused = false;
  }


  /**
   * 停止合成/播放并释放TTS引擎
   */
  public void stop() {
    // Teardown runs in order: synthesis stops, then the audio player waits for its thread and
    // closes, then the engine is released if play initialized it.
    if (getPlayerState() == PLAYER_STATE_IDLE) {
      return;
    }

    if (ttsSynthesizer != null) {
      ttsSynthesizer.stop();
      ttsSynthesizer = null;
    }

    // 结束播放
    if (audioPlayer != null) {
      audioPlayer.stop();
      audioPlayer = null;
    }

    // 反初始化合成引擎
    if (ttsEngInitialized) {
      HciCloudTts.hciTtsRelease();
    }

    playerState = PLAYER_STATE_IDLE;
    listener.onPlayerEventStateChange(PlayerEvent.END);
  }


  /**
   * 暂停播放
   */
  public void pause() {
    // Only the flag and state change; the audio device keeps receiving zero blocks.
    stateLock.lock();
    if (!paused) {
      paused = true;
      listener.onPlayerEventStateChange(PlayerEvent.PAUSE);
      playerState = PLAYER_STATE_PAUSE;
    }
    stateLock.unlock();
  }

  /**
   * -1 means no pending seek; otherwise it holds a target beyond the synthesized audio, applied in
   * onSynthSyllables.
   */
  private int seekTarget = -1;
  private boolean resumeAfterSeek = false;

  private final ReentrantLock stateLock = new ReentrantLock();
  boolean paused = false;


  /**
   * 恢复播放
   */
  public void resume() {
    stateLock.lock();
    if (paused) {
      paused = false;
      listener.onPlayerEventStateChange(PlayerEvent.RESUME);
      playerState = PLAYER_STATE_PLAYING;
    }
    stateLock.unlock();
  }

  /**
   * 跳转到新的位置
   * @param position : 播放位置，值从0开始
   * @param resumeIfSeekFinish : 播放跳转后将立刻播放当前设置的位置
   */
  public void seek(int position, boolean resumeIfSeekFinish) {
    if (playerState == PLAYER_STATE_IDLE) {
      return;
    }

    // The position is clamped to 0 through the estimated duration; for example, 9000 with an
    // estimate of 8000 becomes 8000.
    if (position < 0) {
      position = 0;
    } else if (position > progress.getEstimatedDuration()) {
      position = progress.getEstimatedDuration();
    }

    // A target inside synthesized audio seeks at once. A later target is stored and reported as
    // SEEKING until synthesis reaches it.
    if (position < progress.getTotalDuration()) {
      progress.seekToTime(position);
      listener.onPlayerEventSeek(PlayerEvent.SEEK, position);

      if (resumeIfSeekFinish) {
        resume();
      }
    } else {
      seekTarget = position;
      resumeAfterSeek = resumeIfSeekFinish;
      listener.onPlayerEventSeek(PlayerEvent.SEEKING, position);
    }
  }


  /**
   * 跳转到新的位置
   * @param position : 播放位置，值从0开始
   */
  public void seek(int position) {
    seek(position, false);
  }


  /**
   * Always returns true.
   */
  public boolean canStop() {
    return true;
  }

  // abstract method for inner impl
  /**
   * 创建声音播放器，主要用于播放器内部使用，用户不必关心
   */
  protected abstract AudioPlayer createAudioPlayer();
}
