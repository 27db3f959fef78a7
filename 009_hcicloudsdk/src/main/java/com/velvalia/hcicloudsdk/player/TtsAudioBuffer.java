/*
 * Holds synthesized speech audio in a growable byte array that one side appends to and another
 * drains, alongside syllable and text-segment records that map byte offsets to text positions.
 * addSegment registers each piece of text with its syllables, laying their byte counts end to end.
 * readAudio and the seek methods then find the segment and syllable under the read position by
 * binary search and update the current segment, syllable and position. Time is modeled at 100 ms
 * per character. One reentrant lock guards the shared state, so methods that already hold it can
 * call other locking methods.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.tts.TtsSynthSyllable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

final class TtsAudioBuffer {

    public final String text;
    public final String config;
    /**
     * Starts at 512 KiB; readPos and writePos index into it, and readPos is kept between zero and
     * writePos.
     */
    private byte[] audioData = new byte[1 << 19];
    private int readPos = 0;
    private int writePos = 0;

    private SyllableSpan[] syllables = new SyllableSpan[1 << 9];
    private int syllableCount = 0;
    private TextSegment[] segments = new TextSegment[1 << 4];
    private int segmentCount = 0;

    private TextSegment currentSegment = null;
    private SyllableSpan currentSyllable = null;
    /**
     * registeredBytes is the sum of the byte counts of all added syllables, that is, the end of
     * the audio covered by segments; totalChars sums the segment text lengths.
     */
    private int registeredBytes = 0;
    private int totalChars = 0;
    private int currentPosition = 0;
    private int textDuration = 0;

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition dataReady = lock.newCondition();
    boolean finished = false;

    TtsAudioBuffer(String text, String config) {
        this.text = text;
        this.config = config;
        // Estimate from the full text at 100 ms per character, independent of how many segments
        // have arrived.
        this.textDuration = text.length() * 100;
    }

    final void appendAudio(byte[] data) {
        lock.lock();
        try {
            if (writePos + data.length > audioData.length) {
                // Rounds the needed size up to a multiple of 4096: writePos 524000 plus 1000 bytes
                // gives ceil(525000/4096) = 129 chunks, or 528384 bytes.
                int chunks = (writePos + data.length + (1 << 12) - 1) / (1 << 12);
                audioData = Arrays.copyOf(audioData, chunks * (1 << 12));
            }
            System.arraycopy(data, 0, audioData, writePos, data.length);
            writePos += data.length;
            dataReady.signal();
        } finally {
            lock.unlock();
        }
    }

    final int readAudio(byte[] buffer) throws InterruptedException {
        lock.lock();
        try {
            // Returns 0 without waiting when the reader has caught up with the writer.
            int available = Math.min(writePos - readPos, buffer.length);
            System.arraycopy(audioData, readPos, buffer, 0, available);
            readPos += available;
            // Moves the current segment, syllable and position to follow the bytes just consumed.
            updateCurrent(readPos);
            return available;
        } finally {
            lock.unlock();
        }
    }

    final void seekToPosition(int pos) {
        lock.lock();
        try {
            // Positions past writePos are rejected because no audio has been stored there yet.
            if (pos < 0 || pos > writePos) {
                throw new IndexOutOfBoundsException("pos");
            }
            readPos = pos;
            updateCurrent(readPos);
        } finally {
            lock.unlock();
        }
    }

    final void seekToTime(int ms) {
        if (ms < 0) {
            return;
        }
        lock.lock();
        try {
            for (int i = 0; i < segmentCount; ++i) {
                TextSegment seg = segments[i];
                int start = seg.charStart * 100;
                int end = start + seg.charLength * 100;
                if (ms >= start && ms < end) {
                    // Scales the offset within the segment's time span onto its syllables: with
                    // charStart 10, charLength 5 and 4 syllables, ms 1230 gives 230*4/500 = 1, the
                    // segment's second syllable. If no segment covers ms, nothing moves.
                    int syllableIdx = (ms - start) * seg.syllableLength / (100 * seg.charLength);
                    // Calls a locking method while holding the lock, which the reentrant lock
                    // permits.
                    seekToPosition(syllables[syllableIdx + seg.syllableStart].byteOffset);
                    break;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public final void addSegment(String text, ArrayList<TtsSynthSyllable> syllables) {
        int count = syllables.size();
        lock.lock();
        try {
            if (syllableCount + count > this.syllables.length) {
                // Grows the syllable array in multiples of 256 slots.
                int chunks = (syllableCount + syllables.size() + (1 << 8) - 1) / (1 << 8);
                this.syllables = Arrays.copyOf(this.syllables, chunks * (1 << 8));
            }

            // Running byte offset; each span starts where the previous one ended.
            int current = registeredBytes;
            for (int i = 0; i < count; ++i) {
                SyllableSpan span = new SyllableSpan(i, current, syllables.get(i));
                this.syllables[syllableCount + i] = span;
                // registeredBytes advances by byte counts, so segment.byteOffset is a byte offset.
                current += span.byteCount;
            }

            int start = syllableCount;
            syllableCount += count;

            if (segmentCount + 1 > segments.length) {
                int chunks = (segmentCount + 1 + (1 << 4) - 1) / (1 << 4);
                segments = Arrays.copyOf(segments, chunks * (1 << 4));
            }

            TextSegment segment = new TextSegment();
            segment.text = text;
            // The segment starts at the end of the previously registered audio, which is also its
            // first syllable's offset.
            segment.byteOffset = registeredBytes;
            segment.syllableStart = start;
            // syllableLength holds this segment's syllable count; later divisions assume it is
            // nonzero.
            segment.syllableLength = count;
            segment.charStart = totalChars;
            segment.charLength = text.length();
            segments[segmentCount] = segment;
            ++segmentCount;

            registeredBytes = current;
            totalChars += segment.charLength;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Binary search for the last syllable whose byteOffset is at or below pos; requires
     * byteOffsets in ascending order. Returns syllableCount once pos reaches the end of registered
     * audio.
     */
    private int findSyllableIndex(int pos) {
        if (pos < 0) {
            return -1;
        }
        lock.lock();
        try {
            // At or past the registered audio, the count signals that there is no current
            // syllable.
            if (pos >= registeredBytes) {
                return syllableCount;
            }
            int left = 0;
            int right = syllableCount;
            while (left < right) {
                // Addition binds tighter than the shift, so this is the midpoint.
                int mid = left + right >> 1;
                if (syllables[mid].byteOffset <= pos) {
                    left = mid + 1;
                } else {
                    right = mid;
                }
            }
            // Yields -1 if pos lies before the first offset.
            return left - 1;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Same upper-bound search as findSyllableIndex, applied to segment start offsets.
     */
    private int findSegmentIndex(int pos) {
        if (pos < 0) {
            return -1;
        }
        lock.lock();
        try {
            if (pos >= registeredBytes) {
                return segmentCount;
            }
            int left = 0;
            int right = segmentCount;
            while (left < right) {
                int mid = left + right >> 1;
                if (segments[mid].byteOffset <= pos) {
                    left = mid + 1;
                } else {
                    right = mid;
                }
            }
            return left - 1;
        } finally {
            lock.unlock();
        }
    }

    private void updateCurrent(int pos) {
        int segmentIndex = findSegmentIndex(pos);
        // The read position is beyond the registered segments, so both current records are
        // cleared; currentPosition keeps its last value.
        if (segmentIndex == segmentCount) {
            currentSegment = null;
            currentSyllable = null;
            return;
        }
        currentSegment = segments[segmentIndex];
        int syllableIndex = findSyllableIndex(pos);
        currentSyllable = syllables[syllableIndex];
        // Uses the syllable's index within its segment: index 2 of 4 syllables over 5 characters
        // gives 2*100*5/4 = 250 ms, so charStart 10 yields position 1250.
        int offsetInSegment = currentSyllable.index * 100 * currentSegment.charLength / currentSegment.syllableLength;
        currentPosition = currentSegment.charStart * 100 + offsetInSegment;
    }

    public final TextSegment getCurrentSegment() {
        return currentSegment;
    }

    public final SyllableSpan getCurrentSyllable() {
        return currentSyllable;
    }

    /**
     * Counts only the text of the segments registered so far.
     */
    public final int getTotalDuration() {
        return totalChars * 100;
    }

    public final int getEstimatedDuration() {
        return textDuration;
    }

    public final int getCurrentPosition() {
        return currentPosition;
    }
}
