package com.velvalia.hcicloudsdk.common.asr;

import com.velvalia.hcicloudsdk.common.ParamProcessor;

/**
 * 该类是 CapabilityManager中 initCapability 接口初始化离线语音相关能力时的离线语音相关配置类
 */
public class AsrInitParam extends ParamProcessor {

	/**
	 * 语音识别初始化参数<br>
	 * 离线识别数据文件路径
	 */
	public static final String PARAM_KEY_DATA_PATH = "dataPath";
}
