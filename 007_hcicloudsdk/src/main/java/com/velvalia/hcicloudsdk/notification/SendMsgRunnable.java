/*
 * Drains the client's outgoing text queue over the websocket, one message per lock pass, and only
 * while the link is WS_READY. When nothing can be sent, it waits on sendLock until notified, for
 * example by a successful auth reply. Once stopped is set, it clears and nulls the queue, the lock
 * and the client's sendThread field.
 */
package com.velvalia.hcicloudsdk.notification;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;

final class SendMsgRunnable implements Runnable {
	
	private SimplePushClient owner;
	
	SendMsgRunnable(SimplePushClient client) {
		this.owner = client;
	}

	@Override
	public final void run() {
		while (!owner.stopped) {
			try {
				synchronized (owner.sendLock) {
					if (owner.wsState == SimplePushClient.WsState.WS_READY) {
						if (owner.sendMsgList.size() > 0) {
							String msg = owner.sendMsgList.remove(0);
							owner.websocket.sendText(msg);
							CloudLog.i(SimplePushClient.TAG, "sendTextMessage, " + msg);
							CloudLog.i(SimplePushClient.TAG, "sendMsgList.size() = " + owner.sendMsgList.size());
							continue; // 成功发出一条，继续发
						} else {
							CloudLog.i(SimplePushClient.TAG, "wait...");
						}
					}
					// This is also reached when the state is not ready, so queued messages sit
					// here until a notifyAll.
					owner.sendLock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		CloudLog.i(SimplePushClient.TAG, "sendMsgThread finished!");
		owner.sendMsgList.clear();
		owner.sendMsgList = null;
		owner.sendLock = null;
		owner.sendThread = null;
	}
}
