/*
 * Wraps Android's AudioRecord for mono microphone capture, picking sample rate and PCM encoding
 * from an audio-format string. initRecorder builds the recorder and returns its minimum buffer
 * size, or -1 on failure. startRecorder starts capture and resets a counter, so read zero-fills
 * the first five 10 ms frames of the stream. stopRecorder stops capture, and releaseRecorder frees
 * the recorder and restores the 16 kHz/16-bit defaults. Building, stopping and releasing the
 * recorder all lock the instance monitor.
 */
package com.velvalia.hcicloudsdk.android.asr.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.recorder.AudioRecorderInterface;

/**
 * the implemented class of interface <AudioRecorderInterface>
 */
final class AndroidAudioRecorder implements AudioRecorderInterface {

	/**
	 * Null until initRecorder builds a recorder and again after releaseRecorder; read returns -1
	 * and startRecorder does nothing while it is null.
	 */
	private AudioRecord recorder = null;

	/**
	 * These defaults stay in effect when initRecorder gets a format string it does not recognise.
	 */
	private int sampleRate = 16000;
	private int sampleBits = AudioFormat.ENCODING_PCM_16BIT;

	/**
	 * The minimum size from getMinBufferSize, or -1 after any failure; initRecorder returns it as
	 * its result.
	 */
	private int bufferSize = 0;

	private boolean initialized = false;

	private boolean started = false;
	/**
	 * bytesRead counts bytes already zeroed since startRecorder, and frameSize is the byte length
	 * of 10 ms at two bytes per sample.
	 */
	private int bytesRead = 0;
	private int frameSize = 0;
	
	public AndroidAudioRecorder() {
		
	}

	@Override
	public int initRecorder(String aue) {
		CloudLog.i("AndroidAudioRecorder", "initRecorder(): inter");

		int oldSampleRate = sampleRate;
		int oldSampleBits = sampleBits;

		// Matching ignores case; any other string, including null, leaves the previous rate and
		// encoding in place.
		if ("pcm8k8bit".equalsIgnoreCase(aue)) {
			sampleRate = 8000;
			sampleBits = AudioFormat.ENCODING_PCM_8BIT;
		} else if ("pcm8k16bit".equalsIgnoreCase(aue)) {
			sampleRate = 8000;
			sampleBits = AudioFormat.ENCODING_PCM_16BIT;
		} else if ("pcm16k8bit".equalsIgnoreCase(aue)) {
			sampleRate = 16000;
			sampleBits = AudioFormat.ENCODING_PCM_8BIT;
		} else if ("pcm16k16bit".equalsIgnoreCase(aue)) {
			sampleRate = 16000;
			sampleBits = AudioFormat.ENCODING_PCM_16BIT;
		} else if ("pcm11k8bit".equalsIgnoreCase(aue)) {
			sampleRate = 11000;
			sampleBits = AudioFormat.ENCODING_PCM_8BIT;
		} else if ("pcm11k16bit".equalsIgnoreCase(aue)) {
			sampleRate = 11000;
			sampleBits = AudioFormat.ENCODING_PCM_16BIT;
		}

		// Worked example: 16000 / 100 = 160 samples, shifted left once gives 320 bytes; at 8000 Hz
		// it is 160 and at 11000 Hz it is 220.
		frameSize = (sampleRate / 100) << 1;

		boolean bInit = false;

		if (oldSampleRate == sampleRate && oldSampleBits == sampleBits) {
			if (this.initialized) {
				bInit = false;
			}
		}

		bufferSize = AudioRecord.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, sampleBits);

		CloudLog.v("AndroidAudioRecorder", "initRecorder(): init recorder args: samples " + sampleRate + " bits " + sampleBits);
		CloudLog.v("AndroidAudioRecorder", "initRecorder(): min buffer size: " + bufferSize);
		
		// getMinBufferSize reports unsupported parameters as ERROR or ERROR_BAD_VALUE; a valid
		// size forces a new recorder to be built.
		if (AudioRecord.ERROR != bufferSize && AudioRecord.ERROR_BAD_VALUE != bufferSize ) {	
			bInit = true;
		} else {
			bufferSize = -1;
		}
		
		if (null == recorder) {
			bInit = true;
		}
		
