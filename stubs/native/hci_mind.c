/*
 * Stand-in for libhci_mind and its cloud service (see build.sh): the natives of
 * api/mind/HciCloudMind. Recognition splits the text into clauses (at , ; . ? ! "and" "then") and
 * reads each with keyword rules over its words: a keyword gives the area and intent (and may name
 * the words after it, e.g. "call Alice" gives name=Alice), and the words around give parameters
 * (date: today, tomorrow, a weekday; after in/at/to/on: location or, with digits, time; after
 * from: origin; other digits: number). Confirming an item of the last result makes its area and
 * intent the context: a later clause with parameters but no keyword (e.g. "and in London")
 * falls in it.
 */
#include <ctype.h>
#include <stdio.h>
#include <string.h>
#include "hci_stub.h"

/* HciErrorCode holds no Mind codes; these follow the engines' x00/x01 pattern. */
#define HCI_ERR_MIND_NOT_INIT 600
#define HCI_ERR_MIND_ALREADY_INIT 601
#define MIND_MAX_SESSIONS 8
#define MIND_MAX_ITEMS 16
#define MIND_MAX_WORDS 64
#define MIND_WORD 64
#define MIND_PKG "com/velvalia/hcicloudsdk/common/mind/"

static const struct {
	const char *keyword, *area, *intent, *object;
} rules[] = {
	{"weather", "weather", "query", NULL},
	{"rain", "weather", "query", NULL},
	{"temperature", "weather", "query", NULL},
	{"call", "telephone", "call", "name"},
	{"dial", "telephone", "call", "name"},
	{"play", "music", "play", "song"},
	{"remind", "alarm", "set", "task"},
	{"wake", "alarm", "set", NULL},
	{"alarm", "alarm", "set", NULL},
	{"translate", "translation", "translate", "text"},
	{"navigate", "map", "navigate", NULL},
	{"directions", "map", "navigate", NULL},
};

static const char *dates[] = {"today", "tomorrow", "tonight", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
static const char *stops[] = {"in", "at", "to", "on", "from", "by", "for", "please"};
static const char *fillers[] = {"me", "to", "the", "a"};

typedef struct {
	char area[32], intent[32];
} mind_item;

typedef struct {
	int id; /* 0: free */
	int nlast;
	mind_item last[MIND_MAX_ITEMS]; /* the last recognition's items, to confirm */
	mind_item context; /* the confirmed item; area "" when none */
} mind_session;

static int mind_initialised = 0;
static int mind_next_id = 1;
static mind_session sessions[MIND_MAX_SESSIONS];

static mind_session *find_session(JNIEnv *env, jobject session, int *err)
{
	int i, id;
	*err = !hci_stub_sys_initialised ? HCI_ERR_SYS_NOT_INIT : !mind_initialised ? HCI_ERR_MIND_NOT_INIT : HCI_ERR_SESSION_INVALID;
	if (*err != HCI_ERR_SESSION_INVALID || session == NULL) {
		return NULL;
	}
	id = (*env)->CallIntMethod(env, session, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, session), "getSessionId", "()I"));
	for (i = 0; i < MIND_MAX_SESSIONS; i++) {
		if (id > 0 && sessions[i].id == id) {
			*err = HCI_ERR_NONE;
			return &sessions[i];
		}
	}
	return NULL;
}

static int in_list(const char *word, const char **list, size_t n)
{
	size_t i;
	for (i = 0; i < n; i++) {
		if (strcasecmp(word, list[i]) == 0) {
			return 1;
		}
	}
	return 0;
}

static int has_digit(const char *word)
{
	for (; *word; word++) {
		if (isdigit((unsigned char)*word)) {
			return 1;
		}
	}
	return 0;
}

static void put(JNIEnv *env, jobject map, const char *key, const char *value)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, map), "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	(*env)->CallObjectMethod(env, map, m, (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, value));
}

static jobject new_object(JNIEnv *env, const char *name)
{
	jclass cls = (*env)->FindClass(env, name);
	return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

static void set_string(JNIEnv *env, jobject obj, const char *name, const char *value)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, obj, m, (*env)->NewStringUTF(env, value));
}

