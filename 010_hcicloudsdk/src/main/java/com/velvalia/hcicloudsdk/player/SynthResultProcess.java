/*
 * Receives each synthesis result from the TTS engine and feeds its audio into the Synthesizer's
 * current AudioBuffer, optionally copying it to a stream. For every result that carries text, it
 * records a TextTrack linking the text range to the byte offset where that result's audio starts,
 * and the player uses these tracks for progress. The return value is false for a stale session, an
 * engine error or the last result; otherwise it is the activate flag, which Synthesizer.cancel
 * clears.
 */
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.tts.ITtsSynthCallback;
import com.velvalia.hcicloudsdk.common.tts.TtsSynthResult;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * 负责处理合成返回的音频数据，将音频数据写入到AudioBuffer中。
 *
 */
class SynthResultProcess implements ITtsSynthCallback {
	private final String SPECIAL_DISTINGUISH_TAG = "";
	private final String TAG = "SynthResultProcess";
	private Synthesizer mSynthesizer;
	/** 用于保存语音的接口 **/
	private BufferedOutputStream bos;
	//激活标记
	private boolean activate;
	//回调时的会话id，用于判断是否异常的回调
	private int mCallbackSessionId;
	//当前合成文本起始位置，用于计算进度实现
	private int mCurrentTextStartPosition;
	protected void setActivate(boolean activateParam) {
		activate = activateParam;
	}
	
	protected boolean isActivate() {
		return activate;
	}
	
	protected void release() {
		mSynthesizer = null;
	}

	public SynthResultProcess(Synthesizer synthesizer, BufferedOutputStream bosParam) {
		bos = bosParam;
		mSynthesizer = synthesizer;
		// The session id is captured at construction, so callbacks that arrive after the session
		// has been replaced compare unequal and are ignored.
		mCallbackSessionId = synthesizer.getSession().getSessionId();
		mCurrentTextStartPosition = 0;
	}

	@Override
	public boolean onSynthFinish(int errorCode, TtsSynthResult result) {
		CloudLog.i(TAG, "onSynthFinish() start" + errorCode);

		Session session = mSynthesizer.getSession();

		//session会话id不一致，则为已被重置的会话的回调
		if (session != null) {
			if (mCallbackSessionId != session.getSessionId()) {
				CloudLog.i(TAG, "onSynthFinish = session no same!");
				return false;
			}
		}


		if (errorCode != 0) {
			// SDK error code callback
			mSynthesizer.notifySynthError(errorCode);
			return false;
		}

		// get TtsSynthResult
		AudioBuffer audioBuffer = mSynthesizer.getAudioBuffer();
		if (audioBuffer != null) {
			String currentSynthText = result.getCurrentSynthText();
			if (currentSynthText != null) {
				int iCurrentSynthTextLen = currentSynthText.length();
				int iCurrentTextEndPosition = mCurrentTextStartPosition
						+ iCurrentSynthTextLen;

				TextTrack textTrack = new TextTrack();
				textTrack.setTextStartPosition(mCurrentTextStartPosition);
				textTrack.setTextEndPosition(iCurrentTextEndPosition);
				// Read before this result's audio is written, so it is the offset of that audio's
				// first byte. Example: with 3200 bytes already written and the text start at 5, a
				// two-character text gives a track for text 5 to 7 starting at byte 3200, and the
				// next text starts at 7.
				textTrack
						.setVoiceStartPosition(audioBuffer.getTotalWriteSize());

				audioBuffer.setLastPosition(textTrack);

				mCurrentTextStartPosition = iCurrentTextEndPosition;
			}

			// write data to buffer
			byte[] voiceData = result.getVoiceData();
			if (voiceData != null) {
				audioBuffer.write(voiceData,
						voiceData.length);
				// A failed file write is only logged, since the audio has already reached the
				// buffer.
				if (bos != null) {
					try {
						bos.write(voiceData);
					} catch (IOException e) {
						CloudLog.e(TAG, "output to voice data file error");
					}

				}
				CloudLog.v(TAG, "voice data len: "+voiceData.length);
			}
		}

		if (!result.isHasMoreData()) {
			// synth finished, we can release the SynthResultProcess object.
			return false;
		}

		CloudLog.i(TAG, "onSynthFinish() stop");

		return activate;
	}
}