		// The new recorder is built inside the monitor that stopRecorder and releaseRecorder also
		// lock.
		synchronized (this) {
			if (bInit) {
				AudioRecord recorder = null;
				try {
					recorder =new AudioRecord(
							MediaRecorder.AudioSource.MIC, sampleRate,
							AudioFormat.CHANNEL_CONFIGURATION_MONO, sampleBits,
							bufferSize);
					
					CloudLog.i("AndroidAudioRecorder", 
							"initRecorder(): invoke nagetive method AudioRecoder() -- Constructor");
				} catch (IllegalArgumentException e) {
					recorder = null;
					e.printStackTrace();
					bufferSize = -1;
				}
				
				int i = 0;
				// Retries while the new instance is not STATE_INITIALIZED, waiting 500 ms before
				// each attempt; after six rebuilds it gives up with a null recorder and -1. A
				// constructor exception sets recorder to null, which ends the loop.
				while(null != recorder && recorder.getState() != AudioRecord.STATE_INITIALIZED) {
					CloudLog.i("AndroidAudioRecorder", "initRecorder(): reinit audioRecord!");
					if (i == 6) {
						recorder = null;
						bufferSize = -1;
						break;
					}
					
					// Frees the recorder held from earlier before the next attempt.
					if (null != this.recorder && this.recorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
						CloudLog.i("AndroidAudioRecorder", "initRecorder(): try release last recorder!");
						this.recorder.release();
					}
					
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					
					try {
						recorder = new AudioRecord(
								MediaRecorder.AudioSource.MIC, sampleRate,
								AudioFormat.CHANNEL_CONFIGURATION_MONO,
								sampleBits, bufferSize);
						i++;
						CloudLog.i("AndroidAudioRecorder", 
							"initRecorder(): invoke nagetive method AudioRecoder() -- Constructor again");
					} catch (IllegalArgumentException e) {
						recorder = null;
						e.printStackTrace();
						bufferSize = -1;
					}
				}
				
				// Drops the old reference and asks for garbage collection before storing the new
				// recorder, which may be null.
				this.recorder = null;
				System.gc();
				this.recorder = recorder;
			}
		}
		
		// The initialized flag is set only when a positive buffer size survived every step above.
		if (bufferSize > 0) {
			initialized = true;
		}
		
		CloudLog.i("AndroidAudioRecorder", "initRecorder(): leave");
		
		return bufferSize;

	}

	@Override
	public int read(byte[] buffer, int offset, int size) {
		if (null == this.recorder)
			return -1;
		
		int readSize = this.recorder.read(buffer, offset, size);
		// 录音开始后的前5帧数据置为静音
		if (started)
		{
			// With frameSize 320, the first 1600 bytes are zeroed. A 1024-byte read zeroes 1024
			// bytes, the next zeroes 576 and reaches 1600, and the call after that clears started.
			// Zeroing always starts at index 0 of buffer, and readSize is returned unchanged.
			if (bytesRead >= frameSize*5)
				started = false;
			else 
			{
				byte[] prebuffer = new byte[frameSize*5];
				if (size >= frameSize*5 - bytesRead)
				{
					System.arraycopy(prebuffer, 0, buffer, 0, frameSize*5 - bytesRead);
					bytesRead = frameSize*5;
				} else {
				System.arraycopy(prebuffer, 0, buffer, 0, size);
				bytesRead += size;
				}
			}
		}
		
		return readSize;
	}

	@Override
	public void releaseRecorder() {
		CloudLog.i("AndroidAudioRecorder", "releaseRecorder(): enter");	
		// Releases under the same monitor used by initRecorder and stopRecorder.
		synchronized(this) {
			if (null != this.recorder) {
				this.recorder.release();
			}
		}
		
		//set default value
		initialized = false;
		sampleRate = 16000;
		sampleBits = AudioFormat.ENCODING_PCM_16BIT;
		recorder = null;
		
		CloudLog.i("AndroidAudioRecorder", "releaseRecorder(): leave");
		
	}

	@Override
	public void startRecorder() {
		if (null != this.recorder) {
			this.recorder.startRecording();
			// Turns on the start-of-stream muting in read.
			started = true;
			bytesRead = 0;
		}
	}

	@Override
	public void stopRecorder() {
		
		if (null != this.recorder) {
			synchronized (this) {
				// Checks again under the lock because another thread may have released or replaced
				// the recorder.
				if (null != this.recorder && this.recorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
					this.recorder.stop();
				}
			}
		}
	}

}
