package com.velvalia.hcicloudsdk.api.push;

/**
 * 广告设置类
 * 主要记录 广告的 开关 url  startDelay interval 信息。
 * 
 */
final class AdvertisementSetting {

    /**开关**/  
    private String switchState;
    /**广告信息的url**/
    private String url;
    /**时间间隔**/
    private String interval;
    /**启动延迟**/
    private String startDelay;

    /**
     * copy方式把other的值赋予该类
     * @param other 广告设置
     */
    public final void copyFrom(AdvertisementSetting other) {
        switchState = other.switchState;
        interval = other.interval;
        startDelay = other.startDelay;
        url = other.url;
    }

    /**
     * 获取广告开关
     * @return 开关状态，"1" 表示开启
     */
    public final String getSwitchState() {
        return switchState;
    }

    /**
     * 开关的修改接口。
     * @param switchState "1" 表示开启状态，其他表示关闭状态。
     */
    public final void setSwitchState(String switchState) {
        this.switchState = switchState;
    }
    
    /**
     * 获取广告请求的url，点击统计也使用该url。
     * @return url
     */
    public final String getUrl() {
        return url;
    }

    /**
     * 广告信息的url接口
     * @param url 广告发布的url
     */
    public final void setUrl(String url) {
        this.url = url;
    }

    /**
     * 获取广告轮询的间隔，单位分钟。
     * @return 间隔
     */
    public final String getInterval() {
        return interval;
    }

    /**
     * 设置解析间隔的接口。
     * @param interval 间隔
     */
    public final void setInterval(String interval) {
        this.interval = interval;
    }

    /**
     * 获取轮询开始延迟，单位分钟。
     * @return 延迟
     */
    public final String getStartDelay() {
        return startDelay;
    }

    /**
     * 设置轮询开始延迟
     * @param startDelay 延迟
     */
    public final void setStartDelay(String startDelay) {
        this.startDelay = startDelay;
    }
}
