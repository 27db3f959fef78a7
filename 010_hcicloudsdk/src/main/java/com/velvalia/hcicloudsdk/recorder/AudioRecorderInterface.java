package com.velvalia.hcicloudsdk.recorder;

/**
 * 录音机需要的基本接口，返回SUCESS或者错误代码
 */
public interface AudioRecorderInterface {
	/**
	 * Returns the buffer size, positive on success. The implementations here return -1 on failure.
	 */
	public int initRecorder(String recordConfig);

	public void startRecorder();

	/**
	 * 从录音机读取采样数据
	 * 
	 * @param buffer
	 * @param len
	 * @return 读取数据的长度 -1表示读取错误
	 */
	public int read(byte[] buffer, int offset, int len);

	/**
	 * 停止录音机
	 */
	public void stopRecorder();

	/**
	 * 释放录音机资源
	 */
	public void releaseRecorder();
}
