/*
 * Stand-in for libhci_sys (see build.sh): init, release, error texts, the licence check and the
 * push and ad account.
 * The licence server is not rebuilt: hciCheckAuth always refuses and no auth record is ever
 * found, whatever the config, files or date.
 */
#include <stdio.h>
#include <string.h>
#include "hci_stub.h"

int hci_stub_sys_initialised = 0;

int hci_stub_config_get(const char *config, const char *key, char *out, size_t size)
{
	size_t keylen = strlen(key);
	const char *p = config;
	out[0] = '\0';
	while (p != NULL && *p != '\0') {
		const char *end = strchr(p, ',');
		size_t len = end ? (size_t)(end - p) : strlen(p);
		while (len > 0 && *p == ' ') {
			p++;
			len--;
		}
		if (len > keylen && strncmp(p, key, keylen) == 0 && p[keylen] == '=') {
			size_t n = len - keylen - 1;
			if (n >= size) {
				n = size - 1;
			}
			memcpy(out, p + keylen + 1, n);
			out[n] = '\0';
			return 1;
		}
		p = end ? end + 1 : NULL;
	}
	return 0;
}

int hci_stub_jconfig_get(JNIEnv *env, jstring config, const char *key, char *out, size_t size)
{
	const char *chars;
	int found;
	out[0] = '\0';
	if (config == NULL) {
		return 0;
	}
	chars = (*env)->GetStringUTFChars(env, config, NULL);
	found = hci_stub_config_get(chars, key, out, size);
	(*env)->ReleaseStringUTFChars(env, config, chars);
	return found;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_HciCloudSys_hciInit(JNIEnv *env, jclass cls, jstring config)
{
	if (config == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	if (hci_stub_sys_initialised) {
		return HCI_ERR_SYS_ALREADY_INIT;
	}
	hci_stub_sys_initialised = 1;
	return HCI_ERR_NONE;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_HciCloudSys_hciSysRelease(JNIEnv *env, jclass cls)
{
	if (!hci_stub_sys_initialised) {
		return HCI_ERR_SYS_NOT_INIT;
	}
	hci_stub_sys_initialised = 0;
	return HCI_ERR_NONE;
}

static const struct {
	int code;
	const char *text;
} error_texts[] = {
	{0, "success"},
	{1, "invalid parameter"},
	{2, "out of memory"},
	{3, "invalid config"},
	{4, "capKey missing in config"},
	{5, "capKey does not match"},
	{6, "dataPath missing in config"},
	{7, "config item not supported"},
	{8, "service connection failed"},
	{9, "service timed out"},
	{10, "service returned invalid data"},
	{11, "service response failed"},
	{12, "capKey not found"},
	{13, "capKey is not a local capability"},
	{14, "local library missing"},
	{15, "url missing"},
	{16, "invalid session"},
	{17, "too many sessions"},
	{18, "an active session exists"},
	{19, "starting the log failed"},
	{20, "data too large"},
	{100, "system not initialised"},
	{101, "system already initialised"},
	{102, "authPath missing in config"},
	{103, "cloudUrl missing in config"},
	{110, "invalid user info"},
	{111, "no valid auth record"},
	{112, "register response failed"},
	{113, "check auth response failed"},
	{200, "asr not initialised"},
	{201, "asr already initialised"},
	{202, "asr has no task to confirm"},
	{203, "invalid voice check flag"},
	{204, "asr encode not supported"},
	{205, "asr audioFormat missing"},
	{206, "asr grammar data too large"},
	{400, "ocr not initialised"},
	{401, "ocr already initialised"},
	{500, "tts not initialised"},
	{501, "tts already initialised"},
	{502, "tts session busy"},
	{504, "tts engine failed"},
};

JNIEXPORT jstring JNICALL Java_com_velvalia_hcicloudsdk_api_HciCloudSys_hciGetErrorInfo(JNIEnv *env, jclass cls, jint code)
{
	char text[64];
	size_t i;
	for (i = 0; i < sizeof(error_texts) / sizeof(error_texts[0]); i++) {
		if (error_texts[i].code == code) {
			return (*env)->NewStringUTF(env, error_texts[i].text);
		}
	}
	snprintf(text, sizeof(text), "unknown error %d", (int)code);
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_HciCloudSys_hciGetAuthExpireTime(JNIEnv *env, jclass cls, jobject expireTime)
{
	if (!hci_stub_sys_initialised) {
		return HCI_ERR_SYS_NOT_INIT;
	}
	return HCI_ERR_SYS_AUTHFILE_INVALID;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_HciCloudSys_hciCheckAuth(JNIEnv *env, jclass cls)
{
	if (!hci_stub_sys_initialised) {
		return HCI_ERR_SYS_NOT_INIT;
	}
	return HCI_ERR_SYS_CHECKAUTH_RESPONSE_FAILED;
}

/*
 * The account and its push and ad settings (TxAccountResult) come from the file that the Java
 * system property hci.stub.txAccount names: one "key=value" a line, for the keys below (the
 * push and ad JSON each on one line; their "url" points at the push and ad server stand-in).
 * Without the property or the file, the account stays empty.
 */
static const char *const tx_account_keys[] = {
	"appKey", "developerKey", "tid", "eid", "appChannel", "serverAddressType", "pushJson", "advertisementJson",
};

static jstring tx_account_setting(JNIEnv *env)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring name = (*env)->NewStringUTF(env, "hci.stub.txAccount");
	return (jstring)(*env)->CallStaticObjectMethod(env, system, get, name);
}

static void tx_account_set(JNIEnv *env, jobject account, const char *key, const char *value)
{
	char setter[32];
	jmethodID method;
	jstring jvalue;
	snprintf(setter, sizeof(setter), "set%c%s", key[0] - 'a' + 'A', key + 1);
	method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, account), setter, "(Ljava/lang/String;)V");
	jvalue = (*env)->NewStringUTF(env, value);
	(*env)->CallVoidMethod(env, account, method, jvalue);
	(*env)->DeleteLocalRef(env, jvalue);
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_HciCloudSys_hciGetTxAccount(JNIEnv *env, jclass cls, jobject account)
{
	jstring setting;
	const char *path;
	FILE *file;
	char line[8192];
	size_t i;
	if (!hci_stub_sys_initialised) {
		return HCI_ERR_SYS_NOT_INIT;
	}
	if (account == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	setting = tx_account_setting(env);
	if (setting == NULL) {
		return HCI_ERR_NONE;
	}
	path = (*env)->GetStringUTFChars(env, setting, NULL);
	file = fopen(path, "r");
	(*env)->ReleaseStringUTFChars(env, setting, path);
	if (file == NULL) {
		return HCI_ERR_NONE;
	}
	while (fgets(line, sizeof(line), file) != NULL) {
		char *eq;
		line[strcspn(line, "\r\n")] = '\0';
		eq = strchr(line, '=');
		if (eq == NULL) {
			continue;
		}
		*eq = '\0';
		for (i = 0; i < sizeof(tx_account_keys) / sizeof(tx_account_keys[0]); i++) {
			if (strcmp(line, tx_account_keys[i]) == 0) {
				tx_account_set(env, account, tx_account_keys[i], eq + 1);
			}
		}
	}
	fclose(file);
	return HCI_ERR_NONE;
}
