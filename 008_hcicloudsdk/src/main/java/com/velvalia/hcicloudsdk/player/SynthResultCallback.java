/*
 * Handles each result chunk from HciCloudTts.hciTtsSynth: it records a TrackEntry linking the
 * chunk's text range to the byte offset where its audio starts, then writes the audio into the
 * SynthThread's RingBuffer and, when a stream was given, into that stream too. It returns true
 * only for a successful chunk with more data pending while keepSynthesizing is set. It returns
 * false for an error, the last chunk, or a chunk from another session.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.tts.ITtsSynthCallback;
import com.velvalia.hcicloudsdk.common.tts.TtsSynthResult;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * 合成结果回调
 */

final class SynthResultCallback implements ITtsSynthCallback {
    private BufferedOutputStream output; // 合成声音数据同时保存的流

    private SynthThread synthThread; // 合成线程

    /**
     * Set true by SynthThread.run and cleared by SynthThread.cancel; run ends its loop once it
     * reads false.
     */
    private boolean keepSynthesizing;

    protected final void setKeepSynthesizing(boolean keepSynthesizing) {
        this.keepSynthesizing = keepSynthesizing;
    }

    protected final boolean isKeepSynthesizing() {
        return keepSynthesizing;
    }

    protected final void release() {
        synthThread = null;
    }

    /**
     * Characters reported so far across chunks; each new chunk's text range starts here.
     */
    private int charOffset;

    private int sessionId;

    public SynthResultCallback(SynthThread synthThread, BufferedOutputStream output) {
        this.output = output;
        this.synthThread = synthThread;
        // Captured at construction, so the callback must be built after the session has started,
        // as SynthThread.run does.
        sessionId = synthThread.getSession().getSessionId();

        // 记录已经合成的文本字符总长度
        charOffset = 0;
    }

    public final boolean onSynthFinish(int nErrorCode, TtsSynthResult synthResult) {
        CloudLog.i("SynthResultProcess", "onSynthFinish() start" + nErrorCode);

        Session session = synthThread.getSession();
        if (session != null && sessionId != session.getSessionId()) {
            CloudLog.i("SynthResultProcess", "onSynthFinish = session no same!");
            return false;
        }

        // 没有出错，继续合成
        if (nErrorCode == 0) {
            // After cancel the buffer is null, so the chunk's track and audio are dropped while
            // hasMoreData is still checked.
            RingBuffer buffer = synthThread.getBuffer();
            if (buffer != null) {
                // 获取合成完毕的文本
                TrackEntry trackEntry = null;

                String synthText = synthResult.getCurrentSynthText();
                if (null != synthText) {
                    int synthedTextLen = synthText.length();
                    int textEnd = charOffset + synthedTextLen;

                    // 记录合成文本的位置及对应的已写入数据长度
                    trackEntry = new TrackEntry();
                    // As filled here, textStart holds the first character offset and textEnd the
                    // character offset after this chunk. voiceStart holds the bytes written before
                    // this chunk's audio. E.g. charOffset 10, text length 5, 8000 bytes written
                    // gives textStart 10, textEnd 15, voiceStart 8000.
                    trackEntry.setTextStart(charOffset);

                    trackEntry.setTextEnd(textEnd);

                    trackEntry.setStart(buffer.getTotalWritten());

                    buffer.addTrack(trackEntry);

                    charOffset = textEnd;
                }

                // 将合成数据存入缓冲区
                byte[] voiceData = synthResult.getVoiceData();
                if (null != voiceData) {
                    // This may block the callback while the ring buffer is full, until reads drain
                    // it or the buffer is ended.
                    buffer.write(voiceData, voiceData.length);

                    // 同时将合成数据写入到输出流中
                    if (output != null) {
                        try {
                            output.write(voiceData);
                        } catch (IOException e) {
                            CloudLog.e("SynthResultProcess", "output to voice data file error");
                        }
                    }

                    CloudLog.v("SynthResultProcess", "voice data len: " + voiceData.length);
                }
            }

            boolean hasMoreData = synthResult.isHasMoreData();
            if (hasMoreData) {
                // 单次回调结束
                CloudLog.i("SynthResultProcess", "onSynthFinish() stop");
                return keepSynthesizing;
            }
        } else {
            // 合成失败，将合成状态置为 错误状态
            synthThread.setErrorCode(nErrorCode);
            // setErrorCode above puts SynthThread into state 7; an error chunk always returns
            // false.
            return false;
        }
        return false;
    }

}
