/*
 * Pairs a region type code with the rectangle it covers; the rectangle is held by reference, so
 * later changes to it show through here.
 */
package com.velvalia.hcicloudsdk.common.ocr;

/**
 * 识别区域：区域类型（HciCloudOcr.OCR_RECOG_RGNTYPE_*）和矩形
 */
public class OcrRecogRegion {

	private int mRegionType;

	private OcrRecogRect mRegionRect;

	public int getRegionType() {
		return mRegionType;
	}

	public void setRegionType(int regionType) {
		this.mRegionType = regionType;
	}

	public OcrRecogRect getRegionRect() {
		return mRegionRect;
	}

	public void setRegionRect(OcrRecogRect regionRect) {
		this.mRegionRect = regionRect;
	}
}
