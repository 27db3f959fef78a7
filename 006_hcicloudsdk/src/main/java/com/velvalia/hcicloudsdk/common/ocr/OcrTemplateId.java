/*
 * Holds the id that a template load gives back; it reads 0 until setTemplateId is called.
 */
package com.velvalia.hcicloudsdk.common.ocr;

/**
 * 模板加载结果数据类
 */
public class OcrTemplateId {

	/**
	 * 模板Id
	 */
	private int mTemplateId;

	public int getTemplateId() {
		return mTemplateId;
	}

	public void setTemplateId(int templateId) {
		mTemplateId = templateId;
	}
}
