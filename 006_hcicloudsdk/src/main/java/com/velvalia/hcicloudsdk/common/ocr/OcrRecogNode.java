/*
 * Pairs a node type code with its bounding rectangle; the two fields read 0 and null until the
 * setters fill them.
 */
package com.velvalia.hcicloudsdk.common.ocr;

/**
 * 识别结果结点：结点类型（HciCloudOcr.OCR_RECOG_NODE_*）和矩形
 */
public class OcrRecogNode {

	private int mNodeType;

	private OcrRecogRect mNodeRect;

	public int getNodeType() {
		return mNodeType;
	}

	public void setNodeType(int nodeType) {
		this.mNodeType = nodeType;
	}

	public OcrRecogRect getNodeRect() {
		return mNodeRect;
	}

	public void setNodeRect(OcrRecogRect nodeRect) {
		this.mNodeRect = nodeRect;
	}
}
