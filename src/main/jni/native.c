/*
 * JNI library com_ixnotec_speechanywhere_internal: the speech analyzer used by
 * RawAudioRecorder and the Speex wideband encoder used by WebClient.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex.h>

#define FRAME_LEN 320
#define FRAME_MS 20.0
#define EOS_FRAMES 30
#define MIN_DB (-96.0)
#define NOISE_START (-70.0)
#define MAX_FRAME_BYTES 256

#define TAG_SPEECH_START 0
#define TAG_SPEECH_END 1

#define INFO_OK 0
#define INFO_TOO_NOISY 1
#define INFO_TOO_SOFT 2
#define INFO_TOO_LOUD 3

/* Classes and methods, looked up in each call so the caller's class loader is used. */
struct jni_refs {
	jclass list_cls;
	jclass frame_cls;
	jclass event_cls;
	jclass meter_cls;
	jmethodID list_init;
	jmethodID list_add;
	jmethodID frame_init;
	jmethodID event_init;
	jmethodID meter_init;
};

/* Analyzer state */
static pthread_mutex_t an_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject an_pending;
static jshort an_carry[FRAME_LEN];
static int an_carry_len;
static int an_index;
static double an_noise = NOISE_START;
static int an_in_segment;
static int an_silence;

/* Encoder state */
static pthread_mutex_t enc_lock = PTHREAD_MUTEX_INITIALIZER;
static void *enc_state;
static SpeexBits enc_bits;
static int enc_bits_ok;

static int refs_get(JNIEnv *env, struct jni_refs *r)
{
	memset(r, 0, sizeof(*r));
	r->list_cls = (*env)->FindClass(env, "java/util/ArrayList");
	if (r->list_cls == NULL)
		return 0;
	r->frame_cls = (*env)->FindClass(env, "com/ixnotec/speechanywhere/internal/AnalyzerAudioFrame");
	if (r->frame_cls == NULL)
		return 0;
	r->event_cls = (*env)->FindClass(env, "com/ixnotec/speechanywhere/internal/AnalyzerEvent");
	if (r->event_cls == NULL)
		return 0;
	r->meter_cls = (*env)->FindClass(env, "com/ixnotec/speechanywhere/internal/AnalyzerVolumeMeter");
	if (r->meter_cls == NULL)
		return 0;
	r->list_init = (*env)->GetMethodID(env, r->list_cls, "<init>", "()V");
	r->list_add = (*env)->GetMethodID(env, r->list_cls, "add", "(Ljava/lang/Object;)Z");
	r->frame_init = (*env)->GetMethodID(env, r->frame_cls, "<init>", "([SIZ)V");
	r->event_init = (*env)->GetMethodID(env, r->event_cls, "<init>", "(ID)V");
	r->meter_init = (*env)->GetMethodID(env, r->meter_cls, "<init>", "(IDDDDDDZ)V");
	return r->list_init && r->list_add && r->frame_init && r->event_init && r->meter_init;
}

static void refs_free(JNIEnv *env, struct jni_refs *r)
{
	if (r->list_cls)
		(*env)->DeleteLocalRef(env, r->list_cls);
	if (r->frame_cls)
		(*env)->DeleteLocalRef(env, r->frame_cls);
	if (r->event_cls)
		(*env)->DeleteLocalRef(env, r->event_cls);
	if (r->meter_cls)
		(*env)->DeleteLocalRef(env, r->meter_cls);
}

static double clamp(double v, double lo, double hi)
{
	return v < lo ? lo : (v > hi ? hi : v);
}

/* Appends obj to the pending list and drops the local reference. */
static void pending_add(JNIEnv *env, struct jni_refs *r, jobject obj)
{
	jobject list;

	if (obj == NULL)
		return;
	if (an_pending == NULL) {
		list = (*env)->NewObject(env, r->list_cls, r->list_init);
		if (list != NULL) {
			an_pending = (*env)->NewGlobalRef(env, list);
			(*env)->DeleteLocalRef(env, list);
		}
	}
	if (an_pending != NULL)
		(*env)->CallBooleanMethod(env, an_pending, r->list_add, obj);
	(*env)->DeleteLocalRef(env, obj);
}

static void add_event(JNIEnv *env, struct jni_refs *r, int tag, double time_ms)
{
	jvalue args[2];

	args[0].i = tag;
	args[1].d = time_ms;
	pending_add(env, r, (*env)->NewObjectA(env, r->event_cls, r->event_init, args));
}

