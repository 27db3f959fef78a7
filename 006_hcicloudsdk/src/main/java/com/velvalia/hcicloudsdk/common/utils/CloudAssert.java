/*
 * Logs a failed assertion and, while the shared static buffer holds under 50 KB, also appends the
 * message and line breaks to it.
 */
package com.velvalia.hcicloudsdk.common.utils;

public class CloudAssert {
	public static StringBuffer ASSERT_BUFFER = new StringBuffer();
	public static void assertTrue(String msg, boolean test){
		if(!test){
			CloudLog.e("Assert:", msg);
			if(ASSERT_BUFFER.length() < 50 * 1024){
				ASSERT_BUFFER.append(msg);
				ASSERT_BUFFER.append("\n");
				ASSERT_BUFFER.append("\r\n");
				if(ASSERT_BUFFER.length() > 10 * 1024){
					ASSERT_BUFFER.reverse();
				}
			}
		}
	}
}
