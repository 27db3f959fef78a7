/*
 * Drives the speech recognition engine through a state machine kept in mRecorderState. It moves
 * from NOT_INIT, through init() to IDLE, through start() to RECORDING, then to RECOGING and back
 * to IDLE, with CONFIRM as a side state. start() picks or creates an engine Session and hands it
 * to a new CommonRecorder that runs on its own thread. That thread writes the state back through
 * setRecorderState and reports progress through the protected notify methods. stopAndRecog(),
 * cancel() and confirm() steer that thread or the session from the caller's side. mSession and
 * mRecorderState are therefore read and written by the caller, the recording thread and the
 * confirm thread.
 */
package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.api.asr.HciCloudAsr;
import com.velvalia.hcicloudsdk.common.HciErrorCode;
import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.asr.AsrConfig;
import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

/**
 * 语音识别录音机
 * */
public class ASRCommonRecorder {

    /**
     * This is an instance field read from the runtime class, so a subclass logs under its own
     * name.
     */
    private final String TAG = getClass().getSimpleName();

    /** 录音停止模式，自动停止 */
    public static final int STOP_MODE_AUTO = 0;

    /** 录音停止模式，手动停止 */
    public static final int STOP_MODE_MANUAL = 1;

    /** 录音状态，未初始化 */
    public static final int RECORDER_STATE_NOT_INIT = 0;

    /** 录音状态，未录音 */
    public static final int RECORDER_STATE_IDLE = 1;

    /** 录音状态，正在录音 */
    public static final int RECORDER_STATE_RECORDING = 2;

    /** 录音状态，等待识别 */
    public static final int RECORDER_STATE_RECOGING = 3;

    /** 录音状态，等待确认 */
    public static final int RECORDER_STATE_CONFIRM = 4;

    /** 录音状态，录音机错误 */
    public static final int RECORDER_STATE_ERROR = 5;

    public static final int DEVICE_ERROR_OPEN_RECORDER_FAIL = 0;

    /**
     * The listener receives these events. This class raises BEGIN_RECORD and ENGINE_ERROR itself,
     * and the CommonRecorder thread raises the rest.
     */
    public enum RecorderEvent {
        /** 录音开始 */
        RECORDER_EVENT_BEGIN_RECORD,
        /** 检测到声音 */
        RECORDER_EVENT_HAVING_VOICE,
        /** 没有声音输入 */
        RECORDER_EVENT_NO_VOICE_INPUT,
        /** 录音缓冲区满 */
        RECORDER_EVENT_VOICE_BUFFER_FULL,
        /** 录音结束 */
        RECORDER_EVENT_END_RECORD,
        /** 开始识别 */
        RECORDER_EVENT_BEGIN_RECOGNIZE,
        /** 识别结束 */
        RECORDER_EVENT_RECOGNIZE_COMPLETE,
        /** 引擎错误 */
        RECORDER_EVENT_ENGINE_ERROR,
        /** 设备错误 */
        RECORDER_EVENT_DEVICE_ERROR
    }

    /** 录音机监听监听器 */
    private ASRRecorderListener mRecorderListener = null;
    /** 录音机初始化参数 */
    private String mInitParam;
    /** 录音机识别配置参数 */
    private String mRecogConfig;
    /** 录音机状态 */
    private int mRecorderState = RECORDER_STATE_NOT_INIT;
    /** HciCloud会话标识，HciCloudASR识别引擎使用 */
    private Session mSession;
    /** 录音工具类 */
    private CommonRecorder mAudioRecorder;

    /**
     * Holds the thread that runs the current CommonRecorder. cancel() joins it so that it returns
     * only after recording has stopped.
     */
    private Thread mRecorderThread;
    /**
     * The audio device abstraction. It is handed to each new CommonRecorder, which opens, reads
     * and releases it.
     */
    private AudioRecorderInterface mRecorderInterface;

    public ASRCommonRecorder(AudioRecorderInterface audioRecorderInterface) {
        mRecorderInterface = audioRecorderInterface;
    }

