/*
 * Plain holder for one OCR result: the recognized text and a list of OcrRecogNode layout entries,
 * both stored and returned by reference, with no checks.
 */
package com.velvalia.hcicloudsdk.common.ocr;

import java.util.ArrayList;

/**
 * 类封装ocr识别结果，识别结果包含识别的文字字符串和排版文本辅助信息列表
 */

public class OcrRecogResult {

	private String resultText; // 识别结果文本内容
	private ArrayList<OcrRecogNode> nodeList;

	public String getResultText() {
		return resultText;
	}

	public void setResultText(String resultText) {
		this.resultText = resultText;
	}

	public ArrayList<OcrRecogNode> getNodeList() {
		return nodeList;
	}

	public void setNodeList(ArrayList<OcrRecogNode> nodeList) {
		this.nodeList = nodeList;
	}

}
