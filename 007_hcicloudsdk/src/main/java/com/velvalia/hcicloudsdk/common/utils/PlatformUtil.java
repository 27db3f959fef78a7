/*
 * Static platform helpers built on SDKUtil. They detect whether the Android classes are present,
 * make a 16-character random nonce string, and report network connectivity as 0 or 1 through the
 * Android connectivity service.
 */
package com.velvalia.hcicloudsdk.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.security.SecureRandom;

/**
 * 使用Android API判断平台
 */

public class PlatformUtil extends SDKUtil {

	public static boolean isAndroid() {
		boolean isAndroid = true;

		try {
			// Reading Build.VERSION forces the Android class to load. Off Android that load fails
			// with an Error such as NoClassDefFoundError, which turns the result to false.
			@SuppressWarnings("unused")
			String notAndroidString = Build.VERSION.SDK;
		} catch (Error e) {
			isAndroid = false;
		}

		return isAndroid;
	}

	private static final String RANDOM_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final SecureRandom random = new SecureRandom();

	/**
	 * 16位随机字母数字串（请求的nonceStr）
	 */
	public static String randomString() {
		StringBuilder sb = new StringBuilder(16);
		for (int i = 0; i < 16; i++) {
			// Each of the 16 characters is picked uniformly by SecureRandom from the 62 digits and
			// letters.
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * 网络状态：0 无网络，1 已连接
	 */
	@SuppressWarnings("deprecation")
	public static int getNetWorkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return 1;
	}

}
