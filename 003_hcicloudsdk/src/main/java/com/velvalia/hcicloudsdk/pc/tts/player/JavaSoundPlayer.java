package com.velvalia.hcicloudsdk.pc.tts.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;
import com.velvalia.hcicloudsdk.player.CommonPlayer;
import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/**
 * 封装Java自带的播放API
 */
final class JavaSoundPlayer extends CommonPlayer
{
    private final String logTag = getClass().getSimpleName();
    private int sampleRate;
    private int bitDepth;
    private AudioFormat audioFormat;
    private SourceDataLine dataLine;

    public JavaSoundPlayer()
    {
    }

    @Override
    public final void init(TTSCommonPlayer ttsCommonPlayer)
    {
        configure(ttsCommonPlayer.getAudioFormat());

        super.init(ttsCommonPlayer);
    }

    /**
     * 配置播放
     * 
     * @param format 音频格式
     * @return 配置结果
     */
    private int configure(String format)
    {
        // An unmatched format falls back to 8000 Hz 16-bit, unlike the 16000 Hz default on
        // Android.
        sampleRate = 8000;
        bitDepth = 16;

        if ("pcm8k8bit".equalsIgnoreCase(format))
        {
            sampleRate = 8000;
            bitDepth = 8;
        } else if ("pcm8k16bit".equalsIgnoreCase(format))
        {
            sampleRate = 8000;
            bitDepth = 16;
        } else if ("pcm16k8bit".equalsIgnoreCase(format))
        {
            sampleRate = 16000;
            bitDepth = 8;
        } else if ("pcm16k16bit".equalsIgnoreCase(format))
        {
            sampleRate = 16000;
            bitDepth = 16;
        } else if ("pcm11k8bit".equalsIgnoreCase(format))
        {
            sampleRate = 11000;
            bitDepth = 8;
        } else if ("pcm11k16bit".equalsIgnoreCase(format))
        {
            sampleRate = 11000;
            bitDepth = 16;
        }

        try
        {
            // The frame size is one sample (bitDepth / 8 bytes) and the frame rate equals the sample
            // rate for every format. The format is signed little-endian mono PCM.
            audioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sampleRate, bitDepth, 1, bitDepth / 8, sampleRate, false);
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
            // If the line cannot be obtained, init throws and playback does not start. The buffer
            // holds half a second: at 16000 Hz 16-bit, 2 * 16000 / 2 = 16000 bytes.
            dataLine = (SourceDataLine) AudioSystem.getLine(info);
            // 缓冲区大小为半秒
            initReadBuffer((int) (audioFormat.getFrameSize() * audioFormat.getFrameRate() / 2));
        } catch (Exception ex)
        {
            throw new IllegalStateException(ex);
        }
        return 0;
    }

    /**
     * Pausing does nothing here; the line keeps its state.
     */
    @Override
    protected final void pause2()
    {
        // DO NOTHING
    }

    @Override
    public final void play()
    {
        CloudLog.i(logTag, "receive threading start");
        try
        {
            // The line is reopened on every play(). A failure is rethrown for the base class to
            // report as a device error.
            dataLine.open(audioFormat);
            dataLine.start();
        } catch (Exception ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public final int write(byte[] buffer, int offset, int writeSize)
    {
        dataLine.write(buffer, offset, writeSize);
        calaProgress();
        // This returns 0, not the number of bytes written.
        return 0;
    }

    @Override
    public final void stop()
    {
        dataLine.stop();
        dataLine.close();
    }
}
