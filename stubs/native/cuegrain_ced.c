/*
 * Stand-in for the native Compact Encoding Detection backend "cuegrain_ced", which is not served.
 * It implements CedEncodingDetector.detectNative: byte[] -> String[] {charset name, "true" or
 * "false" for reliable, bytes consumed}. It detects only what its callers need: 7-bit ASCII,
 * UTF-8 (well-formed multi-byte sequences; a sequence cut off at the end of the sample is
 * allowed) and Windows-1251, recognised by byte statistics: Cyrillic letters (0xC0-0xFF, 0xA8,
 * 0xB8) forming whole words, where Western single-byte text puts accented letters inside Latin
 * words. Anything else gets an empty name (unknown) and is unreliable.
 */
#include <jni.h>
#include <stdio.h>

static int utf8_valid(const unsigned char *b, jsize n, int *multi) {
    jsize i = 0;
    *multi = 0;
    while (i < n) {
        unsigned char c = b[i];
        int len; unsigned char lo = 0x80, hi = 0xBF;
        if (c < 0x80) { i++; continue; }
        else if (c >= 0xC2 && c <= 0xDF) len = 2;
        else if (c >= 0xE0 && c <= 0xEF) { len = 3; if (c == 0xE0) lo = 0xA0; if (c == 0xED) hi = 0x9F; }
        else if (c >= 0xF0 && c <= 0xF4) { len = 4; if (c == 0xF0) lo = 0x90; if (c == 0xF4) hi = 0x8F; }
        else return 0;
        for (int k = 1; k < len; k++) {
            if (i + k >= n) return 1; /* sequence cut off by the end of the sample */
            unsigned char t = b[i + k];
            if (t < (k == 1 ? lo : 0x80) || t > (k == 1 ? hi : 0xBF)) return 0;
        }
        *multi = 1;
        i += len;
    }
    return 1;
}

static int cyrillic(unsigned char c) { return c >= 0xC0 || c == 0xA8 || c == 0xB8; }
static int latin(unsigned char c) { return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'); }

/* Returns 2 for reliable Windows-1251, 1 for a guess, 0 for no. */
static int windows1251(const unsigned char *b, jsize n) {
    int words = 0, mixed = 0, letters = 0;
    jsize i = 0;
    while (i < n) {
        int cyr = 0, lat = 0;
        while (i < n && (cyrillic(b[i]) || latin(b[i]))) { if (cyrillic(b[i])) cyr++; else lat++; i++; }
        if (cyr > 0 && lat > 0) mixed++;
        else if (cyr >= 2) { words++; letters += cyr; }
        if (cyr == 0 && lat == 0) i++;
    }
    if (words == 0 || mixed * 4 > words) return 0;
    return letters >= 4 ? 2 : 1;
}

JNIEXPORT jobjectArray JNICALL
Java_link_roadio_cuegrain_ced_CedEncodingDetector_detectNative(JNIEnv *env, jobject self, jbyteArray bytes) {
    (void) self;
    jsize n = (*env)->GetArrayLength(env, bytes);
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    if (data == NULL) return NULL;
    const unsigned char *b = (const unsigned char *) data;
    const char *name = ""; int reliable = 0, multi = 0, high = 0;
    for (jsize i = 0; i < n; i++) if (b[i] >= 0x80) { high = 1; break; }
    if (n > 0 && !high) { name = "US-ASCII"; reliable = 1; }
    else if (n > 0 && utf8_valid(b, n, &multi)) { name = "UTF-8"; reliable = multi; }
    else {
        int cp = windows1251(b, n);
        if (cp) { name = "windows-1251"; reliable = cp == 2; }
    }
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);

    char consumed[16];
    snprintf(consumed, sizeof consumed, "%d", (int) n);
    jclass string = (*env)->FindClass(env, "java/lang/String");
    if (string == NULL) return NULL;
    jobjectArray out = (*env)->NewObjectArray(env, 3, string, NULL);
    if (out == NULL) return NULL;
    (*env)->SetObjectArrayElement(env, out, 0, (*env)->NewStringUTF(env, name));
    (*env)->SetObjectArrayElement(env, out, 1, (*env)->NewStringUTF(env, reliable ? "true" : "false"));
    (*env)->SetObjectArrayElement(env, out, 2, (*env)->NewStringUTF(env, consumed));
    return out;
}
