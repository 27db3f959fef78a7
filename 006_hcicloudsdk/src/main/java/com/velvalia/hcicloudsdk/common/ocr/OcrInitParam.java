/*
 * Supplies the parameter key naming the offline recognition data file path.
 */
package com.velvalia.hcicloudsdk.common.ocr;

import com.velvalia.hcicloudsdk.common.ParamProcessor;

public class OcrInitParam extends ParamProcessor {

    /** 离线识别数据文件路径 */
    public static final String PARAM_KEY_DATA_PATH = "dataPath";
}
