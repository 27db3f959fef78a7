/*
 * Gives a rough 0–10 loudness level for 8- or 16-bit PCM, and adapts a byte array, an InputStream
 * or an AudioBuffer into the IAsrAudioSource pull interface. It also adapts an AudioBuffer into
 * the IRecordAudioSink push interface, so a recorder can write into the same buffer a recognizer
 * reads from.
 */
package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.common.asr.IAsrAudioSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * 音频相关辅助类
 */
public class AudioHelper {
	public static final int MAX_LEVEL = 10;
	
	/**
	 * 计算音频片段的音量等级
	 * @param data 音频片段数据
	 * @param sampleBits 采样位数
	 * @return 音量等级（0-10）
	 */
	public static int calcAudioLevel(final byte[] data, final int sampleBits) {
		int[] samples;
		
		// 8-bit samples are unsigned, so each signed byte is mapped to 0..255.
		if (sampleBits == 8) {
			samples = new int[data.length];
			for (int i = 0, length = data.length; i < length; ++i) {
				samples[i] = (data[i] < 0) ? data[i] + 256 : data[i];
			}
		}
		else if (sampleBits == 16) {
			samples = new int[data.length / 2];
			// Bytes are little-endian pairs, low byte first. Bytes FF 7F give 255 + 127*256 =
			// 32767. Bytes 00 80 give 32768, which the short cast wraps to -32768. A trailing odd
			// byte is ignored.
			for (int i = 0, length = data.length; i < length - 1; i += 2) {
				short sample = 0;
				sample = (short) (sample + ((data[i] < 0) ? data[i] + 256 : data[i]));
				sample = (short) (sample + ((data[i + 1] < 0) ? data[i + 1] + 256 : data[i + 1]) * 256);
				
				samples[i >> 1] = sample;
			}
		}
		else {
			throw new IllegalArgumentException("sampleBits can be only 8 or 16");
		}
		
		// Empty input, or a single byte at 16 bits, yields level 0 and avoids dividing by zero.
		if (samples.length == 0)
			return 0;
		
		double powerSum = 0;
		double levelSum = 0;
		
		for (int x : samples) {
			// x*x fits in int even for -32768, since 32768² = 2^30.
			powerSum += x * x;
			levelSum += x;
		}
		
		double power = powerSum / samples.length;
		double level = levelSum / samples.length;
		
		double max = Math.pow(2, (sampleBits - 1)) - 1;
		
		// sqrt(power - level²) is the standard deviation, so a DC offset (such as the 128 bias of
		// 8-bit audio) adds nothing. At 16 bits max is 32767; a deviation of 32767/(10√2) ≈ 2317
		// gives 10*log10(2) ≈ 3.
		int db = (int) (10.0 * (Math.log10(1.0 + (Math.sqrt(power - level * level) * 10 * Math.sqrt(2) / max))));
		
		if (db < 0)
			db = 0;
		else if (db > MAX_LEVEL)
			db = MAX_LEVEL;
		
		return db;
	}
	
	/**
	 * 创建IAsrAudioSource的实现类
	 * @param data
	 * @return
	 */
	public static IAsrAudioSource newAudioSource(final byte[] data) {
		return new IAsrAudioSource() {
			private int position = 0;
			
			@Override
			public final int bytesAvailable() {
				return data.length - position;
			}

			@Override
			public final int read(byte[] output, int offset, int length) {
				// Each read continues where the last one stopped, until data is used up.
				int len = data.length - position;
				if (len > length)
					len = length;
				
				// Once data is used up, len is 0 and each later read returns 0.
				System.arraycopy(data, position, output, offset, len);
				position += len;
				
				return len;
			}
		};
	}
	
	/**
	 * 根据Java IO流创建一个IAsrAudioSource的实现类
	 * @param stream 给定的Java IO流
	 * @return IAsrAudioSource一个实现类
	 */
	public static IAsrAudioSource newAudioSource(final InputStream stream) {
		return new IAsrAudioSource() {

			@Override
			public int bytesAvailable() {
				try {
					return stream.available();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return 0;
			}

			@Override
			public int read(byte[] buffer, int offset, int length) {
				try {
					// End of stream is reported as 0 rather than -1; -1 is returned only on an
					// IOException.
					int bytesRead = stream.read(buffer, offset, length);
					if (bytesRead < 0) {
						return 0;
					}
					return bytesRead;
				} catch (IOException e) {
					e.printStackTrace();
					return -1;
				}
			}
			
		};
	}
	
	/**
	 * 返回一个IAsrAudioSource的实现类，内部封装了给定的AudioBuffer.getData(xx, xx, xx)
	 * @param buffer 给定的AudioBuffer实例
	 * @return 返回一个IAsrAudioSource的实现类
	 */
	public static IAsrAudioSource newAudioSource(final AudioBuffer buffer) {
		return new IAsrAudioSource() {
			@Override
			public final int bytesAvailable() {
				return buffer.length();
			}

			@Override
			public final int read(byte[] output, int offset, int length) {
				// Blocks with no time limit until data arrives or the buffer is closed, and
				// returns 0 once closed. length must be a multiple of the buffer's frame size, or
				// getData throws.
				return buffer.getData(output, offset, length, -1);
			}
		};
	}
	
	/**
	 * 返回一个IRecordAudioSink的实现类，内部封装了给定的AudioBuffer.putData(xxx, xxx, xxx, timeout)方法
	 * @param buffer 给定的AudioBuffer实例
	 * @param timeout 阻塞式还是非阻塞式，若取0则为非阻塞，若为负则无限阻塞，正数则阻塞给定的时间毫秒数
	 * @return 返回一个IRecordAudioSink的实现类
	 */
	public static IRecordAudioSink newAudioSink(final AudioBuffer buffer, final int timeout) {
		return new IRecordAudioSink() {
			@Override
			public final int channels() {
				return buffer.channels;
			}

			@Override
			public final int sampleBits() {
				return buffer.sampleBits;
			}

			@Override
			public final int sampleRate() {
				return buffer.sampleRate;
			}

			@Override
			public final void write(byte[] data, int offset, int length) {
				// Timeout follows putData: 0 returns at once, a negative value waits without
				// limit.
				buffer.putData(data, offset, length, timeout);
			}
		};
	}
}
