/*
 * Wraps the list of joined line segments of an OCR line result; the list reference is kept and
 * returned as given.
 */
package com.velvalia.hcicloudsdk.common.ocr;

import java.util.ArrayList;

/**
 * 线结果
 * 
 */
public class OcrRecogFrameLine {
	/**
	 * 拼接后的线结果
	 */
	private ArrayList<OcrRecogLineSegment> mLineSegment;

	/**
	 * 获取拼接后的线结果
	 * 
	 * @return 拼接后的线结果
	 */
	public ArrayList<OcrRecogLineSegment> getLineSegment() {
		// May return null before a list is set.
		return mLineSegment;
	}

	/**
	 * 设置拼接后的线结果
	 * 
	 * @param lineSegment
	 *            拼接后的线结果
	 */
	public void setLineSegment(ArrayList<OcrRecogLineSegment> lineSegment) {
		this.mLineSegment = lineSegment;
	}
}
