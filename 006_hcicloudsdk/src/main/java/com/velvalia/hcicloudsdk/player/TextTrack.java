/*
 * Maps a playback position in audio to the piece of text being spoken at that moment. Each
 * TextTrack pairs the time its speech starts with the start and end offsets of its text. search()
 * binary-searches a list ordered by speech start time. It treats a track as covering the span from
 * its own start up to the next track's start, and the last track as open-ended. The value -1
 * stands for "infinitely late" in the two comparison helpers.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.util.ArrayList;

/**
 * 文字轨道类
 * */
final class TextTrack {

    private static final String TAG = TextTrack.class.getSimpleName();
    /** 语音的开始时间 */
    private int mVoiceStartPosition;
    /** 文字的开始位置 */
    private int mTextStartPosition;
    /** 文字的结束位置 */
    private int mTextEndPosition;

    public int getVoiceStartPosition() {
        return mVoiceStartPosition;
    }

    public void setVoiceStartPosition(int voiceStartPosition) {
        this.mVoiceStartPosition = voiceStartPosition;
    }

    public int getTextStartPosition() {
        return mTextStartPosition;
    }

    public void setTextStartPosition(int textStartPosition) {
        this.mTextStartPosition = textStartPosition;
    }

    public int getTextEndPosition() {
        return mTextEndPosition;
    }

    public void setTextEndPosition(int textEndPosition) {
        this.mTextEndPosition = textEndPosition;
    }

    /**
     * Compares all three fields. It takes a TextTrack rather than an Object, so it overloads
     * Object.equals instead of overriding it, and collection lookups won't call it.
     */
    public boolean equals(TextTrack textTrack) {
        if (textTrack == null) {
            return false;
        }
        if (textTrack.getVoiceStartPosition() != mVoiceStartPosition) {
            return false;
        }
        if (textTrack.getTextStartPosition() != mTextStartPosition) {
            return false;
        }
        if (textTrack.getTextEndPosition() != mTextEndPosition) {
            return false;
        }
        return true;
    }

    /**
     * 2分法查找符合条件的TexTrack
     *
     * @param trackList
     *          文字轨道列表
     * @param voicePosition
     *          语音播放进度
     * @return 轨道位置, 没有返回null
     * */
    public static TextTrack search(ArrayList<TextTrack> trackList, int voicePosition) {
        // A null or empty list is logged and yields null rather than throwing.
        if (trackList == null) {
            CloudLog.i(TAG, "trackList : " + trackList);
            return null;
        }
        final int size = trackList.size();
        if (size == 0) {
            CloudLog.i(TAG, "trackList.size() : " + size);
            return null;
        }
        // 开始查找的部分
        int searchStart = 0;
        // 结束查找的部分
        int searchEnd = size;
        // 从中间开始查找
        int searchIndex = size / 2;

        // The range narrows on each pass. Example with starts [0, 1000, 2500] and voicePosition
        // 1200: index 1 sees 1000 <= 1200 <= 2500 and returns track 1. With voicePosition 3000, it
        // moves right to index 2, where the next start is -1 (infinite), and returns track 2.
        while (searchStart < searchEnd) {
            TextTrack trackStart = trackList.get(searchIndex);
            TextTrack trackEnd = null;
            if (searchIndex + 1 < size) {
                trackEnd = trackList.get(searchIndex + 1);
            } else {// 当前查找的是最后一个，则end的语音开始位置为-1，表示无限大
                // A throwaway sentinel whose start of -1 means "never reached", so the last track
                // covers every later position.
                trackEnd = new TextTrack();
                trackEnd.setVoiceStartPosition(-1);
            }
            // A position before this track's start moves the window left. For a position earlier
            // than the first track, this ends with searchEnd 0, and the method returns null.
            if (small(voicePosition, trackStart.mVoiceStartPosition)) {
                searchEnd = searchIndex;
                searchIndex = (searchStart + searchEnd) / 2;
            } else if (large(voicePosition, trackEnd.mVoiceStartPosition)) {
                searchStart = searchIndex;
                searchIndex = (searchStart + searchEnd) / 2;
            } else {
                // 找到了，返回对应轨道
                return trackStart;
            }
        }

        return null;
    }

    // 大于的规则，赋值为-1则为无限大
    private static boolean large(int position1, int position2) {
        // -1 as the first operand counts as larger than anything. -1 as the second counts as
        // larger than any real position.
        if (position1 == -1) {
            return true;
        }
        if (position2 == -1) {
            return false;
        }
        return position1 > position2;
    }

    // 小于的规则，赋值为-1则为无限大
    private static boolean small(int position1, int position2) {
        // The mirror of large(): an infinite first operand is never smaller, and a real position
        // is always smaller than an infinite one.
        if (position1 == -1) {
            return false;
        }
        if (position2 == -1) {
            return true;
        }
        return position1 < position2;
    }
}
