/*
 * Plays synthesized PCM through an Android AudioTrack as the platform side of CommonPlayer. init
 * maps the cloud format string to a sample rate and encoding, sizes the read buffer from
 * AudioTrack.getMinBufferSize, builds the track and then hands over to the base init. The base run
 * loop later calls play, write, pause2 and stop on that one audioTrack field. The focus listener
 * shares the same field and can resume, release, pause or duck it from system callbacks.
 * setStreamType, setRouteFlag and setContext only take effect if called before the track is built
 * or play requests focus, because those steps read them.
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
 * 播放使用Android API
 */
public final class AndroidPlayer extends CommonPlayer
{

    /**
     * 日志标识
     */
    private String logTag = "AndroidPlayer";

    /**
     * 音频播放API
     */
    private AudioTrack audioTrack = null;

    /**
     * 音频采样率
     */
    private int iSampleRate = -1;

    /**
     * 音频数据编码类型
     */
    private int iEncoding = -1;

    /**
     * 播放缓冲区大小
     */
    private int iMinBufferSize = 0;

    /**
     * 耳机输出标识
     */
    private int routeFlag = TTSCommonPlayer.PLAYER_FLAG_SPEAKER;


    /**
     * 播放上下文
     */
    private Context mContext = null;
    /**
     * A value of -1 means no explicit stream; any value of 0 or more overrides routeFlag both when
     * building the track and when requesting audio focus.
     */
    private int streamType = -1;

    /**
     * 音频试听焦点管理api
     */
    private AudioManager mAudioManager = null;

    @Override
    public final void init(TTSCommonPlayer ttsCommonPlayer)
    {
        // 获取音频格式
        String audioFormat = ttsCommonPlayer.getAudioFormat();

        // 将云端音频格式转换为Android对象
        CloudLog.i(logTag, "init() start");
        // These defaults, 16 kHz 16-bit, are kept when the format matches none of the strings
        // below, including a null format, since equalsIgnoreCase on a literal returns false for
        // null.
        int iTmpSampleRate = 16000;
        int iTmpEncoding = AudioFormat.ENCODING_PCM_16BIT;

        if ("pcm8k8bit".equalsIgnoreCase(audioFormat))
        {
            iTmpSampleRate = 8000;
            iTmpEncoding = AudioFormat.ENCODING_PCM_8BIT;
        } else if ("pcm8k16bit".equalsIgnoreCase(audioFormat))
        {
            iTmpSampleRate = 8000;
            iTmpEncoding = AudioFormat.ENCODING_PCM_16BIT;
        } else if ("pcm16k8bit".equalsIgnoreCase(audioFormat))
        {
            iTmpSampleRate = 16000;
            iTmpEncoding = AudioFormat.ENCODING_PCM_8BIT;
        } else if ("pcm16k16bit".equalsIgnoreCase(audioFormat))
        {
            iTmpSampleRate = 16000;
            iTmpEncoding = AudioFormat.ENCODING_PCM_16BIT;
        } else if ("pcm11k8bit".equalsIgnoreCase(audioFormat))
        {
            // The 11k formats map to 11000 Hz exactly as written here.
            iTmpSampleRate = 11000;
            iTmpEncoding = AudioFormat.ENCODING_PCM_8BIT;
        } else if ("pcm11k16bit".equalsIgnoreCase(audioFormat))
        {
            iTmpSampleRate = 11000;
            iTmpEncoding = AudioFormat.ENCODING_PCM_16BIT;
        } else if ("auto".equalsIgnoreCase(audioFormat))
        {
        	// "auto" resolves to the same 16 kHz 16-bit pair as the default.
        	iTmpSampleRate = 16000;
            iTmpEncoding = AudioFormat.ENCODING_PCM_16BIT;
        }

        // The minimum buffer size is recomputed only when the format differs from the previous
        // init. The first call always recomputes because both fields start at -1; a repeated init
        // with the same format reuses the stored size.
        if (iEncoding != iTmpEncoding || iSampleRate != iTmpSampleRate)
        {
            // 计算缓存区大小
            iMinBufferSize = AudioTrack.getMinBufferSize(iTmpSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, iTmpEncoding);
            CloudLog.v(logTag, "invoke getMinBufferSize~~return: " + iMinBufferSize);

            iEncoding = iTmpEncoding;
            iSampleRate = iTmpSampleRate;
        }

        // The base read buffer is exactly one minimum buffer, while the track is built with four
        // times that size, so the track can hold four reads.
        initReadBuffer(iMinBufferSize);

        initAudioTrack();
        CloudLog.i(logTag, "init() stop");
        // The base init runs last; it stores the player, fetches the synth buffer and marks
        // playback active.
        super.init(ttsCommonPlayer);
    }

