package com.velvalia.hcicloudsdk.common.ocr;

/**
 * 线段的结构信息
 * 
 */
public class OcrRecogLineSegment {
	/**
	 * 起点x轴坐标
	 */
	private int mStartX;
	/**
	 * 起点y轴坐标
	 */
	private int mStartY;
	/**
	 * 终点x轴坐标
	 */
	private int mEndX;
	/**
	 * 终点y轴坐标
	 */
	private int mEndY;
	/**
	 * 线宽
	 */
	private int mThickness;
	/**
	 * 线段类型
	 */
	private int mType;

	/**
	 * 获取起点x轴坐标
	 * 
	 * @return 起点x轴坐标
	 */
	public int getStartX() {
		// All six fields read 0 until set; start and end are kept as given, with no ordering
		// enforced.
		return mStartX;
	}

	/**
	 * 设置起点x轴坐标
	 * 
	 * @param startX
	 *            起点x轴坐标
	 */
	public void setStartX(int startX) {
		this.mStartX = startX;
	}

	/**
	 * 获取起点y轴坐标
	 * 
	 * @return 起点y轴坐标
	 */
	public int getStartY() {
		return mStartY;
	}

	/**
	 * 设置起点y轴坐标
	 * 
	 * @param startY
	 *            起点y轴坐标
	 */
	public void setStartY(int startY) {
		this.mStartY = startY;
	}

	/**
	 * 获取终点x轴坐标
	 * 
	 * @return 终点x轴坐标
	 */
	public int getEndX() {
		return mEndX;
	}

	/**
	 * 设置终点x轴坐标
	 * 
	 * @param endX
	 *            终点x轴坐标
	 */
	public void setEndX(int endX) {
		this.mEndX = endX;
	}

	/**
	 * 获取终点y轴坐标
	 * 
	 * @return 终点y轴坐标
	 */
	public int getEndY() {
		return mEndY;
	}

	/**
	 * 设置终点y轴坐标
	 * 
	 * @param endY
	 *            终点y轴坐标
	 */
	public void setEndY(int endY) {
		this.mEndY = endY;
	}

	/**
	 * 获取线宽
	 * 
	 * @return 线宽
	 */
	public int getThickness() {
		// Stored unchecked, so zero or negative thickness passes through.
		return mThickness;
	}

	/**
	 * 设置线宽
	 * 
	 * @param thickness
	 *            线宽
	 */
	public void setThickness(int thickness) {
		this.mThickness = thickness;
	}

	/**
	 * 获取线段类型
	 * 
	 * @return 线段类型
	 */
	public int getType() {
		// A raw int code; this class defines no segment type constants.
		return mType;
	}

	/**
	 * 设置线段类型
	 * 
	 * @param type
	 *            线段类型
	 */
	public void setType(int type) {
		this.mType = type;
	}
}
