/*
 * Stand-in for the app's native libaudioproxy (no build or artefact is served): takes the captured
 * PCM (44.1 kHz, 16-bit, stereo, little endian) from AudioProxy.transfer and hands every enabled
 * format to SinkManager.sendAudioPacket(byte[], int, boolean isAlac, boolean isMp3):
 *   raw  - the PCM as it came in,
 *   ALAC - packets of 352 frames in ALAC's uncompressed (escape) frame form, as RAOP takes them,
 *   MP3  - LAME's output for the PCM (libmp3lame, Debian's libmp3lame-dev).
 * Captured audio that is not silence moves SinkManager.LAST_AUDIO_DATA_TIMESTAMP (System.nanoTime),
 * which the auto-disconnect reads as the end of the idle time.
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux audioproxy.c
 *        -lmp3lame -o libaudioproxy.so
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>
#include <lame/lame.h>

#define FRAMES_PER_ALAC_PACKET 352
#define BYTES_PER_FRAME 4
#define ALAC_PCM_BYTES (FRAMES_PER_ALAC_PACKET * BYTES_PER_FRAME)

static volatile int alacEnabled, mp3Enabled, rawEnabled;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static lame_global_flags *lame;
static uint8_t alacPending[ALAC_PCM_BYTES];
static int alacPendingBytes;

/* Calls the static SinkManager.sendAudioPacket through the class loader of AudioProxy. */
static void sendPacket(JNIEnv *env, const uint8_t *data, int length, jboolean isAlac, jboolean isMp3) {
    jclass sinkManager = (*env)->FindClass(env, "app/weltalor/sinks/SinkManager");
    if (sinkManager == NULL) return;
    jmethodID send = (*env)->GetStaticMethodID(env, sinkManager, "sendAudioPacket", "([BIZZ)V");
    if (send == NULL) return;
    jbyteArray packet = (*env)->NewByteArray(env, length);
    if (packet == NULL) return;
    (*env)->SetByteArrayRegion(env, packet, 0, length, (const jbyte *) data);
    (*env)->CallStaticVoidMethod(env, sinkManager, send, packet, length, isAlac, isMp3);
    (*env)->DeleteLocalRef(env, packet);
    (*env)->DeleteLocalRef(env, sinkManager);
}

typedef struct { uint8_t *out; int bit; } BitWriter;

static void writeBits(BitWriter *w, uint32_t value, int count) {
    while (count-- > 0) {
        if ((w->bit & 7) == 0) w->out[w->bit >> 3] = 0;
        if ((value >> count) & 1) w->out[w->bit >> 3] |= (uint8_t) (0x80 >> (w->bit & 7));
        w->bit++;
    }
}

/* One stereo ALAC frame holding the samples uncompressed; returns its length in bytes. */
static int encodeAlac(const uint8_t *pcm, uint8_t *out) {
    BitWriter w = {out, 0};
    writeBits(&w, 1, 3);      /* element: channel pair */
    writeBits(&w, 0, 4);      /* element instance tag */
    writeBits(&w, 0, 12);     /* unused */
    writeBits(&w, 0, 1);      /* no sample count: the default 352 frames */
    writeBits(&w, 0, 2);      /* no extra bytes */
    writeBits(&w, 1, 1);      /* escape: samples follow uncompressed */
    for (int i = 0; i < ALAC_PCM_BYTES; i += 2) {
        writeBits(&w, (uint32_t) ((pcm[i + 1] << 8) | pcm[i]), 16);
    }
    writeBits(&w, 7, 3);      /* end element */
    return (w.bit + 7) >> 3;
}

static void encodeMp3(JNIEnv *env, const uint8_t *pcm, int length) {
    int frames = length / BYTES_PER_FRAME;
    if (frames == 0) return;
    short samples[frames * 2];
    for (int i = 0; i < frames * 2; i++) samples[i] = (short) (pcm[2 * i] | (pcm[2 * i + 1] << 8));
    int capacity = (int) (1.25 * frames) + 7200;
    unsigned char mp3[capacity];
    int written;
    pthread_mutex_lock(&lock);
    if (lame == NULL) {
        lame = lame_init();
        lame_set_in_samplerate(lame, 44100);
        lame_set_num_channels(lame, 2);
        lame_set_brate(lame, 192);
        lame_set_quality(lame, 5);
        if (lame_init_params(lame) < 0) {
            lame_close(lame);
            lame = NULL;
        }
    }
    written = lame != NULL ? lame_encode_buffer_interleaved(lame, samples, frames, mp3, capacity) : -1;
    pthread_mutex_unlock(&lock);
    if (written > 0) sendPacket(env, mp3, written, JNI_FALSE, JNI_TRUE);
}

