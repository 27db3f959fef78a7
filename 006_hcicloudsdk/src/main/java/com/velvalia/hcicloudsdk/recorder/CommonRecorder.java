/*
 * Runs one record-and-recognize cycle on a background thread for ASRCommonRecorder. It opens the
 * audio device and reads chunks in a loop. Each chunk goes to the listener with its volume and
 * then into the engine's voice check: a begin call first, progress calls while running, and an end
 * call after stop or cancel. The check's result state decides when the loop ends and which voice
 * data is kept for recognition. The owner steers it from another thread through mRuntimeFlag
 * (stop, cancelRecord) and by clearing mSession (cancelRecog). Outcomes flow back via the owner's
 * setRecorderState and notify methods.
 */
package com.velvalia.hcicloudsdk.recorder;

import android.os.Environment;

import com.velvalia.hcicloudsdk.api.asr.HciCloudAsr;
import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.asr.AsrConfig;
import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;
import com.velvalia.hcicloudsdk.common.asr.VoiceCheckResult;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.recorder.ASRCommonRecorder.RecorderEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 语音检测工具类
 */
final class CommonRecorder implements Runnable {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * NORMAL sends progress checks. STOP sends end checks until the result state ends the loop.
     * CANCEL sends one end check and then quits without recognizing.
     */
    private final int RUNTIME_FLAG_NORMAL = 0;
    private final int RUNTIME_FLAG_STOP = 1;
    private final int RUNTIME_FLAG_CANCEL = 2;

    /** 语音检测会话 */
    private Session mSession;
    /** 录音数据缓冲区 */
    private byte[] mAudioBuff;
    /** 识别参数 */
    private String mRecogConfig;
    /** 识别语法 */
    private String mRecogGrammar;
    /** 运行状态，由主线程对其进行设置 */
    private int mRuntimeFlag;
    private AudioRecorderInterface mAudioRecorderInterface;
    /**
     * The owner, whose state and listener this thread updates.
     */
    private ASRCommonRecorder mAsrCommonRecorder;

    public CommonRecorder(ASRCommonRecorder asrCommonRecorder, AudioRecorderInterface recorderInterface) {
        mAsrCommonRecorder = asrCommonRecorder;
        mAudioRecorderInterface = recorderInterface;
    }

    public void start(Session session, String config, String grammar) {
        mSession = session;
        mRecogConfig = config;
        mRecogGrammar = grammar;
        // Reset here, before the thread runs, so a stop or cancel made during the opening check
        // is kept.
        mRuntimeFlag = RUNTIME_FLAG_NORMAL;
    }

    /**
     * 停止录音，执行识别
     * */
    public void stop() {
        // Seen on the next loop pass, after the current blocking read returns.
        mRuntimeFlag = RUNTIME_FLAG_STOP;
    }

    /**
     * 取消当前录音并执行取消操作
     * */
    public void cancelRecord() {
        mRuntimeFlag = RUNTIME_FLAG_CANCEL;
    }

    /**
     * 取消识别，清除当前会话后不会进行识别操作
     *
     * */
    public void cancelRecog() {
        // Clears only this object's reference. The recognition step then skips recognizing or, if
        // already recognizing, stops its session copy and drops the result.
        mSession = null;
    }

