/*
 * Stand-in for libhci_ocr (see build.sh): the natives of api/ocr/HciCloudOcr. Images are 8-bit
 * grey binary PGM files ("P5") or Android Bitmaps; a pixel darker than 128 is ink. Deskew, layout
 * and recognition are computed from the ink: the skew from the sharpest projection of its rows,
 * regions from bands of inked rows, and the recognised text describes each region (its lines and
 * ink), since no character recogniser is rebuilt. A template is a text file with one field a
 * line, "name left top right bottom"; recognising with one reads its fields as the regions.
 */
#include <ctype.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "hci_stub.h"

#define HCI_ERR_CONFIG_UNSUPPORT 7
#define HCI_ERR_OCR_NOT_INIT 400
#define HCI_ERR_OCR_ALREADY_INIT 401
#define OCR_MAX_SESSIONS 8
#define OCR_MAX_TEMPLATES 8
#define OCR_MAX_FIELDS 16
#define OCR_MAX_BANDS 64
#define OCR_REGION_GAP 8 /* blank rows that part two regions */
#define OCR_INK 128
#define OCR_MAX_SKEW 15
#define OCR_PKG "com/velvalia/hcicloudsdk/common/ocr/"

/* HciCloudOcr's region and node types */
#define RGN_HORZTEXT 0
#define RGN_VERTTEXT 1
#define NODE_REGION 1
#define NODE_LINE 3

typedef struct {
	int id; /* 0: free */
	int template_id;
	int w, h;
	unsigned char *pix; /* NULL until an image is set */
} ocr_session;

typedef struct {
	char name[32];
	int rect[4];
} ocr_field;

typedef struct {
	int id; /* 0: free */
	int nfields;
	ocr_field fields[OCR_MAX_FIELDS];
} ocr_template;

static int ocr_initialised = 0;
static int ocr_next_id = 1;
static ocr_session sessions[OCR_MAX_SESSIONS];
static ocr_template templates[OCR_MAX_TEMPLATES];

static int ocr_state(void)
{
	if (!hci_stub_sys_initialised) {
		return HCI_ERR_SYS_NOT_INIT;
	}
	return ocr_initialised ? HCI_ERR_NONE : HCI_ERR_OCR_NOT_INIT;
}

/* The started session a Session object names, else NULL (and *err says why). */
static ocr_session *find_session(JNIEnv *env, jobject session, int *err)
{
	int i, id;
	*err = ocr_state();
	if (*err != HCI_ERR_NONE) {
		return NULL;
	}
	*err = HCI_ERR_SESSION_INVALID;
	if (session == NULL) {
		return NULL;
	}
	id = (*env)->CallIntMethod(env, session, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, session), "getSessionId", "()I"));
	for (i = 0; i < OCR_MAX_SESSIONS; i++) {
		if (id > 0 && sessions[i].id == id) {
			*err = HCI_ERR_NONE;
			return &sessions[i];
		}
	}
	return NULL;
}

static ocr_template *find_template(int id)
{
	int i;
	for (i = 0; i < OCR_MAX_TEMPLATES; i++) {
		if (id > 0 && templates[i].id == id) {
			return &templates[i];
		}
	}
	return NULL;
}

static void set_image(ocr_session *s, int w, int h, unsigned char *pix)
{
	free(s->pix);
	s->w = w;
	s->h = h;
	s->pix = pix;
}

/* Decodes a binary PGM into *pix (malloc'd, 0..255); returns 0 when it is not one. */
static int pgm_decode(const unsigned char *d, size_t n, int *w, int *h, unsigned char **pix)
{
	size_t p = 2, i;
	long v[3];
	int k;
	if (n < 2 || d[0] != 'P' || d[1] != '5') {
		return 0;
	}
	for (k = 0; k < 3; k++) {
		while (p < n && (isspace(d[p]) || d[p] == '#')) {
			if (d[p] == '#') {
				while (p < n && d[p] != '\n') {
					p++;
				}
			} else {
				p++;
			}
		}
		if (p >= n || !isdigit(d[p])) {
			return 0;
		}
		for (v[k] = 0; p < n && isdigit(d[p]) && v[k] < 100000; p++) {
			v[k] = v[k] * 10 + d[p] - '0';
		}
	}
	if (p >= n || v[0] <= 0 || v[1] <= 0 || v[2] <= 0 || v[2] > 255 || n - p - 1 < (size_t)(v[0] * v[1])) {
		return 0;
	}
	p++;
	*w = (int)v[0];
	*h = (int)v[1];
	*pix = malloc((size_t)(v[0] * v[1]));
	for (i = 0; i < (size_t)(v[0] * v[1]); i++) {
		(*pix)[i] = (unsigned char)(d[p + i] * 255 / v[2]);
	}
	return 1;
}

