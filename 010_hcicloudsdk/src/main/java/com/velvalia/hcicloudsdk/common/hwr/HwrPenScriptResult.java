/*
 * Wraps a list of pen-script result items; the list stays null until set.
 */
package com.velvalia.hcicloudsdk.common.hwr;

import java.util.ArrayList;

/**
 * HwrPenScript的识别结果类，包含多个HwrPenScriptResultItem
 */
public class HwrPenScriptResult {

	/**
	 * 识别结果列表
	 */
	private ArrayList<HwrPenScriptResultItem> mPenScriptResultList;

	/**
	 * Returns the stored list itself rather than a copy, so caller edits change this result.
	 */
	public ArrayList<HwrPenScriptResultItem> getPenScriptResultList() {
		return mPenScriptResultList;
	}

	public void setPenScriptResultList(
			ArrayList<HwrPenScriptResultItem> penScriptResultList) {
		mPenScriptResultList = penScriptResultList;
	}
	
}
