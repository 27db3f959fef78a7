package com.velvalia.hcicloudsdk.common.hwr;

/**
 * 离线手写识别结果候选项
 * 
 */
public class HwrRecogResultItem {

	/**
	 * 每个字符在输入书写坐标点组中的末端下标<br>
	 * 比如第一个字符空格，第二个字符a，书写坐标点组中前n个点都是空格书写的，比如在输入坐标点组中第17个点空格写字结束了，<br>
	 * 那么第一个元素就是16，n+1到第30个点都是写a的，那么第二个元素就是29..
	 */
	private short[] mPointOffset;

	/**
	 * 识别结果<br>
	 * 包含句子中的所有汉字或字符
	 */
	private String mResult;

	/**
	 * 获取识别结果分字
	 * 
	 * @return 识别结果分字
	 */
	public short[] getPointOffset() {
		// Returned as stored, not copied; entries are shorts, so end indexes above 32767 cannot be
		// held.
		return mPointOffset;
	}

	/**
	 * 设置识别结果分字
	 * 
	 * @param pusPointOffset
	 *            识别结果分字
	 */
	public void setPointOffset(short[] pusPointOffset) {
		this.mPointOffset = pusPointOffset;
	}

	/**
	 * 获取识别结果
	 * 
	 * @return 识别结果
	 */
	public String getResult() {
		// Null until setResult is called.
		return mResult;
	}

	/**
	 * 设置识别结果
	 * 
	 * @param result
	 *            识别结果
	 */
	public void setResult(String result) {
		this.mResult = result;
	}
}
