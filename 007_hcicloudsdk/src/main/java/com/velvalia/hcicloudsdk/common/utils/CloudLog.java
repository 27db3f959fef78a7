/*
 * Sends every SDK log line through one private method, which picks the output from a platform
 * check made once, when the class loads.
 */
package com.velvalia.hcicloudsdk.common.utils;

/**
 * SDK的日志输出：Android上输出到android.util.Log，其他平台输出到System.err
 */
public class CloudLog {

	/**
	 * Computed a single time at class load, and each later log call reuses the answer.
	 */
	private static final boolean ANDROID = PlatformUtil.isAndroid();

	public static void v(String tag, String msg) {
		log(2, "V", tag, msg);
	}

	public static void d(String tag, String msg) {
		log(3, "D", tag, msg);
	}

	/**
	 * Trace messages of the push and ad threads, at debug level.
	 */
	public static void t(String tag, String msg) {
		log(3, "T", tag, msg);
	}

	public static void i(String tag, String msg) {
		log(4, "I", tag, msg);
	}

	public static void w(String tag, String msg) {
		log(5, "W", tag, msg);
	}

	public static void e(String tag, String msg) {
		log(6, "E", tag, msg);
	}

	private static void log(int priority, String level, String tag, String msg) {
		if (ANDROID) {
			// The priorities 2 to 6 passed by the wrappers are android.util.Log's VERBOSE to
			// ERROR, and t shares debug priority 3.
			android.util.Log.println(priority, tag, String.valueOf(msg));
		} else {
			System.err.println(level + "/" + tag + ": " + msg);
		}
	}
}
