/*
 * JNI library riff_xxh3 for link.roadio.riff.storage.hash.NativeXxh3: XXH3-64 (seed 0) one-shot and
 * streaming, handing on to xxHash. A stream handle is the address of an XXH3_state_t.
 * link: -lxxhash
 */
#include <jni.h>
#include <stdint.h>
#include <xxhash.h>

JNIEXPORT jlong JNICALL Java_link_roadio_riff_storage_hash_NativeXxh3_nativeCreate(JNIEnv *env, jobject self) {
    XXH3_state_t *state = XXH3_createState();
    if (state == NULL || XXH3_64bits_reset(state) != XXH_OK) {
        XXH3_freeState(state);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "XXH3 state");
        return 0;
    }
    return (jlong)(intptr_t)state;
}

JNIEXPORT void JNICALL Java_link_roadio_riff_storage_hash_NativeXxh3_nativeUpdate(
        JNIEnv *env, jobject self, jlong handle, jbyteArray bytes, jint offset, jint length) {
    jbyte *data = (*env)->GetPrimitiveArrayCritical(env, bytes, NULL);
    if (data == NULL) return;
    XXH3_64bits_update((XXH3_state_t *)(intptr_t)handle, data + offset, (size_t)length);
    (*env)->ReleasePrimitiveArrayCritical(env, bytes, data, JNI_ABORT);
}

JNIEXPORT jlong JNICALL Java_link_roadio_riff_storage_hash_NativeXxh3_nativeDigest(JNIEnv *env, jobject self, jlong handle) {
    return (jlong)XXH3_64bits_digest((XXH3_state_t *)(intptr_t)handle);
}

JNIEXPORT void JNICALL Java_link_roadio_riff_storage_hash_NativeXxh3_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
    XXH3_freeState((XXH3_state_t *)(intptr_t)handle);
}

JNIEXPORT jlong JNICALL Java_link_roadio_riff_storage_hash_NativeXxh3_nativeHash(JNIEnv *env, jobject self, jbyteArray bytes) {
    jsize length = (*env)->GetArrayLength(env, bytes);
    jbyte *data = (*env)->GetPrimitiveArrayCritical(env, bytes, NULL);
    if (data == NULL) return 0;
    XXH64_hash_t hash = XXH3_64bits(data, (size_t)length);
    (*env)->ReleasePrimitiveArrayCritical(env, bytes, data, JNI_ABORT);
    return (jlong)hash;
}