/* Reads one clause's words; adds an item to list and to s->last when it has a meaning. */
static void read_clause(JNIEnv *env, mind_session *s, char words[][MIND_WORD], int n, jobject list)
{
	int i, j, params = 0;
	const char *area = NULL, *intent = NULL;
	char value[256];
	jobject map = new_object(env, "java/util/HashMap");
	for (i = 0; i < n; i++) {
		const char *w = words[i];
		int rule = -1;
		for (j = 0; area == NULL && j < (int)(sizeof(rules) / sizeof(rules[0])); j++) {
			if (strcasecmp(w, rules[j].keyword) == 0) {
				area = rules[j].area;
				intent = rules[j].intent;
				rule = j;
				break;
			}
		}
		if (rule >= 0) {
			/* the words after the keyword (and its fillers) up to a stop or date word */
			value[0] = '\0';
			while (rules[rule].object != NULL && i + 1 < n && in_list(words[i + 1], fillers, sizeof(fillers) / sizeof(fillers[0]))) {
				i++;
			}
			for (; rules[rule].object != NULL && i + 1 < n && !in_list(words[i + 1], stops, sizeof(stops) / sizeof(stops[0]))
					&& !in_list(words[i + 1], dates, sizeof(dates) / sizeof(dates[0])); i++) {
				if (strlen(value) + strlen(words[i + 1]) + 2 < sizeof(value)) {
					strcat(strcat(value, value[0] ? " " : ""), words[i + 1]);
				}
			}
			if (value[0]) {
				put(env, map, rules[rule].object, value);
				params++;
			}
		} else if (in_list(w, dates, sizeof(dates) / sizeof(dates[0]))) {
			put(env, map, "date", w);
			params++;
		} else if (in_list(w, stops, 5) && i + 1 < n && !in_list(words[i + 1], dates, sizeof(dates) / sizeof(dates[0]))) {
			/* in/at/to/on/from and what follows: digits, or a name of one or more capitalised words */
			if (has_digit(words[i + 1])) {
				put(env, map, "time", words[++i]);
			} else {
				snprintf(value, sizeof(value), "%s", words[++i]);
				while (i + 1 < n && isupper((unsigned char)words[i + 1][0]) && strlen(value) + strlen(words[i + 1]) + 2 < sizeof(value)) {
					strcat(strcat(value, " "), words[++i]);
				}
				put(env, map, strcasecmp(w, "from") == 0 ? "origin" : "location", value);
			}
			params++;
		} else if (has_digit(w)) {
			put(env, map, "number", w);
			params++;
		}
	}
	if (area == NULL && params > 0 && s->context.area[0]) {
		area = s->context.area;
		intent = s->context.intent;
	}
	if (area != NULL && s->nlast < MIND_MAX_ITEMS) {
		jobject item = new_object(env, MIND_PKG "MindRecogResultItem");
		jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z");
		set_string(env, item, "setArea", area);
		set_string(env, item, "setIntent", intent);
		(*env)->CallVoidMethod(env, item, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, item), "setRecogResultIntentParamMap", "(Ljava/util/HashMap;)V"), map);
		(*env)->CallBooleanMethod(env, list, add, item);
		snprintf(s->last[s->nlast].area, sizeof(s->last[0].area), "%s", area);
		snprintf(s->last[s->nlast].intent, sizeof(s->last[0].intent), "%s", intent);
		s->nlast++;
	}
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_mind_HciCloudMind_hciMindInit(JNIEnv *env, jclass cls, jstring config)
{
	if (!hci_stub_sys_initialised) {
		return HCI_ERR_SYS_NOT_INIT;
	}
	if (mind_initialised) {
		return HCI_ERR_MIND_ALREADY_INIT;
	}
	mind_initialised = 1;
	return HCI_ERR_NONE;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_mind_HciCloudMind_hciMindRelease(JNIEnv *env, jclass cls)
{
	if (!hci_stub_sys_initialised) {
		return HCI_ERR_SYS_NOT_INIT;
	}
	if (!mind_initialised) {
		return HCI_ERR_MIND_NOT_INIT;
	}
	memset(sessions, 0, sizeof(sessions));
	mind_initialised = 0;
	return HCI_ERR_NONE;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_mind_HciCloudMind_hciMindSessionStart(JNIEnv *env, jclass cls, jstring config, jobject session)
{
	int i, err;
	find_session(env, NULL, &err);
	if (err != HCI_ERR_SESSION_INVALID) {
		return err;
	}
	if (session == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	for (i = 0; i < MIND_MAX_SESSIONS && sessions[i].id != 0; i++) {
	}
	if (i == MIND_MAX_SESSIONS) {
		return HCI_ERR_TOO_MANY_SESSION;
	}
	memset(&sessions[i], 0, sizeof(sessions[i]));
	sessions[i].id = mind_next_id++;
	(*env)->CallVoidMethod(env, session, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, session), "setSessionId", "(I)V"), sessions[i].id);
	return HCI_ERR_NONE;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_mind_HciCloudMind_hciMindSessionStop(JNIEnv *env, jclass cls, jobject session)
{
	int err;
	mind_session *s = find_session(env, session, &err);
	if (s != NULL) {
		s->id = 0;
	}
	return err;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_mind_HciCloudMind_hciMindRecog(JNIEnv *env, jclass cls, jobject session, jstring param, jstring input, jobject result)
{
	int err, n = 0;
	size_t len = 0;
	char words[MIND_MAX_WORDS][MIND_WORD];
	const char *chars, *p;
	jobject list;
	mind_session *s = find_session(env, session, &err);
	if (s == NULL) {
		return err;
	}
	if (input == NULL || result == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	list = new_object(env, "java/util/ArrayList");
	s->nlast = 0;
	chars = (*env)->GetStringUTFChars(env, input, NULL);
	for (p = chars;; p++) {
		int word = isalnum((unsigned char)*p) || *p == '\'' || *p == ':' || (*p & 0x80);
		if (word && len + 1 < MIND_WORD && n < MIND_MAX_WORDS) {
			words[n][len++] = *p;
		} else if (!word && len > 0) {
			words[n][len] = '\0';
			len = 0;
			if (strcasecmp(words[n], "and") == 0 || strcasecmp(words[n], "then") == 0) {
				read_clause(env, s, words, n, list);
				n = 0;
			} else {
				n++;
			}
		}
		if (*p == '\0' || strchr(",;.?!", *p) != NULL) {
			read_clause(env, s, words, n, list);
			n = 0;
			if (*p == '\0') {
				break;
			}
		}
	}
	(*env)->ReleaseStringUTFChars(env, input, chars);
	(*env)->CallVoidMethod(env, result, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, result), "setRecogResultList", "(Ljava/util/ArrayList;)V"), list);
	return HCI_ERR_NONE;
}

/* The item must be one of the last recognition's; it becomes the session's context. */
JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_mind_HciCloudMind_hciMindConfirmItem(JNIEnv *env, jclass cls, jobject session, jobject item)
{
	int err, i;
	char area[32] = "", intent[32] = "";
	jstring value;
	const char *chars;
	mind_session *s = find_session(env, session, &err);
	if (s == NULL) {
		return err;
	}
	if (item == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	for (i = 0; i < 2; i++) {
		value = (*env)->CallObjectMethod(env, item, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, item), i ? "getIntent" : "getArea", "()Ljava/lang/String;"));
		if (value == NULL) {
			return HCI_ERR_PARAM_INVALID;
		}
		chars = (*env)->GetStringUTFChars(env, value, NULL);
		snprintf(i ? intent : area, sizeof(area), "%s", chars);
		(*env)->ReleaseStringUTFChars(env, value, chars);
	}
	for (i = 0; i < s->nlast; i++) {
		if (strcmp(s->last[i].area, area) == 0 && strcmp(s->last[i].intent, intent) == 0) {
			s->context = s->last[i];
			return HCI_ERR_NONE;
		}
	}
	return HCI_ERR_PARAM_INVALID;
}
