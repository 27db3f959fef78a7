package com.velvalia.hcicloudsdk.common.ocr;

/**
 * 矫正图像信息
 * 
 */
public class OcrRecogDeskewResult {
	/**
	 * 矫正角度
	 */
	private int mDeskewAngle;
	/**
	 * 矫正后的图像格式
	 */
	private int mImageFormat;
	/**
	 * 矫正后的图像二进制数据
	 */
	private byte[] mImageData;

	/**
	 * 获取矫正角度
	 * 
	 * @return 矫正角度
	 */
	public int getDeskewAngle() {
		// Reads 0 until setDeskewAngle is called.
		return mDeskewAngle;
	}

	/**
	 * 设置矫正角度
	 * 
	 * @param deskewAngle
	 *            矫正角度
	 */
	public void setDeskewAngle(int deskewAngle) {
		this.mDeskewAngle = deskewAngle;
	}

	/**
	 * 获取矫正后的图像格式
	 * 
	 * @return 矫正后的图像格式
	 */
	public int getImageFormat() {
		// A raw int code; this class defines no format constants.
		return mImageFormat;
	}

	/**
	 * 设置矫正后的图像格式
	 * 
	 * @param imageFormat
	 *            矫正后的图像格式
	 */
	public void setImageFormat(int imageFormat) {
		this.mImageFormat = imageFormat;
	}

	/**
	 * 获取矫正后的图像二进制数据
	 * 
	 * @return 矫正后的图像二进制数据
	 */
	public byte[] getImageData() {
		// Returns the stored array itself, not a copy; null until setImageData is called.
		return mImageData;
	}

	/**
	 * 设置矫正后的图像二进制数据
	 * 
	 * @param imageData
	 *            矫正后的图像二进制数据
	 */
	public void setImageData(byte[] imageData) {
		this.mImageData = imageData;
	}
}
