/*
 * Runnable that synthesizes the text of one play call. It opens an HciCloudTts session from
 * ttsParam, then passes the text to hciTtsSynth with a SynthResultCallback that fills the shared
 * RingBuffer, and finally stops the session. state is 2 after markStarted, 7 after a failure
 * recorded through setErrorCode, and 6 when the run finishes or is cancelled. Each exit path
 * clears buffer under the object lock, and cancel may be called from other threads.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.api.tts.HciCloudTts;
import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.tts.TtsConfig;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.io.BufferedOutputStream;
import java.util.ArrayList;

/*
 * 合成线程
 */
final class SynthThread implements Runnable {
    private final String tag = this.getClass().getSimpleName();

    private RingBuffer buffer;

    private Session session = new Session();

    private String ttsParam;// 合成参数

    private String text; // 合成文本

    private int state = 0; // 合成状态 0：空置，2：合成开始，6：合成结束，7：出错

    private int errorCode; // 错误代码

    private SynthResultCallback callback; // 合成结果回调

    private static BufferedOutputStream outputStream = null; // 写文件流

    public SynthThread() {

    }

    // 设置通信的缓冲区
    public final void setRingBuffer(RingBuffer buffer) {
        // Locked on this, like the clearing in run and cancel, so setting and clearing the buffer
        // do not interleave.
        synchronized (this) {
            this.buffer = buffer;
        }
    }

    public final int getErrorCode() {
        return errorCode;
    }

    protected final RingBuffer getBuffer() {
        return buffer;
    }

    protected final Session getSession() {
        return session;
    }

    // 记录错误状态
    protected final void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        state = 7;
    }

    public final void setParam(String param) {
        ttsParam = param;
    }

    public final String getParam() {
        return ttsParam;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final int getState() {
        return state;
    }

    /**
     * Makes the callback return false for the next chunk so that run's loop ends, and nulling
     * buffer makes later chunks be dropped; callback is still null if run has not yet started a
     * session.
     */
    public final void cancel() {
        if (callback != null) {
            callback.setKeepSynthesizing(false);
        }
        state = 6;
        synchronized (this) {
            buffer = null;
        }
    }

    public final void markStarted() {
        state = 2;
    }

    @Override
    public final void run() {
        CloudLog.i(tag, "synth thread begin");

        TtsConfig ttsConfig = new TtsConfig();
        ttsConfig.parseStringConfig(ttsParam);
        ttsConfig.getParam("capKey");

        // 开始合成会话
        int ret = HciCloudTts.hciTtsSessionStart(ttsParam, session);
        // On start failure the error code is kept, state becomes 7 and no callback is created.
        if (ret != 0) {
            setErrorCode(ret);
            synchronized (this) {
                this.buffer = null;
            }

            CloudLog.i(tag, "synth thread error end " + ret);
            return;
        }

        // With a null stream, audio goes only into the ring buffer.
        callback = new SynthResultCallback(this, null);
        callback.setKeepSynthesizing(true);

        // 将文本放入待合成列表
        ArrayList<String> sentences = new ArrayList<String>();
        // The list holds only the whole text, so the loop below runs once.
        sentences.add(text);

        int num = sentences.size();
        CloudLog.i(tag, "synth thread begin loop");

        // 循环遍历句子,将文本逐个句子进行合成
        for (int sentenceIndex = 0; sentenceIndex < num; sentenceIndex++) {

            // 合成一个句子
            String utterance = sentences.get(sentenceIndex);

            CloudLog.v(tag, "separate text:" + utterance);
            CloudLog.d(tag, "mTtsConfig " + ttsParam);

            // 合成
            int synthRet = HciCloudTts.hciTtsSynth(session, utterance, ttsParam, callback);
            CloudLog.i(tag, "HciCloudTts.hciTtsSynth = " + synthRet);
            // A failed synth keeps state 7 and stops the session; both branches below return, and
            // only the second logs.
            if (synthRet != 0) {
                setErrorCode(synthRet);
                synchronized (this) {
                    this.buffer = null;
                }
                int stopRet = HciCloudTts.hciTtsSessionStop(session); // 结束合成会话
                if (stopRet != 0) {
                    return;
                }

                CloudLog.i(tag, "synth thread error end");
                return;
            }

            // This is false only after cancel, which ends the loop early.
            if (!callback.isKeepSynthesizing()) {
                break;
            }

            CloudLog.i(tag, "synth thread now " + sentenceIndex);
        }

        CloudLog.i(tag, "synth thread end loop");

        // The callback drops its SynthThread reference once the loop is done.
        callback.release();

        ret = HciCloudTts.hciTtsSessionStop(session);
        if (ret != 0) {
            setErrorCode(ret);
            synchronized (this) {
                this.buffer = null;
            }
        }

        CloudLog.i(tag, "synth thread end 4");

        state = 6;
        synchronized (this) {
            buffer = null;
        }

        CloudLog.i(tag, "synth thread end 3");
    }
}