/* Stamps the time of the last audio that is not silence. */
static void markAudio(JNIEnv *env, const uint8_t *data, int length) {
    int i = 0;
    while (i < length && data[i] == 0) i++;
    if (i == length) return;
    jclass sinkManager = (*env)->FindClass(env, "app/weltalor/sinks/SinkManager");
    jclass system = (*env)->FindClass(env, "java/lang/System");
    if (sinkManager == NULL || system == NULL) return;
    jfieldID stamp = (*env)->GetStaticFieldID(env, sinkManager, "LAST_AUDIO_DATA_TIMESTAMP", "J");
    jmethodID nanoTime = (*env)->GetStaticMethodID(env, system, "nanoTime", "()J");
    if (stamp != NULL && nanoTime != NULL) (*env)->SetStaticLongField(env, sinkManager, stamp, (*env)->CallStaticLongMethod(env, system, nanoTime));
    (*env)->DeleteLocalRef(env, system);
    (*env)->DeleteLocalRef(env, sinkManager);
}

JNIEXPORT void JNICALL Java_app_weltalor_proxy_AudioProxy_transfer(JNIEnv *env, jclass cls, jbyteArray samples) {
    jsize length = (*env)->GetArrayLength(env, samples);
    jbyte *pcm = (*env)->GetByteArrayElements(env, samples, NULL);
    if (pcm == NULL) return;
    const uint8_t *data = (const uint8_t *) pcm;
    markAudio(env, data, length);
    if (rawEnabled) sendPacket(env, data, length, JNI_FALSE, JNI_FALSE);
    if (mp3Enabled) encodeMp3(env, data, length);
    if (alacEnabled) {
        uint8_t alac[ALAC_PCM_BYTES + 16];
        for (int offset = 0; offset < length;) {
            int take = length - offset;
            if (take > ALAC_PCM_BYTES - alacPendingBytes) take = ALAC_PCM_BYTES - alacPendingBytes;
            memcpy(alacPending + alacPendingBytes, data + offset, take);
            alacPendingBytes += take;
            offset += take;
            if (alacPendingBytes == ALAC_PCM_BYTES) {
                sendPacket(env, alac, encodeAlac(alacPending, alac), JNI_TRUE, JNI_FALSE);
                alacPendingBytes = 0;
            }
        }
    } else {
        alacPendingBytes = 0;
    }
    (*env)->ReleaseByteArrayElements(env, samples, pcm, JNI_ABORT);
}

/* Each switch returns whether that format was enabled before. */
JNIEXPORT jint JNICALL Java_app_weltalor_proxy_AudioProxy_transferAlac(JNIEnv *env, jclass cls, jboolean enabled) {
    int previous = alacEnabled;
    alacEnabled = enabled ? 1 : 0;
    return previous;
}

JNIEXPORT jint JNICALL Java_app_weltalor_proxy_AudioProxy_transferMp3(JNIEnv *env, jclass cls, jboolean enabled) {
    int previous = mp3Enabled;
    if (enabled && !previous) {
        /* A new MP3 session starts with a new encoder, not the tail of the last one's frame. */
        pthread_mutex_lock(&lock);
        if (lame != NULL) lame_close(lame);
        lame = NULL;
        pthread_mutex_unlock(&lock);
    }
    mp3Enabled = enabled ? 1 : 0;
    return previous;
}

JNIEXPORT jint JNICALL Java_app_weltalor_proxy_AudioProxy_transferRaw(JNIEnv *env, jclass cls, jboolean enabled) {
    int previous = rawEnabled;
    rawEnabled = enabled ? 1 : 0;
    return previous;
}
