/*
 * Stand-in for the game's native engine (libgame_shared). It does no game work: each JNI call
 * is recorded as one line "name arg arg ..." appended to the file named by GAME_SHARED_LOG
 * (stderr when unset), so runs and tests can see what the engine received.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *s; size_t len, cap; } Buf;

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *log_file;

static void put(Buf *b, const char *p, size_t n) {
    if (b->len + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (cap < b->len + n + 1) cap *= 2;
        char *s = realloc(b->s, cap);
        if (!s) return;
        b->s = s; b->cap = cap;
    }
    memcpy(b->s + b->len, p, n);
    b->len += n;
    b->s[b->len] = '\0';
}

static void putf(Buf *b, const char *fmt, ...) {
    char tmp[64];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    if (n > 0) put(b, tmp, (size_t)n < sizeof tmp ? (size_t)n : sizeof tmp - 1);
}

static void begin(Buf *b, const char *name) { b->s = NULL; b->len = b->cap = 0; put(b, name, strlen(name)); }
static void arg_int(Buf *b, jint v) { putf(b, " %d", (int)v); }
static void arg_long(Buf *b, jlong v) { putf(b, " %lld", (long long)v); }
static void arg_bool(Buf *b, jboolean v) { put(b, v ? " true" : " false", v ? 5 : 6); }
static void arg_float(Buf *b, jfloat v) { putf(b, " %g", (double)v); }

static void str_raw(JNIEnv *env, Buf *b, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    if (!c) { put(b, "null", 4); return; }
    put(b, c, strlen(c));
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void arg_str(JNIEnv *env, Buf *b, jstring s) { put(b, " ", 1); str_raw(env, b, s); }

static void arg_strs(JNIEnv *env, Buf *b, jobjectArray a) {
    if (!a) { put(b, " null", 5); return; }
    jsize n = (*env)->GetArrayLength(env, a);
    put(b, " [", 2);
    for (jsize i = 0; i < n; i++) {
        jstring e = (jstring)(*env)->GetObjectArrayElement(env, a, i);
        if (i) put(b, ",", 1);
        str_raw(env, b, e);
        if (e) (*env)->DeleteLocalRef(env, e);
    }
    put(b, "]", 1);
}

static void arg_longs(JNIEnv *env, Buf *b, jlongArray a) {
    if (!a) { put(b, " null", 5); return; }
    jsize n = (*env)->GetArrayLength(env, a);
    jlong *v = (*env)->GetLongArrayElements(env, a, NULL);
    put(b, " [", 2);
    for (jsize i = 0; v && i < n; i++) putf(b, i ? ",%lld" : "%lld", (long long)v[i]);
    put(b, "]", 1);
    if (v) (*env)->ReleaseLongArrayElements(env, a, v, JNI_ABORT);
}

static void arg_ints(JNIEnv *env, Buf *b, jintArray a) {
    if (!a) { put(b, " null", 5); return; }
    jsize n = (*env)->GetArrayLength(env, a);
    jint *v = (*env)->GetIntArrayElements(env, a, NULL);
    put(b, " [", 2);
    for (jsize i = 0; v && i < n; i++) putf(b, i ? ",%d" : "%d", (int)v[i]);
    put(b, "]", 1);
    if (v) (*env)->ReleaseIntArrayElements(env, a, v, JNI_ABORT);
}

/* Writes the line with one call under the lock; the log file is opened once, in append mode. */
static void end(Buf *b) {
    put(b, "\n", 1);
    pthread_mutex_lock(&log_lock);
    if (!log_file) {
        const char *path = getenv("GAME_SHARED_LOG");
        log_file = path && *path ? fopen(path, "a") : NULL;
        if (!log_file) log_file = stderr;
    }
    if (b->s) { fwrite(b->s, 1, b->len, log_file); fflush(log_file); }
    pthread_mutex_unlock(&log_lock);
    free(b->s);
}

#define FN(cls, name) JNIEXPORT void JNICALL Java_com_ralvolor_escapethetitanic_##cls##_##name
#define FNB(cls, name) JNIEXPORT jboolean JNICALL Java_com_ralvolor_escapethetitanic_##cls##_##name
#define LOG0(name) { Buf b; begin(&b, name); end(&b); }

