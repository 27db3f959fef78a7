/*
 * Holds one synthesized segment's text, audio offset, syllable range and character range.
 */
package com.velvalia.hcicloudsdk.player;

final class TextSegment {
  String text;

  int byteOffset;

  int syllableStart;
  int syllableLength;

  int charStart;
  int charLength;
}
