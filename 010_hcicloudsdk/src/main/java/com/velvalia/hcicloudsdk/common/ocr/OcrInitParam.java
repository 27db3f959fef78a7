package com.velvalia.hcicloudsdk.common.ocr;

import com.velvalia.hcicloudsdk.common.ParamProcessor;

/**
 * OCR初始化参数
 */
public class OcrInitParam extends ParamProcessor {
	
	/**
	 * 数据所在的路径
	 */
	public static final String PARAM_KEY_DATA_PATH = "dataPath";
	
	/**
	 * 初始化设置能力
	 * 格式为：[Capability1],[Capability2],...
	 */
	public static final String PARAM_KEY_INIT_CAP_KEYS = "initCapKeys";
	
	/**
	 * 文件标记
	 */
	public static final String PARAM_KEY_FILE_FLAG = "fileFlag";

	/**
	 * 表示android平台的文件
	 */
	public static final String HCI_OCR_FILE_FLAG_ANDROID_SO = "android_so";
	
	/**
	 * 文件标记：none
	 */
	public static final String HCI_OCR_FILE_FLAG_NONE = "none";
}
