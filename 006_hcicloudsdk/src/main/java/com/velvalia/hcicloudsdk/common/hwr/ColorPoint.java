package com.velvalia.hcicloudsdk.common.hwr;

/**
 * 记录手写的点信息
 */
public class ColorPoint {
	/**
	 * X轴坐标
	 */
	private int xpos;
	/**
	 * Y轴坐标
	 */
	private int ypos;
	/**
	 * 点颜色
	 */
	private int pointColor;

	/**
	 * Leaves x, y and color all at 0 until the setters are called.
	 */
	public ColorPoint() {

	}

	/**
	 * Stores the three values as given, with no range check on coordinates or color.
	 */
	public ColorPoint(int nXpos, int nYpos, int nPointColor) {
		xpos = nXpos;
		ypos = nYpos;
		pointColor = nPointColor;
	}

	/**
	 * 获取X轴坐标
	 * 
	 * @return X轴坐标
	 */
	public int getXpos() {
		return xpos;
	}

	/**
	 * 设置X轴坐标
	 * 
	 * @param nXpos X轴坐标
	 */
	public void setXpos(int nXpos) {
		this.xpos = nXpos;
	}

	/**
	 * 获取Y轴坐标
	 * 
	 * @return Y轴坐标
	 */
	public int getYpos() {
		return ypos;
	}

	/**
	 * 设置Y轴坐标
	 *
	 * @param nYpos Y轴坐标
	 */
	public void setYpos(int nYpos) {
		this.ypos = nYpos;
	}

	/**
	 * 获取点颜色
	 * 
	 * @return 点颜色
	 */
	public int getPointColor() {
		return pointColor;
	}

	/**
	 * 设置点颜色
	 * 
	 * @param nPointColor 点颜色
	 */
	public void setPointColor(int nPointColor) {
		this.pointColor = nPointColor;
	}

}
