/*
 * Stand-in for libhci_asr and its cloud recogniser (see build.sh): the natives of
 * com.velvalia.hcicloudsdk.api.asr.HciCloudAsr. Nothing is recognised: the engine measures the
 * energy of the audio in 10 ms frames and its result text tells how much speech it heard,
 * e.g. "[speech 600 ms]", so the text follows the audio given.
 *
 * - Sessions keep their config: capKey (needed), realtime (yes/no), audioFormat (pcm16k16bit by
 *   default; pcm8k16bit, alaw/ulaw 8k/16k 8bit; a format it cannot decode is refused when audio
 *   comes), vadHead, vadTail (ms) and maxSeconds.
 * - Realtime recog: audio answers 211 while speech goes on (or has not begun) and 214 once
 *   speech has been followed by vadTail ms of silence; null audio answers 0 with the result of
 *   the speech heard since the last read, then the session takes more audio.
 * - Non-realtime recog: the whole buffer given is recognised.
 * - Voice check: flag 0 opens, 1 feeds, 2 ends; states as VoiceCheckResult names them.
 * - Confirm: a session's result can be confirmed, also once the session has stopped (the cloud
 *   keeps the task).
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "hci_stub.h"

#define HCI_ERR_OUT_OF_MEMORY 2
#define HCI_ERR_ACTIVE_SESSION_EXIST 18
#define HCI_ERR_ASR_NOT_INIT 200
#define HCI_ERR_ASR_ALREADY_INIT 201
#define HCI_ERR_ASR_CONFIRM_NO_TASK 202
#define HCI_ERR_ASR_VOICE_CHECK_FLAG 203
#define ASR_REALTIME_WAITING 211
#define ASR_REALTIME_END 214

#define MAX_SESSIONS 8
#define MAX_GRAMMARS 32
#define MAX_TASKS 16
#define FRAME_MS 10
/* A 10 ms frame whose RMS is above this (of 32767) is speech. */
#define SPEECH_RMS 1000.0

enum { FORMAT_NONE, FORMAT_PCM16, FORMAT_ALAW, FORMAT_ULAW };

enum { VAD_DETECTING, VAD_USER_STOP, VAD_BUFF_FULL, VAD_VOICE_BEGIN, VAD_VOICE_END, VAD_NO_VOICE_INPUT };

struct vad {
	double energy;      /* sum of squares of the frame being filled */
	int samples;        /* samples in it */
	int speech_frames;  /* speech frames heard */
	int silent_frames;  /* silent frames since the last speech frame (or since the start) */
	int begun;
	int ended;          /* speech followed by vadTail of silence */
};

