/*
 * Plays synthesized PCM through a Java Sound SourceDataLine for the shared TTS playback thread.
 * init(TTSCommonPlayer) builds the mono little-endian format and the line before the base init
 * runs, because the base init calls setStartVoicePosition, which reads the line's frame position.
 * play opens and starts the line, write pushes each chunk and updates text progress, and stop
 * stops and closes the line. waitVoiceEnd polls every 50 ms until the bytes played since the
 * baseline reach the bytes written in this session.
 */
package com.velvalia.hcicloudsdk.pc.tts.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.player.CommonPlayer;
import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

final class PcPlayer extends CommonPlayer {
	private final String TAG = getClass().getSimpleName();
	
	private int samples,bits;
	private SourceDataLine line;
	private AudioFormat format;
	
	private int startPosition;
	private long startAudioPosition;
	
	public PcPlayer() {

	}
	
	@Override
	public void init(TTSCommonPlayer ttsPlayer) {
		// Must precede super.init, because the line has to exist when the base calls
		// setStartVoicePosition.
		init(ttsPlayer.getAudioFormat());
		super.init(ttsPlayer);
	}
	
	public int init(String voiceFormat) {
		
		// Defaults used when the name matches none of the formats below: 8 kHz, 16-bit.
		samples = 8000; 
		bits = 16;
		
		if ("pcm8k8bit".equalsIgnoreCase(voiceFormat)) {
			samples = 8000;
			bits = 8;
		} else if ("pcm8k16bit".equalsIgnoreCase(voiceFormat)) {
			samples = 8000;
			bits = 16;
		} else if ("pcm16k8bit".equalsIgnoreCase(voiceFormat)) {
			samples = 16000;
			bits = 8;
		} else if ("pcm16k16bit".equalsIgnoreCase(voiceFormat)) {
			samples = 16000;
			bits = 16;
		} else if ("pcm11k8bit".equalsIgnoreCase(voiceFormat)) {
			samples = 11000;	
			bits = 8;
		} else if ("pcm11k16bit".equalsIgnoreCase(voiceFormat)) {
			samples = 11000;
			bits = 16;
		}

		try {
			format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, samples, bits, 1, bits / 8, samples, false);
			// 创建音频数据输出流
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
			line = (SourceDataLine) AudioSystem.getLine(info);


			// Sizes the read buffer to half a second: 16-bit frames at 16000 frames/s give 2 *
			// 16000 / 2 = 16000 bytes.
			int length  = (int)(format.getFrameSize() * format.getFrameRate() / 2);
			initReadBuffer(length);
	
		} catch (Exception e) {
			// Any setup failure surfaces as an unchecked exception instead of a return code, so 0
			// is the only value returned.
			throw new IllegalStateException(e);
		}

		return 0;
	}

	@Override
	public void play() {
		CloudLog.i(TAG, "receive threading start");
		
		try {
			// 播放音频文件
			line.open(format);
			line.start();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public int write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
		line.write(audioData, offsetInBytes, sizeInBytes);
		// Progress is recomputed after every chunk handed to the line.
		calaProgress();
		
		return 0;
	}

	@Override
	public void stop() {
		line.stop();
		line.close();
	}


	@Override
	protected void setStartVoicePosition(int startPosition) {
		this.startPosition = startPosition;
		// Records the line's frame count at session start, so waitVoiceEnd measures only frames
		// played after it.
		startAudioPosition = line.getFramePosition();
	}

	@Override
	protected void waitVoiceEnd(int endPosition) {
		// Bytes written in this session, taken from the buffer's cumulative write counter.
		int writeByteCount = endPosition - startPosition;
		CloudLog.i(TAG, "play byte:"+(line.getLongFramePosition()-startAudioPosition));
		CloudLog.i(TAG, "write byte:"+ writeByteCount);
		
		// Frames times bits/8 gives bytes played. At 16-bit with 16000 bytes written, the loop
		// runs until 8000 frames have played since the baseline.
		while(((line.getLongFramePosition()-startAudioPosition)*bits/8) < writeByteCount){
			CloudLog.i(TAG, "play byte:"+(line.getLongFramePosition()-startAudioPosition));
			CloudLog.i(TAG, "write byte:"+ writeByteCount);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
