/*
 * Sends one JSON POST and returns the response body as a string. A status other than 200 and any
 * exception are both logged as a warning and returned as null. The finally block disconnects the
 * connection whenever one was opened.
 */
package com.velvalia.hcicloudsdk.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP POST：请求体为 JSON，headers 作为请求头
 */
public class HttpPostUtil {

	private static final String TAG = HttpPostUtil.class.getSimpleName();

	/**
	 * Used for both connecting and reading, in milliseconds, so each of the two phases can block
	 * for about 10 s.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * 返回 HTTP 200 的应答体；其他应答或失败时返回 null
	 */
	public static String Post(String url, String body, Map<String, String> headers) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					// A header whose value is null is skipped rather than sent.
					if (header.getValue() != null) {
						conn.setRequestProperty(header.getKey(), header.getValue());
					}
				}
			}
			OutputStream out = conn.getOutputStream();
			// A null body throws here, and the catch below turns that into a null result.
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				CloudLog.w(TAG, "Post " + url + " failed: " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				response.write(buffer, 0, len);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the response declares.
			return response.toString("UTF-8");
		} catch (Exception e) {
			CloudLog.w(TAG, "Post " + url + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
