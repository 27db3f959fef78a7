/*
 * Plays synthesized PCM through an Android AudioTrack in streaming mode, as the device half of the
 * playback loop in CommonPlayer. init maps the format string to a sample rate and encoding, sizes
 * the read buffer from the platform's minimum track buffer, builds the track, and then runs the
 * base init. When a context is set, play asks for transient, duckable audio focus and then starts
 * the track at full volume. write forwards data only while the track is playing, and stop releases
 * the track and gives up focus. The audioManager field is shared by play, pause2, stop and the
 * focus listener, and a non-negative streamType overrides routeFlag wherever a stream is chosen.
 */
package com.velvalia.hcicloudsdk.android.tts.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.player.CommonPlayer;
import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;

/**
 * Android播放器, 用于播放合成结果
 * 
 */
public final class AndroidPlayer extends CommonPlayer {

	private String logTag = AndroidPlayer.class.getSimpleName();
	/**
	 * Null until initAudioTrack runs. stop releases the track and nulls it, and play and pause2
	 * rebuild it when they find it null.
	 */
	private AudioTrack audioTrack = null;

	/**
	 * The -1 values match no rate or encoding constant that init picks, so the first init always
	 * queries the minimum buffer size.
	 */
	private int sampleRate = -1;
	private int encoding = -1;
	/**
	 * Minimum track buffer for the current rate and encoding. The read buffer gets exactly this
	 * size and the AudioTrack gets four times it.
	 */
	private int bufferSize = 0;
	/**
	 * Any value other than PLAYER_FLAG_SPEAKER selects the voice-call stream.
	 */
	private int routeFlag = TTSCommonPlayer.PLAYER_FLAG_SPEAKER; // 音频输出通道执行, 默认为speaker输出
	
	/**
	 * Stays null until setContext is called. Without it, play skips audio focus entirely.
	 */
	private Context context = null;
	/**
	 * Stays -1 until setStreamType is called. Any value of 0 or more is passed straight to
	 * AudioTrack and to the focus request, and routeFlag is then ignored.
	 */
	private int streamType = -1;

	@Override
	public final void init(TTSCommonPlayer playerHandler) {
		String audioFormat = playerHandler.getAudioFormat();
		CloudLog.i(logTag, "init() start");

		// These defaults apply to a null or unrecognised format string and are the same values
		// chosen for "auto".
		int encodingTemp = AudioFormat.ENCODING_PCM_16BIT;
		int sampleRateTemp = 16000;

		if ("pcm8k8bit".equalsIgnoreCase(audioFormat)) {
			sampleRateTemp = 8000;
			encodingTemp = AudioFormat.ENCODING_PCM_8BIT;
		} else if ("pcm8k16bit".equalsIgnoreCase(audioFormat)) {
			sampleRateTemp = 8000;
			encodingTemp = AudioFormat.ENCODING_PCM_16BIT;
		} else if ("pcm16k8bit".equalsIgnoreCase(audioFormat)) {
			sampleRateTemp = 16000;
			encodingTemp = AudioFormat.ENCODING_PCM_8BIT;
		} else if ("pcm16k16bit".equalsIgnoreCase(audioFormat)) {
			sampleRateTemp = 16000;
			encodingTemp = AudioFormat.ENCODING_PCM_16BIT;
		} else if ("pcm11k8bit".equalsIgnoreCase(audioFormat)) {
			sampleRateTemp = 11000;
			encodingTemp = AudioFormat.ENCODING_PCM_8BIT;
		} else if ("pcm11k16bit".equalsIgnoreCase(audioFormat)) {
			sampleRateTemp = 11000;
			encodingTemp = AudioFormat.ENCODING_PCM_16BIT;
		} else if ("auto".equalsIgnoreCase(audioFormat)){
			sampleRateTemp = 16000;
			encodingTemp = AudioFormat.ENCODING_PCM_16BIT;
		}

		// The buffer size is recomputed only when the rate or encoding changes. A second init with
		// the same format reuses the earlier bufferSize; for example, a second "pcm16k16bit" init
		// skips the query.
		if (encoding != encodingTemp || sampleRate != sampleRateTemp) {
			bufferSize = AudioTrack.getMinBufferSize(sampleRateTemp,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, encodingTemp);
			CloudLog.v(logTag, "invoke getMinBufferSize~~return: " + bufferSize);
			
			encoding = encodingTemp;
			sampleRate = sampleRateTemp;
		}
		// Each pass of the run loop reads at most one minimum-size buffer from the ring buffer.
		this.initReadBuffer(bufferSize);
		initAudioTrack();
		CloudLog.i(logTag, "init() stop");
		// The base init runs last; it binds the ring buffer and marks the loop active.
		super.init(playerHandler);
	}

	@Override
	public final void setRouteFlag(int flag) {
		// Read only when a track is built or focus is requested, so a change reaches the track
		// only after stop releases it and a later play rebuilds it.
		routeFlag = flag;
	}
	
