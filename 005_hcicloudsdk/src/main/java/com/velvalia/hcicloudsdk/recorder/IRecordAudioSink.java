package com.velvalia.hcicloudsdk.recorder;

/**
 * 录制音频输出接口
 */
public interface IRecordAudioSink {
	/**
	 * 获取采样位数
	 * @return 采样位数
	 */
	public int sampleBits();
	
	/**
	 * 获取采样率
	 * @return 采样率
	 */
	public int sampleRate();
	
	/**
	 * 获取通道数
	 * @return 通道数
	 */
	public int channels();
	
	/**
	 * 接受录制音频片段
	 * @param data 待接受数据缓存
	 * @param offset 起始偏移量
	 * @param length 长度
	 */
	public void write(byte[] data, int offset, int length);
}
