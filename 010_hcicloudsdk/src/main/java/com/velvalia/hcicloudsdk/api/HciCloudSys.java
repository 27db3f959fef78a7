package com.velvalia.hcicloudsdk.api;

import android.content.Context;

import com.velvalia.hcicloudsdk.common.AuthExpireTime;

/**
 * 灵云系统的JNI接口：初始化、授权与错误信息
 */
public class HciCloudSys {

	private static TxControlInstance txControl = null;

	static {
		// Loaded the way the engine classes load theirs: a path list set in HciLibPath replaces
		// the default names, and the JNI bridge loads last.
		try {
			if (HciLibPath.getSysLibPath() != null) {
				for (String lib : HciLibPath.getSysLibPath()) {
					System.load(lib);
				}
			} else {
				System.loadLibrary("curl");
				System.loadLibrary("jtz");
				System.loadLibrary("hci_sys");
				System.loadLibrary("hci_sys_jni");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化灵云系统
	 * 
	 * @param config
	 *            初始化配置信息
	 * @param context
	 *            Android的Context，桌面平台为null
	 * @return 错误码
	 */
	public static int hciInit(String config, Context context) {
		int errCode = hciInit(config);
		// 推送与广告：Android上初始化成功后启动一次，hciRelease时停止
		if (errCode == 0 && context != null && txControl == null) {
			txControl = new TxControlInstance(context);
		}
		return errCode;
	}

	private static native int hciInit(String config);

	/**
	 * 释放灵云系统，并停止推送与广告
	 * 
	 * @return 错误码
	 */
	public static int hciRelease() {
		if (txControl != null) {
			txControl.Close();
			txControl = null;
		}
		return hciSysRelease();
	}

	private static native int hciSysRelease();

	public static native String hciGetErrorInfo(int errorCode);

	public static native int hciGetAuthExpireTime(AuthExpireTime expireTime);

	public static native int hciCheckAuth();

	public static native int hciGetTxAccount(TxAccountResult account);
}
