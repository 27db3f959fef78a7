/*
 * Static helpers: one loads a native library and only logs a warning when the load fails, and one
 * treats both null and the empty string as empty.
 */
package com.velvalia.hcicloudsdk.common.utils;

public class SDKUtil {

	private static final String logTag = SDKUtil.class.getSimpleName();
	
	public static void loadLibraryIfExist(String libraryName) {

		try {
			System.loadLibrary(libraryName);
		} catch (Throwable e) {
			CloudLog.w(logTag, libraryName + " library not exist");
		}
	}
	
	public static boolean isEmpty(String textString) {
		boolean empty = true;
		
		if (textString != null && !"".equals(textString)) {
			empty = false;
		}
		
		return empty;
		
	}
}
