/*
 * Holds one Android Bitmap as OCR input, storing the reference without copying it.
 */
package com.velvalia.hcicloudsdk.common.ocr;

import android.graphics.Bitmap;

public class OcrAndroidBitmap {

	/**
	 * 输入图片数据
	 */
	private Bitmap mBitmap;

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.mBitmap = bitmap;
	}

}
