package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.tts.TtsSynthSyllable;

/**
 * @brief TTS播放事件监听器
 *
 */
public interface TTSPlayerListener {

    
    /**
     * TTS 播放状态改变
     * @param eventType 播放事件类型
     */
    void onPlayerEventStateChange(PlayerEvent eventType);
    
    /**
     * TTS 播放进度改变
     * @param eventType 播放事件类型
     * @param curPosition 当前播放位置
     * @param totalDuration 总的播放时长
     * @param estimatedDuration 预计播放时长
     */
    void onPlayerEventProgressChange(PlayerEvent eventType, int curPosition, int totalDuration,
            int estimatedDuration);
    
    
    /**
     * TTS 播放进度变化，正在播放的音节对应的文本和字符位置信息
     * @param eventType 播放事件类型
     * @param charStart 音节开始字符的索引
     * @param charEnd  音节结束字符的索引
     * @param PlayingTextSyllable 音节对应的文本
     * @param PlayingSyllable 正在播放的合成音节对象
     */
    void onPlayerEventProgressChange(PlayerEvent eventType, int charStart, int charEnd,
            String PlayingTextSyllable, TtsSynthSyllable PlayingSyllable);

    /**
     * TTS 播放错误
     * @param eventType 播放事件类型
     * @param returnValue 错误返回值
     */
    void onPlayerEventPlayerError(PlayerEvent eventType, int returnValue);
    
    /**
     * TTS 播放跳转
     * @param eventType 播放事件类型
     * @param seekPosition 跳转的目标位置
     */
    void onPlayerEventSeek(PlayerEvent eventType, int seekPosition);
}