struct session {
	int id;             /* 0: slot free */
	int realtime;
	int format, rate, sample_bytes;
	int vad_head, vad_tail, max_seconds;
	struct vad vad;
	int checking;       /* voice check opened and not ended */
	unsigned char *voice;
	size_t voice_len, voice_cap;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int asr_initialised = 0;
static int next_session_id = 1;
static struct session sessions[MAX_SESSIONS];
static int grammars[MAX_GRAMMARS];
static int next_grammar_id = 1;
/* Ids of the last sessions that gave a result, for hciAsrConfirm. */
static int tasks[MAX_TASKS];
static int next_task = 0;

/* G.711 decoding */
static int alaw_to_linear(unsigned char a)
{
	int t, seg;
	a ^= 0x55;
	t = (a & 0x0f) << 4;
	seg = (a & 0x70) >> 4;
	if (seg == 0) {
		t += 8;
	} else {
		t += 0x108;
		if (seg > 1) {
			t <<= seg - 1;
		}
	}
	return (a & 0x80) ? t : -t;
}

static int ulaw_to_linear(unsigned char u)
{
	int t;
	u = ~u;
	t = ((u & 0x0f) << 3) + 0x84;
	t <<= (u & 0x70) >> 4;
	return (u & 0x80) ? (0x84 - t) : (t - 0x84);
}

static void parse_format(struct session *s, const char *name)
{
	static const struct {
		const char *name;
		int format, rate;
	} formats[] = {
		{"pcm8k16bit", FORMAT_PCM16, 8000},
		{"pcm16k16bit", FORMAT_PCM16, 16000},
		{"alaw8k8bit", FORMAT_ALAW, 8000},
		{"alaw16k8bit", FORMAT_ALAW, 16000},
		{"ulaw8k8bit", FORMAT_ULAW, 8000},
		{"ulaw16k8bit", FORMAT_ULAW, 16000},
	};
	size_t i;
	s->format = FORMAT_NONE;
	if (name[0] == '\0') {
		name = "pcm16k16bit";
	}
	for (i = 0; i < sizeof(formats) / sizeof(formats[0]); i++) {
		if (strcmp(formats[i].name, name) == 0) {
			s->format = formats[i].format;
			s->rate = formats[i].rate;
			s->sample_bytes = s->format == FORMAT_PCM16 ? 2 : 1;
		}
	}
}

static int config_int(JNIEnv *env, jstring config, const char *key, int fallback)
{
	char value[32];
	int n;
	if (!hci_stub_jconfig_get(env, config, key, value, sizeof(value))) {
		return fallback;
	}
	n = atoi(value);
	return n > 0 ? n : fallback;
}

/* Feeds audio to the detector; stops at the end of speech when until_end is set. */
static void vad_feed(struct session *s, struct vad *v, const unsigned char *data, size_t len, int until_end)
{
	int frame = s->rate / 1000 * FRAME_MS;
	size_t i;
	for (i = 0; i + s->sample_bytes <= len; i += s->sample_bytes) {
		int x;
		if (until_end && v->ended) {
			return;
		}
		if (s->format == FORMAT_PCM16) {
			x = (short)(data[i] | (data[i + 1] << 8));
		} else if (s->format == FORMAT_ALAW) {
			x = alaw_to_linear(data[i]);
		} else {
			x = ulaw_to_linear(data[i]);
		}
		v->energy += (double)x * x;
		if (++v->samples < frame) {
			continue;
		}
		if (v->energy / v->samples > SPEECH_RMS * SPEECH_RMS) {
			v->speech_frames++;
			v->silent_frames = 0;
			v->begun = 1;
		} else {
			v->silent_frames++;
			if (v->begun && v->silent_frames * FRAME_MS >= s->vad_tail) {
				v->ended = 1;
			}
		}
		v->energy = 0;
		v->samples = 0;
	}
}

/* The session the Java Session names, or NULL; call with the lock held. */
static struct session *find_session(JNIEnv *env, jobject session)
{
	jmethodID get;
	int id, i;
	if (session == NULL || !asr_initialised) {
		return NULL;
	}
	get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, session), "getSessionId", "()I");
	id = (*env)->CallIntMethod(env, session, get);
	for (i = 0; i < MAX_SESSIONS; i++) {
		if (id > 0 && sessions[i].id == id) {
			return &sessions[i];
		}
	}
	return NULL;
}

static void end_check(struct session *s)
{
	free(s->voice);
	s->voice = NULL;
	s->voice_len = s->voice_cap = 0;
	s->checking = 0;
}

