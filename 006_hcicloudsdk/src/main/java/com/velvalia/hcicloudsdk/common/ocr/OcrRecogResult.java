package com.velvalia.hcicloudsdk.common.ocr;

import java.util.ArrayList;

/**
 * OCR 识别后的结果
 */
public class OcrRecogResult {

	/**
	 * 识别结果
	 */
	private String mResultText;

	/**
	 * 文字结点的结果列表
	 */
	private ArrayList<OcrRecogNode> mNodeList;

	/**
	 * 获取识别结果
	 * 
	 * @return 识别结果
	 */
	public String getResultText() {
		// Kept apart from the node list; setting one never updates the other.
		return mResultText;
	}

	/**
	 * 设置识别结果
	 * 
	 * @param resultText
	 *            识别结果文本
	 */
	public void setResultText(String resultText) {
		this.mResultText = resultText;
	}

	/**
	 * 获取文字结点的结果列表
	 * 
	 * @return 文字结点的结果列表
	 */
	public ArrayList<OcrRecogNode> getNodeList() {
		// Returns the stored list itself, not a copy; null until setNodeList is called.
		return mNodeList;
	}

	/**
	 * 设置文字结点的结果列表
	 * 
	 * @param nodeList
	 *            文字结点的结果列表
	 */
	public void setNodeList(ArrayList<OcrRecogNode> nodeList) {
		this.mNodeList = nodeList;
	}
}
