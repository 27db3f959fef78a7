package com.velvalia.hcicloudsdk.common;

/**
 * @brief The error code of HciCloud system
 */
public class HciErrorCode {
	// common error code
	// unknown error
	public static final int HCI_ERR_UNKNOWN = -1;
	// no error
	public static final int HCI_ERR_NONE = 0;
	// function param error
	public static final int HCI_ERR_PARAM_INVALID = 1;
	// out of memory error
	public static final int HCI_ERR_OUT_OF_MEMORY = 2;
	// config error
	public static final int HCI_ERR_CONFIG_INVALID = 3;
	// config error, capkey missing
	public static final int HCI_ERR_CONFIG_CAPKEY_MISSING = 4;
	// config error, capkey mismatch
	public static final int HCI_ERR_CONFIG_CAPKEY_NOT_MATCH = 5;
	// config error, local data path missing
	public static final int HCI_ERR_CONFIG_DATAPATH_MISSING = 6;
	// config error, config is unsupported
	public static final int HCI_ERR_CONFIG_UNSUPPORT = 7;
	// config error, url missing
	public static final int HCI_ERR_URL_MISSING = 15;
	/** **capability error** **/
	// capability error, capKey is not exist
	public static final int HCI_ERR_CAPKEY_NOT_FOUND = 12;
	// capability error, capKey is not a local capability
	public static final int HCI_ERR_NOT_LOCAL_CAPKEY = 13;
	// capability error, lib is missing
	public static final int HCI_ERR_LOCAL_LIB_MISSING = 14;
	// service connect failed
	public static final int HCI_ERR_SERVICE_CONNECT_FAILED = 8;
	// service connection timeout
	public static final int HCI_ERR_SERVICE_TIMEOUT = 9;
	// service data invalid
	public static final int HCI_ERR_SERVICE_DATA_INVALID = 10;
	// service response failed
	public static final int HCI_ERR_SERVICE_RESPONSE_FAILED = 11;


	/** **session error** **/
	// session invalid
	public static final int HCI_ERR_SESSION_INVALID = 16;
	// the number of session more than session max
	public static final int HCI_ERR_TOO_MANY_SESSION = 17;
	// active session exist
	public static final int HCI_ERR_ACTIVE_SESSION_EXIST = 18;
	// launch log failed
	public static final int HCI_ERR_START_LOG_FAILED = 19;
	// data too large
	public static final int HCI_ERR_DATA_SIZE_TOO_LARGE = 20;
	
	// sys interface error code
	// system is not init error
	public static final int HCI_ERR_SYS_NOT_INIT = 100;
	// system is already init
	public static final int HCI_ERR_SYS_ALREADY_INIT = 101;
	// auth path missing
	public static final int HCI_ERR_SYS_CONFIG_AUTHPATH_MISSING = 102;
	// cloud url missing
	public static final int HCI_ERR_SYS_CONFIG_CLOUDURL_MISSING = 103;
	// user id missing
	public static final int HCI_ERR_SYS_CONFIG_USERID_MISSING = 104;
	// password missing
	public static final int HCI_ERR_SYS_CONFIG_PASSWORD_MISSING = 105;
	// platform id missing
	public static final int HCI_ERR_SYS_CONFIG_PLATFORMID_MISSING = 106;
	// developer id missing
	public static final int HCI_ERR_SYS_CONFIG_DEVELOPERID_MISSING = 107;
	// developer key missing
	public static final int HCI_ERR_SYS_CONFIG_DEVELOPERKEY_MISSING = 108;
	// app no missing
	public static final int HCI_ERR_SYS_CONFIG_APPNO_MISSING = 109;
	// user info invalid
	public static final int HCI_ERR_SYS_USERINFO_INVALID = 110;
	// auth file invalid
	public static final int HCI_ERR_SYS_AUTHFILE_INVALID = 111;
	// Register response failed
	public static final int HCI_ERR_SYS_REGISTER_RESPONSE_FAILED = 112;
	// Check auth response failed
	public static final int HCI_ERR_SYS_CHECKAUTH_RESPONSE_FAILED = 113;

	// asr interface error code
	// asr is not init error
	public static final int HCI_ERR_ASR_NOT_INIT = 200;
	// asr is already init
	public static final int HCI_ERR_ASR_ALREADY_INIT = 201;
	// asr confirm without task
	public static final int HCI_ERR_ASR_CONFIRM_NO_TASK = 202;
	// asr param check flag invalid
	public static final int HCI_ERR_ASR_PARAM_CHECK_FLAG_INVALID = 203;
	// asr audio encode unsupported
	public static final int HCI_ERR_ASR_ENCODE_UNSUPPORT = 204;
	// asr audio format missing
	public static final int HCI_ERR_ASR_CONFIG_AUDIOFORMAT_MISSING = 205;
	// asr grammar data too large
	public static final int HCI_ERR_ASR_GRAMMAR_DATA_TOO_LARGE = 206;

	// hwr interface error code
	// hwr is not init
	public static final int HCI_ERR_HWR_NOT_INIT = 300;
	// hwr is already init
	public static final int HCI_ERR_HWR_ALREADY_INIT = 301;
	// hwr confirm without task
	public static final int HCI_ERR_HWR_CONFIRM_NO_TASK = 302;
	// hwr engine init failed
	public static final int HCI_ERR_HWR_ENGINE_INIT_FAILED = 303;
	// hwr engine failed
	public static final int HCI_ERR_HWR_ENGINE_FAILED = 304;
	// hwr upload without data
	public static final int HCI_ERR_HWR_UPLOAD_NO_DATA = 305;

	// ocr interface error code
	// ocr is not init
	public static final int HCI_ERR_OCR_NOT_INIT = 400;
	// ocr is already init
	public static final int HCI_ERR_OCR_ALREADY_INIT = 401;
	
	// tts interface error code
	// tts is not init
	public static final int HCI_ERR_TTS_NOT_INIT = 500;
	// tts is already init
	public static final int HCI_ERR_TTS_ALREADY_INIT = 501;
	// tts session is busy
	public static final int HCI_ERR_TTS_SESSION_BUSY = 502;
	// tts engine init failed
	public static final int HCI_ERR_TTS_ENGINE_INIT_FAILED = 503;
	// tts engine failed
	public static final int HCI_ERR_TTS_ENGINE_FAILED = 504;
}
