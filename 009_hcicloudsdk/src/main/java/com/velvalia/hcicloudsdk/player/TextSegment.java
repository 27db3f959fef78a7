package com.velvalia.hcicloudsdk.player;

/**
 * The listener's character range is computed as charStart to charStart + charLength.
 */
final class TextSegment {
  String text;

  int index;

  int byteStart;
  int byteEnd;

  int charStart;
  int charLength;
}
