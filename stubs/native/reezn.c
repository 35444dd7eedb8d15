/*
 * Stand-in for the app's native library libreezn (JNI). It holds no key, address or text of the app: each
 * address, pin, key or script is read from a Java system property that a run points at the stand-in server
 * (null when the property is unset). The licence is never premium, no device is a developer device,
 * decodeNative undoes the stand-in server's channel encoding (Base64 of UTF-8 text), and signPayloadNative
 * is HMAC-SHA256 (lowercase hex) with the key of the property reezn.sign.key.
 * Built by the pom: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -> target/native.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* ---- System.getProperty ---- */

static jstring prop(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    if (system == NULL) return NULL;
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    if (get == NULL) return NULL;
    jstring key = (*env)->NewStringUTF(env, name);
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get, key);
}

/* new String(bytes, "UTF-8"): NewStringUTF takes modified UTF-8, which differs for characters outside the BMP. */
static jstring utf8_string(JNIEnv *env, const unsigned char *bytes, jsize len) {
    jbyteArray array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) bytes);
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V");
    return (jstring) (*env)->NewObject(env, string, init, array, (*env)->NewStringUTF(env, "UTF-8"));
}

/* The UTF-8 bytes of a Java string (String.getBytes("UTF-8")); *len receives the length. Free with free(). */
static unsigned char *utf8_bytes(JNIEnv *env, jstring text, jsize *len) {
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, string, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray array = (jbyteArray) (*env)->CallObjectMethod(env, text, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    *len = (*env)->GetArrayLength(env, array);
    unsigned char *out = malloc((size_t) *len + 1);
    (*env)->GetByteArrayRegion(env, array, 0, *len, (jbyte *) out);
    return out;
}

/* ---- SHA-256 and HMAC-SHA256 (FIPS 180-4, RFC 2104) ---- */

typedef struct { uint32_t h[8]; uint64_t bits; unsigned char block[64]; size_t used; } sha256_ctx;

static const uint32_t K[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(sha256_ctx *c, const unsigned char *p) {
    uint32_t w[64], a, b, d, e, f, g, h, cc, t1, t2;
    for (int i = 0; i < 16; i++)
        w[i] = (uint32_t) p[4 * i] << 24 | (uint32_t) p[4 * i + 1] << 16 | (uint32_t) p[4 * i + 2] << 8 | p[4 * i + 3];
    for (int i = 16; i < 64; i++) {
        uint32_t s0 = ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    a = c->h[0]; b = c->h[1]; cc = c->h[2]; d = c->h[3]; e = c->h[4]; f = c->h[5]; g = c->h[6]; h = c->h[7];
    for (int i = 0; i < 64; i++) {
        t1 = h + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + K[i] + w[i];
        t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & cc) ^ (b & cc));
        h = g; g = f; f = e; e = d + t1; d = cc; cc = b; b = a; a = t1 + t2;
    }
    c->h[0] += a; c->h[1] += b; c->h[2] += cc; c->h[3] += d; c->h[4] += e; c->h[5] += f; c->h[6] += g; c->h[7] += h;
}

static void sha256_init(sha256_ctx *c) {
    static const uint32_t iv[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a,
                                   0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
    memcpy(c->h, iv, sizeof iv);
    c->bits = 0;
    c->used = 0;
}

static void sha256_update(sha256_ctx *c, const unsigned char *p, size_t n) {
    c->bits += (uint64_t) n * 8;
    while (n > 0) {
        size_t take = 64 - c->used < n ? 64 - c->used : n;
        memcpy(c->block + c->used, p, take);
        c->used += take; p += take; n -= take;
        if (c->used == 64) { sha256_block(c, c->block); c->used = 0; }
    }
}

static void sha256_final(sha256_ctx *c, unsigned char out[32]) {
    uint64_t bits = c->bits;
    unsigned char pad = 0x80, zero = 0, len[8];
    sha256_update(c, &pad, 1);
    while (c->used != 56) sha256_update(c, &zero, 1);
    for (int i = 0; i < 8; i++) len[i] = (unsigned char) (bits >> (56 - 8 * i));
    sha256_update(c, len, 8);
    for (int i = 0; i < 8; i++) {
        out[4 * i] = (unsigned char) (c->h[i] >> 24); out[4 * i + 1] = (unsigned char) (c->h[i] >> 16);
        out[4 * i + 2] = (unsigned char) (c->h[i] >> 8); out[4 * i + 3] = (unsigned char) c->h[i];
    }
}

static void hmac_sha256(const unsigned char *key, size_t keylen, const unsigned char *msg, size_t n, unsigned char out[32]) {
    unsigned char k[64] = {0}, pad[64], inner[32];
    sha256_ctx c;
    if (keylen > 64) { sha256_init(&c); sha256_update(&c, key, keylen); sha256_final(&c, k); }
    else memcpy(k, key, keylen);
    for (int i = 0; i < 64; i++) pad[i] = k[i] ^ 0x36;
    sha256_init(&c); sha256_update(&c, pad, 64); sha256_update(&c, msg, n); sha256_final(&c, inner);
    for (int i = 0; i < 64; i++) pad[i] = k[i] ^ 0x5c;
    sha256_init(&c); sha256_update(&c, pad, 64); sha256_update(&c, inner, 32); sha256_final(&c, out);
}

/* ---- Base64 (standard alphabet) ---- */

static int b64_value(unsigned char ch) {
    if (ch >= 'A' && ch <= 'Z') return ch - 'A';
    if (ch >= 'a' && ch <= 'z') return ch - 'a' + 26;
    if (ch >= '0' && ch <= '9') return ch - '0' + 52;
    if (ch == '+') return 62;
    if (ch == '/') return 63;
    return -1;
}

/* Returns the decoded length, or -1 for input that is not Base64. */
static long b64_decode(const unsigned char *in, size_t n, unsigned char *out) {
    uint32_t acc = 0;
    int bits = 0;
    long len = 0;
    for (size_t i = 0; i < n; i++) {
        unsigned char ch = in[i];
        if (ch == '=') break;
        int v = b64_value(ch);
        if (v < 0) return -1;
        acc = (acc << 6) | (uint32_t) v;
        bits += 6;
        if (bits >= 8) { bits -= 8; out[len++] = (unsigned char) (acc >> bits); }
    }
    return len;
}

/* Strict Base64 (no whitespace, padding only at the end) of UTF-8 text without control characters, else -1. */
static long strict_b64_text(const unsigned char *in, size_t n, unsigned char *out) {
    if (n == 0 || n % 4 != 0) return -1;
    for (size_t i = 0; i < n; i++) {
        if (in[i] == '=' ? i < n - 2 || (i == n - 2 && in[n - 1] != '=') : b64_value(in[i]) < 0) return -1;
    }
    long len = b64_decode(in, n, out);
    for (long i = 0; i < len;) {
        unsigned char c = out[i];
        int extra = c < 0x80 ? 0 : (c >> 5) == 6 ? 1 : (c >> 4) == 14 ? 2 : (c >> 3) == 30 ? 3 : -1;
        if (extra < 0 || (c < 0x20 && c != '\n') || c == 0x7f || (extra > 0 && i + extra >= len)) return -1;
        for (int k = 1; k <= extra; k++) if ((out[i + k] & 0xC0) != 0x80) return -1;
        i += extra + 1;
    }
    return len;
}

/* ---- CryptoManager ---- */

JNIEXPORT jstring JNICALL Java_com_norrotec_rplayer_helpers_CryptoManager_getAesKeyNative(JNIEnv *env, jobject self, jobject context) {
    return prop(env, "reezn.aes.key");
}

JNIEXPORT jboolean JNICALL Java_com_norrotec_rplayer_helpers_CryptoManager_isDeveloperDeviceNative(JNIEnv *env, jobject self, jstring deviceId) {
    return JNI_FALSE;
}

/* ---- PremiumManager: no ticket makes anyone premium ---- */

JNIEXPORT void JNICALL Java_com_norrotec_rplayer_helpers_PremiumManager_setPremiumTicketNative(JNIEnv *env, jobject self, jstring uid, jlong timestamp, jstring ticket) {
}

JNIEXPORT jboolean JNICALL Java_com_norrotec_rplayer_helpers_PremiumManager_isPremiumNative(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

/* ---- SecurityInterceptor ---- */

JNIEXPORT jstring JNICALL Java_com_norrotec_rplayer_features_appconfig_SecurityInterceptor_signPayloadNative(JNIEnv *env, jobject self, jstring data) {
    jstring key = prop(env, "reezn.sign.key");
    if (key == NULL || data == NULL) return (*env)->NewStringUTF(env, "");
    jsize keylen, n;
    unsigned char *k = utf8_bytes(env, key, &keylen);
    unsigned char *msg = utf8_bytes(env, data, &n);
    unsigned char mac[32];
    char hex[65];
    hmac_sha256(k, (size_t) keylen, msg, (size_t) n, mac);
    free(k);
    free(msg);
    for (int i = 0; i < 32; i++) {
        hex[2 * i] = "0123456789abcdef"[mac[i] >> 4];
        hex[2 * i + 1] = "0123456789abcdef"[mac[i] & 15];
    }
    hex[64] = 0;
    return (*env)->NewStringUTF(env, hex);
}

/* ---- ContentRepository: config server domains and their pins ---- */

JNIEXPORT jstring JNICALL Java_com_norrotec_rplayer_features_home_ContentRepository_getPrimaryDomainNative(JNIEnv *env, jobject self) {
    return prop(env, "config.domain.primary");
}

JNIEXPORT jstring JNICALL Java_com_norrotec_rplayer_features_home_ContentRepository_getFallbackDomainNative(JNIEnv *env, jobject self) {
    return prop(env, "config.domain.fallback");
}

JNIEXPORT jstring JNICALL Java_com_norrotec_rplayer_features_home_ContentRepository_getReeznPinNative(JNIEnv *env, jobject self) {
    return prop(env, "config.pin.primary");
}

JNIEXPORT jstring JNICALL Java_com_norrotec_rplayer_features_home_ContentRepository_getNorrotecPinNative(JNIEnv *env, jobject self) {
    return prop(env, "config.pin.fallback");
}

/* ---- DomainHelper: the app server's addresses ---- */

JNIEXPORT jstring JNICALL Java_com_norrotec_rplayer_helpers_DomainHelper_getConfigUrlNative(JNIEnv *env, jclass cls) {
    return prop(env, "config.url");
}

JNIEXPORT jstring JNICALL Java_com_norrotec_rplayer_helpers_DomainHelper_getApiBaseUrlNative(JNIEnv *env, jclass cls) {
    return prop(env, "api.base.url");
}

JNIEXPORT jstring JNICALL Java_com_norrotec_rplayer_helpers_DomainHelper_getProCheckUrlNative(JNIEnv *env, jclass cls) {
    return prop(env, "pro.check.url");
}

JNIEXPORT jstring JNICALL Java_com_norrotec_rplayer_helpers_DomainHelper_getPrimaryDomainNative(JNIEnv *env, jclass cls) {
    return prop(env, "config.domain.primary");
}

JNIEXPORT jstring JNICALL Java_com_norrotec_rplayer_helpers_DomainHelper_getFallbackDomainNative(JNIEnv *env, jclass cls) {
    return prop(env, "config.domain.fallback");
}

/* ---- PlaylistManager ---- */

/* Base64 of UTF-8 text back to the text; null gives "", any other input comes back as it is. */
JNIEXPORT jstring JNICALL Java_com_norrotec_rplayer_features_channels_PlaylistManager_decodeNative(JNIEnv *env, jobject self, jstring encoded) {
    if (encoded == NULL) return (*env)->NewStringUTF(env, "");
    jsize n;
    unsigned char *in = utf8_bytes(env, encoded, &n);
    unsigned char *out = malloc((size_t) n + 1);
    long len = strict_b64_text(in, (size_t) n, out);
    /* Callers also pass values that were decoded already: what isn't the server's encoding comes back as it is. */
    jstring result = len < 0 ? encoded : utf8_string(env, out, (jsize) len);
    free(in);
    free(out);
    return result;
}

/* ---- AdsterraHelper: ad script ---- */

JNIEXPORT jstring JNICALL Java_com_norrotec_rplayer_helpers_AdsterraHelper_getMercScriptNative(JNIEnv *env, jclass cls) {
    return prop(env, "adsterra.merc.script");
}
