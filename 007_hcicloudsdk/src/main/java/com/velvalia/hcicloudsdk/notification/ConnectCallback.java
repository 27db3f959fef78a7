/*
 * Receives the outcome of the push-server check. It either falls back to the client's reConnect or
 * starts a new connection session. Both failure callbacks lead to reConnect, which sleeps a
 * growing delay and then calls start again. On success, the data string is used as the websocket
 * address. The client's shared state is reset, the dispatch and send threads are started, and the
 * socket connects with the client's listener.
 */
package com.velvalia.hcicloudsdk.notification;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.util.ArrayList;

import vendor.websocket.client.core.SocketConnectException;
import vendor.websocket.client.core.SocketConnection;
import vendor.websocket.client.core.SocketOptions;

public class ConnectCallback {

	final SimplePushClient client;
	
	ConnectCallback(SimplePushClient client) {
		this.client = client;
	}
	
	public void onFail(int code, String msg) {
		CloudLog.i(SimplePushClient.TAG, "onFail " + code + " " + msg);
		client.reConnect();
	}

	public void onSdkError(String msg) {
		CloudLog.i(SimplePushClient.TAG, "onSdkError " + msg);
		client.reConnect();
	}

	public void onSuccess(String data) {
		CloudLog.i(SimplePushClient.TAG, "onSuccess " + data);
		if (client.released) {
			CloudLog.i(SimplePushClient.TAG, "isReleased: " + client.released);
			return;
		}
		// The state stays WS_CLOSED until onOpen sets WS_OPEN and an auth reply with code 0 sets
		// WS_READY; until then the send thread only waits.
		client.wsState = SimplePushClient.WsState.WS_CLOSED;
		client.pushList = new ArrayList<DateCache>();
		client.dispatchThread = new PushDispatchThread(client);
		client.dispatchThread.start();
		client.stopped = false;
		// A new lock and queue are created before the send thread starts, because that thread
		// synchronizes on sendLock immediately.
		client.sendLock = new Object();
		client.sendMsgList = new ArrayList<String>();
		Runnable runnable = new SendMsgRunnable(client);
		client.sendThread = new Thread(runnable);
		client.sendThread.start();
		client.websocket = new SocketConnection();
		try {
			SocketOptions conf = new SocketOptions();
			conf.setMaxPayloadSize(2048000); // 约2M
			client.websocket.connect(data, client.wsListener, conf);
		} catch (SocketConnectException e) {
			e.printStackTrace();
		}
	}
}
