/*
 * Runs one synthesis on its own thread: run starts an engine session from the config string,
 * synthesizes the play text with a SynthResultProcess callback that writes into the AudioBuffer,
 * then stops the session. The volatile state links it to the player thread, which ends playback on
 * ERROR with the last engine code, or on END once the buffer has drained. setConfig, setPlayText
 * and setAudioBuffer must be called before run; with no buffer set, results are dropped. Every
 * exit path drops the buffer reference under the lock, and cancel does the same.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.api.tts.HciCloudTts;
import com.velvalia.hcicloudsdk.common.HciErrorCode;
import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.tts.TtsConfig;
import com.velvalia.hcicloudsdk.common.utils.CloudAssert;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.io.BufferedOutputStream;
import java.util.ArrayList;

/**
 * 用于完成语音合成
 *
 */
final class Synthesizer implements Runnable {
	private final String TAG = getClass().getSimpleName();

	protected static final int SYNTHESIZER_STATE_NOT_INIT = 0;// 未初始化
	protected static final int SYNTHESIZER_STATE_INITING = 1;// 正在初始化
	protected static final int SYNTHESIZER_STATE_INITED = 2;// 初始化完毕
	protected static final int SYNTHESIZER_STATE_IDLE = 3;// 准备合成
	protected static final int SYNTHESIZER_STATE_SYNTHESIZING = 4;// 正在合成
	protected static final int SYNTHESIZER_STATE_WAITING = 5;// 等待合成
	protected static final int SYNTHESIZER_STATE_END = 6;// 合成完毕
	protected static final int SYNTHESIZER_STATE_ERROR = 7;// 进入异常状态

	protected static final int SYNTHSIZER_ERROR_NONE = 0;// 合成正常
	protected static final int SYNTHSIZER_ERROR_WRONG_STATE = 1;// 合成异常，状态错误
	protected static final int SYNTHSIZER_ERROR_ENGINE_ERROR = 2;// 合成异常，引擎错误

	private static BufferedOutputStream bos = null;

	/** 用于存合成后的数据 */
	private AudioBuffer mAudioBuffer = null;
	/** 待合成文本 */
	private String mTtsPlayText;
	/** 引擎session */
	private Session mSession = new Session();
	/** 参数配置 **/
	private String mTtsConfig;

	/** 引擎码 */
	private String mCapKey;
	/** 合成状态 */
	private volatile int mSynthesizerState = SYNTHESIZER_STATE_NOT_INIT;

	/** 引擎错误码 */
	private int mLastEngineErrorCode;
	/** 合成结果处理 */
	private SynthResultProcess mSynthProcess;

	private final String FEATURE_CLOUD_KEY = "cloud";

	public void setAudioBuffer(AudioBuffer audioBuffer/* 返回语音合成的语音数据 */) {
		synchronized (this) {
			mAudioBuffer = audioBuffer;
		}
	}

	public int getLastEngineErrorCode(){
		return mLastEngineErrorCode;
	}
	
	public Synthesizer(TTSCommonPlayer ttsPlayer) {
	}


	private int startSession() {
		TtsConfig ttsConfig = new TtsConfig();
		ttsConfig.parseStringConfig(mTtsConfig);
		mCapKey = ttsConfig.getParam("capKey");
		return HciCloudTts.hciTtsSessionStart(mTtsConfig, mSession);
	}

	protected AudioBuffer getAudioBuffer() {
		return mAudioBuffer;
	}

	protected Session getSession(){
		return mSession;
	}
	

	protected void notifySynthError(int errorCode) {

		mLastEngineErrorCode = errorCode;
		// Called by SynthResultProcess when a result carries a nonzero code; the player sees ERROR
		// on its next empty read and reports this code.
		mSynthesizerState = SYNTHESIZER_STATE_ERROR;
	}


	public void setConfig(String inTtsConfig) {
		mTtsConfig = inTtsConfig;
	}

	public String getConfig() {
		return mTtsConfig;
	}

	public int getSynthesizerState() {
		return mSynthesizerState;
	}

