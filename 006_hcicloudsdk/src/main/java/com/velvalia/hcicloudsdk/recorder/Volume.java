package com.velvalia.hcicloudsdk.recorder;

/**
 * 计算音量
 */
final class Volume {

	/** Maximum value for volume number. */
	public static final int MAX_VOLUME = 10;

	/**
	 * Calculate volume number for audio data
	 * 
	 * @param voiceData
	 *          录音音频数据
	 * @param bits
	 *          采样位数，8或16
	 */
	public static int calculateVolume(byte[] voiceData, int bits) {
		int[] voiceSwing = convertData(voiceData, bits);

		if (voiceSwing == null || voiceSwing.length == 0) {
			return 0;
		}

		// 方均根（均方根）
		// 英文名：root mean square 或 quadratic mean，简称RMS
		float meanSquare = 0;

		for (int index = 0; index < voiceSwing.length; index++) {
			meanSquare += voiceSwing[index] * voiceSwing[index];
		}
		meanSquare = meanSquare / voiceSwing.length;

		float mean = 0;
		for (int index = 0; index < voiceSwing.length; index++) {
			mean += voiceSwing[index];
		}
		mean = mean / voiceSwing.length;

		int maxSampleValue = (int) (Math.pow(2.0, (bits - 1)) - 1);
		// This is the square root of the variance (mean square minus squared mean), so a constant
		// offset does not raise the volume. A NaN from a slightly negative argument casts to 0.
		double deviation = Math.sqrt(meanSquare - mean * mean);

		// Example at 16 bits: a full-scale sine has deviation 32767/√2, giving 10·log10(11) ≈
		// 10.4, which truncates to 10.
		int volume = (int) (10 * Math.log10(deviation * 10 * Math.sqrt(2)
				/ maxSampleValue + 1));

		if (volume < 0) {
			volume = 0;
		}
		if (volume > MAX_VOLUME) {
			volume = MAX_VOLUME;
		}

		return volume;
	}

	/**
	 * 把音频数据按照bit数转换为能计算的数据
	 */
	private static int[] convertData(byte[] voiceData, int bits) {
		int[] voiceSwing = null;
		int dataLen = voiceData.length;

		// Any other bit depth returns null, giving volume 0. At 16 bits, an odd trailing byte is
		// ignored. 8-bit samples are unsigned, 0..255.
		if (bits == 8) {
			voiceSwing = new int[dataLen];
			for (int index = 0; index < dataLen; index++) {
				voiceSwing[index] = voiceData[index] & 0xff;
			}

		} else if (bits == 16) {
			voiceSwing = new int[dataLen / 2];
			byte b0;
			byte b1;
			for (int index = 0; index < dataLen / 2; index++) {
				b0 = voiceData[2 * index];
				b1 = voiceData[2 * index + 1];
				// Samples are little-endian, with b0 as the low byte. Example: 0x34, 0x12 give
				// 0x1234 = 4660, and 0x00, 0x80 wrap in short to -32768.
				voiceSwing[index] = bytes2short(b0, b1);
			}
		}

		return voiceSwing;
	}

	/** 把两个byte转为short */
	private static short bytes2short(byte b0, byte b1) {
		int i;
		short out = 0;
		if (b0 < 0) {
			i = 256 + b0;
		} else {
			i = b0;
		}
		out += i;
		if (b1 < 0) {
			i = 256 + b1;
		} else {
			i = b1;
		}
		out += (i << 8);
		return out;
	}
}
