/*
 * riff_replay_gain: the JNI side of ReplayGainNativeAnalyzer. Each handle is one EBU R128 state of
 * Debian's libebur128 (integrated-loudness mode); finish answers integrated LUFS, finishMultiple the
 * loudness of several states' audio taken together.
 * link: -lebur128
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <ebur128.h>

#define JNI(name) Java_link_roadio_riff_indexer_android_replaygain_ReplayGainNativeAnalyzer_##name

enum { PCM_16BIT = 2, PCM_FLOAT = 4, PCM_24BIT_PACKED = 21, PCM_32BIT = 22 };

static void throw_named(JNIEnv *env, const char *type, const char *message) {
    jclass c = (*env)->FindClass(env, type);
    if (c != NULL) (*env)->ThrowNew(env, c, message);
}

JNIEXPORT jlong JNICALL JNI(nativeCreate)(JNIEnv *env, jobject self, jint channels, jint rate) {
    if (channels <= 0 || rate <= 0) return 0;
    return (jlong)(intptr_t)ebur128_init((unsigned)channels, (unsigned long)rate, EBUR128_MODE_I);
}

JNIEXPORT void JNICALL JNI(nativeAdd)(JNIEnv *env, jobject self, jlong handle, jfloatArray samples, jint frames) {
    jfloat *data = (*env)->GetFloatArrayElements(env, samples, NULL);
    if (data == NULL) return;
    int rc = ebur128_add_frames_float((ebur128_state *)(intptr_t)handle, data, (size_t)frames);
    (*env)->ReleaseFloatArrayElements(env, samples, data, JNI_ABORT);
    if (rc != EBUR128_SUCCESS) throw_named(env, "java/lang/IllegalStateException", "ReplayGain analysis failed");
}

JNIEXPORT void JNICALL JNI(nativeAddPcm)(JNIEnv *env, jobject self, jlong handle, jobject buffer,
                                         jint offset, jint frames, jint encoding) {
    ebur128_state *st = (ebur128_state *)(intptr_t)handle;
    const uint8_t *base = (*env)->GetDirectBufferAddress(env, buffer);
    if (base == NULL) { throw_named(env, "java/lang/IllegalArgumentException", "Buffer is not direct"); return; }
    const uint8_t *pcm = base + offset;
    size_t n = (size_t)frames * st->channels;
    int rc;
    if (encoding == PCM_16BIT) {
        rc = ebur128_add_frames_short(st, (const short *)pcm, (size_t)frames);
    } else if (encoding == PCM_FLOAT) {
        rc = ebur128_add_frames_float(st, (const float *)pcm, (size_t)frames);
    } else if (encoding == PCM_32BIT) {
        rc = ebur128_add_frames_int(st, (const int *)pcm, (size_t)frames);
    } else if (encoding == PCM_24BIT_PACKED) {
        int *wide = malloc(n * sizeof(int) + 1);
        if (wide == NULL) { throw_named(env, "java/lang/OutOfMemoryError", "PCM"); return; }
        for (size_t i = 0; i < n; i++) {
            const uint8_t *s = pcm + 3 * i; /* little-endian, widened into the top 24 bits */
            wide[i] = (int)((uint32_t)s[0] << 8 | (uint32_t)s[1] << 16 | (uint32_t)s[2] << 24);
        }
        rc = ebur128_add_frames_int(st, wide, (size_t)frames);
        free(wide);
    } else {
        throw_named(env, "java/lang/IllegalArgumentException", "Unsupported decoder PCM encoding");
        return;
    }
    if (rc != EBUR128_SUCCESS) throw_named(env, "java/lang/IllegalStateException", "ReplayGain analysis failed");
}

static jdouble answer(JNIEnv *env, int rc, double lufs) {
    if (rc != EBUR128_SUCCESS) throw_named(env, "java/lang/IllegalStateException", "ReplayGain analysis failed");
    else if (isinf(lufs) || isnan(lufs))
        throw_named(env, "java/lang/IllegalArgumentException", "Integrated loudness is unavailable");
    return lufs;
}

JNIEXPORT jdouble JNICALL JNI(nativeFinish)(JNIEnv *env, jobject self, jlong handle) {
    double lufs = 0;
    int rc = ebur128_loudness_global((ebur128_state *)(intptr_t)handle, &lufs);
    return answer(env, rc, lufs);
}

JNIEXPORT jdouble JNICALL JNI(nativeFinishMultiple)(JNIEnv *env, jobject self, jlongArray handles) {
    jsize count = (*env)->GetArrayLength(env, handles);
    jlong *ids = (*env)->GetLongArrayElements(env, handles, NULL);
    ebur128_state **states = malloc(sizeof(ebur128_state *) * (size_t)(count > 0 ? count : 1));
    for (jsize i = 0; i < count; i++) states[i] = (ebur128_state *)(intptr_t)ids[i];
    (*env)->ReleaseLongArrayElements(env, handles, ids, JNI_ABORT);
    double lufs = 0;
    int rc = ebur128_loudness_global_multiple(states, (size_t)count, &lufs);
    free(states);
    return answer(env, rc, lufs);
}

JNIEXPORT void JNICALL JNI(nativeDestroy)(JNIEnv *env, jobject self, jlong handle) {
    ebur128_state *st = (ebur128_state *)(intptr_t)handle;
    ebur128_destroy(&st);
}
