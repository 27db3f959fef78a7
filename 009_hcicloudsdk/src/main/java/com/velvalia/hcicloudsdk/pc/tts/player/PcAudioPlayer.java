/*
 * Plays PCM on the desktop through a Java Sound SourceDataLine, fed by AudioPlayer's playback
 * thread. open builds a signed little-endian format from the source, opens and starts the line and
 * fetches its master gain. writeBuffer then hands each block to line.write, and close drains,
 * stops and closes the line.
 */
package com.velvalia.hcicloudsdk.pc.tts.player;

import com.velvalia.hcicloudsdk.player.AudioPlayer;
import com.velvalia.hcicloudsdk.player.IPlayoutAudioSource;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class PcAudioPlayer extends AudioPlayer {

  private FloatControl gainControl;
  private SourceDataLine line;

  @Override
  protected final void writeBuffer(byte[] buffer) {
    line.write(buffer, 0, buffer.length);
  }

  @Override
  protected final void open(IPlayoutAudioSource audioSource) {
    float sampleRate = audioSource.sampleRate();
    int sampleInBits = audioSource.sampleBits();
    int channels = audioSource.channels();
    // Bytes per frame, for example 2 for 16-bit mono and 2 for 8-bit stereo.
    int frameSize = (audioSource.sampleBits() / 8) * audioSource.channels();
    float frameRate = sampleRate; // 采样率
    boolean isBigEndian = false;

    AudioFormat format =
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sampleRate,
            sampleInBits, channels, frameSize, frameRate, isBigEndian);

    DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
    try {
      line = (SourceDataLine) AudioSystem.getLine(info);
      line.open(format);
      gainControl =
          (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
      line.start();
    } catch (LineUnavailableException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  protected final void close() {
    // gainControl is cleared first so later volume calls do nothing. drain lets queued audio
    // finish before the line is stopped and closed.
    gainControl = null;
    line.drain();
    line.stop();
    line.close();
    line = null;
  }

  /**
   * Volume is the master gain value; FloatControl rejects values outside getMinVolume to
   * getMaxVolume, which both return 0 before open.
   */
  public void setVolume(float volume) {
    if (gainControl != null) {
      gainControl.setValue(volume);
    }
  }

  public float getMinVolume() {
    if (gainControl != null) {
      return gainControl.getMinimum();
    }
    return 0.0f;
  }

  public float getMaxVolume() {
    if (gainControl != null) {
      return gainControl.getMaximum();
    }
    return 0.0f;
  }

  @Override
  public void pause() {
    // stop halts output but keeps buffered data, and start continues from it.
    if (line != null) {
      line.stop();
    }
  }

  @Override
  public void resume() {
    if (line != null) {
      line.start();
    }
  }
}
