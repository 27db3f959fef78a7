/*
 * Records where one synthesized syllable's audio sits in the buffer and keeps the syllable for
 * progress events.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.tts.TtsSynthSyllable;

final class SyllableSpan {

  final int index;

  final int byteOffset; // data offset

  final int byteCount; // data length

  TtsSynthSyllable syllable;

  SyllableSpan(int index, int byteOffset, TtsSynthSyllable syl) {
    this.index = index;

    syl.getText();
    syl.getPronounciationText();

    this.byteOffset = byteOffset;

    // The span's length is the syllable's own byte count.
    this.byteCount = syl.getBytes();

    this.syllable = syl;
  }
}