	public void cancel() {
		//结束合成循环
		if (mSynthProcess != null) {
			mSynthProcess.setActivate(false);
		}
		// END lets the player finish once the buffer runs dry, and the cleared flag makes the
		// callback's next return false.
		mSynthesizerState = SYNTHESIZER_STATE_END;
		synchronized (this) {
			mAudioBuffer = null;
		}
	}


	public void setPlayText(String playText) {
		mTtsPlayText = playText;
	}

	public void prepareSynth() {
		mSynthesizerState = SYNTHESIZER_STATE_INITED;
	}
	
	/**
	 * 合成线程
	 */
	@Override
	public void run() {
		CloudLog.i(TAG, "synth thread begin");
		int iErrCode = startSession();
		if (iErrCode != 0) {
			mLastEngineErrorCode = iErrCode;
			mSynthesizerState = SYNTHESIZER_STATE_ERROR;
			synchronized (this) {
				if (mAudioBuffer != null) {
					mAudioBuffer = null;
				}
			}
			CloudLog.i(TAG, "synth thread error end");
			return;
		}

		SynthResultProcess synthResultProcess = new SynthResultProcess(
				this, bos);

		mSynthProcess = synthResultProcess;
		mSynthProcess.setActivate(true);
		
		ArrayList<String> synthTextList = new ArrayList<String>();
		//合成过程
		synthTextList.add(mTtsPlayText);

		// The list holds only the whole play text, so the loop runs once.
		int size = synthTextList.size();

		CloudLog.i(TAG, "synth thread begin loop");
		for (int i = 0; i < size; i++) {
			String text = synthTextList.get(i);
			CloudLog.v(TAG, "separate text:"+text);
			CloudLog.d(TAG, "mTtsConfig "+ mTtsConfig);
			iErrCode = HciCloudTts.hciTtsSynth(mSession, text,mTtsConfig, synthResultProcess);
			CloudLog.i(TAG, "HciCloudTts.hciTtsSynth = "+ iErrCode);
			if (iErrCode != 0) {
				mLastEngineErrorCode = iErrCode;
				mSynthesizerState = SYNTHESIZER_STATE_ERROR;
				synchronized (this) {
					if (mAudioBuffer != null) {
						mAudioBuffer = null;
					}
				}
				//结束会话
				iErrCode = HciCloudTts.hciTtsSessionStop(mSession);
				if(iErrCode != 0)
				{
					// With debug mode on, these two codes throw; otherwise they are only logged.
					CloudAssert.assertTrue(TAG, "程序bug，不应该出现的错误码：HCI_ERR_SESSION_INVALID", iErrCode != HciErrorCode.HCI_ERR_SESSION_INVALID);
					CloudAssert.assertTrue(TAG, "程序bug，不应该出现的错误码：HCI_ERR_TTS_SESSION_BUSY", iErrCode != HciErrorCode.HCI_ERR_TTS_SESSION_BUSY);
				}
				CloudLog.i(TAG, "synth thread error end");
				return;
			}
			//合成已被取消，中止循环，结束该线程
			if(!mSynthProcess.isActivate())
			{
				// cancel clears the flag from another thread; the loop then leaves without an
				// error, and the session is still stopped below.
				break;
			}
			CloudLog.i(TAG, "synth thread now " + i);
		}

		CloudLog.i(TAG, "synth thread end loop");
		//本次会话完成，置空引用
		synthResultProcess.release();
		//结束会话
		iErrCode = HciCloudTts.hciTtsSessionStop(mSession);

		if (iErrCode != 0) {
			mLastEngineErrorCode = iErrCode;
			// ERROR is kept below, so the player reports this code.
			mSynthesizerState = SYNTHESIZER_STATE_ERROR;
			synchronized (this) {
				if (mAudioBuffer != null) {
					mAudioBuffer = null;
				}
			}
			
		}
		
		CloudLog.i(TAG, "synth thread end 4");
		
		// Keeps an ERROR set by a callback or by the session stop, so that the player reports the
		// error rather than a normal end.
		if (mSynthesizerState != SYNTHESIZER_STATE_ERROR) {
			mSynthesizerState = SYNTHESIZER_STATE_END;
		}
		synchronized (this) {
			if (mAudioBuffer != null) {
				mAudioBuffer = null;
			}
		}
		CloudLog.i(TAG, "synth thread end 3");
	}
	
}
