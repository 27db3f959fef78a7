/*
 * Computes a lowercase hexadecimal MD5 of a string encoded in the platform default charset. It
 * returns null for null or empty input and for any failure. md5Timestamp hashes the current time
 * in milliseconds, written as a decimal string.
 */
package com.velvalia.hcicloudsdk.common.utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;

public final class Md5Util {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();// 用来将字节转换成16进制表示的字符

    public static String MD5(String message) {
        return md5WithCharset(message, Charset.defaultCharset().name());
    }
    private static String digestHex(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }

        try {
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(data);

            byte[] md = mdInst.digest();
            int j = md.length;
            // MD5 yields 16 bytes, so the result is always 32 hex characters.
            char[] hexChars = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte digestByte = md[i];
                // Example: byte 0xA7 is -89 and widens to 0xFFFFFFA7; >>> 4 then & 0xf gives 0xa,
                // so 'a', and the low nibble gives '7'.
                hexChars[k++] = HEX_DIGITS[digestByte >>> 4 & 0xf];
                hexChars[k++] = HEX_DIGITS[digestByte & 0xf];
            }
            return new String(hexChars);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }
    private static String md5WithCharset(String message, String charsetName) {
        // Empty input returns null rather than the digest of an empty string.
        if (message == null || message.length() == 0) {
            return null;
        }
        try {
            byte[] data = message.getBytes(charsetName);
            return digestHex(data);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

    }

    public static String md5Timestamp() {

        String timeStamp = Long.toString(System.currentTimeMillis());
        return MD5(timeStamp);
    }
}