static void add_frame(JNIEnv *env, struct jni_refs *r, const jshort *x, int index, int in_segment)
{
	jshortArray data;
	jvalue args[3];

	data = (*env)->NewShortArray(env, FRAME_LEN);
	if (data == NULL)
		return;
	(*env)->SetShortArrayRegion(env, data, 0, FRAME_LEN, x);
	args[0].l = data;
	args[1].i = index;
	args[2].z = in_segment ? JNI_TRUE : JNI_FALSE;
	pending_add(env, r, (*env)->NewObjectA(env, r->frame_cls, r->frame_init, args));
	(*env)->DeleteLocalRef(env, data);
}

static void add_meter(JNIEnv *env, struct jni_refs *r, int info, double level, double rms,
		double noise, double time_ms, int in_segment)
{
	jvalue args[8];

	args[0].i = info;
	args[1].d = level;
	args[2].d = clamp((level + 60.0) / 60.0 * 100.0, 0.0, 100.0);
	args[3].d = rms;
	args[4].d = rms / 32768.0 * 100.0;
	args[5].d = clamp((level - noise) / 40.0 * 100.0, 0.0, 100.0);
	args[6].d = time_ms;
	args[7].z = in_segment ? JNI_TRUE : JNI_FALSE;
	pending_add(env, r, (*env)->NewObjectA(env, r->meter_cls, r->meter_init, args));
}

static void analyzer_reset(void)
{
	an_carry_len = 0;
	an_index = 0;
	an_noise = NOISE_START;
	an_in_segment = 0;
	an_silence = 0;
}

/* Runs the energy detector on one full frame and queues its results. */
static void analyze_frame(JNIEnv *env, struct jni_refs *r, const jshort *x)
{
	double sum = 0.0, rms, level, noise = an_noise;
	double time_ms = an_index * FRAME_MS;
	int i, a, peak = 0, info, end = 0;

	for (i = 0; i < FRAME_LEN; i++) {
		a = abs((int)x[i]);
		if (a > peak)
			peak = a;
		sum += (double)x[i] * x[i];
	}
	rms = sqrt(sum / FRAME_LEN);
	level = rms > 0.0 ? 20.0 * log10(rms / 32768.0) : MIN_DB;
	if (level < MIN_DB)
		level = MIN_DB;

	if (!an_in_segment) {
		if (level >= -45.0 && level >= noise + 10.0) {
			add_event(env, r, TAG_SPEECH_START, time_ms);
			an_in_segment = 1;
			an_silence = 0;
		}
	} else {
		if (level >= -50.0 && level >= noise + 6.0)
			an_silence = 0;
		else
			an_silence++;
		if (an_silence >= EOS_FRAMES)
			end = 1;
	}

	if (peak >= 32000 || level >= -6.0)
		info = INFO_TOO_LOUD;
	else if (noise >= -45.0)
		info = INFO_TOO_NOISY;
	else if (level < -35.0)
		info = INFO_TOO_SOFT;
	else
		info = INFO_OK;

	add_frame(env, r, x, an_index, an_in_segment);
	add_meter(env, r, info, level, rms, noise, time_ms, an_in_segment);
	if (end) {
		add_event(env, r, TAG_SPEECH_END, time_ms);
		an_in_segment = 0;
		an_silence = 0;
	}

	if (level < noise)
		an_noise = level;
	else
		an_noise = level < noise + 0.05 ? level : noise + 0.05;
	an_index++;
}

JNIEXPORT void JNICALL
Java_com_ixnotec_speechanywhere_internal_NativeAudioAnalyzer_Init(JNIEnv *env, jclass cls,
		jstring file_path, jdouble threshold_ms, jboolean file_search)
{
	pthread_mutex_lock(&an_lock);
	if (an_pending != NULL) {
		(*env)->DeleteGlobalRef(env, an_pending);
		an_pending = NULL;
	}
	analyzer_reset();
	pthread_mutex_unlock(&an_lock);
}

JNIEXPORT void JNICALL
Java_com_ixnotec_speechanywhere_internal_NativeAudioAnalyzer_Process(JNIEnv *env, jclass cls,
		jshortArray samples)
{
	struct jni_refs r;
	jsize len, pos = 0, n;

	if (samples == NULL)
		return;
	len = (*env)->GetArrayLength(env, samples);
	pthread_mutex_lock(&an_lock);
	if (refs_get(env, &r)) {
		while (pos < len) {
			n = FRAME_LEN - an_carry_len;
			if (n > len - pos)
				n = len - pos;
			(*env)->GetShortArrayRegion(env, samples, pos, n, an_carry + an_carry_len);
			an_carry_len += n;
			pos += n;
			if (an_carry_len == FRAME_LEN) {
				analyze_frame(env, &r, an_carry);
				an_carry_len = 0;
			}
		}
	}
	refs_free(env, &r);
	pthread_mutex_unlock(&an_lock);
}