    public int getRecorderState() {
        return mRecorderState;
    }

    /**
     * CommonRecorder calls this from the recording thread to report IDLE or RECOGING.
     */
    protected void setRecorderState(int recorderState) {
        mRecorderState = recorderState;
    }

    /**
     * 获取音频格式
     */
    public String getAudioFormat() {
        // mRecogConfig is set only when a session begins. Before any session the lookup runs on an
        // unparsed AsrConfig, and afterwards it reflects the last session's config.
        AsrConfig config = new AsrConfig();
        if (mRecogConfig != null) {
            config.parseStringConfig(mRecogConfig);
        }
        return config.getParam("audioFormat");
    }

    /**
     * 初始化录音机
     *
     * @param initParam
     *          录音机初始化参数
     * @param recorderListener
     *          录音机监听器
     * */
    public void init(String initParam, ASRRecorderListener recorderListener) {
        // The parameter and listener are stored before the state check. A repeated init therefore
        // still replaces the listener before throwing. An engine init failure is reported through
        // the listener with state left at NOT_INIT, not thrown.
        CloudLog.i(TAG, "ASR Recorder Init");
        // 保存初始化参数
        mInitParam = initParam;

        // 保存监听器
        mRecorderListener = recorderListener;

        if (mRecorderState != RECORDER_STATE_NOT_INIT) {
            throw new IllegalStateException("录音机已经初始化！");
        }

        int errorCode = HciCloudAsr.hciAsrInit(mInitParam);
        CloudLog.i(TAG, "HciCloudAsr.hciAsrInit:" + errorCode);

        // 201 表示引擎已经初始化，视为成功
        if (errorCode != 0 && errorCode != HciErrorCode.HCI_ERR_ASR_ALREADY_INIT) {
            mRecorderState = RECORDER_STATE_NOT_INIT;
            notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, errorCode);
        } else {
            mRecorderState = RECORDER_STATE_IDLE;
        }
    }

    /**
     * Only IDLE and ERROR pass the checks below. An existing session is reused when the config
     * string matches the one it was started with. Otherwise that session is stopped and a new one
     * is begun.
     */
    public void start(String recogConfig, String grammarData) {
        if (mRecorderState == RECORDER_STATE_NOT_INIT) {
            throw new IllegalStateException("录音机未初始化！");
        } else if (mRecorderState == RECORDER_STATE_RECORDING) {
            throw new IllegalStateException("录音机正在录音！");
        } else if (mRecorderState == RECORDER_STATE_RECOGING) {
            throw new IllegalStateException("录音机正在识别！");
        } else if (mRecorderState == RECORDER_STATE_CONFIRM) {
            throw new IllegalStateException("录音机正在确认结果！");
        }

        if (mSession == null) {
            // 开始新的HciCloudAsr会话
            int resultCode = beginNewSession(recogConfig);
            // Clearing the session ensures that the next start() tries a fresh session instead of
            // reusing one that never started.
            if (resultCode != 0) {
                mSession = null;
                mRecorderState = RECORDER_STATE_IDLE;
                notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, resultCode);	
                return;
            }
        } else {
            if (mRecogConfig.equals(recogConfig)) {
                // 当前识别配置一致，继续使用当前会话
            } else {
                // 结束当前识别会话,并开启新会话
                HciCloudAsr.hciAsrSessionStop(mSession);
                mSession = null;

                // 开始新的HciCloudAsr会话
                int resultCode = beginNewSession(recogConfig);
                if (resultCode != 0) {
                    mSession = null;
                    mRecorderState = RECORDER_STATE_IDLE;
                    notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, resultCode);	
                    return;
                }
            }
        }
        CloudLog.i(TAG, "start new recorder");
        // A fresh CommonRecorder per start. Its start() must run before the thread starts so that
        // run() sees this session, config and grammar.
        mAudioRecorder = new CommonRecorder(this, mRecorderInterface);
        mAudioRecorder.start(mSession, mRecogConfig, grammarData);
        mRecorderThread = new Thread(mAudioRecorder);
        mRecorderThread.start();

        setRecorderState(RECORDER_STATE_RECORDING);

        // 触发录音开始事件
        notifyRecorderStateChange(RecorderEvent.RECORDER_EVENT_BEGIN_RECORD);
    }

    /**
     * 开始一个新会话
     *
     * @param recogConfig
     *          识别参数
     * @return int
     *          错误码
     * */
    private int beginNewSession(String recogConfig) {
        // The session and config are stored before the engine call, so mRecogConfig holds the new
        // config even on failure. Callers null mSession when the result is non-zero.
        mSession = new Session();
        mRecogConfig = recogConfig;

        int startErrorCode = HciCloudAsr.hciAsrSessionStart(mRecogConfig, mSession);
        CloudLog.i(TAG, "HciCloudAsr.hciAsrSessionStart:" + startErrorCode);

        return startErrorCode;
    }

    /**
     * 录音取消。录音机在录音的时候，取消当前录音。
     * */
    public void cancel() {


        // Does nothing in NOT_INIT, IDLE or ERROR.
        if ( mRecorderState == RECORDER_STATE_NOT_INIT ) { 
            // 录音机未初始化，不需要进行任何操作
       	    // 直接返回
            return; 
       }
	

        if (mRecorderState == RECORDER_STATE_IDLE) {
            // 录音机空闲，不需要进行任何操作
        	// 直接返回
            return;
        }
	
        CloudLog.i(TAG, "mRecorderState : " + mRecorderState);

        // Sets the cancel flag, then waits for the thread. The thread sends a final check,
        // releases the device and sets IDLE itself. The session is kept for reuse by the next
        // start().
        if (mRecorderState == RECORDER_STATE_RECORDING) {
            mAudioRecorder.cancelRecord();

            if (mRecorderThread != null) {
                try {
                    mRecorderThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return;
        } 

        if (mRecorderState == RECORDER_STATE_RECOGING) {
            // Drops the session on both sides. The recognition step then sees its copy no longer
            // matches, discards the result and stops that session itself.
            mAudioRecorder.cancelRecog();
            mSession = null;
            mRecorderState = RECORDER_STATE_IDLE;
            return;
        }

        if (mRecorderState == RECORDER_STATE_CONFIRM) {
            // The confirm thread notices that mSession changed and stops the session it was
            // confirming.
            mSession = null;
            mRecorderState = RECORDER_STATE_IDLE;
            return;
        }
    }

    /**
     * 停止录音并且识别结果。录音机在录音的时候，停止录音。
     * */
    public void stopAndRecog() {
       // Passes only in RECORDING or ERROR. It returns at once: the recording thread picks up the
       // stop flag after its current read, sends an end check and goes on to recognition.
       if (mRecorderState == RECORDER_STATE_NOT_INIT) {
            throw new IllegalStateException("录音机未初始化！");
        } else if (mRecorderState == RECORDER_STATE_IDLE) {
            throw new IllegalStateException("录音机未开始录音！");
        } else if (mRecorderState == RECORDER_STATE_RECOGING) {
            throw new IllegalStateException("录音机正在识别！");
        } else if (mRecorderState == RECORDER_STATE_CONFIRM) {
            throw new IllegalStateException("录音机正在确认结果！");
        }

       mAudioRecorder.stop();
    }

    /**
     * 确认识别结果，录音机在收到RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE后，才能进行确认操作。
     *
     * @param confirmResult
     *          确认的结果参数
     * */
    public void confirm(String confirmResult) {
        // Valid only after recognition has put the state back to IDLE. A second confirm while one
        // is pending, or a confirm with no session, is silently ignored.
        if (mRecorderState == RECORDER_STATE_NOT_INIT) {
            throw new IllegalStateException("录音机未初始化！");
        } else if (mRecorderState == RECORDER_STATE_RECORDING) {
            throw new IllegalStateException("录音机正在录音！");
        } else if (mRecorderState == RECORDER_STATE_RECOGING) {
            throw new IllegalStateException("录音机正在识别！");
        } else if (mRecorderState == RECORDER_STATE_CONFIRM) {
            return;
        }

        if (mSession == null) {
            return;
        }

        // 异步确认结果，保证及时结束
        confirmAsync(confirmResult);
    }

    /**
     * 异步确认结果
     *
     * @param confirmResult
     *          确认结果
     * */
    private void confirmAsync(String confirmResult) {
        // CONFIRM is set before the thread starts, so an immediate repeat confirm() returns early.
        mRecorderState = RECORDER_STATE_CONFIRM;

        // 保存当前会话的引用，用于判断会话是否已被取消
        final Session currentSession = mSession;

        // The confirm runs on its own thread. Afterwards, it reports only if its session is still
        // the current one. If cancel() or a new start() replaced the session meanwhile, it stops
        // the old session instead.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int errorCode = HciCloudAsr.hciAsrConfirm(currentSession, confirmResult);

                if (currentSession.equal(mSession)) {
                    mRecorderState = RECORDER_STATE_IDLE;
                    if (errorCode != 0) {
                        notifyRecorderError(
                                RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, errorCode);
                    }
                } else {
                    errorCode = HciCloudAsr.hciAsrSessionStop(currentSession);
                }
            }
        });
        t.start();
    }

    /**
     * 录音机释放资源，当录音机完成需要释放资源时。
     */
    public void release() {
        // Cancels any activity first, which joins the recording thread if it is recording. It then
        // stops the session and releases the engine. A failed engine release leaves state ERROR
        // instead of NOT_INIT.
        if (mRecorderState == RECORDER_STATE_NOT_INIT) {
            throw new IllegalStateException("录音机未初始化！");
        }

        cancel();

        if (mSession != null) {
            /** 停止session */
            int stopErrorCode = HciCloudAsr.hciAsrSessionStop(mSession);
            if (stopErrorCode != 0) {
                notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, stopErrorCode);	
            }
            mSession = null;
        }
        /** 执行资源的释放 */
        int releaseErrorCode = HciCloudAsr.hciAsrRelease();
        if ( releaseErrorCode != 0) {
            mRecorderState = RECORDER_STATE_ERROR;
            notifyRecorderError(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, releaseErrorCode);	
        }
        else {
            mRecorderState = RECORDER_STATE_NOT_INIT;
        }
    }

    /**
     * 触发录音状态改变事件
     *
     * @param recorderEvent
     *          录音机事件
     */
    protected void notifyRecorderStateChange(RecorderEvent recorderEvent) {
        // With no listener, events are dropped. These notify methods are also called from the
        // recording and confirm threads, so listener callbacks can arrive off the caller's thread.
        if (mRecorderListener != null) {
            mRecorderListener.onRecorderEventStateChange(recorderEvent);
        }
    }

    /**
     * 触发录音识别完成事件
     *
     * @param recorderEvent
     *          录音机事件
     * @param asrRecogResult
     *          语音识别结果
     */
    protected void notifyRecorderRecogFinsh(RecorderEvent recorderEvent, AsrRecogResult asrRecogResult) {
        if (mRecorderListener != null) {
            mRecorderListener.onRecorderEventRecogFinsh(recorderEvent,
                    asrRecogResult);
        }
    }

    /**
     * 触发录音机出错事件
     *
     * @param recorderEvent
     *          录音机事件
     * @param errorCode
     *          引擎错误码
     */
    protected void notifyRecorderError(RecorderEvent recorderEvent, int errorCode) {
        if (mRecorderListener != null) {
            mRecorderListener.onRecorderEventError(recorderEvent, errorCode);
        }
    }

    /**
     * 触发录音数据事件
     *
     * @param voiceData
     *          录音数据
     * @param volume
     *          音量。值范围 0-10
     */
    protected void notifyRecorderRecording(byte[] voiceData, int volume) {
        // volume comes from Volume.calculateVolume, which clamps it to 0..10.
        if (mRecorderListener != null) {
            mRecorderListener.onRecorderRecording(voiceData, volume);
        }
    }
}
