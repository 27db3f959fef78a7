/*
 * Carries the candidate list of one handwriting recognition, stored and handed back by reference
 * with no checks.
 */
package com.velvalia.hcicloudsdk.common.hwr;

import java.util.ArrayList;

public class HwrRecogResult {
	/**
	 * 识别候选列表
	 */
	private ArrayList<HwrRecogResultItem> mResultItemList;

	/**
	 * 获取识别候选列表
	 * 
	 * @return 识别候选列表
	 */
	public ArrayList<HwrRecogResultItem> getResultItemList() {
		// Returns null until a list is set.
		return mResultItemList;
	}

	/**
	 * 设置识别候选列表
	 * 
	 * @param resultItemList
	 *            识别候选列表
	 */
	public void setResultItemList(ArrayList<HwrRecogResultItem> resultItemList) {
		this.mResultItemList = resultItemList;
	}
}