	/**
	 * 初始化AudioTrack
	 */
	private void initAudioTrack() {
		
		if (streamType >= 0) {
			audioTrack = new AudioTrack(streamType, sampleRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, encoding, bufferSize * 4,
					AudioTrack.MODE_STREAM);
			CloudLog.i(logTag, "streamType:" + streamType);
			Log.i(logTag, "streamType:"+streamType);
		} else {
			if (routeFlag == TTSCommonPlayer.PLAYER_FLAG_SPEAKER) {
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, encoding,
						bufferSize * 4, AudioTrack.MODE_STREAM);
				Log.i(logTag, "streamType: AudioManager.STREAM_MUSIC");
				CloudLog.i(logTag, "speak mode");
			} else {
				audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
						sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, encoding,
						bufferSize * 4, AudioTrack.MODE_STREAM);
				Log.i(logTag, "streamType: AudioManager.STREAM_VOICE_CALL");
				CloudLog.i(logTag, "headset mode voice call");
			}
		}
	}

	@Override
	public final void play() {
		if(context != null){
			// Kept in a field so that stop, pause2 and the focus listener can use the same
			// manager.
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	    	
	    	int focus = -1;
	    	if (streamType >= 0) {
	    		focus = audioManager.requestAudioFocus(focusListener, streamType,
	                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
	    	} else {
		    	if (routeFlag == TTSCommonPlayer.PLAYER_FLAG_SPEAKER){ //扬声器
		    		focus = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
		                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		    	} else { //耳机
		    		focus = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL,
		                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		    	}
	    	}
	        
	        // A denied request is only logged; the track starts either way.
	        if(focus==AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
	            Log.i(logTag, "请求 Audio Focus（AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK） 成功！！！ ");
	        }else{
	            Log.e(logTag, "请求 Audio Focus 失败！！！");
	        }
		} else {
			Log.i(logTag, "使用Audio Focus机制， 需要先设置Context");  
		}
		
		// After stop has released the track, play builds a new one from the current rate, encoding
		// and stream settings.
		if (audioTrack == null) {
			initAudioTrack();
		}

		// The exception is caught by playSafely in the base class, which stops the device and
		// reports a device error.
		if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			audioTrack.play();
			// Resets both channels to full volume, which undoes the 0.3 duck set by the focus
			// listener.
			audioTrack.setStereoVolume(AudioTrack.getMaxVolume(),
                    AudioTrack.getMaxVolume());
		} else {
			throw new IllegalStateException(
					"play() called on uninitialized AudioTrack.");
		}
	}

	@Override
	public final int write(byte[] writeBuffer, int offsetInBytes, int sizeInBytes) {
		int ret = 0;
		// Returns 0 and writes nothing while the track is missing or not playing, for example
		// after a transient focus loss has paused it.
		if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			ret = audioTrack.write(writeBuffer, offsetInBytes, sizeInBytes);
			// Progress is taken from the ring buffer's read count after each write.
			calaProgress();
		}
		return ret;
	}

	@Override
	public final void stop() {

		if (audioTrack != null) {
			if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				audioTrack.stop();
			}
			// Nulling after release makes the next play or pause2 build a fresh track.
			audioTrack.release();
			audioTrack = null;
		}

		// audioManager is non-null only if play ran with a context.
		if (audioManager != null) {
			audioManager.abandonAudioFocus(focusListener);
		}
	}

	@Override
	protected final void pause2() {
		Log.i(logTag, "TTSPlayer pause");
		// Focus is given up on every pause; a transient focus loss pauses the track directly instead.
		if(audioManager != null){
			audioManager.abandonAudioFocus(focusListener);
		}
			
		// A null track here means stop ran first; a fresh track is built so that pause has
		// something to act on.
		if (audioTrack == null) {
			initAudioTrack();
		}

		if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			audioTrack.pause();
		} else {
			throw new IllegalStateException(
					"pause() called on uninitialized AudioTrack.");
		}
		
		
	}

	private AudioManager audioManager = null;
	
	/**
	 * Receives focus changes for the requests made in play and acts on audioTrack directly.
	 */
	private AudioManager.OnAudioFocusChangeListener focusListener =
    		new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            	Log.e(logTag, "TTSPlayer focusChange: "+focusChange);
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        Log.i(logTag, "TTSPlayer focusChange: AUDIOFOCUS_GAIN");
                        // play asks for focus again and restarts the track at full volume.
                        play();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        //长时间丢失焦点,当其他应用申请的焦点为AUDIOFOCUS_GAIN时会触发此回调事件
                        Log.i(logTag, "TTSPlayer focusChange: AUDIOFOCUS_LOSS");
                        // A permanent loss is only logged; playback goes on.
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        //短暂性丢失焦点，当其他应用申请AUDIOFOCUS_GAIN_TRANSIENT或AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK时会触发此回调事件
                        //此时暂停播放
                        Log.i(logTag, "TTSPlayer focusChange: AUDIOFOCUS_LOSS_TRANSIENT");
                        // The track is paused here, not through pause2(), which gives up the focus
                        // and so would stop the gain that resumes playback.
                        if (audioTrack != null) {
                            audioTrack.pause();
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        //短暂性丢失焦点并作降音处理
                        Log.i(logTag, "TTSPlayer focusChange: AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                        Log.i(logTag, "TTSPlayer "+"Lower the volume");
                        if (audioTrack != null) {
                            // Lowers both channels to 30% of the maximum; the next play raises
                            // them back to full.
                            audioTrack.setStereoVolume(0.3f * AudioTrack.getMaxVolume(),
                                    0.3f * AudioTrack.getMaxVolume());
                        }
                        break;
                }
            }
        };
        
	/**
	 * 设置上下文对象，未设置的时候将不使用Audio Focus机制
	 * 
	 * @param context
	 */
	@Override
	public final void setContext(Context context){
		Log.i(logTag, "TTSPlayer setContext");
		// Must be set before play for focus to be requested.
		this.context = context;
	}

	@Override
	public final void setStreamType(int mode){
		// Takes effect the next time a track is built and focus is requested.
		this.streamType = mode;
	}
}