/* NativeBridge (Kotlin object; instance methods, so the second parameter is the object) */
FNB(NativeBridge, nativeBootstrap)(JNIEnv *env, jobject self, jobject context, jobject am, jstring files,
        jstring cache, jstring obb, jstring external, jstring apk) {
    Buf b; begin(&b, "nativeBootstrap");
    arg_str(env, &b, files); arg_str(env, &b, cache); arg_str(env, &b, obb);
    arg_str(env, &b, external); arg_str(env, &b, apk);
    end(&b);
    return JNI_TRUE;
}
FN(NativeBridge, nativeSetLanguageTag)(JNIEnv *env, jobject self, jstring tag) {
    Buf b; begin(&b, "nativeSetLanguageTag"); arg_str(env, &b, tag); end(&b);
}
FN(NativeBridge, nativeSetAppVersion)(JNIEnv *env, jobject self, jstring version) {
    Buf b; begin(&b, "nativeSetAppVersion"); arg_str(env, &b, version); end(&b);
}
FN(NativeBridge, nativeSubmitPointerEvent)(JNIEnv *env, jobject self, jint id, jint action, jfloat x, jfloat y,
        jfloat pressure) {
    Buf b; begin(&b, "nativeSubmitPointerEvent");
    arg_int(&b, id); arg_int(&b, action); arg_float(&b, x); arg_float(&b, y); arg_float(&b, pressure);
    end(&b);
}
FN(NativeBridge, nativeSetSafeInsets)(JNIEnv *env, jobject self, jint l, jint t, jint r, jint bottom) {
    Buf b; begin(&b, "nativeSetSafeInsets");
    arg_int(&b, l); arg_int(&b, t); arg_int(&b, r); arg_int(&b, bottom);
    end(&b);
}
FN(NativeBridge, nativeOnGlContextCreated)(JNIEnv *env, jobject self) LOG0("nativeOnGlContextCreated")
FN(NativeBridge, nativeQaLoadLevel)(JNIEnv *env, jobject self, jint level) {
    Buf b; begin(&b, "nativeQaLoadLevel"); arg_int(&b, level); end(&b);
}
FN(NativeBridge, nativeQaNotify)(JNIEnv *env, jobject self, jint step) {
    Buf b; begin(&b, "nativeQaNotify"); arg_int(&b, step); end(&b);
}
FN(NativeBridge, nativeSubmitKeyEvent)(JNIEnv *env, jobject self, jint keyCode, jboolean isDown) {
    Buf b; begin(&b, "nativeSubmitKeyEvent"); arg_int(&b, keyCode); arg_bool(&b, isDown); end(&b);
}
FN(NativeBridge, nativeSubmitAccelerometer)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z,
        jboolean available) {
    Buf b; begin(&b, "nativeSubmitAccelerometer");
    arg_float(&b, x); arg_float(&b, y); arg_float(&b, z); arg_bool(&b, available);
    end(&b);
}
FNB(NativeBridge, nativeInit)(JNIEnv *env, jobject self, jint w, jint h) {
    Buf b; begin(&b, "nativeInit"); arg_int(&b, w); arg_int(&b, h); end(&b);
    return w > 0 && h > 0 ? JNI_TRUE : JNI_FALSE;
}
FN(NativeBridge, nativeResize)(JNIEnv *env, jobject self, jint w, jint h) {
    Buf b; begin(&b, "nativeResize"); arg_int(&b, w); arg_int(&b, h); end(&b);
}
FNB(NativeBridge, nativeStep)(JNIEnv *env, jobject self) { LOG0("nativeStep") return JNI_TRUE; }
FN(NativeBridge, nativeOnPause)(JNIEnv *env, jobject self) LOG0("nativeOnPause")
FN(NativeBridge, nativeOnResume)(JNIEnv *env, jobject self) LOG0("nativeOnResume")
FN(NativeBridge, nativeShutdown)(JNIEnv *env, jobject self) LOG0("nativeShutdown")