static jbyteArray pgm_encode(JNIEnv *env, int w, int h, const unsigned char *pix)
{
	char head[32];
	int n = snprintf(head, sizeof(head), "P5\n%d %d\n255\n", w, h);
	jbyteArray out = (*env)->NewByteArray(env, n + w * h);
	(*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)head);
	(*env)->SetByteArrayRegion(env, out, n, w * h, (const jbyte *)pix);
	return out;
}

static int set_image_bytes(ocr_session *s, const unsigned char *d, size_t n)
{
	int w, h;
	unsigned char *pix;
	if (!pgm_decode(d, n, &w, &h, &pix)) {
		return HCI_ERR_PARAM_INVALID;
	}
	set_image(s, w, h, pix);
	return HCI_ERR_NONE;
}

static int ink(const ocr_session *s, int x, int y)
{
	return s->pix[y * s->w + x] < OCR_INK;
}

/* Clips r (left, top, right, bottom; right and bottom excluded) to the image. */
static void clip(const ocr_session *s, int *r)
{
	r[0] = r[0] < 0 ? 0 : r[0];
	r[1] = r[1] < 0 ? 0 : r[1];
	r[2] = r[2] > s->w ? s->w : r[2];
	r[3] = r[3] > s->h ? s->h : r[3];
}

/*
 * Finds the inked bands of r along rows (vert 0) or columns (vert 1): runs of inked lines that
 * blank runs shorter than gap do not part. Each band's rect is tightened to its ink. Returns the
 * number of bands; *inked gets the ink pixels in r.
 */
static int find_bands(const ocr_session *s, const int *r, int vert, int gap, int bands[][4], int *inked)
{
	int n = 0, blank = gap, a, b;
	int a0 = vert ? r[0] : r[1], a1 = vert ? r[2] : r[3];
	int b0 = vert ? r[1] : r[0], b1 = vert ? r[3] : r[2];
	*inked = 0;
	for (a = a0; a < a1; a++) {
		int count = 0, lo = b1, hi = b0;
		for (b = b0; b < b1; b++) {
			if (vert ? ink(s, a, b) : ink(s, b, a)) {
				count++;
				lo = b < lo ? b : lo;
				hi = b + 1;
			}
		}
		*inked += count;
		if (count == 0) {
			blank++;
			continue;
		}
		if (blank >= gap && n < OCR_MAX_BANDS) {
			n++;
			bands[n - 1][vert ? 0 : 1] = a;
			bands[n - 1][vert ? 1 : 0] = lo;
			bands[n - 1][vert ? 3 : 2] = hi;
		}
		if (n > 0) {
			int *band = bands[n - 1];
			band[vert ? 2 : 3] = a + 1;
			band[vert ? 1 : 0] = lo < band[vert ? 1 : 0] ? lo : band[vert ? 1 : 0];
			band[vert ? 3 : 2] = hi > band[vert ? 3 : 2] ? hi : band[vert ? 3 : 2];
		}
		blank = 0;
	}
	return n;
}

static jobject new_object(JNIEnv *env, const char *name)
{
	jclass cls = (*env)->FindClass(env, name);
	return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

static void call_set(JNIEnv *env, jobject obj, const char *name, const char *sig, jvalue value)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
	(*env)->CallVoidMethodA(env, obj, m, &value);
}

static void set_int(JNIEnv *env, jobject obj, const char *name, int v)
{
	jvalue value;
	value.i = v;
	call_set(env, obj, name, "(I)V", value);
}

static void set_obj(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject v)
{
	jvalue value;
	value.l = v;
	call_set(env, obj, name, sig, value);
}

static jobject new_rect(JNIEnv *env, const int *r)
{
	jobject rect = new_object(env, OCR_PKG "OcrRecogRect");
	set_int(env, rect, "setLeft", r[0]);
	set_int(env, rect, "setTop", r[1]);
	set_int(env, rect, "setRight", r[2]);
	set_int(env, rect, "setBottom", r[3]);
	return rect;
}

