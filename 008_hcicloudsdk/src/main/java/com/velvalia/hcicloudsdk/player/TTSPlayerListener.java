package com.velvalia.hcicloudsdk.player;

/**
 * TTS播放器事件回调接口
 * 
 */
public interface TTSPlayerListener {
	/**
	 * 播放器事件状态变化回调
	 * <p>
	 * 当播放器事件变化时回调
	 * 
	 * @param event
	 *            播放器事件对象
	 * @see com.velvalia.hcicloudsdk.player.TTSCommonPlayer.PlayerEvent
	 *      PlayerEvent
	 */
	void onPlayerEventStateChange(TTSCommonPlayer.PlayerEvent event);

	/**
	 * 播放器事件进度变化回调
	 * <p>
	 * 当播放器对应的事件处于进度回调时回调
	 * 
	 * @param event
	 *            播放器事件对象
	 * @see com.velvalia.hcicloudsdk.player.TTSCommonPlayer.PlayerEvent
	 *      PlayerEvent
	 */
	void onPlayerEventProgressChange(TTSCommonPlayer.PlayerEvent event,
			int textStart, int textEnd);

	/**
	 * 播放器事件
	 * <p>
	 * 当播放器发生错误时回调
	 * 
	 * @param event
	 *            播放器事件对象
	 * @see com.velvalia.hcicloudsdk.player.TTSCommonPlayer.PlayerEvent
	 *      PlayerEvent
	 * @param errorType
	 *            错误编码
	 */
	void onPlayerEventPlayerError(TTSCommonPlayer.PlayerEvent event,
			int errorType);
}
