/*
 * Holds one process-wide String array of library paths for each of six groups (sys, tts, hwr, asr,
 * ocr, mt) in static fields with a getter and setter each; each value stays null until its setter
 * is called.
 */
package com.velvalia.hcicloudsdk.api;

public class HciLibPath {
	
	private static String[] sysLibPath;
	
	private static String[] ttsLibPath;
	
	private static String[] hwrLibPath;
	
	private static String[] asrLibPath;
	
	private static String[] ocrLibPath;
	
	private static String[] mtLibPath;

	public static String[] getSysLibPath() {
		return sysLibPath;
	}

	/**
	 * Stores the caller's array reference, not a copy, so later changes to that array show through
	 * the getter; the other setters behave the same.
	 */
	public static void setSysLibPath(String[] sysLibPath) {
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
	
}
