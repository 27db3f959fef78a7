package com.velvalia.hcicloudsdk.common.hwr;

/**
 * 笔形结果中的一项
 */
public class HwrPenScriptResultItem {
}
