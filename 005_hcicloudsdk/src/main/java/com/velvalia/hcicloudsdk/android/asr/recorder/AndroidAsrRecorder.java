/*
 * Binds the generic recorder-plus-recognizer session in AsrRecorder to the Android microphone. Its
 * one override hands the base class a new AndroidAudioRecorder each time a device is needed, and
 * state handling and listener callbacks are all inherited.
 */
package com.velvalia.hcicloudsdk.android.asr.recorder;

import com.velvalia.hcicloudsdk.recorder.AsrRecorder;
import com.velvalia.hcicloudsdk.recorder.AsrRecorderListener;
import com.velvalia.hcicloudsdk.recorder.AudioRecorder;

/**
 * 本类的作用是录音与识别一体化, 需要开发者在 Manifest文件中自己添加权限
 * 
 * <pre>
 * {@code
 *     <uses-permission android:name="android.permission.RECORD_AUDIO"/>
 * }
 * </pre>
 */
public class AndroidAsrRecorder extends AsrRecorder {

	public AndroidAsrRecorder(AsrRecorderListener listener) {
		super(listener);
	}

	/**
	 * 子类主要实现此方法 创建一个音频录音对象，该对象主要的作用是访问实际的录音设备，因为获取录音设备是一个比较重要的事务，比如在android当中，录音设备的获取，就需要相关的权限
	 * 所以将此过程加入到框架中。
	 */
	@Override
	protected final AudioRecorder createAudioRecorder() {
		return new AndroidAudioRecorder();
	}

}
