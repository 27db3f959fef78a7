/*
 * Fetches the txid account once in a background thread and starts a push client when the result
 * asks for one. The singleton needs setContext before start, or start does nothing. The requesting
 * and accountFetched flags are shared between the caller's thread and the fetch thread, and stop
 * must run before start can launch a second thread.
 */
package com.velvalia.hcicloudsdk.api;

import android.app.Activity;
import android.content.Context;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.notification.SimplePushClient;

/**
 * 在后台线程中获取txid账户信息，需要推送时启动推送客户端。
 */
class TxAccountManager {
	private static TxAccountManager instance = null;

	private static final String TAG = TxAccountManager.class.getSimpleName();
	private Context context;
	private boolean requesting = false;
	private AccountFetchThread fetchThread;
	private boolean accountFetched = false;
	private SimplePushClient pushClient;

	private TxAccountManager() {
	}

	public static TxAccountManager getInstance() {
		if (instance == null) {
			instance = new TxAccountManager();
		}
		return instance;
	}

	/**
	 * Tokens that are not a Context are ignored and leave any earlier context in place.
	 */
	public final void setContext(Object token) {
		if (token instanceof Activity) {
			this.context = (Activity) token;
		} else if (token instanceof Context) {
			this.context = (Context) token;
		}
	}

	public final void start() {
		if (accountFetched) {
			return;
		}
		if (context == null) {
			return;
		}

		// Only one thread is created while fetchThread is set; stop clears it, so a later start
		// can launch a new one.
		if (fetchThread == null) {
			fetchThread = new AccountFetchThread();
			fetchThread.start();
		}
	}

	public final void stop() {
		if (fetchThread != null) {
			requesting = false;
			fetchThread.requestStop(false);
			try {
				// Joining makes the thread finish before its reference is dropped and the push
				// client is released.
				fetchThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			fetchThread = null;
		}
		if (pushClient != null) {
			pushClient.release();
		}
	}

	final class AccountFetchThread extends Thread {
		private volatile boolean running = true;

		public final void requestStop(boolean isClearRequest) {
			running = false;
		}

		@Override
		public final void run() {
			// 等待其他请求结束，或线程被要求停止
			while (requesting && running) {
				try {
					sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			
			requesting = true;
			TxAccountResult result = new TxAccountResult();
			CloudLog.i(TAG, "hciGetTxAccount");
			try {
				HciCloudSys.hciGetTxAccount(result);
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
			CloudLog.i(TAG, "hciGetTxAccount: appKey: " + result.getAppKey());
			// A null appKey ends the run without setting accountFetched, so a start after stop
			// tries again.
			if (result.getAppKey() == null) {
				requesting = false;
				return;
			}

			CloudLog.i(TAG, "txid: " + result.getTxid());
			// 仅在needPush为真时启动推送客户端
			if (result.isNeedPush()) {
				CloudLog.i(TAG, "needPush: " + result.isNeedPush());
				CloudLog.i(TAG, "serverAddressType: " + result.getServerAddressType());
				pushClient = new SimplePushClient();
				pushClient.start(context, result);
			}
			requesting = false;
			accountFetched = true;
		}
	}
}