    /**
     * 按音频流类型或输出设备创建AudioTrack
     */
    protected final void initAudioTrack()
    {
    	// An explicit stream type wins. Otherwise the speaker flag selects STREAM_MUSIC and any
    	// other flag selects STREAM_VOICE_CALL. The buffer is iMinBufferSize << 2; for example, a
    	// minimum of 1280 bytes gives a 5120-byte track.
    	if(streamType>=0)
    	{
    		audioTrack = new AudioTrack(streamType, iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, iEncoding, (iMinBufferSize << 2), AudioTrack.MODE_STREAM);
    		
    		CloudLog.i(logTag, "streamType:" +streamType);
    		Log.i(logTag, "streamType:" + streamType);
    		// Full volume is set here only on the explicit-stream branch.
    		audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
    	}
    	else
    	{
	        // 初始化AudioTrack
	        if (routeFlag == TTSCommonPlayer.PLAYER_FLAG_SPEAKER) // 扬声器输出
	        {
	            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, iEncoding, (iMinBufferSize << 2), AudioTrack.MODE_STREAM);
	            Log.i(logTag, "streamType: AudioManager.STREAM_MUSIC");
	            CloudLog.i(logTag, "speak mode");
	        } else // 耳机输出
	        {
	            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, iEncoding, (iMinBufferSize << 2), AudioTrack.MODE_STREAM);
	            Log.i(logTag, "streamType: AudioManager.STREAM_VOICE_CALL");
	            CloudLog.i(logTag, "headset mode voice call");
	        } 
    	}
    }

    /**
     * Audio Focus机制
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener()
    {
        // implement the onAudioFocusChange(int focusChange) method
        public final void onAudioFocusChange(int focusChange)
        {
            Log.e(logTag, "test focusChange: %d" + focusChange);
            switch (focusChange)
            {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // resume playback
                    Log.i(logTag, "test focusChange: AUDIOFOCUS_GAIN");
                    // On regaining focus, the track is restarted and then set back to maximum
                    // volume, which undoes the 0.1 duck applied on a transient duck loss.
                    if (audioTrack != null)
                    {
                        // If the track is not initialized, it is rebuilt once through initAudioTrack. If
                        // it is still not initialized, an exception is thrown.
                        if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                        {
                        	audioTrack.play();
                        } else
                        {
                            initAudioTrack();
                            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                            {
                            	audioTrack.play(); // 开始播放
                            } else
                            {
                                throw new IllegalStateException("play() called on uninitialized AudioTrack.");
                            }
                        }
                        audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
                    }
                    break;

                // Permanent loss releases the track. A released track reports uninitialized, so a
                // later GAIN or play() rebuilds it through initAudioTrack.
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Lost focus for an unbounded amount of time: stop playback and release media player
                    Log.i(logTag, "test focusChange: AUDIOFOCUS_LOSS");
                    if (audioTrack != null)
                    {
                        // stop() is called only while the track is playing; release follows in
                        // either case.
                        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                        {
                        	audioTrack.stop();
                        }
                        audioTrack.release();
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Lost focus for a short time, but we have to stop playback. We don't release the media player because playback is likely to resume
                    Log.i(logTag, "test focusChange: AUDIOFOCUS_LOSS_TRANSIENT");
                    // A transient loss pauses through pause2 without releasing the track, so the
                    // next GAIN can resume the same track.
                    pause2();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.i(logTag, "test focusChange: AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                    Log.i(logTag, "test Lower the volume");
                    if (audioTrack != null)
                    {
                        // Ducking lowers both channels to one tenth of the maximum; for a maximum
                        // of 1.0 that is 0.1.
                        audioTrack.setStereoVolume(AudioTrack.getMaxVolume() * 0.1f, AudioTrack.getMaxVolume() * 0.1f); // 设置为原来音量的0.1
                    }
                    break;
            }
        }
    };

    @Override
    public final void setRouteFlag(int routeFlag)
    {
        this.routeFlag = routeFlag;
    }

    @Override
    public final void setContext(Context context)
    {
        Log.i(logTag, "test setContext");
        this.mContext = context;
    }
    
    @Override
    public final void setStreamType(int type)
    {
    	this.streamType = type;
    }

    @Override
    public final void play()
    {
        // 尝试获得当前播放AudioFocus
        if (mContext != null)
        {
            // The AudioManager is stored so that stop() can abandon focus later. The stream used
            // for the request follows the same precedence as initAudioTrack: explicit stream type,
            // then speaker, then voice call.
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int result = 0;
            if (streamType >= 0) {
                result = mAudioManager.requestAudioFocus(focusListener, streamType, AudioManager.AUDIOFOCUS_GAIN);	
				
			} else if (routeFlag == TTSCommonPlayer.PLAYER_FLAG_SPEAKER) // 扬声器输出
            {
            	// 请求audio focus
            	result = mAudioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            } else 
            {
            	result = mAudioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
            }

            // The request result is only logged. Playback below starts whether or not focus was
            // granted.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                Log.i(logTag, "test AUDIOFOCUS_REQUEST_GRANTED AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK ");
            } else
            {
                Log.e(logTag, "\u8bf7\u6c42 Audio Focus \u5931\u8d25\uff01\uff01\uff01");
            }
        } else
        {
            Log.d(logTag, "\u4f7f\u7528Audio Focus\u673a\u5236\uff0c \u9700\u8981\u5148\u8bbe\u7f6eContext");
        }

        // If the track is not initialized, for example after stop() or a focus loss released it,
        // it is rebuilt once from the current settings. A track that is still uninitialized
        // throws, and CommonPlayer.safePlay turns that into a device error event.
        if (audioTrack != null)
        {
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
            {
            	audioTrack.play();
            } else
            {
                initAudioTrack();
                if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                {
                	audioTrack.play(); // 开始播放
                } else
                {
                    throw new IllegalStateException("play() called on uninitialized AudioTrack.");
                }
            }
        }
    }

    @Override
    public final int write(byte[] readbuf, int offset, int writeSize)
    {
        int result = 0;
        // 播放音频
        if (audioTrack != null)
        {
            // In stream mode this call blocks until the data is queued. It returns the byte count
            // or a negative error code; the method returns 0 when there is no track. Progress is
            // reported after every write.
            result = audioTrack.write(readbuf, offset, writeSize);
            calaProgress();
        }
        
        return result;
    }

    @Override
    public final void stop()
    {
        // 停止播放
        if (audioTrack != null)
        {
            // stop() is called only while the track is playing, then the track is released and
            // focus is given up. A later play() rebuilds the track because a released track
            // reports uninitialized.
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
            {
            	audioTrack.stop();
            }
            audioTrack.release();
        }
        if (mAudioManager != null)
        {
            mAudioManager.abandonAudioFocus(focusListener);
        }
    }

    @Override
    protected final void pause2()
    {
        if (audioTrack != null)
        {
            // This follows the same rebuild-once rule as play(). The exception is caught by
            // CommonPlayer.safePause, which stops the player and reports a device error.
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
            {
            	audioTrack.pause();
            } else
            {
                initAudioTrack();
                if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                {
                	audioTrack.pause(); // 开始暂停
                } else
                {
                    throw new IllegalStateException("pause() called on uninitialized AudioTrack.");
                }
            }
        }
    }
}
