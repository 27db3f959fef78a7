/*
 * Holds the region list of an OCR layout analysis result as a mutable holder with no validation.
 */
package com.velvalia.hcicloudsdk.common.ocr;

import java.util.ArrayList;

/**
 * 版面分析结果
 * 
 */
public class OcrRecogLayoutAnalysisResult {
	/**
	 * 识别区域的结果列表
	 */
	private ArrayList<OcrRecogRegion> mRecogRegionList;

	/**
	 * 获取识别区域的结果列表
	 * 
	 * @return 识别区域的结果列表
	 */
	public ArrayList<OcrRecogRegion> getRecogRegionList() {
		// Returns the stored reference, so changes made to that list show here.
		return mRecogRegionList;
	}

	/**
	 * 设置识别区域的结果列表
	 * 
	 * @param recogRegionList
	 *            识别区域的结果列表
	 */
	public void setRecogRegionList(ArrayList<OcrRecogRegion> recogRegionList) {
		this.mRecogRegionList = recogRegionList;
	}
}
