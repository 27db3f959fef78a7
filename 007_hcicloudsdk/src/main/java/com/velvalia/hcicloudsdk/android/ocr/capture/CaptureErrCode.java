/*
 * Integer result codes for capture operations, where 0 means no error and each other value from 1
 * to 15 names one failure.
 */
package com.velvalia.hcicloudsdk.android.ocr.capture;

/**
 * The codes are not declared in numeric order: CAPTURE_ERR_LOAD_IMAGE is 15 yet sits before 11 to
 * 14. DEVICE_INIT (4) and CAMERA_OPEN (12) share a description but are different values.
 */
public class CaptureErrCode {

    /**
     * 没有错误 
     */
    public static final int CAPTURE_ERR_NONE = 0;

    /**
     * 相机已经初始化 
     */
    public static final int CAPTURE_ERR_ALREADY_INITED = 1;

    /**
     * 相机没有初始化 
     */
    public static final int CAPTURE_ERR_NOT_INITED = 2;

    /**
     * HciCloudOcr初始化错误 
     */
    public static final int CAPTURE_ERR_ENGINE_INIT = 3;

    /**
     * 打开相机错误 
     */
    public static final int CAPTURE_ERR_DEVICE_INIT = 4;

    /**
     * 相机抓拍错误 
     */
    public static final int CAPTURE_ERR_CAPTURE = 5;

    /**
     * 加载模板文件错误 
     */
    public static final int CAPTURE_ERR_LOAD_TEMPLATE = 6;

    /**
     * 卸载模板文件错误 
     */
    public static final int CAPTURE_ERR_UNLOAD_TEMPLATE = 7;

    /**
     * 创建会话错误 
     */
    public static final int CAPTURE_ERR_SESSION_START = 8;

    /**
     * 图像识别错误 
     */
    public static final int CAPTURE_ERR_RECOGNIZE = 9;

    /**
     * 释放资源错误 
     */
    public static final int CAPTURE_ERR_RELEASE = 10;

    /**
     * 加载图像错误
     */
    public static final int CAPTURE_ERR_LOAD_IMAGE = 15;

    /**
     * 无相机硬件错误 
     */
    public static final int CAPTURE_ERR_NO_FEATURE_CAMERA = 11;

    /**
     * 打开相机错误 
     */
    public static final int CAPTURE_ERR_CAMERA_OPEN = 12;

    /**
     * 配置参数无效 
     */
    public static final int CAPTURE_ERR_CONFIG_INVALID = 13;

    /**
     * 调用状态非法 
     */
    public static final int CAPTURE_ERR_STATE_ILLEGAL = 14;

}
