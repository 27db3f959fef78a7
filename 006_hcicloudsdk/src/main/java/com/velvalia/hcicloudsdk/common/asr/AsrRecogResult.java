package com.velvalia.hcicloudsdk.common.asr;

import java.util.ArrayList;

/**
 * 识别结果 Asr_Recog 接口的返回值，包含识别回调信息
 * 
 */
public final class AsrRecogResult {

	private ArrayList<AsrRecogItem> mRecogItemList;

	/**
	 * 获取识别结果候选列表
	 * 
	 * @return 识别结果候选列表
	 */
	public ArrayList<AsrRecogItem> getRecogItemList() {
		// Returns the stored list itself, not a copy; null until setRecogItemList is called.
		return mRecogItemList;
	}

	/**
	 * 设置识别结果候选列表
	 * 
	 * @param recogItemList
	 *            识别结果候选列表
	 */
	public void setRecogItemList(ArrayList<AsrRecogItem> recogItemList) {
		this.mRecogItemList = recogItemList;
	}
}