/* Sets result's item list: one item telling the speech heard, none when there was no speech. */
static int fill_result(JNIEnv *env, jobject result, int speech_ms)
{
	jclass list_class = (*env)->FindClass(env, "java/util/ArrayList");
	jobject list = (*env)->NewObject(env, list_class, (*env)->GetMethodID(env, list_class, "<init>", "()V"));
	jmethodID set = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, result), "setRecogItemList", "(Ljava/util/ArrayList;)V");
	if (speech_ms > 0) {
		char text[64];
		jclass item_class = (*env)->FindClass(env, "com/velvalia/hcicloudsdk/common/asr/AsrRecogItem");
		jobject item = (*env)->NewObject(env, item_class, (*env)->GetMethodID(env, item_class, "<init>", "()V"));
		jmethodID add = (*env)->GetMethodID(env, list_class, "add", "(Ljava/lang/Object;)Z");
		snprintf(text, sizeof(text), "[speech %d ms]", speech_ms);
		(*env)->SetObjectField(env, item, (*env)->GetFieldID(env, item_class, "mRecogResult", "Ljava/lang/String;"),
				(*env)->NewStringUTF(env, text));
		(*env)->CallBooleanMethod(env, list, add, item);
	}
	(*env)->CallVoidMethod(env, result, set, list);
	return HCI_ERR_NONE;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_asr_HciCloudAsr_hciAsrInit(JNIEnv *env, jclass cls, jstring config)
{
	int ret = HCI_ERR_NONE;
	pthread_mutex_lock(&lock);
	if (!hci_stub_sys_initialised) {
		ret = HCI_ERR_SYS_NOT_INIT;
	} else if (asr_initialised) {
		ret = HCI_ERR_ASR_ALREADY_INIT;
	} else {
		asr_initialised = 1;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_asr_HciCloudAsr_hciAsrRelease(JNIEnv *env, jclass cls)
{
	int ret = HCI_ERR_NONE, i;
	pthread_mutex_lock(&lock);
	if (!asr_initialised) {
		ret = HCI_ERR_ASR_NOT_INIT;
	} else {
		for (i = 0; i < MAX_SESSIONS; i++) {
			if (sessions[i].id != 0) {
				ret = HCI_ERR_ACTIVE_SESSION_EXIST;
			}
		}
		if (ret == HCI_ERR_NONE) {
			memset(grammars, 0, sizeof(grammars));
			memset(tasks, 0, sizeof(tasks));
			asr_initialised = 0;
		}
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_asr_HciCloudAsr_hciAsrSessionStart(JNIEnv *env, jclass cls, jstring config, jobject session)
{
	char value[32];
	struct session *s = NULL;
	int ret = HCI_ERR_NONE, i;
	if (config == NULL || session == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	if (!hci_stub_jconfig_get(env, config, "capKey", value, sizeof(value))) {
		return HCI_ERR_CONFIG_CAPKEY_MISSING;
	}
	if (strncmp(value, "asr.", 4) != 0) {
		return HCI_ERR_CAPKEY_NOT_FOUND;
	}
	pthread_mutex_lock(&lock);
	for (i = 0; i < MAX_SESSIONS && s == NULL; i++) {
		if (sessions[i].id == 0) {
			s = &sessions[i];
		}
	}
	if (!asr_initialised) {
		ret = HCI_ERR_ASR_NOT_INIT;
	} else if (s == NULL) {
		ret = HCI_ERR_TOO_MANY_SESSION;
	} else {
		memset(s, 0, sizeof(*s));
		hci_stub_jconfig_get(env, config, "realtime", value, sizeof(value));
		s->realtime = strcmp(value, "yes") == 0;
		hci_stub_jconfig_get(env, config, "audioFormat", value, sizeof(value));
		parse_format(s, value);
		s->vad_head = config_int(env, config, "vadHead", 10000);
		s->vad_tail = config_int(env, config, "vadTail", 500);
		s->max_seconds = config_int(env, config, "maxSeconds", 30);
		s->id = next_session_id++;
		(*env)->CallVoidMethod(env, session, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, session), "setSessionId", "(I)V"), s->id);
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_asr_HciCloudAsr_hciAsrSessionStop(JNIEnv *env, jclass cls, jobject session)
{
	struct session *s;
	pthread_mutex_lock(&lock);
	s = find_session(env, session);
	if (s != NULL) {
		end_check(s);
		s->id = 0;
	}
	pthread_mutex_unlock(&lock);
	return s != NULL ? HCI_ERR_NONE : HCI_ERR_SESSION_INVALID;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_asr_HciCloudAsr_hciAsrRecog(JNIEnv *env, jclass cls, jobject session,
		jbyteArray data, jstring audioFormat, jstring grammarId, jobject result)
{
	struct session *s;
	int ret = HCI_ERR_NONE, speech_ms = -1;
	pthread_mutex_lock(&lock);
	s = find_session(env, session);
	if (s == NULL) {
		ret = HCI_ERR_SESSION_INVALID;
	} else if (s->format == FORMAT_NONE) {
		ret = HCI_ERR_CONFIG_INVALID;
	} else if (data != NULL) {
		jsize len = (*env)->GetArrayLength(env, data);
		jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
		if (s->realtime) {
			vad_feed(s, &s->vad, (unsigned char *)bytes, len, 1);
			ret = s->vad.ended ? ASR_REALTIME_END : ASR_REALTIME_WAITING;
		} else if (result == NULL) {
			ret = HCI_ERR_PARAM_INVALID;
		} else {
			struct vad whole = {0};
			vad_feed(s, &whole, (unsigned char *)bytes, len, 0);
			speech_ms = whole.speech_frames * FRAME_MS;
		}
		(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	} else if (!s->realtime || result == NULL) {
		ret = HCI_ERR_PARAM_INVALID;
	} else {
		speech_ms = s->vad.speech_frames * FRAME_MS;
		memset(&s->vad, 0, sizeof(s->vad));
	}
	if (speech_ms >= 0) {
		tasks[next_task++ % MAX_TASKS] = s->id;
	}
	pthread_mutex_unlock(&lock);
	if (speech_ms >= 0) {
		ret = fill_result(env, result, speech_ms);
	}
	return ret;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_asr_HciCloudAsr_hciAsrVoiceCheck(JNIEnv *env, jclass cls, jobject session,
		jint flag, jbyteArray data, jstring checkParam, jobject voiceResult)
{
	struct session *s;
	int ret = HCI_ERR_NONE, state = VAD_DETECTING;
	jbyteArray voice = NULL;
	if (voiceResult == NULL || data == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	pthread_mutex_lock(&lock);
	s = find_session(env, session);
	if (s == NULL) {
		ret = HCI_ERR_SESSION_INVALID;
	} else if (s->format == FORMAT_NONE) {
		ret = HCI_ERR_CONFIG_INVALID;
	} else if (flag == 0) {
		end_check(s);
		memset(&s->vad, 0, sizeof(s->vad));
		s->checking = 1;
	} else if ((flag != 1 && flag != 2) || !s->checking) {
		ret = HCI_ERR_ASR_VOICE_CHECK_FLAG;
	} else {
		jsize len = (*env)->GetArrayLength(env, data);
		int begun = s->vad.begun;
		if (s->voice_len + len > s->voice_cap) {
			s->voice_cap = (s->voice_len + len) * 2;
			s->voice = realloc(s->voice, s->voice_cap);
		}
		(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)s->voice + s->voice_len);
		vad_feed(s, &s->vad, s->voice + s->voice_len, len, 1);
		s->voice_len += len;
		if (s->vad.ended) {
			state = VAD_VOICE_END;
		} else if (s->voice_len >= (size_t)s->max_seconds * s->rate * s->sample_bytes) {
			state = VAD_BUFF_FULL;
		} else if (flag == 2) {
			state = s->vad.begun ? VAD_USER_STOP : VAD_NO_VOICE_INPUT;
		} else if (!s->vad.begun && s->vad.silent_frames * FRAME_MS >= s->vad_head) {
			state = VAD_NO_VOICE_INPUT;
		} else if (!begun && s->vad.begun) {
			state = VAD_VOICE_BEGIN;
		}
		if (state == VAD_VOICE_END || state == VAD_BUFF_FULL || state == VAD_USER_STOP) {
			voice = (*env)->NewByteArray(env, s->voice_len);
			(*env)->SetByteArrayRegion(env, voice, 0, s->voice_len, (jbyte *)s->voice);
		}
		if (state != VAD_DETECTING && state != VAD_VOICE_BEGIN) {
			end_check(s);
		}
	}
	pthread_mutex_unlock(&lock);
	if (ret == HCI_ERR_NONE) {
		jclass c = (*env)->GetObjectClass(env, voiceResult);
		(*env)->CallVoidMethod(env, voiceResult, (*env)->GetMethodID(env, c, "setVoiceCheckState", "(I)V"), state);
		(*env)->CallVoidMethod(env, voiceResult, (*env)->GetMethodID(env, c, "setVoiceData", "([B)V"), voice);
	}
	return ret;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_asr_HciCloudAsr_hciAsrConfirm(JNIEnv *env, jclass cls, jobject session, jstring words)
{
	int ret, id, i;
	if (session == NULL || words == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	id = (*env)->CallIntMethod(env, session, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, session), "getSessionId", "()I"));
	pthread_mutex_lock(&lock);
	ret = asr_initialised ? HCI_ERR_ASR_CONFIRM_NO_TASK : HCI_ERR_ASR_NOT_INIT;
	for (i = 0; i < MAX_TASKS && asr_initialised; i++) {
		if (id > 0 && tasks[i] == id) {
			ret = HCI_ERR_NONE;
		}
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_asr_HciCloudAsr_hciAsrUploadUserHistory(JNIEnv *env, jclass cls)
{
	return asr_initialised ? HCI_ERR_NONE : HCI_ERR_ASR_NOT_INIT;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_asr_HciCloudAsr_hciAsrLoadGrammar(JNIEnv *env, jclass cls, jstring grammarType,
		jstring grammarData, jobject grammarId)
{
	char type[32];
	int ret = HCI_ERR_NONE, i, id = 0;
	if (grammarData == NULL || (*env)->GetStringLength(env, grammarData) == 0 || grammarId == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	/* The type comes bare ("wordlist") or as a config ("grammarType=wordlist,..."). */
	type[0] = '\0';
	if (grammarType != NULL && !hci_stub_jconfig_get(env, grammarType, "grammarType", type, sizeof(type))) {
		const char *chars = (*env)->GetStringUTFChars(env, grammarType, NULL);
		if (strchr(chars, '=') == NULL) {
			snprintf(type, sizeof(type), "%s", chars);
		}
		(*env)->ReleaseStringUTFChars(env, grammarType, chars);
	}
	if (type[0] != '\0' && strcmp(type, "id") != 0 && strcmp(type, "wordlist") != 0 && strcmp(type, "jtg") != 0
			&& strcmp(type, "jsgf") != 0) {
		return HCI_ERR_CONFIG_INVALID;
	}
	pthread_mutex_lock(&lock);
	if (!asr_initialised) {
		ret = HCI_ERR_ASR_NOT_INIT;
	} else {
		ret = HCI_ERR_OUT_OF_MEMORY;
		for (i = 0; i < MAX_GRAMMARS; i++) {
			if (grammars[i] == 0) {
				id = grammars[i] = next_grammar_id++;
				ret = HCI_ERR_NONE;
				break;
			}
		}
	}
	pthread_mutex_unlock(&lock);
	if (ret == HCI_ERR_NONE) {
		(*env)->CallVoidMethod(env, grammarId, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, grammarId), "setGrammarId", "(I)V"), id);
	}
	return ret;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_asr_HciCloudAsr_hciAsrUnloadGrammar(JNIEnv *env, jclass cls, jobject grammarId)
{
	int ret = HCI_ERR_PARAM_INVALID, i, id;
	if (grammarId == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	id = (*env)->CallIntMethod(env, grammarId, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, grammarId), "getGrammarId", "()I"));
	pthread_mutex_lock(&lock);
	if (!asr_initialised) {
		ret = HCI_ERR_ASR_NOT_INIT;
	}
	for (i = 0; i < MAX_GRAMMARS && asr_initialised; i++) {
		if (id > 0 && grammars[i] == id) {
			grammars[i] = 0;
			ret = HCI_ERR_NONE;
		}
	}
	pthread_mutex_unlock(&lock);
	return ret;
}
