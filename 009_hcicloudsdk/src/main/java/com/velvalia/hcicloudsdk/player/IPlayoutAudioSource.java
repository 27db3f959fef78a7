/*
 * Gives an audio format and a read callback that AudioPlayer's thread pulls fixed blocks from.
 */
package com.velvalia.hcicloudsdk.player;

public interface IPlayoutAudioSource {
  public int channels();

  public int sampleRate();

  public int sampleBits();

  public int read(byte[] buffer);
}
