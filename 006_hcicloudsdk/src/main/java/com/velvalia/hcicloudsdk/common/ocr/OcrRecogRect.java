/*
 * A plain rectangle of four pixel edges with a getter and a setter for each.
 */
package com.velvalia.hcicloudsdk.common.ocr;

/**
 * 矩形区域，像素坐标；right、bottom 不含在区域内
 */
public class OcrRecogRect {

	private int mLeft;

	private int mTop;

	/**
	 * Width is right minus left because right lies outside the region, e.g. left 10 and right 30
	 * cover 20 pixels.
	 */
	private int mRight;

	private int mBottom;

	public int getLeft() {
		return mLeft;
	}

	public void setLeft(int left) {
		this.mLeft = left;
	}

	public int getTop() {
		return mTop;
	}

	public void setTop(int top) {
		this.mTop = top;
	}

	public int getRight() {
		return mRight;
	}

	public void setRight(int right) {
		this.mRight = right;
	}

	public int getBottom() {
		return mBottom;
	}

	public void setBottom(int bottom) {
		this.mBottom = bottom;
	}
}
