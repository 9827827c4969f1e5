/*
 * Stand-in for the native library "webrelay-quic" (ch.valvazo.webrelay.QuicSound), for the tests and
 * runs on this machine. No QUIC: every config and record is sent unchanged as one UDP datagram to the
 * target "host:port" ("[v6]:port" works too), resolved with getaddrinfo. Counts what it does for stats.
 */
#include <jni.h>
#include <netdb.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define TARGET_MAX 256

typedef struct {
    pthread_mutex_t lock;
    int fd, family;                     /* the UDP socket and its address family, fd -1 when none */
    int aimed;                          /* whether addr holds a resolved target */
    struct sockaddr_storage addr;
    socklen_t addrLen;
    char target[TARGET_MAX];            /* the target as given, "" when aimed nowhere */
    long long configs, records, bytes, unsent, failed;
} Quic;

static Quic *quic(jlong h) { return (Quic *) (intptr_t) h; }

/* Makes sure the socket is of the given family; 0 when it is. Called with the lock held. */
static int socketFor(Quic *q, int family) {
    if (q->fd >= 0 && q->family == family) return 0;
    int fd = socket(family, SOCK_DGRAM, 0);
    if (fd < 0) return -1;
    if (q->fd >= 0) close(q->fd);
    q->fd = fd;
    q->family = family;
    return 0;
}

/* Resolves "host:port" or "[host]:port" into q->addr; 0 on success. Called with the lock held. */
static int resolve(Quic *q, const char *text) {
    char host[TARGET_MAX];
    const char *colon = strrchr(text, ':');
    if (!colon || colon == text || !colon[1]) return -1;
    size_t n = (size_t) (colon - text);
    if (text[0] == '[') {
        if (n < 3 || text[n - 1] != ']') return -1;
        text++;
        n -= 2;
    }
    if (n >= sizeof host) return -1;
    memcpy(host, text, n);
    host[n] = 0;
    char *end;
    long port = strtol(colon + 1, &end, 10);
    if (*end || port <= 0 || port > 65535) return -1;

    struct addrinfo hints, *list, *pick = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_DGRAM;
    hints.ai_flags = AI_NUMERICSERV;
    if (getaddrinfo(host, colon + 1, &hints, &list) != 0) return -1;
    /* IPv4 first, so "localhost" meets a relay listening on 127.0.0.1 */
    for (struct addrinfo *ai = list; ai && !pick; ai = ai->ai_next)
        if (ai->ai_family == AF_INET) pick = ai;
    if (!pick) pick = list;
    int result = -1;
    if (pick && pick->ai_addrlen <= sizeof q->addr && socketFor(q, pick->ai_family) == 0) {
        memcpy(&q->addr, pick->ai_addr, pick->ai_addrlen);
        q->addrLen = pick->ai_addrlen;
        result = 0;
    }
    freeaddrinfo(list);
    return result;
}

JNIEXPORT jlong JNICALL Java_ch_valvazo_webrelay_QuicSound_start(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    Quic *q = calloc(1, sizeof *q);
    if (!q) return 0;
    q->fd = -1;
    if (socketFor(q, AF_INET) != 0 && socketFor(q, AF_INET6) != 0) { free(q); return 0; }
    pthread_mutex_init(&q->lock, NULL);
    return (jlong) (intptr_t) q;
}

JNIEXPORT void JNICALL Java_ch_valvazo_webrelay_QuicSound_target(JNIEnv *env, jclass cls, jlong h,
        jstring aimedAt) {
    (void) cls;
    Quic *q = quic(h);
    if (!q) return;
    const char *text = aimedAt ? (*env)->GetStringUTFChars(env, aimedAt, NULL) : NULL;
    pthread_mutex_lock(&q->lock);
    q->aimed = 0;
    q->target[0] = 0;
    if (text && text[0] && strlen(text) < TARGET_MAX && resolve(q, text) == 0) {
        q->aimed = 1;
        strcpy(q->target, text);
    }
    pthread_mutex_unlock(&q->lock);
    if (text) (*env)->ReleaseStringUTFChars(env, aimedAt, text);
}

/* Sends the bytes as one datagram when aimed, counting the outcome. */
static void deliver(JNIEnv *env, Quic *q, jbyteArray data, int isConfig) {
    if (!q || !data) return;
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *bytes = malloc(n > 0 ? (size_t) n : 1);
    if (!bytes) return;
    (*env)->GetByteArrayRegion(env, data, 0, n, bytes);
    pthread_mutex_lock(&q->lock);
    if (isConfig) q->configs++; else q->records++;
    if (!q->aimed || q->fd < 0) {
        q->unsent++;
    } else {
        ssize_t sent = sendto(q->fd, bytes, (size_t) n, 0, (struct sockaddr *) &q->addr, q->addrLen);
        if (sent == (ssize_t) n) q->bytes += n; else q->failed++;
    }
    pthread_mutex_unlock(&q->lock);
    free(bytes);
}

JNIEXPORT void JNICALL Java_ch_valvazo_webrelay_QuicSound_config(JNIEnv *env, jclass cls, jlong h,
        jbyteArray wirePacket) {
    (void) cls;
    deliver(env, quic(h), wirePacket, 1);
}

JNIEXPORT void JNICALL Java_ch_valvazo_webrelay_QuicSound_record(JNIEnv *env, jclass cls, jlong h,
        jbyteArray wireFrame) {
    (void) cls;
    deliver(env, quic(h), wireFrame, 0);
}

JNIEXPORT jstring JNICALL Java_ch_valvazo_webrelay_QuicSound_stats(JNIEnv *env, jclass cls, jlong h) {
    (void) cls;
    Quic *q = quic(h);
    if (!q) return (*env)->NewStringUTF(env, "{}");
    char target[TARGET_MAX * 6 + 1], json[TARGET_MAX * 6 + 256];
    pthread_mutex_lock(&q->lock);
    size_t o = 0;
    for (const unsigned char *c = (const unsigned char *) q->target; *c; c++) {
        if (*c == '"' || *c == '\\') { target[o++] = '\\'; target[o++] = (char) *c; }
        else if (*c < 0x20) o += (size_t) snprintf(target + o, 7, "\\u%04x", *c);
        else target[o++] = (char) *c;
    }
    target[o] = 0;
    snprintf(json, sizeof json,
             "{\"target\":\"%s\",\"configs\":%lld,\"records\":%lld,\"bytes\":%lld,\"unsent\":%lld,\"failed\":%lld}",
             target, q->configs, q->records, q->bytes, q->unsent, q->failed);
    pthread_mutex_unlock(&q->lock);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT void JNICALL Java_ch_valvazo_webrelay_QuicSound_stop(JNIEnv *env, jclass cls, jlong h) {
    (void) env; (void) cls;
    Quic *q = quic(h);
    if (!q) return;
    pthread_mutex_lock(&q->lock);
    if (q->fd >= 0) close(q->fd);
    q->fd = -1;
    pthread_mutex_unlock(&q->lock);
    pthread_mutex_destroy(&q->lock);
    free(q);
}
