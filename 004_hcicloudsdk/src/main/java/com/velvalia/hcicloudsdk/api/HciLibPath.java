/*
 * Holds process-wide native library path lists, one String[] per capability: system, TTS, HWR,
 * ASR, OCR, MT, NLU and KB. Each pair of static accessors reads or replaces one field, with no
 * checks, so any code in the process sees the last value set.
 */
package com.velvalia.hcicloudsdk.api;

/**
 * 各能力函数库路径的设置，类型为String[]。
 */
public class HciLibPath {
	
	/**
	 * Every path field starts as null and stays null until its setter is called.
	 */
	private static String[] sysLibPath;
	private static String[] ttsLibPath;
	private static String[] hwrLibPath;
	private static String[] asrLibPath;
	private static String[] ocrLibPath;
	private static String[] mtLibPath;
	private static String[] nluLibPath;
	private static String[] kbLibPath;
	
	/**
	 * Returns the stored array itself, so changes to its elements change the shared value.
	 */
	public static String[] getSysLibPath() {
		return sysLibPath;
	}
	public static void setSysLibPath(String[] sysLibPath) {
		// Keeps the caller's array reference without copying it, so later edits to that array show
		// through every getter.
		HciLibPath.sysLibPath = sysLibPath;
	}
	public static String[] getTtsLibPath() {
		return ttsLibPath;
	}
	public static void setTtsLibPath(String[] ttsLibPath) {
		HciLibPath.ttsLibPath = ttsLibPath;
	}
	public static String[] getHwrLibPath() {
		return hwrLibPath;
	}
	public static void setHwrLibPath(String[] hwrLibPath) {
		HciLibPath.hwrLibPath = hwrLibPath;
	}
	public static String[] getAsrLibPath() {
		return asrLibPath;
	}
	public static void setAsrLibPath(String[] asrLibPath) {
		HciLibPath.asrLibPath = asrLibPath;
	}
	public static String[] getOcrLibPath() {
		return ocrLibPath;
	}
	public static void setOcrLibPath(String[] ocrLibPath) {
		HciLibPath.ocrLibPath = ocrLibPath;
	}
	public static String[] getMtLibPath() {
		return mtLibPath;
	}
	public static void setMtLibPath(String[] mtLibPath) {
		HciLibPath.mtLibPath = mtLibPath;
	}
	public static String[] getNluLibPath() {
		return nluLibPath;
	}
	public static void setNluLibPath(String[] nluLibPath) {
		HciLibPath.nluLibPath = nluLibPath;
	}
	public static String[] getKbLibPath() {
		return kbLibPath;
	}
	public static void setKbLibPath(String[] kbLibPath) {
		HciLibPath.kbLibPath = kbLibPath;
	}
}
