package com.velvalia.hcicloudsdk.common.ocr;

/**
 * 单个单元格结果
 * 
 */
public class OcrRecogCellNode {
	/** 矩形区域 */
	private OcrRecogRect mCellRect;

	/**
	 * 获取单元格矩形区域
	 * 
	 * @return 单元格矩形区域
	 */
	public OcrRecogRect getCellRect() {
		// Returns the stored rect itself, not a copy; null until setCellRect is called.
		return mCellRect;
	}

	/**
	 * 设置单元格矩形区域
	 * 
	 * @param cellRect
	 *            单元格矩形区域
	 */
	public void setCellRect(OcrRecogRect cellRect) {
		this.mCellRect = cellRect;
	}
}
