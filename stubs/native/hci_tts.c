/*
 * Stand-in for libhci_tts and its JNI bridge (see build.sh): the natives of 010 api/tts/HciCloudTts.
 * A capKey exists when it starts with "tts.". hciTtsSynth splits the text into pieces (a run of
 * other characters and the run of spaces/punctuation after it) and, on the caller's thread, hands
 * each piece in order to the callback: PCM in the config's audioFormat, a tone of MS_PER_CHAR per
 * character whose pitch follows the piece's characters, quiet for its spaces and punctuation.
 */
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include "hci_stub.h"

#define HCI_ERR_CONFIG_UNSUPPORT 7
#define HCI_ERR_ACTIVE_SESSION_EXIST 18
#define HCI_ERR_TTS_NOT_INIT 500
#define HCI_ERR_TTS_ALREADY_INIT 501
#define HCI_ERR_TTS_SESSION_BUSY 502

#define MAX_SESSIONS 8
#define MS_PER_CHAR 50

static struct {
	int id; /* 0: free */
	int busy; /* a synth is running on it */
	char audio_format[32]; /* from the session's config, "" when not given */
} sessions[MAX_SESSIONS];

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int tts_initialised = 0;
static int next_session_id = 1;

static int session_id(JNIEnv *env, jobject session)
{
	jclass cls = (*env)->GetObjectClass(env, session);
	return (*env)->CallIntMethod(env, session, (*env)->GetMethodID(env, cls, "getSessionId", "()I"));
}

/* Index of the started session with that id, or -1. Called with lock held. */
static int find_session(int id)
{
	int i;
	for (i = 0; id > 0 && i < MAX_SESSIONS; i++) {
		if (sessions[i].id == id) {
			return i;
		}
	}
	return -1;
}

/* With the lock held: the slot of an idle session of an initialised engine, or the error. */
static int idle_session(int id, int *slot)
{
	*slot = find_session(id);
	if (!tts_initialised) {
		return HCI_ERR_TTS_NOT_INIT;
	} else if (*slot < 0) {
		return HCI_ERR_SESSION_INVALID;
	} else if (sessions[*slot].busy) {
		return HCI_ERR_TTS_SESSION_BUSY;
	}
	return HCI_ERR_NONE;
}

static int is_separator(jchar c)
{
	return c == ' ' || c == '\t' || c == '\r' || c == '\n' || (c > 0 && c < 128 && strchr(",.;:!?\"'()-", c) != NULL)
		|| c == 0x3001 || c == 0x3002 || c == 0xFF0C || c == 0xFF01 || c == 0xFF1F || c == 0xFF1B || c == 0xFF1A;
}

