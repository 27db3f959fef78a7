/*
 * Holds process-wide native library path arrays for the SYS, TTS, handwriting, ASR and OCR modules
 * in static fields. Each field has a plain getter and setter. Setters store the caller's array
 * reference as given, with no check or copy. Getters return null until the matching setter has
 * run.
 */
package com.velvalia.hcicloudsdk.api;

/**
 * 存放地址数据的静态类
 *
 */
public class HciLibPath {
	/**
	 * One value per module is shared by every caller in the process, and a later set replaces the
	 * earlier one for all of them.
	 */
	private static String[] mSysLibPath;
	private static String[] mTtsLibPath;
	private static String[] mHwrLibPath;
	private static String[] mAsrLibPath;
	private static String[] mOcrLibPath;
	
	/************************************************** SYS start ***************************************************/
	public static String[] getSysLibPath() {
		// Null until setSysLibPath is called. The stored array itself is returned, so changes to
		// its elements alter the saved paths.
		return mSysLibPath;
	}
	
	public static void setSysLibPath(String[] sysLibPath) {
		// A null argument is accepted and clears the stored paths.
		HciLibPath.mSysLibPath = sysLibPath;
	}
	
	/************************************************** SYS end ***************************************************/

	
	
	
	
	/************************************************** TTS start ***************************************************/
	/**
	 * 获取TTS动态库地址
	 * @return TTS动态库地址
	 */
	public static String[] getTtsLibPath() {
		// Returns the stored array reference, or null if setTtsLibPath was never called.
		return mTtsLibPath;
	}
	
	/**
	 * 设置TTS动态库地址
	 * @param ttsLibPath TTS动态库地址 
	 */
	public static void setTtsLibPath(String[] ttsLibPath) {
		HciLibPath.mTtsLibPath = ttsLibPath;
	}
	
	
	/************************************************** TTS end ***************************************************/

	
	
	
	/************************************************** HWR start ***************************************************/
	/**
	 * 获取手写输入动态库地址
	 * @return 手写输入动态库地址 
	 */
	public static String[] getHwrLibPath() {
		// Returns the stored array reference, or null if setHwrLibPath was never called.
		return mHwrLibPath;
	}
	
	/**
	 * 设置手写输入动态库地址
	 * @param hwrLibPath 手写输入动态库地址 
	 */
	public static void setHwrLibPath(String[] hwrLibPath) {
		HciLibPath.mHwrLibPath = hwrLibPath;
	}
	
	/************************************************** HWR end ***************************************************/
	
	/************************************************** ASR start ***************************************************/
	/**
	 * 获取ASR动态库地址
	 * @return ASR动态库地址 
	 */
	public static String[] getAsrLibPath() {
		// Returns the stored array reference, or null if setAsrLibPath was never called.
		return mAsrLibPath;
	}
	
	/**
	 * 设置ASR动态库地址
	 * @param asrLibPath ASR动态库地址 
	 */
	public static void setAsrLibPath(String[] asrLibPath) {
		HciLibPath.mAsrLibPath = asrLibPath;
	}
	/************************************************** ASR end ***************************************************/
	
	
	/************************************************** OCR start ***************************************************/
	/**
	 * 获取OCR动态库地址
	 * @return OCR动态库地址 
	 */
	public static String[] getOcrLibPath() {
		// Returns the stored array reference, or null if setOcrLibPath was never called.
		return mOcrLibPath;
	}
	
	/**
	 * 设置OCR动态库地址
	 * @param ocrLibPath OCR动态库地址 
	 */
	public static void setOcrLibPath(String[] ocrLibPath) {
		// Overwrites any earlier OCR paths. Passing null resets the getter to null.
		HciLibPath.mOcrLibPath = ocrLibPath;
	}
	
	/************************************************** OCR end ***************************************************/
}
