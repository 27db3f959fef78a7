/*
 * Rates the loudness of a PCM buffer from 0 to MAX_VOLUME by unpacking 8-bit unsigned or 16-bit
 * little-endian signed samples, scaling their standard deviation by the largest sample value and
 * mapping it onto a 10·log10 scale; any other sample size yields 0.
 */
package com.velvalia.hcicloudsdk.recorder;

/**
 * 
 * 计算音量的类
 * 
 *
 */
public final class Volume {

	/**
	 * 最大音量
	 */
	public static final int MAX_VOLUME = 10;

	/**
	 * 获取音量 精度：Log10
	 * 
	 * @param audioData
	 *            音频数据
	 * @param sampleBits
	 *            采样位数
	 * @return return (int) 10 * log10(1 + 10 * Math.sqrt(2.0) * Math.sqrt(v2 - v *
	 *         v) / Maxsample)；
	 */
	public static int calculateVolume(byte[] audioData, int sampleBits) {
		// 下标
		int i;
		// 采样个数
		int iSampleMount = audioData.length;

		int[] iAudioData = null;

		if (sampleBits == 8) {

			// 8-bit samples are unsigned, 0..255.
			iAudioData = new int[iSampleMount];
			for (i = 0; i < iSampleMount; i++) {
				iAudioData[i] = audioData[i] & 0xff;
			}

		} else if (sampleBits == 16) {

			// An odd trailing byte is dropped.
			iAudioData = new int[iSampleMount / 2];

			for (i = 0; i < iSampleMount / 2; i++) {
				byte byteLow = audioData[i * 2];

				byte byteHigh = audioData[i * 2 + 1];
				int nLow = (byteLow < 0 ? byteLow + 256 : byteLow);
				int nHigh = (byteHigh < 0 ? byteHigh + 256 : byteHigh);

				short nAmplitude = 0;
				nAmplitude += nLow;
				// The short wraps, so a high byte of 0x80 or more gives a negative sample.
				nAmplitude += (nHigh << 8);

				iAudioData[i] = nAmplitude;
			}
		}

		// Reached for unsupported sample sizes, empty buffers, and 16-bit buffers under two bytes.
		if (iAudioData == null || iAudioData.length == 0) {
			// 防止出错
			return 0;
		}

		float v2 = 0.0f;
		for (i = 0; i < iAudioData.length; i++) {
			v2 += (iAudioData[i] * iAudioData[i]);
		}
		v2 /= iAudioData.length;

		float v = 0.0f;
		for (i = 0; i < iAudioData.length; i++) {
			v += iAudioData[i];
		}
		v = v / iAudioData.length;

		// 最大振幅2^(n-1)，如振幅必须小于127 (就是8bit)
		double Maxsample = Math.pow(2d, sampleBits - 1) - 1;

		// 为了准确计算，默认MAX_VOLUME 为10
		int nVolume = (int) (10.0 * Math.log10(Math.sqrt(v2 - v * v) * 10.0 * Math.sqrt(2.0) / Maxsample + 1.0));

		// 音量值要保证取值范围0~MAX_VOLUME
		if (nVolume < 0) {
			nVolume = 0;
		}
		// A deviation equal to Maxsample gives 10·log10(1 + 14.14) ≈ 11.8, cut to 10.
		if (nVolume > MAX_VOLUME) {
			nVolume = MAX_VOLUME;
		}

		return nVolume;
	}
}
