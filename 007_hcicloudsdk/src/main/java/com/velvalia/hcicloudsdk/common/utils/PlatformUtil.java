package com.velvalia.hcicloudsdk.common.utils;

import android.os.Build;

/**
 * 使用Android API判断平台
 */

public class PlatformUtil extends SDKUtil {

	public static boolean isAndroid() {
		boolean isAndroid = true;

		// When the Android classes are absent, this read throws an Error rather than an Exception,
		// and that marks the platform as non-Android.
		try {
			@SuppressWarnings("unused")
			String notAndroidString = Build.VERSION.SDK;
		} catch (Error e) {
			isAndroid = false;
		}

		return isAndroid;
	}

}
