package com.velvalia.hcicloudsdk.common.hwr;

import com.velvalia.hcicloudsdk.common.ParamProcessor;

/**
 * 该类是 CapabilityManager中 initCapability 接口初始化离线手写识别相关能力时的离线手写相关配置类
 */
public class HwrInitParam extends ParamProcessor {

	/**
	 * 是否自动上传<br>
	 * <i>可选</i>
	 */
	public static final String PARAM_KEY_AUTO_UPLOAD = "autoUpload";

	/**
	 * 需要初始化的能力 key<br>
	 * <i>可选</i>
	 */
	public static final String PARAM_KEY_INIT_CAP_KEYS = "initCapKeys";
	
	/**
	 * 离线识别数据文件路径
	 */
	public static final String PARAM_KEY_DATA_PATH = "dataPath";
}
