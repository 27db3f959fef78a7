/*
 * Mutable holder for one expiry time value, zero until set.
 */
package com.velvalia.hcicloudsdk.common;

public class AuthExpireTime {
	private long mExpireTime = 0;

	public long getExpireTime() {
		return mExpireTime;
	}

	public void setExpireTime(long expireTime) {
		this.mExpireTime = expireTime;
	}
}
