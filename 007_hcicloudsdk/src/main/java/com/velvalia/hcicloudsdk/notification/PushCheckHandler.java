/*
 * Requests a push token from the server for a transaction account and reports the outcome through
 * a ConnectCallback. The constructor stores the URL, account, headers and callback and marks the
 * task cancelable. execute posts a CheckRequest body and parses the reply as a CheckResponse. It
 * then maps that reply to onSuccess, onFail or onSdkError.
 */
package com.velvalia.hcicloudsdk.notification;

import android.content.Context;

import com.velvalia.hcicloudsdk.api.TxAccountResult;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.io.IOException;
import java.util.Map;

final class PushCheckHandler extends CheckTask{
	private TxAccountResult txAccount;
	private ConnectCallback callback;
	private String url;
	private Map<String, String> headers;
	
	public PushCheckHandler(Context context, String pushUrl, TxAccountResult txAccount, Map<String, String> headers, ConnectCallback callback) {
		this.url = pushUrl;
		this.txAccount = txAccount;
		this.headers = headers;
		this.callback = callback;
		cancelable = true;
	}
	
	@Override
	protected final void execute() {
		CheckResponse checkResponse = null;
		String responseJson = null;
		String postBody = null;
		
		try {
			// Txid and eid are parsed from strings. A non-numeric value throws
			// NumberFormatException, which the last catch reports through onSdkError with the
			// exception text.
			postBody = new CheckRequest.Builder()
					.setValue("")
					.setTxid(Integer.parseInt(txAccount.getTxid()))
					.setEid(Integer.parseInt(txAccount.getEid()))
					.build();
			
			HttpRequest req = new HttpRequest();
			
			responseJson = req
					.setUrl(url)
					.setMethod(HttpRequest.HttpMethod.POST)
					.setBody(postBody)
					.setHeaders(headers)
					.execute();
			
			CloudLog.i("PushCheckHandler", "url:" + url);
			CloudLog.i("PushCheckHandler", "post body:" + postBody);
			CloudLog.i("PushCheckHandler", "response:" + responseJson);
			
			try {
				// A parse failure is only printed and leaves checkResponse null, which the next
				// check reports as a server-response failure.
				checkResponse = (CheckResponse) SimplePushClient.parseResponse(responseJson, CheckResponse.class);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(null == checkResponse) {
				callback.onSdkError("服务端响应失败");
				return ;
			}
			
			CheckResponse.ResultData resultData = checkResponse.getResult();
			ErrorResponse.ErrorDetail errorDetail = checkResponse.getError();
			// A result takes precedence over an error. A non-empty token means success, and a null
			// or empty token counts as a failed response. Only when there is no result are
			// errorDetail's code and message passed to onFail.
			if(null != resultData) {
				String token = resultData.getToken();
				if(null == token || token.length() == 0) {
					callback.onSdkError("服务端响应失败");
					return ;
				}
				callback.onSuccess(token);
			} else if(null != errorDetail) {
				callback.onFail(errorDetail.getCode(), errorDetail.getMessage());
			} else {
				callback.onSdkError("服务端响应失败");
			}
		} catch (InterruptedException e) {
			callback.onSdkError("网络连接失败");
		} catch (IOException e) {
			callback.onSdkError("网络连接失败");
		} catch (Exception e) {
			e.printStackTrace();
			callback.onSdkError(e.toString());
		}
	}
}
