/*
 * Stand-in for the native library "webrelay-apm" (ch.valvazo.webrelay.Apm), for the tests and runs
 * on this machine. It does no audio processing: it keeps the settings, checks the block size
 * (10 ms = rate/100 samples), copies and counts far blocks, and passes near blocks through unchanged.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    int rate, frames;
    int ec, ns, gc;
    long long farBlocks, nearBlocks;
    short *far;                 /* the last far block, frames samples */
} Apm;

static Apm *apm(jlong h) { return (Apm *) (intptr_t) h; }

JNIEXPORT jlong JNICALL Java_ch_valvazo_webrelay_Apm_nCreate(JNIEnv *env, jclass cls, jint rate,
        jint ec, jint ns, jint gc) {
    (void) env; (void) cls;
    if (rate <= 0 || rate % 100 != 0) return 0;
    Apm *a = calloc(1, sizeof *a);
    if (!a) return 0;
    a->rate = rate;
    a->frames = rate / 100;
    a->far = calloc((size_t) a->frames, sizeof *a->far);
    if (!a->far) { free(a); return 0; }
    a->ec = ec; a->ns = ns; a->gc = gc;
    return (jlong) (intptr_t) a;
}

JNIEXPORT void JNICALL Java_ch_valvazo_webrelay_Apm_nConfig(JNIEnv *env, jclass cls, jlong h,
        jint ec, jint ns, jint gc) {
    (void) env; (void) cls;
    Apm *a = apm(h);
    if (!a) return;
    a->ec = ec; a->ns = ns; a->gc = gc;
}

JNIEXPORT jint JNICALL Java_ch_valvazo_webrelay_Apm_nFrames(JNIEnv *env, jclass cls, jlong h) {
    (void) env; (void) cls;
    Apm *a = apm(h);
    return a ? a->frames : 0;
}

JNIEXPORT jint JNICALL Java_ch_valvazo_webrelay_Apm_nFar(JNIEnv *env, jclass cls, jlong h,
        jshortArray block, jint samples) {
    (void) cls;
    Apm *a = apm(h);
    if (!a || !block || samples != a->frames || (*env)->GetArrayLength(env, block) < samples) return -1;
    (*env)->GetShortArrayRegion(env, block, 0, samples, a->far);
    if ((*env)->ExceptionCheck(env)) return -1;
    a->farBlocks++;
    return 0;
}

JNIEXPORT jint JNICALL Java_ch_valvazo_webrelay_Apm_nNear(JNIEnv *env, jclass cls, jlong h,
        jfloatArray block, jint samples, jint delayMs) {
    (void) cls; (void) delayMs;
    Apm *a = apm(h);
    if (!a || !block || samples != a->frames || (*env)->GetArrayLength(env, block) < samples) return -1;
    a->nearBlocks++;            /* the block is left as it is: passed through unchanged */
    return 0;
}

JNIEXPORT void JNICALL Java_ch_valvazo_webrelay_Apm_nDestroy(JNIEnv *env, jclass cls, jlong h) {
    (void) env; (void) cls;
    Apm *a = apm(h);
    if (!a) return;
    free(a->far);
    free(a);
}
