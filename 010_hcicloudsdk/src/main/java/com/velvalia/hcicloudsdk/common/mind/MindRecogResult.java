/*
 * Wraps a list of Mind result items; the list stays null until set.
 */
package com.velvalia.hcicloudsdk.common.mind;

import java.util.ArrayList;

/**
 * Mind的识别结果类，包含多个MindRecogResultItem
 */
public class MindRecogResult {

	/**
	 * 识别结果列表
	 */
	private ArrayList<MindRecogResultItem> mRecogResultList;

	/**
	 * Returns the stored list itself, so caller changes show up here.
	 */
	public ArrayList<MindRecogResultItem> getRecogResultList() {
		return mRecogResultList;
	}

	public void setRecogResultList(ArrayList<MindRecogResultItem> mRecogResultList) {
		this.mRecogResultList = mRecogResultList;
	}
	
}
