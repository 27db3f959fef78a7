/*
 * Holds the key names and log level numbers for the HciCloud system's initialization config. The
 * class adds only these constants to what it inherits from ParamProcessor.
 */
package com.velvalia.hcicloudsdk.common;

/**
 * @note The initial param of capability.
 * @brief Basic initial config of HciCloud system.
 */
public class InitParam extends ParamProcessor {

	/**
	 * Levels run from NONE at 0 up to DEBUG at 5, with -1 marking an unknown level.
	 */
	public static final int HCI_LOG_LEVEL_UNKNOWN = -1;
	public static final int HCI_LOG_LEVEL_NONE = 0;
	public static final int HCI_LOG_LEVEL_ERROR = 1;
	public static final int HCI_LOG_LEVEL_WARNING = 2;
	public static final int HCI_LOG_LEVEL_INFO = 3;
	public static final int HCI_LOG_LEVEL_DETAIL = 4;
	public static final int HCI_LOG_LEVEL_DEBUG = 5;
	/**
	 * Each key names one setting of the init config, and logLevel takes one of the numeric levels
	 * above.
	 */
	public static final String PARAM_KEY_AUTH_PATH = "authPath";
	public static final String PARAM_KEY_AUTO_CLOUD_AUTH = "autoCloudAuth";	
	public static final String PARAM_KEY_CLOUD_URL = "cloudUrl";
	public static final String PARAM_KEY_USER_ID = "userId";
	public static final String PARAM_KEY_PASSWORD = "password";
	public static final String PARAM_KEY_LOG_FILE_PATH = "logFilePath";
	public static final String PARAM_KEY_LOG_FILE_SIZE = "logFileSize";
	public static final String PARAM_KEY_LOG_FILE_COUNT = "logFileCount";
	public static final String PARAM_KEY_LOG_LEVEL = "logLevel";
	public static final String PARAM_KEY_PLATFORM_ID = "platformId";
	public static final String PARAM_KEY_DEVELOPER_ID = "developerId";
	public static final String PARAM_KEY_DEVELOPER_KEY = "developerKey";
	public static final String PARAM_KEY_APP_NO = "appNo";
}