JNIEXPORT void JNICALL
Java_com_ixnotec_speechanywhere_internal_NativeAudioAnalyzer_Flush(JNIEnv *env, jclass cls)
{
	struct jni_refs r;

	pthread_mutex_lock(&an_lock);
	if (refs_get(env, &r)) {
		if (an_carry_len > 0) {
			memset(an_carry + an_carry_len, 0, (FRAME_LEN - an_carry_len) * sizeof(jshort));
			analyze_frame(env, &r, an_carry);
		}
		if (an_in_segment)
			add_event(env, &r, TAG_SPEECH_END, an_index * FRAME_MS);
	}
	refs_free(env, &r);
	analyzer_reset();
	pthread_mutex_unlock(&an_lock);
}

JNIEXPORT jobject JNICALL
Java_com_ixnotec_speechanywhere_internal_NativeAudioAnalyzer_GetResults(JNIEnv *env, jclass cls)
{
	jobject result;
	jclass list_cls;
	jmethodID list_init;

	pthread_mutex_lock(&an_lock);
	if (an_pending != NULL) {
		result = (*env)->NewLocalRef(env, an_pending);
		(*env)->DeleteGlobalRef(env, an_pending);
		an_pending = NULL;
	} else {
		result = NULL;
		list_cls = (*env)->FindClass(env, "java/util/ArrayList");
		if (list_cls != NULL) {
			list_init = (*env)->GetMethodID(env, list_cls, "<init>", "()V");
			if (list_init != NULL)
				result = (*env)->NewObject(env, list_cls, list_init);
			(*env)->DeleteLocalRef(env, list_cls);
		}
	}
	pthread_mutex_unlock(&an_lock);
	return result;
}

/* (Re)creates the encoder; call with enc_lock held. */
static int encoder_setup(int quality)
{
	int vbr = 0;

	if (enc_state != NULL)
		speex_encoder_destroy(enc_state);
	enc_state = speex_encoder_init(&speex_wb_mode);
	if (enc_state == NULL)
		return 0;
	quality = quality < 0 ? 0 : (quality > 10 ? 10 : quality);
	speex_encoder_ctl(enc_state, SPEEX_SET_QUALITY, &quality);
	speex_encoder_ctl(enc_state, SPEEX_SET_VBR, &vbr);
	if (!enc_bits_ok) {
		speex_bits_init(&enc_bits);
		enc_bits_ok = 1;
	} else {
		speex_bits_reset(&enc_bits);
	}
	return 1;
}

JNIEXPORT jboolean JNICALL
Java_com_ixnotec_speechanywhere_internal_NativeSpeexEncoder_init(JNIEnv *env, jclass cls,
		jint quality)
{
	int ok;

	pthread_mutex_lock(&enc_lock);
	ok = encoder_setup(quality);
	pthread_mutex_unlock(&enc_lock);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL
Java_com_ixnotec_speechanywhere_internal_NativeSpeexEncoder_processData(JNIEnv *env, jclass cls,
		jshortArray data)
{
	jshort frame[FRAME_LEN];
	jbyteArray result;
	char *out = NULL;
	int i, frames = 0, total = 0;

	if (data != NULL)
		frames = (*env)->GetArrayLength(env, data) / FRAME_LEN;
	pthread_mutex_lock(&enc_lock);
	if (frames > 0 && (enc_state != NULL || encoder_setup(8)))
		out = malloc((size_t)frames * MAX_FRAME_BYTES);
	if (out != NULL) {
		for (i = 0; i < frames; i++) {
			(*env)->GetShortArrayRegion(env, data, i * FRAME_LEN, FRAME_LEN, frame);
			speex_bits_reset(&enc_bits);
			speex_encode_int(enc_state, frame, &enc_bits);
			total += speex_bits_write(&enc_bits, out + total, MAX_FRAME_BYTES);
		}
	}
	pthread_mutex_unlock(&enc_lock);
	result = (*env)->NewByteArray(env, total);
	if (result != NULL && total > 0)
		(*env)->SetByteArrayRegion(env, result, 0, total, (const jbyte *)out);
	free(out);
	return result;
}
