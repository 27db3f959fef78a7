/*
 * Checks a condition in one of two modes set by a static flag: once debugMode() has run, a failed
 * check throws through JUnit's Assert, and until then a failed check is only logged as an error.
 */
package com.velvalia.hcicloudsdk.common.utils;

import junit.framework.Assert;

public class CloudAssert {

    private static boolean isAssertEnable = false;

    public static void debugMode() {
        isAssertEnable = true;
    }

    /**
     * 调试模式下条件不成立则中断，否则仅在条件不成立时打印日志
     */
    public static void assertTrue(String tag, String message, boolean condition) {
        if (isAssertEnable) {
            Assert.assertTrue("[" + tag + "] " + message, condition);
        } else {
            // 仅仅打印日志
            if (!condition) {
                CloudLog.e(tag, message);
            }
        }
    }

    /**
     * Each argument is checked separately, so two nulls log the same message twice, and an empty
     * argument list checks nothing.
     */
    public static void assertNotNull(String tag, String message, Object... objects) {
        for (Object object : objects) {
            assertTrue(tag, message, object != null);
        }
    }

}