/* DialogBridge (Java, static) */
FN(DialogBridge, nativeOnDialogFinished)(JNIEnv *env, jclass cls, jint dialogId, jint button) {
    Buf b; begin(&b, "nativeOnDialogFinished"); arg_int(&b, dialogId); arg_int(&b, button); end(&b);
}

/* BillingBridge (Java, static) */
FN(BillingBridge, nativeOnProducts)(JNIEnv *env, jclass cls, jint code, jstring msg, jobjectArray ids,
        jobjectArray types, jobjectArray prices, jobjectArray micros, jobjectArray currencies,
        jobjectArray titles, jobjectArray descriptions) {
    Buf b; begin(&b, "nativeOnProducts");
    arg_int(&b, code); arg_str(env, &b, msg);
    arg_strs(env, &b, ids); arg_strs(env, &b, types); arg_strs(env, &b, prices); arg_strs(env, &b, micros);
    arg_strs(env, &b, currencies); arg_strs(env, &b, titles); arg_strs(env, &b, descriptions);
    end(&b);
}
FN(BillingBridge, nativeOnPurchase)(JNIEnv *env, jclass cls, jint code, jstring msg, jstring productId,
        jstring orderId, jstring packageName, jstring token, jlong time, jint state, jstring json,
        jstring signature) {
    Buf b; begin(&b, "nativeOnPurchase");
    arg_int(&b, code); arg_str(env, &b, msg); arg_str(env, &b, productId); arg_str(env, &b, orderId);
    arg_str(env, &b, packageName); arg_str(env, &b, token); arg_long(&b, time); arg_int(&b, state);
    arg_str(env, &b, json); arg_str(env, &b, signature);
    end(&b);
}
FN(BillingBridge, nativeOnRestore)(JNIEnv *env, jclass cls, jint code, jstring msg, jobjectArray ids,
        jobjectArray orderIds, jobjectArray packages, jobjectArray tokens, jlongArray times,
        jintArray states, jobjectArray jsons, jobjectArray signatures) {
    Buf b; begin(&b, "nativeOnRestore");
    arg_int(&b, code); arg_str(env, &b, msg);
    arg_strs(env, &b, ids); arg_strs(env, &b, orderIds); arg_strs(env, &b, packages); arg_strs(env, &b, tokens);
    arg_longs(env, &b, times); arg_ints(env, &b, states); arg_strs(env, &b, jsons); arg_strs(env, &b, signatures);
    end(&b);
}
FN(BillingBridge, nativeOnConsume)(JNIEnv *env, jclass cls, jint code, jstring msg) {
    Buf b; begin(&b, "nativeOnConsume"); arg_int(&b, code); arg_str(env, &b, msg); end(&b);
}

/* AdsBridge, AudioService, NotifyBridge (Kotlin objects, @JvmStatic: static) */
FN(ads_AdsBridge, nativeOnAdEvent)(JNIEnv *env, jclass cls, jint event, jint arg) {
    Buf b; begin(&b, "nativeOnAdEvent"); arg_int(&b, event); arg_int(&b, arg); end(&b);
}
FN(audio_AudioService, nativeOnSoundEffectStreamComplete)(JNIEnv *env, jclass cls, jint channel, jint stream) {
    Buf b; begin(&b, "nativeOnSoundEffectStreamComplete"); arg_int(&b, channel); arg_int(&b, stream); end(&b);
}
FN(audio_AudioService, nativeOnMusicChannelComplete)(JNIEnv *env, jclass cls, jint channel) {
    Buf b; begin(&b, "nativeOnMusicChannelComplete"); arg_int(&b, channel); end(&b);
}
FN(audio_AudioService, nativeOnStreamingChannelComplete)(JNIEnv *env, jclass cls, jint channel) {
    Buf b; begin(&b, "nativeOnStreamingChannelComplete"); arg_int(&b, channel); end(&b);
}
FN(NotifyBridge, nativeOnNewToken)(JNIEnv *env, jclass cls, jstring token) {
    Buf b; begin(&b, "nativeOnNewToken"); arg_str(env, &b, token); end(&b);
}
