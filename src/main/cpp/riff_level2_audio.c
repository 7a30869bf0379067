/*
 * riff_level2_audio: the JNI side of Level2AudioFeatures. Turns three 10 s excerpts of 32 kHz mono
 * PCM into log-mel spectrograms for the level-2 model: per excerpt 1000 frames (hop 320 samples,
 * 800-sample Hann window in a 1024-point FFT) of 64 triangular mel bands from 0 to 16 kHz, as
 * log(power + 1e-5), laid out excerpt by excerpt, frame by frame, band by band.
 * link: -lm
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

enum { EXCERPT = 320000, COUNT = 3, BINS = 64, FRAMES = 1000, HOP = 320, WIN = 800, NFFT = 1024, RATE = 32000 };

static double hz_to_mel(double hz) { return 2595.0 * log10(1.0 + hz / 700.0); }
static double mel_to_hz(double mel) { return 700.0 * (pow(10.0, mel / 2595.0) - 1.0); }

static void fft(double *re, double *im) {
    for (int i = 1, j = 0; i < NFFT; i++) {
        int bit = NFFT >> 1;
        for (; j & bit; bit >>= 1) j ^= bit;
        j |= bit;
        if (i < j) { double t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t; }
    }
    for (int len = 2; len <= NFFT; len <<= 1) {
        double a = -2.0 * M_PI / len;
        for (int i = 0; i < NFFT; i += len)
            for (int k = 0; k < len / 2; k++) {
                double wr = cos(a * k), wi = sin(a * k);
                int p = i + k, q = i + k + len / 2;
                double xr = re[q] * wr - im[q] * wi, xi = re[q] * wi + im[q] * wr;
                re[q] = re[p] - xr; im[q] = im[p] - xi;
                re[p] += xr; im[p] += xi;
            }
    }
}

JNIEXPORT jfloatArray JNICALL
Java_link_roadio_riff_indexer_android_level2_Level2AudioFeatures_nativeComputeLogMel(JNIEnv *env, jobject self,
                                                                                     jfloatArray input) {
    if ((*env)->GetArrayLength(env, input) != EXCERPT * COUNT) return NULL;
    static double filters[BINS][NFFT / 2 + 1];
    double edges[BINS + 2], window[WIN];
    for (int i = 0; i < BINS + 2; i++)
        edges[i] = mel_to_hz(hz_to_mel(RATE / 2.0) * i / (BINS + 1)) * NFFT / RATE;
    for (int b = 0; b < BINS; b++)
        for (int k = 0; k <= NFFT / 2; k++) {
            double up = (k - edges[b]) / (edges[b + 1] - edges[b]);
            double down = (edges[b + 2] - k) / (edges[b + 2] - edges[b + 1]);
            filters[b][k] = fmax(0.0, fmin(up, down));
        }
    for (int i = 0; i < WIN; i++) window[i] = 0.5 - 0.5 * cos(2.0 * M_PI * i / WIN);

    jfloat *pcm = (*env)->GetFloatArrayElements(env, input, NULL);
    float *out = malloc(sizeof(float) * BINS * FRAMES * COUNT);
    double re[NFFT], im[NFFT], power[NFFT / 2 + 1];
    for (int e = 0; e < COUNT; e++)
        for (int f = 0; f < FRAMES; f++) {
            const float *x = pcm + (size_t)e * EXCERPT + (size_t)f * HOP;
            memset(re, 0, sizeof re);
            memset(im, 0, sizeof im);
            for (int i = 0; i < WIN && f * HOP + i < EXCERPT; i++) re[i] = x[i] * window[i];
            fft(re, im);
            for (int k = 0; k <= NFFT / 2; k++) power[k] = re[k] * re[k] + im[k] * im[k];
            for (int b = 0; b < BINS; b++) {
                double sum = 0;
                for (int k = 0; k <= NFFT / 2; k++) sum += filters[b][k] * power[k];
                out[((size_t)e * FRAMES + f) * BINS + b] = (float)log(sum + 1e-5);
            }
        }
    (*env)->ReleaseFloatArrayElements(env, input, pcm, JNI_ABORT);
    jfloatArray result = (*env)->NewFloatArray(env, BINS * FRAMES * COUNT);
    if (result != NULL) (*env)->SetFloatArrayRegion(env, result, 0, BINS * FRAMES * COUNT, out);
    free(out);
    return result;
}
