package com.velvalia.hcicloudsdk.common;

/**
 * 检查更新结果中的一项
 */
public class CheckUpdateResultItem {
}