    /**
     * Each exit path releases the device, except the initial open failure, and leaves the owner in
     * IDLE or RECOGING.
     */
    @Override
    public void run() {
        /** 获取语音音频格式 */
        AsrConfig config = new AsrConfig();
        // The audio format from the recognition config tells the device how to open. initRecorder
        // returns the read buffer size, or -1 on failure.
        config.parseStringConfig(mRecogConfig);
        String audioFormat = config.getParam(AsrConfig.PARAM_KEY_AUDIO_FORMAT);
        /** 初始化录音机 */
        int buffSize = mAudioRecorderInterface.initRecorder(audioFormat);
        /** 检测录音机是否正常初始化 */
        if (buffSize == -1) {
            // Nothing is released here because the device failed to open.
            mAsrCommonRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
            mAsrCommonRecorder.notifyRecorderError(
                    RecorderEvent.RECORDER_EVENT_DEVICE_ERROR,
                    ASRCommonRecorder.DEVICE_ERROR_INIT_RECORDER_FAIL);
            return;
        }

        /** 调用语音检测开启过程 */
        int errorCode = HciCloudAsr.hciAsrVoiceCheck(mSession, HciCloudAsr.CHECK_FLAG_BEGIN, new byte[10],
                mRecogConfig, new VoiceCheckResult());

        // The begin check opens voice detection on the session before any audio is recorded. If it
        // fails, the device is released and no recording starts.
        if (errorCode != 0) {
            /** 释放录音机资源 */
            mAudioRecorderInterface.releaseRecorder();
            mAsrCommonRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
            mAsrCommonRecorder.notifyRecorderError(
                    RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, errorCode);
            return;
        }

        /** 创建录音缓冲区 */
        mAudioBuff = new byte[buffSize];

        /** 启动录音 */
        mAudioRecorderInterface.startRecorder();

        // Stays null unless a result state hands over voice data. Null after the loop means
        // nothing is recognized.
        byte[] voiceData= null;

        while (true) {
            int readSize = mAudioRecorderInterface.read(mAudioBuff,
                    0, mAudioBuff.length);

            // Copies exactly the bytes read into a new array, so the listener can keep each chunk
            // while mAudioBuff is reused.
            byte data[] = new byte[readSize];
            System.arraycopy(mAudioBuff, 0, data, 0, readSize);

            // Samples are read as 16-bit. For a sine of amplitude A, the formula gives
            // 10*log10(10*A/32767 + 1). Full scale gives about 10, half scale gives 7, and silence
            // gives 0.
            int volume = Volume.calculateVolume(data, 16);

            // 触发录音数据事件
            mAsrCommonRecorder.notifyRecorderRecording(data, volume);

            // Fresh per chunk, so only the latest check's state and voice data are read below.
            VoiceCheckResult result = new VoiceCheckResult();

			// 根据运行状态进行语音检测
            if (mRuntimeFlag == RUNTIME_FLAG_NORMAL) {

                errorCode = HciCloudAsr.hciAsrVoiceCheck(mSession, HciCloudAsr.CHECK_FLAG_PROGRESS, data, mRecogConfig, result);
                if (errorCode != 0) {

                    voiceData = null;
                    /** 释放录音机资源 */
                    mAudioRecorderInterface.releaseRecorder();
                    mAsrCommonRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
                    mAsrCommonRecorder.notifyRecorderError(
                            RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, errorCode);

                    return;
                }
            }
            else if( mRuntimeFlag == RUNTIME_FLAG_STOP) {
                // The chunk read after stop is sent with the end flag. The loop still waits for a
                // result state that breaks it.
                errorCode = HciCloudAsr.hciAsrVoiceCheck(mSession, HciCloudAsr.CHECK_FLAG_END, data, mRecogConfig, result);
                if (errorCode != 0) {

                    voiceData = null;
                    /** 释放录音机资源 */
                    mAudioRecorderInterface.releaseRecorder();
                    mAsrCommonRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
                    mAsrCommonRecorder.notifyRecorderError(
                            RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, errorCode);

                    return;
                }
            }
            else if( mRuntimeFlag == RUNTIME_FLAG_CANCEL) {

                // An end check is still sent so the engine closes detection. Afterwards, it
                // returns with IDLE and no event, since cancel() is already waiting to join this
                // thread.
                errorCode = HciCloudAsr.hciAsrVoiceCheck(mSession, HciCloudAsr.CHECK_FLAG_END, data, mRecogConfig, result);
                if (errorCode != 0) {

                    voiceData = null;
                    /** 释放录音机资源 */
                    mAudioRecorderInterface.releaseRecorder();
                    mAsrCommonRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
                    mAsrCommonRecorder.notifyRecorderError(
                            RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, errorCode);

                    return;
                }

                voiceData = null;
                /** 释放录音机资源 */
                mAudioRecorderInterface.releaseRecorder();
                mAsrCommonRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);

                return;
            }

            /** 检测是否有声音输入 */
            int resultState = result.getVoiceCheckState();

            // Only state changes are logged, not the steady "still detecting" state.
            if (resultState != VoiceCheckResult.VAD_DETECTING) {
                CloudLog.i(TAG, "resultState = " + resultState);
            }

            // 检测到声音
            if (resultState == VoiceCheckResult.VAD_VOICE_BEGIN) {
                // 继续录音输入，并触发有声信息事件
                mAsrCommonRecorder.notifyRecorderStateChange(
                        RecorderEvent.RECORDER_EVENT_HAVING_VOICE);
            } // 声音结束
            else if (resultState == VoiceCheckResult.VAD_VOICE_END) {
                // 结束录音，并获取语音数据
                mAsrCommonRecorder.notifyRecorderStateChange(
                        RecorderEvent.RECORDER_EVENT_END_RECORD);
                // The voice data comes from the engine's result, not from the chunks read here.
                voiceData = result.getVoiceData();
                break;
            } // 需要停止录音
            else if (resultState == VoiceCheckResult.VAD_USER_STOP) {
                // 结束录音，并获取语音数据
                mAsrCommonRecorder.notifyRecorderStateChange(
                        RecorderEvent.RECORDER_EVENT_END_RECORD);
                voiceData = result.getVoiceData();
                break;
            } // 没有声音输入
            else if (resultState == VoiceCheckResult.VAD_NO_VOICE_INPUT) {
                // No voice means no recognition. The device is released and the thread returns
                // with state IDLE.
                mAsrCommonRecorder.notifyRecorderStateChange(
                        RecorderEvent.RECORDER_EVENT_NO_VOICE_INPUT);
                voiceData = null;

                /** 释放录音机资源 */
                mAudioRecorderInterface.releaseRecorder();
                mAsrCommonRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);

                return;
            } // 录音缓冲区满
            else if (resultState == VoiceCheckResult.VAD_BUFF_FULL) {
                mAsrCommonRecorder.notifyRecorderStateChange(
                        RecorderEvent.RECORDER_EVENT_VOICE_BUFFER_FULL);
                voiceData = result.getVoiceData();
                break;
            }
        } // end of while语句

        /** 释放录音机资源 */
        mAudioRecorderInterface.releaseRecorder();

        // 执行识别，将实际录到的音频送入识别
        if (voiceData != null) {
            // Reached with voice data from VOICE_END, USER_STOP or BUFF_FULL.
            mAsrCommonRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_RECOGING);

            // 触发录音机开始识别事件
            mAsrCommonRecorder.notifyRecorderStateChange(
                    RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE);

            Session currentSession = null;
            // copy当前会话，保证多线程对当前会话的引用唯一
            synchronized (this) {
                // A cancelRecog() made before this point skips recognition entirely.
                if (mSession == null) {
                    // 当前会话已被取消并结束，不再识别
                    return;
                }
                currentSession = mSession.copy();
            }

            // 调用识别方法
            AsrRecogResult result = new AsrRecogResult();
            // Blocks this thread until the engine returns. cancel() can clear mSession during this
            // call.
            errorCode = HciCloudAsr.hciAsrRecog(currentSession, voiceData,
                    mRecogConfig, mRecogGrammar, result);

            // If mSession was cleared while recognizing, the result is dropped and the copied
            // session is stopped here instead of being reported.
            if (currentSession.equal(mSession)) {
                if (errorCode == 0) {
                    mAsrCommonRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
                    mAsrCommonRecorder.notifyRecorderRecogFinsh(
                            RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE, result);
                } else {
                    mAsrCommonRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
                    mAsrCommonRecorder.notifyRecorderError(
                            RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, errorCode);
                }
            } else {
                HciCloudAsr.hciAsrSessionStop(currentSession);
            }
        } else {
            // The loop broke, but the engine supplied no voice data, so this is reported as no
            // voice input.
            mAsrCommonRecorder.setRecorderState(ASRCommonRecorder.RECORDER_STATE_IDLE);
            mAsrCommonRecorder.notifyRecorderStateChange(
                    RecorderEvent.RECORDER_EVENT_NO_VOICE_INPUT);
        }
    }


    /**
     * 保存PCM数据
     * @param data 录音数据
     */
    public void savePCMData(byte[] data) {
        // Dumps a PCM chunk to external storage for inspection, cycling file names 0..49. The
        // first byte of config_pcm.txt holds the next index. For example, 7 writes 7.pcm and
        // stores 8, and 50 wraps back to 0. Any I/O error is printed and swallowed.
        try {
            String fileDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (fileDir == null) {
                return;
            }
            fileDir += "/asr";
            File dirFile = new File(fileDir);
            if (!dirFile.exists()) {
                dirFile.mkdir();
            }

            int index = 0;

            File configFile = new File("/sdcard/asr/config_pcm.txt");
            if (configFile.exists()) {
                FileInputStream fis = new FileInputStream(configFile);
                index = fis.read();
                fis.close();

                if (index >= 50) {
                    index = 0;
                }
            }

            File file = new File("/sdcard/asr/" + index + ".pcm");
            FileOutputStream os = new FileOutputStream(file);
            os.write(data);
            os.flush();
            os.close();

            FileOutputStream fos = new FileOutputStream(configFile);
            fos.write(index + 1);
            // Appends the index as text after the raw byte. Only the first byte is read back
            // above.
            fos.write(String.valueOf(index + 1).getBytes("gbk"));
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
