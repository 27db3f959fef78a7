/*
 * Loads an ASR grammar on its own thread and holds it until release() is called, then unloads it.
 * run() loads under mLock and sets mLoadFinished, waking any getGrammarId callers. It then waits
 * on this until release() clears mIsActive and notifies.
 */
package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.api.asr.HciCloudAsr;
import com.velvalia.hcicloudsdk.common.asr.AsrGrammarId;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

class GrammarLoader implements Runnable {
	private final String TAG = "GrammarLoader";
	
	private AsrGrammarId mGrammarId = new AsrGrammarId();
	private boolean mIsActive = true;
	private boolean mLoadFinished;
	private byte[] mLock = new byte[0];
	private String mGrammarData;
	private String mConfig;
	
	public GrammarLoader(String grammarData, String config) {
		mGrammarData = grammarData;
		mConfig = config;
	}

	public void run() {		
		CloudLog.i(TAG, "run() start");
		// getGrammarId waits on mLock until the load has finished.
		synchronized (mLock) {
			CloudLog.v(TAG, "config " + mConfig);
			CloudLog.v(TAG, "grammar " + mGrammarData);
			
			long startLoadGrammarTime = System.currentTimeMillis();
			int result = HciCloudAsr.hciAsrLoadGrammar(mConfig, mGrammarData, mGrammarId);
			CloudLog.v(TAG, "loader grammar duration: " + (System.currentTimeMillis()-startLoadGrammarTime));
			mLoadFinished = true;
			mLock.notifyAll();
			// On a failed load, run ends without waiting or unloading. getGrammarId still returns
			// the id object.
			if (result != 0) {
				CloudLog.e(TAG, "load grammar failed: " + result);
				return;
			}
		}

		// If release() was called while loading was still going on, the wait is skipped and the
		// grammar is unloaded at once.
		if (mIsActive) {
			CloudLog.i(TAG, "Grammar load succeed, waitting for using ... ");
			synchronized (this){
				try {
					while (mIsActive) {
						wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			CloudLog.i(TAG, "use grammar finished, ready to unload");
		} else {
			CloudLog.w(TAG, "loading grammar dismiss ... ");
		}
		int errorCode = HciCloudAsr.hciAsrUnloadGrammar(mGrammarId);
		CloudLog.i(TAG, "run() stop" + errorCode);
	}

	public AsrGrammarId getGrammarId() {
		// 等待语法加载完成
		synchronized (mLock) {
			// This blocks until run() has finished the load attempt, whether it succeeded or
			// failed.
			while (!mLoadFinished) {
				try {
					mLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return mGrammarId;
		}
	}
	
	public void release(){
		// The flag is cleared before the notify, so the wait loop in run() sees false and exits.
		// If notifyAll comes before run() waits, the loop is never entered.
		mIsActive = false;
		synchronized (this) {
			this.notifyAll();
		}
	}

	public boolean isSame(String grammarData, String config) {
		if (grammarData == null) {
			return false;
		}
		// Only the grammar text is compared. The config argument is not considered.
		if (grammarData.equals(mGrammarData)) {
			return true;
		}
		return false;
	}

}