static int get_int(JNIEnv *env, jobject obj, const char *name)
{
	return (*env)->CallIntMethod(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "()I"));
}

static jobject get_obj(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	return (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig));
}

static void list_add(JNIEnv *env, jobject list, jobject item)
{
	jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z");
	(*env)->CallBooleanMethod(env, list, add, item);
	(*env)->DeleteLocalRef(env, item);
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_ocr_HciCloudOcr_hciOcrInit(JNIEnv *env, jclass cls, jstring config)
{
	if (!hci_stub_sys_initialised) {
		return HCI_ERR_SYS_NOT_INIT;
	}
	if (ocr_initialised) {
		return HCI_ERR_OCR_ALREADY_INIT;
	}
	ocr_initialised = 1;
	return HCI_ERR_NONE;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_ocr_HciCloudOcr_hciOcrRelease(JNIEnv *env, jclass cls)
{
	int i, err = ocr_state();
	if (err != HCI_ERR_NONE) {
		return err;
	}
	for (i = 0; i < OCR_MAX_SESSIONS; i++) {
		set_image(&sessions[i], 0, 0, NULL);
		sessions[i].id = 0;
	}
	memset(templates, 0, sizeof(templates));
	ocr_initialised = 0;
	return HCI_ERR_NONE;
}

/* Session config: capKey (required) and templateId (a loaded template to recognise with). */
JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_ocr_HciCloudOcr_hciOcrSessionStart(JNIEnv *env, jclass cls, jstring config, jobject session)
{
	char value[32];
	int i, err = ocr_state();
	if (err != HCI_ERR_NONE) {
		return err;
	}
	if (config == NULL || session == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	if (!hci_stub_jconfig_get(env, config, "capKey", value, sizeof(value))) {
		return HCI_ERR_CONFIG_CAPKEY_MISSING;
	}
	for (i = 0; i < OCR_MAX_SESSIONS && sessions[i].id != 0; i++) {
	}
	if (i == OCR_MAX_SESSIONS) {
		return HCI_ERR_TOO_MANY_SESSION;
	}
	hci_stub_jconfig_get(env, config, "templateId", value, sizeof(value));
	sessions[i].template_id = atoi(value);
	sessions[i].id = ocr_next_id++;
	set_int(env, session, "setSessionId", sessions[i].id);
	return HCI_ERR_NONE;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_ocr_HciCloudOcr_hciOcrSessionStop(JNIEnv *env, jclass cls, jobject session)
{
	int err;
	ocr_session *s = find_session(env, session, &err);
	if (s == NULL) {
		return err;
	}
	set_image(s, 0, 0, NULL);
	s->id = 0;
	return HCI_ERR_NONE;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_ocr_HciCloudOcr_hciOcrSetImageFile(JNIEnv *env, jclass cls, jobject session, jstring file)
{
	int err;
	const char *path;
	unsigned char *data = NULL;
	size_t n = 0, got;
	FILE *f;
	ocr_session *s = find_session(env, session, &err);
	if (s == NULL) {
		return err;
	}
	if (file == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	path = (*env)->GetStringUTFChars(env, file, NULL);
	f = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, file, path);
	if (f == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	do {
		data = realloc(data, n + 65536);
		got = fread(data + n, 1, 65536, f);
		n += got;
	} while (got > 0);
	fclose(f);
	err = set_image_bytes(s, data, n);
	free(data);
	return err;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_ocr_HciCloudOcr_hciOcrSetImageBuffer(JNIEnv *env, jclass cls, jobject session, jbyteArray buffer)
{
	int err;
	jbyte *data;
	ocr_session *s = find_session(env, session, &err);
	if (s == NULL) {
		return err;
	}
	if (buffer == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	data = (*env)->GetByteArrayElements(env, buffer, NULL);
	err = set_image_bytes(s, (const unsigned char *)data, (size_t)(*env)->GetArrayLength(env, buffer));
	(*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
	return err;
}

/* The Bitmap's pixels, laid over white and turned to grey. */
JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_ocr_HciCloudOcr_hciOcrSetImageByAndroidBitmap(JNIEnv *env, jclass cls, jobject session, jobject bitmap)
{
	int err, w, h, i;
	jintArray argb;
	jint *px;
	unsigned char *pix;
	ocr_session *s = find_session(env, session, &err);
	if (s == NULL) {
		return err;
	}
	if (bitmap == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	w = get_int(env, bitmap, "getWidth");
	h = get_int(env, bitmap, "getHeight");
	if (w <= 0 || h <= 0) {
		return HCI_ERR_PARAM_INVALID;
	}
	argb = (*env)->NewIntArray(env, w * h);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "getPixels", "([IIIIIII)V"), argb, 0, w, 0, 0, w, h);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return HCI_ERR_PARAM_INVALID;
	}
	px = (*env)->GetIntArrayElements(env, argb, NULL);
	pix = malloc((size_t)w * h);
	for (i = 0; i < w * h; i++) {
		unsigned int c = (unsigned int)px[i], a = c >> 24;
		unsigned int grey = (((c >> 16) & 255) * 299 + ((c >> 8) & 255) * 587 + (c & 255) * 114) / 1000;
		pix[i] = (unsigned char)((grey * a + 255 * (255 - a)) / 255);
	}
	(*env)->ReleaseIntArrayElements(env, argb, px, JNI_ABORT);
	set_image(s, w, h, pix);
	return HCI_ERR_NONE;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_ocr_HciCloudOcr_hciOcrGetImage(JNIEnv *env, jclass cls, jobject session, jobject image)
{
	int err;
	ocr_session *s = find_session(env, session, &err);
	if (s == NULL) {
		return err;
	}
	if (image == NULL || s->pix == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	set_obj(env, image, "setImageData", "([B)V", pgm_encode(env, s->w, s->h, s->pix));
	return HCI_ERR_NONE;
}

/* An ARGB_8888 Bitmap of the session's image; off Android there is no Bitmap class. */
JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_ocr_HciCloudOcr_hciOcrGetAndroidBitmap(JNIEnv *env, jclass cls, jobject session, jobject ret)
{
	int err, i;
	jclass bitmapCls, configCls;
	jintArray argb;
	jint *px;
	jobject config, bitmap;
	ocr_session *s = find_session(env, session, &err);
	if (s == NULL) {
		return err;
	}
	if (ret == NULL || s->pix == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	bitmapCls = (*env)->FindClass(env, "android/graphics/Bitmap");
	configCls = bitmapCls ? (*env)->FindClass(env, "android/graphics/Bitmap$Config") : NULL;
	if (configCls == NULL) {
		(*env)->ExceptionClear(env);
		return HCI_ERR_CONFIG_UNSUPPORT;
	}
	config = (*env)->GetStaticObjectField(env, configCls, (*env)->GetStaticFieldID(env, configCls, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
	argb = (*env)->NewIntArray(env, s->w * s->h);
	px = (*env)->GetIntArrayElements(env, argb, NULL);
	for (i = 0; i < s->w * s->h; i++) {
		px[i] = (jint)(0xff000000u | (unsigned int)s->pix[i] * 0x010101u);
	}
	(*env)->ReleaseIntArrayElements(env, argb, px, 0);
	bitmap = (*env)->CallStaticObjectMethod(env, bitmapCls, (*env)->GetStaticMethodID(env, bitmapCls, "createBitmap", "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), argb, s->w, s->h, config);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return HCI_ERR_PARAM_INVALID;
	}
	set_obj(env, ret, "setBitmap", "(Landroid/graphics/Bitmap;)V", bitmap);
	return HCI_ERR_NONE;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_ocr_HciCloudOcr_hciOcrSaveImageFile(JNIEnv *env, jclass cls, jstring file, jobject image)
{
	int err = ocr_state(), w, h, ok;
	jbyteArray data;
	jbyte *bytes;
	unsigned char *pix = NULL;
	const char *path;
	FILE *f;
	jsize n;
	if (err != HCI_ERR_NONE) {
		return err;
	}
	data = image ? get_obj(env, image, "getImageData", "()[B") : NULL;
	if (file == NULL || data == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	n = (*env)->GetArrayLength(env, data);
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	ok = pgm_decode((const unsigned char *)bytes, (size_t)n, &w, &h, &pix);
	free(pix);
	path = (*env)->GetStringUTFChars(env, file, NULL);
	f = ok ? fopen(path, "wb") : NULL;
	(*env)->ReleaseStringUTFChars(env, file, path);
	if (f != NULL) {
		ok = fwrite(bytes, 1, (size_t)n, f) == (size_t)n;
		ok = fclose(f) == 0 && ok;
	}
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return f != NULL && ok ? HCI_ERR_NONE : HCI_ERR_PARAM_INVALID;
}

/*
 * The skew, in whole degrees up to OCR_MAX_SKEW (positive when the right side lies lower), is the
 * angle whose projection of the ink across it gives the sharpest row profile (the largest sum of
 * squared row counts), the smaller angle on a tie. The session's image is turned back by it.
 */
JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_ocr_HciCloudOcr_hciOcrDeskew(JNIEnv *env, jclass cls, jobject session, jstring param, jobject result)
{
	int err, x, y, k, angle = 0, rows;
	double best = -1;
	int *profile;
	ocr_session *s = find_session(env, session, &err);
	if (s == NULL) {
		return err;
	}
	if (result == NULL || s->pix == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	rows = 2 * (s->w + s->h) + 1;
	profile = malloc(sizeof(int) * rows);
	for (k = 0; k <= 2 * OCR_MAX_SKEW; k++) {
		int candidate = k % 2 ? (k + 1) / 2 : -k / 2;
		double a = candidate * M_PI / 180, score = 0;
		memset(profile, 0, sizeof(int) * rows);
		for (y = 0; y < s->h; y++) {
			for (x = 0; x < s->w; x++) {
				if (ink(s, x, y)) {
					profile[s->w + s->h + (int)lround(y * cos(a) - x * sin(a))]++;
				}
			}
		}
		for (y = 0; y < rows; y++) {
			score += (double)profile[y] * profile[y];
		}
		if (score > best) {
			best = score;
			angle = candidate;
		}
	}
	free(profile);
	if (angle != 0) {
		double a = angle * M_PI / 180, cx = s->w / 2.0, cy = s->h / 2.0;
		unsigned char *pix = malloc((size_t)s->w * s->h);
		for (y = 0; y < s->h; y++) {
			for (x = 0; x < s->w; x++) {
				int sx = (int)lround(cx + (x - cx) * cos(a) - (y - cy) * sin(a));
				int sy = (int)lround(cy + (x - cx) * sin(a) + (y - cy) * cos(a));
				pix[y * s->w + x] = sx >= 0 && sy >= 0 && sx < s->w && sy < s->h ? s->pix[sy * s->w + sx] : 255;
			}
		}
		set_image(s, s->w, s->h, pix);
	}
	set_int(env, result, "setDeskewAngle", angle);
	set_obj(env, result, "setImageData", "([B)V", pgm_encode(env, s->w, s->h, s->pix));
	return HCI_ERR_NONE;
}

/* The ink's thickness (counted up to cap + 1) across the line at along-position p, across-position b. */
static int thickness(const ocr_session *s, int vert, int b, int p, int cap)
{
	int lo = b, hi = b, across = vert ? s->w : s->h;
	while (lo > 0 && hi - lo < cap && (vert ? ink(s, lo - 1, p) : ink(s, p, lo - 1))) {
		lo--;
	}
	while (hi < across - 1 && hi - lo < cap && (vert ? ink(s, hi + 1, p) : ink(s, p, hi + 1))) {
		hi++;
	}
	return hi - lo + 1;
}

/*
 * Removes lines: ink runs at least half the image long that are somewhere at most 4 pixels thick
 * (1 with "singleLineOnly" : 1 in the JSON config), across and down.
 */
JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_ocr_HciCloudOcr_hciOcrDenoise(JNIEnv *env, jclass cls, jobject session, jstring config)
{
	int err, vert, a, b, k, p, thin = 4;
	const char *chars, *key;
	unsigned char *mask;
	ocr_session *s = find_session(env, session, &err);
	if (s == NULL) {
		return err;
	}
	if (s->pix == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	if (config != NULL) {
		chars = (*env)->GetStringUTFChars(env, config, NULL);
		key = strstr(chars, "singleLineOnly");
		key = key ? strchr(key, ':') : NULL;
		thin = key && atoi(key + 1) == 1 ? 1 : thin;
		(*env)->ReleaseStringUTFChars(env, config, chars);
	}
	mask = calloc((size_t)s->w * s->h, 1);
	for (vert = 0; vert < 2; vert++) {
		int along = vert ? s->h : s->w, across = vert ? s->w : s->h;
		for (b = 0; b < across; b++) {
			for (a = 0; a < along; a = k + 1) {
				int least = across;
				for (k = a; k < along && (vert ? ink(s, b, k) : ink(s, k, b)); k++) {
					int t = least > thin ? thickness(s, vert, b, k, thin) : least;
					least = t < least ? t : least;
				}
				for (p = a; k - a >= along / 2 && least <= thin && p < k; p++) {
					mask[vert ? p * s->w + b : b * s->w + p] = 1;
				}
			}
		}
	}
	for (a = 0; a < s->w * s->h; a++) {
		s->pix[a] = mask[a] ? 255 : s->pix[a];
	}
	free(mask);
	return HCI_ERR_NONE;
}

/* Regions: bands of inked rows parted by OCR_REGION_GAP blank rows; taller than wide is vertical. */
static int layout(const ocr_session *s, int regions[][4])
{
	int whole[4] = {0, 0, s->w, s->h}, inked;
	return find_bands(s, whole, 0, OCR_REGION_GAP, regions, &inked);
}

static jobject new_region(JNIEnv *env, int type, const int *r)
{
	jobject region = new_object(env, OCR_PKG "OcrRecogRegion");
	set_int(env, region, "setRegionType", type);
	set_obj(env, region, "setRegionRect", "(L" OCR_PKG "OcrRecogRect;)V", new_rect(env, r));
	return region;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_ocr_HciCloudOcr_hciOcrLayoutAnalysis(JNIEnv *env, jclass cls, jobject session, jstring config, jobject result)
{
	int err, i, n, regions[OCR_MAX_BANDS][4];
	jobject list;
	ocr_session *s = find_session(env, session, &err);
	if (s == NULL) {
		return err;
	}
	if (result == NULL || s->pix == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	n = layout(s, regions);
	list = new_object(env, "java/util/ArrayList");
	for (i = 0; i < n; i++) {
		int tall = regions[i][3] - regions[i][1] > regions[i][2] - regions[i][0];
		list_add(env, list, new_region(env, tall ? RGN_VERTTEXT : RGN_HORZTEXT, regions[i]));
	}
	set_obj(env, result, "setRecogRegionList", "(Ljava/util/ArrayList;)V", list);
	return HCI_ERR_NONE;
}

/*
 * Recognises the given regions (or the template's fields, or, with neither, the layout's regions):
 * a region node and a node per text line (bands of inked rows, or columns in vertical text), and
 * a line of text per region: "<region or field>: N lines, M dark pixels in WxH".
 */
JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_ocr_HciCloudOcr_hciOcrRecog(JNIEnv *env, jclass cls, jobject session, jstring config, jobject inputRegions, jobject result)
{
	int err, i, j, n = 0, named = 0, types[OCR_MAX_BANDS], regions[OCR_MAX_BANDS][4];
	char value[32], text[OCR_MAX_BANDS * 96] = "";
	size_t len = 0;
	ocr_template *t = NULL;
	jobject nodes;
	ocr_session *s = find_session(env, session, &err);
	if (s == NULL) {
		return err;
	}
	if (result == NULL || s->pix == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	if (hci_stub_jconfig_get(env, config, "templateId", value, sizeof(value)) || s->template_id != 0) {
		t = find_template(value[0] ? atoi(value) : s->template_id);
		if (t == NULL) {
			return HCI_ERR_PARAM_INVALID;
		}
	}
	if (inputRegions != NULL && (n = get_int(env, inputRegions, "size")) > 0) {
		jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, inputRegions), "get", "(I)Ljava/lang/Object;");
		n = n > OCR_MAX_BANDS ? OCR_MAX_BANDS : n;
		for (i = 0; i < n; i++) {
			jobject region = (*env)->CallObjectMethod(env, inputRegions, get, i);
			jobject rect = region ? get_obj(env, region, "getRegionRect", "()L" OCR_PKG "OcrRecogRect;") : NULL;
			if (rect == NULL) {
				return HCI_ERR_PARAM_INVALID;
			}
			types[i] = get_int(env, region, "getRegionType");
			regions[i][0] = get_int(env, rect, "getLeft");
			regions[i][1] = get_int(env, rect, "getTop");
			regions[i][2] = get_int(env, rect, "getRight");
			regions[i][3] = get_int(env, rect, "getBottom");
		}
	} else if (t != NULL) {
		for (named = 1; n < t->nfields; n++) {
			types[n] = RGN_HORZTEXT;
			memcpy(regions[n], t->fields[n].rect, sizeof(regions[n]));
		}
	} else {
		n = layout(s, regions);
		for (i = 0; i < n; i++) {
			types[i] = regions[i][3] - regions[i][1] > regions[i][2] - regions[i][0] ? RGN_VERTTEXT : RGN_HORZTEXT;
		}
	}
	nodes = new_object(env, "java/util/ArrayList");
	for (i = 0; i < n; i++) {
		int lines[OCR_MAX_BANDS][4], inked, count;
		jobject node = new_object(env, OCR_PKG "OcrRecogNode");
		clip(s, regions[i]);
		inked = 0;
		count = regions[i][2] > regions[i][0] && regions[i][3] > regions[i][1] ? find_bands(s, regions[i], types[i] == RGN_VERTTEXT, 1, lines, &inked) : 0;
		set_int(env, node, "setNodeType", NODE_REGION);
		set_obj(env, node, "setNodeRect", "(L" OCR_PKG "OcrRecogRect;)V", new_rect(env, regions[i]));
		list_add(env, nodes, node);
		for (j = 0; j < count; j++) {
			node = new_object(env, OCR_PKG "OcrRecogNode");
			set_int(env, node, "setNodeType", NODE_LINE);
			set_obj(env, node, "setNodeRect", "(L" OCR_PKG "OcrRecogRect;)V", new_rect(env, lines[j]));
			list_add(env, nodes, node);
		}
		if (named) {
			len += snprintf(text + len, sizeof(text) - len, "%s%s", i ? "\n" : "", t->fields[i].name);
		} else {
			len += snprintf(text + len, sizeof(text) - len, "%sregion %d", i ? "\n" : "", i + 1);
		}
		len += snprintf(text + len, sizeof(text) - len, ": %d lines, %d dark pixels in %dx%d", count, inked,
				regions[i][2] - regions[i][0], regions[i][3] - regions[i][1]);
	}
	set_obj(env, result, "setResultText", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, text));
	set_obj(env, result, "setNodeList", "(Ljava/util/ArrayList;)V", nodes);
	return HCI_ERR_NONE;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_ocr_HciCloudOcr_hciOcrLoadTemplate(JNIEnv *env, jclass cls, jstring path, jobject templateId)
{
	int i, err = ocr_state();
	char line[128];
	const char *chars;
	ocr_template *t;
	FILE *f;
	if (err != HCI_ERR_NONE) {
		return err;
	}
	if (path == NULL || templateId == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	for (i = 0; i < OCR_MAX_TEMPLATES && templates[i].id != 0; i++) {
	}
	if (i == OCR_MAX_TEMPLATES) {
		return HCI_ERR_TOO_MANY_SESSION;
	}
	t = &templates[i];
	chars = (*env)->GetStringUTFChars(env, path, NULL);
	f = fopen(chars, "r");
	(*env)->ReleaseStringUTFChars(env, path, chars);
	if (f == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	t->nfields = 0;
	while (t->nfields < OCR_MAX_FIELDS && fgets(line, sizeof(line), f) != NULL) {
		ocr_field *field = &t->fields[t->nfields];
		if (sscanf(line, "%31s %d %d %d %d", field->name, &field->rect[0], &field->rect[1], &field->rect[2], &field->rect[3]) == 5) {
			t->nfields++;
		}
	}
	fclose(f);
	if (t->nfields == 0) {
		return HCI_ERR_CONFIG_INVALID;
	}
	t->id = ocr_next_id++;
	set_int(env, templateId, "setTemplateId", t->id);
	return HCI_ERR_NONE;
}

JNIEXPORT jint JNICALL Java_com_velvalia_hcicloudsdk_api_ocr_HciCloudOcr_hciOcrUnloadTemplate(JNIEnv *env, jclass cls, jobject templateId)
{
	int err = ocr_state();
	ocr_template *t;
	if (err != HCI_ERR_NONE) {
		return err;
	}
	t = templateId ? find_template(get_int(env, templateId, "getTemplateId")) : NULL;
	if (t == NULL) {
		return HCI_ERR_PARAM_INVALID;
	}
	t->id = 0;
	return HCI_ERR_NONE;
}
