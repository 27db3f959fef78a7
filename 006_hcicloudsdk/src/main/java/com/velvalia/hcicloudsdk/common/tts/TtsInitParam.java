/*
 * Defines the TTS initialization parameter keys: the data file directory and the capability list
 * to initialize.
 */
package com.velvalia.hcicloudsdk.common.tts;

import com.velvalia.hcicloudsdk.common.ParamProcessor;

public class TtsInitParam extends ParamProcessor {
    public static final String PARAM_KEY_DATA_PATH = "dataPath";			// 数据文件存放路径
    public static final String PARAM_KEY_INIT_CAP_KEYS = "initCapKeys";			// 初始化能力列表
}