/* pcm<rate>k<bits>bit (auto: 16k 16bit). Returns 0 when the format is not PCM. */
static int parse_format(const char *format, int *rate, int *bits)
{
	static const struct {
		const char *name;
		int rate, bits;
	} formats[] = {
		{"auto", 16000, 16}, {"pcm16k16bit", 16000, 16}, {"pcm16k8bit", 16000, 8}, {"pcm8k16bit", 8000, 16},
		{"pcm8k8bit", 8000, 8}, {"pcm11k16bit", 11025, 16}, {"pcm11k8bit", 11025, 8},
	};
	size_t i;
	for (i = 0; i < sizeof(formats) / sizeof(formats[0]); i++) {
		if (strcmp(format, formats[i].name) == 0) {
			*rate = formats[i].rate;
			*bits = formats[i].bits;
			return 1;
		}
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_tts_HciCloudTts_hciTtsInit(JNIEnv *env, jclass cls, jstring config)
{
	int ret = HCI_ERR_NONE;
	pthread_mutex_lock(&lock);
	if (!hci_stub_sys_initialised) {
		ret = HCI_ERR_SYS_NOT_INIT;
	} else if (tts_initialised) {
		ret = HCI_ERR_TTS_ALREADY_INIT;
	} else {
		tts_initialised = 1;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_tts_HciCloudTts_hciTtsRelease(JNIEnv *env, jclass cls)
{
	int ret = HCI_ERR_NONE, i;
	pthread_mutex_lock(&lock);
	if (!tts_initialised) {
		ret = HCI_ERR_TTS_NOT_INIT;
	}
	for (i = 0; ret == HCI_ERR_NONE && i < MAX_SESSIONS; i++) {
		if (sessions[i].id != 0) {
			ret = HCI_ERR_ACTIVE_SESSION_EXIST;
		}
	}
	if (ret == HCI_ERR_NONE) {
		tts_initialised = 0;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

/* The first argument is the session config (capKey=...,audioFormat=...) or a bare capKey. */
JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_tts_HciCloudTts_hciTtsSessionStart(JNIEnv *env, jclass cls, jstring config, jobject session)
{
	char cap_key[128], format[32];
	int ret = HCI_ERR_NONE, i, slot = -1, id = 0, rate, bits;
	jclass session_cls;
	if (!tts_initialised) {
		return HCI_ERR_TTS_NOT_INIT;
	}
	if (config == NULL || session == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	if (!hci_stub_jconfig_get(env, config, "capKey", cap_key, sizeof(cap_key))) {
		const char *chars = (*env)->GetStringUTFChars(env, config, NULL);
		strncpy(cap_key, strchr(chars, '=') ? "" : chars, sizeof(cap_key) - 1);
		cap_key[sizeof(cap_key) - 1] = '\0';
		(*env)->ReleaseStringUTFChars(env, config, chars);
	}
	hci_stub_jconfig_get(env, config, "audioFormat", format, sizeof(format));
	if (cap_key[0] == '\0') {
		return HCI_ERR_CONFIG_CAPKEY_MISSING;
	}
	if (strncmp(cap_key, "tts.", 4) != 0) {
		return HCI_ERR_CAPKEY_NOT_FOUND;
	}
	if (format[0] != '\0' && !parse_format(format, &rate, &bits)) {
		return HCI_ERR_CONFIG_UNSUPPORT;
	}
	pthread_mutex_lock(&lock);
	for (i = 0; i < MAX_SESSIONS && slot < 0; i++) {
		if (sessions[i].id == 0) {
			slot = i;
		}
	}
	if (!tts_initialised) {
		ret = HCI_ERR_TTS_NOT_INIT;
	} else if (slot < 0) {
		ret = HCI_ERR_TOO_MANY_SESSION;
	} else {
		sessions[slot].id = id = next_session_id++;
		sessions[slot].busy = 0;
		strcpy(sessions[slot].audio_format, format);
	}
	pthread_mutex_unlock(&lock);
	if (ret == HCI_ERR_NONE) {
		session_cls = (*env)->GetObjectClass(env, session);
		(*env)->CallVoidMethod(env, session, (*env)->GetMethodID(env, session_cls, "setSessionId", "(I)V"), id);
	}
	return ret;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_tts_HciCloudTts_hciTtsSessionStop(JNIEnv *env, jclass cls, jobject session)
{
	int ret = HCI_ERR_NONE, slot;
	int id = session == NULL ? 0 : session_id(env, session);
	pthread_mutex_lock(&lock);
	ret = idle_session(id, &slot);
	if (ret == HCI_ERR_NONE) {
		sessions[slot].id = 0;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

/* The samples of text[start, end): a tone for each character that is no separator, quiet for the rest. */
static jbyteArray piece_voice(JNIEnv *env, const jchar *text, int start, int end, int rate, int bits)
{
	int per_char = rate * MS_PER_CHAR / 1000, bytes = bits / 8;
	int count = (end - start) * per_char, i, pitch = 0;
	unsigned char *pcm = malloc((size_t)count * bytes + 1);
	jbyteArray array;
	for (i = start; i < end; i++) {
		pitch += text[i];
	}
	pitch = 220 + pitch % 440;
	for (i = 0; i < count; i++) {
		int loud = !is_separator(text[start + i / per_char]);
		double v = loud ? 0.3 * sin(2 * M_PI * pitch * i / rate) : 0;
		if (bits == 8) {
			pcm[i] = (unsigned char)(128 + (int)(v * 127));
		} else {
			short s = (short)(v * 32767);
			pcm[2 * i] = (unsigned char)(s & 0xff);
			pcm[2 * i + 1] = (unsigned char)((s >> 8) & 0xff);
		}
	}
	array = (*env)->NewByteArray(env, count * bytes);
	(*env)->SetByteArrayRegion(env, array, 0, count * bytes, (const jbyte *)pcm);
	free(pcm);
	return array;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_tts_HciCloudTts_hciTtsSynth(JNIEnv *env, jclass cls, jobject session, jstring text, jstring config, jobject callback)
{
	char format[32];
	int ret = HCI_ERR_NONE, slot, rate, bits, length, start, end;
	int id = session == NULL ? 0 : session_id(env, session);
	const jchar *chars;
	jclass result_cls, callback_cls;
	jmethodID result_init, on_finish;
	jfieldID voice_field, text_field, more_field;

	pthread_mutex_lock(&lock);
	ret = idle_session(id, &slot);
	if (ret == HCI_ERR_NONE && (text == NULL || callback == NULL || (*env)->GetStringLength(env, text) == 0)) {
		ret = HCI_ERR_PARAM_INVALID;
	} else if (ret == HCI_ERR_NONE) {
		if (!hci_stub_jconfig_get(env, config, "audioFormat", format, sizeof(format))) {
			strcpy(format, sessions[slot].audio_format[0] ? sessions[slot].audio_format : "auto");
		}
		if (!parse_format(format, &rate, &bits)) {
			ret = HCI_ERR_CONFIG_UNSUPPORT;
		} else {
			sessions[slot].busy = 1;
		}
	}
	pthread_mutex_unlock(&lock);
	if (ret != HCI_ERR_NONE) {
		return ret;
	}

	result_cls = (*env)->FindClass(env, "com/velvalia/hcicloudsdk/common/tts/TtsSynthResult");
	result_init = (*env)->GetMethodID(env, result_cls, "<init>", "()V");
	voice_field = (*env)->GetFieldID(env, result_cls, "mVoiceData", "[B");
	text_field = (*env)->GetFieldID(env, result_cls, "mCurrentSynthText", "Ljava/lang/String;");
	more_field = (*env)->GetFieldID(env, result_cls, "mHasMoreData", "Z");
	callback_cls = (*env)->GetObjectClass(env, callback);
	on_finish = (*env)->GetMethodID(env, callback_cls, "onSynthFinish", "(ILcom/velvalia/hcicloudsdk/common/tts/TtsSynthResult;)Z");

	length = (*env)->GetStringLength(env, text);
	chars = (*env)->GetStringChars(env, text, NULL);
	for (start = 0; start < length; start = end) {
		jobject result;
		jstring piece;
		jbyteArray voice;
		jboolean go_on;
		for (end = start; end < length && !is_separator(chars[end]); end++) {
		}
		for (; end < length && is_separator(chars[end]); end++) {
		}
		result = (*env)->NewObject(env, result_cls, result_init);
		piece = (*env)->NewString(env, chars + start, end - start);
		voice = piece_voice(env, chars, start, end, rate, bits);
		(*env)->SetObjectField(env, result, voice_field, voice);
		(*env)->SetObjectField(env, result, text_field, piece);
		(*env)->SetBooleanField(env, result, more_field, end < length);
		go_on = (*env)->CallBooleanMethod(env, callback, on_finish, HCI_ERR_NONE, result);
		(*env)->DeleteLocalRef(env, result);
		(*env)->DeleteLocalRef(env, piece);
		(*env)->DeleteLocalRef(env, voice);
		if (!go_on || (*env)->ExceptionCheck(env)) {
			break;
		}
	}
	(*env)->ReleaseStringChars(env, text, chars);

	pthread_mutex_lock(&lock);
	sessions[slot].busy = 0;
	pthread_mutex_unlock(&lock);
	return HCI_ERR_NONE;
}
