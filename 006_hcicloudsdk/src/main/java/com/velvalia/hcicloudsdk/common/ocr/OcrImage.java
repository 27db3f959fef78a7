/*
 * Carries encoded image bytes; the setter keeps the given array itself, without copying.
 */
package com.velvalia.hcicloudsdk.common.ocr;

/**
 * 编码后的图像数据（图像文件的内容）
 */
public class OcrImage {

	/**
	 * 编码图像数据
	 */
	private byte[] mImageData;

	public byte[] getImageData() {
		return mImageData;
	}

	public void setImageData(byte[] imageData) {
		this.mImageData = imageData;
	}
}
