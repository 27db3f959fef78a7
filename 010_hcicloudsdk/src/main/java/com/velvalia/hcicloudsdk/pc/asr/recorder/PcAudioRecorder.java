/*
 * Captures mono, signed, little-endian PCM from a capture line obtained through javax.sound,
 * behind the recorder interface. initRecorder maps the format string to a sample rate and sample
 * size, opens the line and returns its buffer size. startRecorder starts capture and rearms the
 * silence counter, and read pulls bytes from the line, zeroing the first five frame lengths of
 * data after each start. stopRecorder only stops the line, so it can be started again;
 * releaseRecorder closes it.
 */
package com.velvalia.hcicloudsdk.pc.asr.recorder;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.recorder.AudioRecorderInterface;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * PC录音实现，使用javax.sound的TargetDataLine录音
 */
final class PcAudioRecorder implements AudioRecorderInterface{
	private final String TAG =getClass().getSimpleName();
	// 音频采样率
	private int samples;
	// 量化的精度
	private int bits;

	private AudioFormat audioFormat = null;
	private TargetDataLine mTargetDataLine ;

	private int mBuffSize;

	/* 用于在录音开头写入静音数据 */
	boolean isFirstVoiceData = false;
	/**
	 * Counts the zero bytes written since the last start; read stops muting once this reaches five
	 * times oneFrameDataLen.
	 */
	int writeSilenceVoiceLen = 0;
	private int oneFrameDataLen;

	public PcAudioRecorder(){

	}


	@Override
	public int initRecorder(String audioParam) {
		// 设置音频采样率和量化精度
		initSample(audioParam);
		// 音频格式：PCM编码，单声道
		audioFormat = new AudioFormat(
				AudioFormat.Encoding.PCM_SIGNED, samples, bits, 1, bits/8, samples,false);
		
		DataLine.Info dataLineInfo= new DataLine.Info(TargetDataLine.class,
				audioFormat);
		try {
			mTargetDataLine = (TargetDataLine)AudioSystem.getLine(dataLineInfo);
			if (mTargetDataLine == null) {
				return -1;
				
			}
			
			mTargetDataLine.open(audioFormat);
			mBuffSize = mTargetDataLine.getBufferSize();
			
			CloudLog.i(TAG, "mBuffSize = "+mBuffSize);
			
		} catch (LineUnavailableException | IllegalArgumentException e) {
			mTargetDataLine = null; 
			mBuffSize = -1;
			CloudLog.i(TAG, "录音机开启失败! ");
			e.printStackTrace();
		} 
		// Returns the line's buffer size in bytes, or -1 when no line was obtained or opened; in
		// that case mTargetDataLine is null, and read and startRecorder both dereference it.
		return mBuffSize;
	}

	@Override
	public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) {
		// The device read comes first. Silence then overwrites the start of the bytes read, so the
		// returned length still counts the real bytes read.
		int readLen = mTargetDataLine.read(audioData, offsetInBytes, sizeInBytes);
		if(isFirstVoiceData){
			// Example at pcm16k16bit: oneFrameDataLen is 320, so 1600 bytes are muted. Reads of
			// 640 bytes zero 640, then 640, then the first 320 of the third read, and the fourth
			// read clears the flag and is left untouched.
			if(writeSilenceVoiceLen >= oneFrameDataLen*5){
				isFirstVoiceData = false;
			}else{
				//write silence voice
				byte[] writeData = new byte[oneFrameDataLen*5];
				if(sizeInBytes >= oneFrameDataLen*5 - writeSilenceVoiceLen){
					System.arraycopy(writeData, 0, audioData, offsetInBytes, oneFrameDataLen*5 - writeSilenceVoiceLen);
					writeSilenceVoiceLen = oneFrameDataLen*5;
				}else{
					System.arraycopy(writeData, 0, audioData, offsetInBytes, sizeInBytes);
					writeSilenceVoiceLen += sizeInBytes;
				}

			}
		}
		return readLen;
	}
	
	
	@Override
	public void releaseRecorder() {
		mTargetDataLine.close();
	}

	@Override
	public void startRecorder() {
		mTargetDataLine.start();
		//start record 
		isFirstVoiceData = true;
		writeSilenceVoiceLen = 0;
	}

	@Override
	public void stopRecorder() {
		mTargetDataLine.stop();
	}

	/**
	 * Initialize the sample rate and bits per sample.
	 * 
	 * @param audioParam audio format such as "pcm16k16bit"
	 */
	private void initSample(String audioParam) {
		if ("pcm8k8bit"
				.equalsIgnoreCase(audioParam)) {
			samples = 8000;
			bits = 8;
		} else if ("pcm8k16bit"
				.equalsIgnoreCase(audioParam)) {
			samples = 8000;
			bits = 16;
		} else if ("pcm16k8bit"
				.equalsIgnoreCase(audioParam)) {
			samples = 16000;
			bits = 8;
		} else if ("pcm16k16bit"
				.equalsIgnoreCase(audioParam)) {
			samples = 16000;
			bits = 16;
		} else if ("pcm11k8bit"
				.equalsIgnoreCase(audioParam)) {
			samples = 11000;
			bits = 8;
		} else if ("pcm11k16bit"
				.equalsIgnoreCase(audioParam)) {
			samples = 11000;
			bits = 16;
		}
		// Always two bytes per sample, whatever bits is: 16000/100*2 = 320, 8000 gives 160 and
		// 11000 gives 220. A string that matches none of the six formats leaves samples and bits
		// as they were.
		oneFrameDataLen = samples/100*2;
	}
		
}
