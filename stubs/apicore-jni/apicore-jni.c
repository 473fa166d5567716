/*
 * STAND-IN for Wonder Workshop's native core libapicore-jni.so (not available): plain C99 + JNI, built by gcc
 * during the Maven build. It implements the natives of com.w2.impl.engine.robots.RobotControl and
 * com.w2.impl.utils.WWUtilityCore. The wire formats are defined HERE; the stand-in robot and the BLE scanner
 * follow them. Integers and f32 (IEEE-754 float) are little-endian. UUID strings are lower case.
 *
 * 1. Advertisement = Android LE scan record: AD structures [len][type][len-1 data bytes], zero padded:
 *      02 01 06                 flags
 *      11 07 <16 bytes>         complete 128-bit service UUID list: ROBOT service, or DFU service in bootloader
 *                               mode (UUID bytes in reverse order, as on air)
 *      0E FF 57 57 <11 bytes>   manufacturer data, company id 0x5757 ("WW"), then:
 *                               [0] kind 1 Dash, 2 Dot  [1] mode 0 app, 1 bootloader (DFU)
 *                               [2] [3] [4] firmware major, minor, subminor  [5] u16 resource version
 *                               [7] personality colour 0..6 (255 none)  [8] personality animation 0..3 (255 none)
 *                               [9] locale id (see 6)  [10] flags, bit0 = crash dumps stored
 *      nn 09 <name>             complete local name, UTF-8, <= 18 bytes (a shortened name, type 08, is read too)
 *    A scan record is a robot's iff it holds a type FF structure with >= 13 data bytes starting 57 57.
 *    setAdvertisementData(id, scanRecord, mac, flag) stores these for the id (mac and flag are not used; records
 *    that are not a robot's change nothing; without a name structure the name is kept). Robot type: 1001 Dash,
 *    1002 Dot, 2001/2002 in bootloader mode. Unknown id: type 0, firmware 0.0.0, colour/animation 255, name "".
 * 2. GATT. All UUIDs are XXXXXXXX-879d-6186-1f49-deca0e85d9c1; getServiceIds() = { ROBOT af237777, DFU af23df00 }.
 *    ROBOT: COMMAND af230002 (write), SENSOR_1 af230003 (notify), SENSOR_2 af230006 (notify), FILE_TRANSFER_CONTROL
 *    af230008 (write, notify), FILE_TRANSFER_PACKET af230009 (write), SHELL_CONTROL af23000a (write), SHELL_PACKET
 *    af23000b (notify). DFU: DFU_CONTROL af23df01 (write, notify), DFU_PACKET af23df02 (write). The getters give
 *    the 7 ROBOT characteristics for a Dash/Dot, only the 2 DFU ones in bootloader mode, null otherwise.
 *    "write" = the write and write-without-response properties; "notify" = notify + a 2902 descriptor.
 * 3. Commands (serialize). The JSON {"<id>":{fields},...} becomes a message of records [u16 id][u8 n][n bytes], in
 *    JSON order; unknown ids and non-object values are skipped. Fields, in this order (CMDS below):
 *      L = u8 round(clamp(v,0,1)*255)   B = u8 int   b = i8 int   K = u8 int, 255 when absent   H = u16 int
 *      F = f32   S = the rest of the record: the string's bytes, at most 18   N = like S, normalised as in 6
 *      1 power: B pwr          100 eye ring: L brightness, H leds, S animation ("" = none)
 *      101-104 rgb: L r, L g, L b          105/106 mono: L brightness          202/203: F degree
 *      204: F linear_cm_s, F angular_rad_s           205: F x, F y, F degree, F time
 *      206/207: F degree, F time    208/209: F angular_cm_s    210, 212: nothing    211: F left_cm_s, F right_cm_s
 *      300 speaker: L volume (1 when absent), S file ("" = stop)      400: L power      401: b direction
 *      5000 user settings: K color, K anim (255 = keep), N name ("" = keep)
 *    Absent numbers are 0 unless said. The message is cut into packets [hdr][<= 19 bytes]; hdr bit7 = 0, bit6 = last
 *    packet, bits 0-5 = packet index (records that would pass 64 packets are dropped). The robot restarts at index 0
 *    and decodes on the last packet. A first byte with bit7 set is no message packet: the app's raw "C9 min max"
 *    (connection interval) also goes to COMMAND and is to be ignored. No record: serialize returns null.
 * 4. Sensors. SENSOR_1 (Dash and Dot), 19 bytes: [0] seq (+1 per SENSOR_1, mod 256)
 *      [1] bits 0-3 buttons main,1,2,3 pressed, bit4 clap, bit5 charging, bits 6-7 battery level 0..3
 *      [2] [4] [6] i16 accelerometer x,y,z in mg   [8] [10] [12] i16 gyroscope x,y,z in 0.1 deg/s
 *      [14] u8 mic amplitude in 0.01   [15] i16 mic direction, deg   [17] u8 mic confidence   [18] u8 battery, 0.02 V
 *    SENSOR_2 (Dash only, notified right after its SENSOR_1), 20 bytes: [0] [2] i16 head pan, tilt in mrad
 *      [4] [6] i16 pose x, y in mm   [8] i16 pose angle in 0.1 deg
 *      [10] [12] [14] distance front-left, front-right, back: u8 cm, u8 reflectance 0..255 each
 *      [16] [18] i16 left, right wheel encoder: mm travelled since the previous SENSOR_2
 *    deserialize: {"1000".."1003":{"s":0|1}, "2003":{"x","y","z" in g}, "2004":{"x","y","z" in deg/s},
 *      "3005":{"amp","clap":0|1,"mictdir","mictconf"}, "3006":{"level","chg":0|1,"volt"}} plus, with SENSOR_2,
 *      "2000" pan / "2001" tilt {"ang" rad}, "2002":{"x","y" cm,"ang" deg}, "3000"-"3002":{"cm","refl"},
 *      "3003"/"3004":{"cm"}. A packet too short gives "" (the Java side then drops the set).
 *    analyzePacketQuality(id, SENSOR_1) = "ok" | "duplicate" | "dropped <n>" | "out of order" | "empty" (by seq).
 * 5. Shell. One command in flight per robot, the others queued. Sending = upcall transmitPackets(robotId, "shell",
 *    SHELL_CONTROL uuid, packets): the command's UTF-8 bytes + one 00 byte, cut into packets of <= 20 bytes. The robot
 *    answers with notifications on SHELL_PACKET: the result's UTF-8 bytes + 00, cut likewise; receivedData appends
 *    them and at the 00 calls didCompleteShellCommand(robotId, cmd, result) (bytes after the 00, or with no command in
 *    flight, are dropped). If no 00 arrives within the timeout (restarted by each reply packet; checked by tickAPI,
 *    every 0.05 s) it calls didFailShellCommand(robotId, cmd, 1, "timeout"). Then the next queued command is sent.
 *    robotId is Integer.toString(id). Upcalls happen only inside enqueueShellCommand/receivedData/tickAPI, on the calling
 *    Java thread, with no lock held, through the RobotControl class those natives receive (no FindClass, no attach).
 * 6. Names: the hardware charset is printable ASCII 20-7E; getNormalizedRobotNameForString drops every other
 *    character and cuts to 18 bytes. Locale ids: 0 unknown, 1 en, 2 zh, 3 fr, 4 de, 5 es, 6 ja, 7 ko, 8 it, 9 nl,
 *    10 pt, 11 ru; getRobotLocale gives that ISO 639-1 code or "unknown" (as com.w2.utils.LocaleUtility).
 *    getFletcherHash: a = b = 0; for each byte: a = (a + byte) % 65535, b = (b + a) % 65535; result (b << 16) | a.
 *    getStringHash(name[, prefix]) = getFletcherHash(UTF-8 of prefix + name).
 *    getStringHashMD5(name, salt) = lower-case hex MD5 of UTF-8 of salt + name (32 characters).
 *    Sound (bitDepth 16: signed LE samples, 8: unsigned; other depths give null): soundNormalize multiplies by
 *    g = target * full scale / peak when g >= minAmplification (clamped; else an unchanged copy); soundEncode gives
 *    8-bit unsigned PCM; soundProcess = soundNormalize(0.9, 1.0) when doNormalize != 0, then soundEncode.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

#define RC(name) Java_com_w2_impl_engine_robots_RobotControl_##name
#define UC(name) Java_com_w2_impl_utils_WWUtilityCore_##name
#define MAXR 64
#define NAMELEN 18
#define UUID_TAIL "-879d-6186-1f49-deca0e85d9c1"

typedef struct Cmd { char *text; double timeout; struct Cmd *next; } Cmd;
typedef struct {
    int used, id, type, fw[3], res, colour, anim, locale, crash, seq;
    char name[NAMELEN + 1];
    Cmd *queue, *cur;               /* cur = the shell command in flight */
    double deadline;
    char *reply; size_t rlen, rcap;
} Robot;
typedef struct { int kind, id; char *cmd, *text; } Act;   /* an upcall to make once the lock is released */
enum { SEND, DONE, FAIL };

static Robot robots[MAXR];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *appId;
static const char *LOCALES[] = { "unknown", "en", "zh", "fr", "de", "es", "ja", "ko", "it", "nl", "pt", "ru" };

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static Robot *find(int id, int create) {       /* call with the lock held */
    Robot *free_slot = NULL;
    for (int i = 0; i < MAXR; i++) {
        if (robots[i].used && robots[i].id == id) return &robots[i];
        if (!robots[i].used && !free_slot) free_slot = &robots[i];
    }
    if (!create || !free_slot) return NULL;
    memset(free_slot, 0, sizeof *free_slot);
    free_slot->used = 1; free_slot->id = id; free_slot->colour = free_slot->anim = 255; free_slot->seq = -1;
    return free_slot;
}

static char *sdup(const char *s) { char *d = malloc(strlen(s) + 1); return strcpy(d, s); }

static long rnd(double v) { return (long) (v < 0 ? v - 0.5 : v + 0.5); }

static jbyteArray bytes(JNIEnv *env, const void *p, int n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) p);
    return a;
}

static uint8_t *getbytes(JNIEnv *env, jbyteArray a, int *n) {   /* malloc'd copy (+1 NUL), NULL for null */
    if (!a) return NULL;
    *n = (*env)->GetArrayLength(env, a);
    uint8_t *p = malloc(*n + 1);
    (*env)->GetByteArrayRegion(env, a, 0, *n, (jbyte *) p);
    p[*n] = 0;
    return p;
}

static jobjectArray packets(JNIEnv *env, uint8_t pk[][20], const int *len, int n) {
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "[B"), NULL);
    for (int i = 0; i < n; i++) {
        jbyteArray b = bytes(env, pk[i], len[i]);
        (*env)->SetObjectArrayElement(env, a, i, b);
        (*env)->DeleteLocalRef(env, b);
    }
    return a;
}

/* ---- 6. names, hashes ---- */

static int normalize(const uint8_t *in, int n, char *out) {
    int k = 0;
    for (int i = 0; i < n && k < NAMELEN; i++)
        if (in[i] >= 0x20 && in[i] <= 0x7e) out[k++] = (char) in[i];
    out[k] = 0;
    return k;
}

static uint32_t fletcher(const uint8_t *p, size_t n) {
    uint32_t a = 0, b = 0;
    for (size_t i = 0; i < n; i++) { a = (a + p[i]) % 65535; b = (b + a) % 65535; }
    return b << 16 | a;
}

static void md5(const uint8_t *msg, size_t n, uint8_t out[16]) {
    static const uint32_t K[64] = {
        0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
        0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
        0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
        0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
        0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
        0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
        0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
        0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391 };
    static const uint8_t S[16] = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
    uint32_t h[4] = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
    size_t total = (n + 8) / 64 * 64 + 64;
    uint8_t *m = calloc(total, 1);
    memcpy(m, msg, n);
    m[n] = 0x80;
    for (int i = 0; i < 8; i++) m[total - 8 + i] = (uint8_t) ((uint64_t) n * 8 >> (8 * i));
    for (size_t off = 0; off < total; off += 64) {
        uint32_t w[16], a = h[0], b = h[1], c = h[2], d = h[3];
        for (int i = 0; i < 16; i++)
            w[i] = m[off + 4 * i] | m[off + 4 * i + 1] << 8 | m[off + 4 * i + 2] << 16 | (uint32_t) m[off + 4 * i + 3] << 24;
        for (int i = 0; i < 64; i++) {
            uint32_t f; int g;
            if (i < 16) { f = (b & c) | (~b & d); g = i; }
            else if (i < 32) { f = (d & b) | (~d & c); g = (5 * i + 1) % 16; }
            else if (i < 48) { f = b ^ c ^ d; g = (3 * i + 5) % 16; }
            else { f = c ^ (b | ~d); g = (7 * i) % 16; }
            uint32_t t = d, x = a + f + K[i] + w[g];
            int s = S[i / 16 * 4 + i % 4];
            d = c; c = b; b = b + (x << s | x >> (32 - s)); a = t;
        }
        h[0] += a; h[1] += b; h[2] += c; h[3] += d;
    }
    free(m);
    for (int i = 0; i < 16; i++) out[i] = (uint8_t) (h[i / 4] >> (8 * (i % 4)));
}

static char *concat(JNIEnv *env, jstring prefix, jstring name) {   /* malloc'd UTF-8 of prefix + name */
    const char *p = prefix ? (*env)->GetStringUTFChars(env, prefix, NULL) : "";
    const char *s = name ? (*env)->GetStringUTFChars(env, name, NULL) : "";
    char *r = malloc(strlen(p) + strlen(s) + 1);
    strcat(strcpy(r, p), s);
    if (prefix) (*env)->ReleaseStringUTFChars(env, prefix, p);
    if (name) (*env)->ReleaseStringUTFChars(env, name, s);
    return r;
}

JNIEXPORT jint JNICALL UC(getFletcherHash)(JNIEnv *env, jclass c, jbyteArray data) {
    int n = 0;
    uint8_t *p = getbytes(env, data, &n);
    uint32_t h = fletcher(p, n);
    free(p);
    return (jint) h;
}

JNIEXPORT jint JNICALL UC(getStringHash__Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jclass c, jstring name,
                                                                                 jstring prefix) {
    char *s = concat(env, prefix, name);
    uint32_t h = fletcher((uint8_t *) s, strlen(s));
    free(s);
    return (jint) h;
}

JNIEXPORT jint JNICALL UC(getStringHash__Ljava_lang_String_2)(JNIEnv *env, jclass c, jstring name) {
    return UC(getStringHash__Ljava_lang_String_2Ljava_lang_String_2)(env, c, name, NULL);
}

JNIEXPORT jstring JNICALL UC(getStringHashMD5)(JNIEnv *env, jclass c, jstring name, jstring salt) {
    char *s = concat(env, salt, name), hex[33];
    uint8_t d[16];
    md5((uint8_t *) s, strlen(s), d);
    free(s);
    for (int i = 0; i < 16; i++) sprintf(hex + 2 * i, "%02x", d[i]);
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT void JNICALL UC(setAppId)(JNIEnv *env, jclass c, jstring id) {
    char *s = id ? concat(env, NULL, id) : NULL;
    pthread_mutex_lock(&lock);
    free(appId);
    appId = s;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL UC(appIdIsSet)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    jboolean set = appId && *appId;
    pthread_mutex_unlock(&lock);
    return set;
}

/* ---- 1. advertisement and robot state ---- */

JNIEXPORT void JNICALL RC(setAdvertisementData)(JNIEnv *env, jclass c, jint id, jbyteArray record, jbyteArray mac,
                                                jboolean flag) {
    int n = 0;
    uint8_t *p = getbytes(env, record, &n);
    const uint8_t *mfg = NULL, *name = NULL;
    int namelen = 0;
    for (int i = 0; p && i + 1 < n && p[i]; i += p[i] + 1) {
        int len = p[i], type = p[i + 1];
        if (i + 1 + len > n) break;
        if (type == 0xff && len - 1 >= 13 && p[i + 2] == 0x57 && p[i + 3] == 0x57) mfg = p + i + 4;
        if (type == 0x08 || type == 0x09) { name = p + i + 2; namelen = len - 1; }
    }
    if (mfg) {
        pthread_mutex_lock(&lock);
        Robot *r = find(id, 1);
        if (r) {
            r->type = (mfg[0] == 1 || mfg[0] == 2) ? 1000 + mfg[0] + (mfg[1] ? 1000 : 0) : 0;
            for (int i = 0; i < 3; i++) r->fw[i] = mfg[2 + i];
            r->res = mfg[5] | mfg[6] << 8;
            r->colour = mfg[7]; r->anim = mfg[8]; r->locale = mfg[9]; r->crash = mfg[10] & 1;
            if (name) {
                if (namelen > NAMELEN) namelen = NAMELEN;
                memcpy(r->name, name, namelen);
                r->name[namelen] = 0;
            }
        }
        pthread_mutex_unlock(&lock);
    }
    free(p);
}

enum { F_TYPE, F_MAJOR, F_MINOR, F_SUB, F_RES, F_LOCALE, F_COLOUR, F_ANIM, F_CRASH };

static int field(int id, int f) {
    pthread_mutex_lock(&lock);
    Robot *r = find(id, 0);
    int v = 0;
    if (r) {
        int all[] = { r->type, r->fw[0], r->fw[1], r->fw[2], r->res, r->locale, r->colour, r->anim, r->crash };
        v = all[f];
    } else if (f == F_COLOUR || f == F_ANIM) v = 255;
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT jint JNICALL RC(getRobotTypeFromHal)(JNIEnv *e, jclass c, jint id) { return field(id, F_TYPE); }
JNIEXPORT jint JNICALL RC(getRobotFirmwareVersionMajor)(JNIEnv *e, jclass c, jint id) { return field(id, F_MAJOR); }
JNIEXPORT jint JNICALL RC(getRobotFirmwareVersionMinor)(JNIEnv *e, jclass c, jint id) { return field(id, F_MINOR); }
JNIEXPORT jint JNICALL RC(getRobotFirmwareVersionSubMinor)(JNIEnv *e, jclass c, jint id) { return field(id, F_SUB); }
JNIEXPORT jint JNICALL RC(getRobotFirmwareResourceVersion)(JNIEnv *e, jclass c, jint id) { return field(id, F_RES); }
JNIEXPORT jint JNICALL RC(getRobotLocaleID)(JNIEnv *e, jclass c, jint id) { return field(id, F_LOCALE); }
JNIEXPORT jint JNICALL RC(getRobotPersonalityColorId)(JNIEnv *e, jclass c, jint id) { return field(id, F_COLOUR); }
JNIEXPORT jint JNICALL RC(getRobotPersonalityAnimId)(JNIEnv *e, jclass c, jint id) { return field(id, F_ANIM); }
JNIEXPORT jboolean JNICALL RC(getRobotHasCrashDumps)(JNIEnv *e, jclass c, jint id) { return field(id, F_CRASH) != 0; }

JNIEXPORT jstring JNICALL RC(getRobotLocale)(JNIEnv *env, jclass c, jint id) {
    int l = field(id, F_LOCALE);
    return (*env)->NewStringUTF(env, LOCALES[l < (int) (sizeof LOCALES / sizeof *LOCALES) ? l : 0]);
}

JNIEXPORT jbyteArray JNICALL RC(getRobotName)(JNIEnv *env, jclass c, jint id) {
    char name[NAMELEN + 1] = "";
    pthread_mutex_lock(&lock);
    Robot *r = find(id, 0);
    if (r) strcpy(name, r->name);
    pthread_mutex_unlock(&lock);
    return bytes(env, name, (int) strlen(name));
}

JNIEXPORT jbyteArray JNICALL RC(getNormalizedRobotNameForString)(JNIEnv *env, jclass c, jint id, jbyteArray in) {
    int n = 0;
    uint8_t *p = getbytes(env, in, &n);
    char out[NAMELEN + 1];
    int k = normalize(p, n, out);
    free(p);
    return bytes(env, out, k);
}

/* ---- 2. GATT ids ---- */

static jstring uuid(JNIEnv *env, const char *head) {
    char s[40];
    return (*env)->NewStringUTF(env, strcat(strcpy(s, head), UUID_TAIL));
}

JNIEXPORT jobjectArray JNICALL RC(getServiceIds)(JNIEnv *env, jclass c) {
    jobjectArray a = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
    (*env)->SetObjectArrayElement(env, a, 0, uuid(env, "af237777"));
    (*env)->SetObjectArrayElement(env, a, 1, uuid(env, "af23df00"));
    return a;
}

static jstring characteristic(JNIEnv *env, jint id, int dfu, const char *head) {
    int t = field(id, F_TYPE);
    return t && (t > 2000) == dfu ? uuid(env, head) : NULL;
}

JNIEXPORT jstring JNICALL RC(getCommandCharacteristicId)(JNIEnv *e, jclass c, jint id) { return characteristic(e, id, 0, "af230002"); }
JNIEXPORT jstring JNICALL RC(getSensorCharacteristicId)(JNIEnv *e, jclass c, jint id) { return characteristic(e, id, 0, "af230003"); }
JNIEXPORT jstring JNICALL RC(getSensor2CharacteristicId)(JNIEnv *e, jclass c, jint id) { return characteristic(e, id, 0, "af230006"); }
JNIEXPORT jstring JNICALL RC(getFileTransferControlCharacteristicId)(JNIEnv *e, jclass c, jint id) { return characteristic(e, id, 0, "af230008"); }
JNIEXPORT jstring JNICALL RC(getFileTransferPacketCharacteristicId)(JNIEnv *e, jclass c, jint id) { return characteristic(e, id, 0, "af230009"); }
JNIEXPORT jstring JNICALL RC(getShellControlCharacteristicId)(JNIEnv *e, jclass c, jint id) { return characteristic(e, id, 0, "af23000a"); }
JNIEXPORT jstring JNICALL RC(getShellPacketCharacteristicId)(JNIEnv *e, jclass c, jint id) { return characteristic(e, id, 0, "af23000b"); }
JNIEXPORT jstring JNICALL RC(getDFUControlCharacteristicId)(JNIEnv *e, jclass c, jint id) { return characteristic(e, id, 1, "af23df01"); }
JNIEXPORT jstring JNICALL RC(getDFUPacketCharacteristicId)(JNIEnv *e, jclass c, jint id) { return characteristic(e, id, 1, "af23df02"); }

/* ---- 3. commands: a small JSON reader and the record encoder ---- */

typedef struct { const char *p, *e; } P;
typedef struct { char k[24], s[64]; double v; int isstr; } Field;

static void ws(P *s) { while (s->p < s->e && (*s->p == ' ' || *s->p == '\t' || *s->p == '\n' || *s->p == '\r')) s->p++; }
static int lit(P *s, char c) { ws(s); if (s->p < s->e && *s->p == c) { s->p++; return 1; } return 0; }

static int hex4(P *s, unsigned *u) {
    *u = 0;
    for (int i = 0; i < 4; i++, s->p++) {
        if (s->p >= s->e) return 0;
        char c = *s->p;
        int d = c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
        if (d < 0) return 0;
        *u = *u * 16 + d;
    }
    return 1;
}

static int str(P *s, char *o, int cap) {   /* reads a JSON string as UTF-8, cut to cap-1 bytes; o may be NULL */
    int k = 0;
    if (!lit(s, '"')) return 0;
    while (s->p < s->e && *s->p != '"') {
        char buf[4];
        int n = 1;
        if (*s->p != '\\') buf[0] = *s->p++;
        else {
            if (++s->p >= s->e) return 0;
            char c = *s->p++;
            unsigned u;
            const char *esc = strchr("b\bf\fn\nr\rt\t", c);
            if (c == 'u') {
                if (!hex4(s, &u)) return 0;
                unsigned lo;
                if (u >= 0xd800 && u < 0xdc00 && s->e - s->p >= 6 && s->p[0] == '\\' && s->p[1] == 'u') {
                    s->p += 2;
                    if (!hex4(s, &lo)) return 0;
                    u = 0x10000 + ((u - 0xd800) << 10) + (lo - 0xdc00);
                }
                if (u < 0x80) buf[0] = (char) u;
                else if (u < 0x800) { buf[0] = (char) (0xc0 | u >> 6); buf[1] = (char) (0x80 | (u & 63)); n = 2; }
                else if (u < 0x10000) { buf[0] = (char) (0xe0 | u >> 12); buf[1] = (char) (0x80 | (u >> 6 & 63)); buf[2] = (char) (0x80 | (u & 63)); n = 3; }
                else { buf[0] = (char) (0xf0 | u >> 18); buf[1] = (char) (0x80 | (u >> 12 & 63)); buf[2] = (char) (0x80 | (u >> 6 & 63)); buf[3] = (char) (0x80 | (u & 63)); n = 4; }
            } else buf[0] = esc && c ? esc[1] : c;
        }
        if (o && k + n < cap) { memcpy(o + k, buf, n); k += n; }
    }
    if (o) o[k] = 0;
    return lit(s, '"');
}

static int num(P *s, double *v) {   /* locale independent */
    ws(s);
    const char *p = s->p;
    double sign = 1, x = 0, scale = 1;
    int e = 0, esign = 1, digits = 0;
    if (p < s->e && *p == '-') { sign = -1; p++; }
    for (; p < s->e && *p >= '0' && *p <= '9'; p++, digits++) x = x * 10 + (*p - '0');
    if (p < s->e && *p == '.') for (p++; p < s->e && *p >= '0' && *p <= '9'; p++, digits++) x += (*p - '0') * (scale /= 10);
    if (!digits) return 0;
    if (p < s->e && (*p == 'e' || *p == 'E')) {
        p++;
        if (p < s->e && (*p == '+' || *p == '-')) esign = *p++ == '-' ? -1 : 1;
        for (; p < s->e && *p >= '0' && *p <= '9'; p++) e = e * 10 + (*p - '0');
    }
    while (e-- > 0) x = esign > 0 ? x * 10 : x / 10;
    *v = sign * x;
    s->p = p;
    return 1;
}

static int word(P *s, const char *w) {
    size_t n = strlen(w);
    ws(s);
    if ((size_t) (s->e - s->p) < n || memcmp(s->p, w, n)) return 0;
    s->p += n;
    return 1;
}

static int skip(P *s) {   /* skips one JSON value */
    double v;
    if (lit(s, '{')) {
        if (lit(s, '}')) return 1;
        do { if (!str(s, NULL, 0) || !lit(s, ':') || !skip(s)) return 0; } while (lit(s, ','));
        return lit(s, '}');
    }
    if (lit(s, '[')) {
        if (lit(s, ']')) return 1;
        do { if (!skip(s)) return 0; } while (lit(s, ','));
        return lit(s, ']');
    }
    ws(s);
    if (s->p < s->e && *s->p == '"') return str(s, NULL, 0);
    return word(s, "true") || word(s, "false") || word(s, "null") || num(s, &v);
}

static int object(P *s, Field *f, int max) {   /* reads {"k":value,...}: numbers, strings, booleans; -1 on error */
    int n = 0;
    if (!lit(s, '{')) return -1;
    if (lit(s, '}')) return 0;
    do {
        Field x = { "", "", 0, 0 };
        if (!str(s, x.k, sizeof x.k) || !lit(s, ':')) return -1;
        ws(s);
        int ok = 1;
        if (s->p < s->e && *s->p == '"') { if (!str(s, x.s, sizeof x.s)) return -1; x.isstr = 1; }
        else if (word(s, "true")) x.v = 1;
        else if (word(s, "false")) x.v = 0;
        else if (!num(s, &x.v)) { if (!skip(s)) return -1; ok = 0; }
        if (ok && n < max) f[n++] = x;
    } while (lit(s, ','));
    return lit(s, '}') ? n : -1;
}

static const struct { int lo, hi; const char *spec; } CMDS[] = {
    { 1, 1, "Bpwr" }, { 100, 100, "Lbrightness Hleds Sanimation" }, { 101, 104, "Lr Lg Lb" },
    { 105, 106, "Lbrightness" }, { 202, 203, "Fdegree" }, { 204, 204, "Flinear_cm_s Fangular_rad_s" },
    { 205, 205, "Fx Fy Fdegree Ftime" }, { 206, 207, "Fdegree Ftime" }, { 208, 209, "Fangular_cm_s" },
    { 210, 210, "" }, { 211, 211, "Fleft_cm_s Fright_cm_s" }, { 212, 212, "" }, { 300, 300, "Lvolume Sfile" },
    { 400, 400, "Lpower" }, { 401, 401, "bdirection" }, { 5000, 5000, "Kcolor Kanim Nname" },
};

static int encode(int id, const Field *f, int nf, uint8_t *o) {   /* one record; returns its size, 0 if unknown id */
    const char *spec = NULL;
    for (size_t i = 0; i < sizeof CMDS / sizeof *CMDS; i++)
        if (id >= CMDS[i].lo && id <= CMDS[i].hi) spec = CMDS[i].spec;
    if (!spec) return 0;
    int n = 3;
    while (*spec) {
        char code = *spec++, key[24];
        int k = 0;
        while (*spec && *spec != ' ') key[k++] = *spec++;
        key[k] = 0;
        if (*spec) spec++;
        const Field *x = NULL;
        for (int i = 0; i < nf; i++) if (!strcmp(f[i].k, key)) x = &f[i];
        double v = x && !x->isstr ? x->v : code == 'K' ? 255 : (code == 'L' && id == 300) ? 1 : 0;
        if (code == 'L') { v = v < 0 ? 0 : v > 1 ? 1 : v; o[n++] = (uint8_t) rnd(v * 255); }
        else if (code == 'B' || code == 'b' || code == 'K') o[n++] = (uint8_t) (int) v;
        else if (code == 'H') { unsigned u = (unsigned) (long) v; o[n++] = u & 255; o[n++] = u >> 8 & 255; }
        else if (code == 'F') { float fl = (float) v; memcpy(o + n, &fl, 4); n += 4; }
        else {
            const char *s = x && x->isstr ? x->s : "";
            if (code == 'N') n += normalize((const uint8_t *) s, (int) strlen(s), (char *) o + n);
            else { size_t l = strlen(s) > NAMELEN ? NAMELEN : strlen(s); memcpy(o + n, s, l); n += (int) l; }
        }
    }
    o[0] = id & 255; o[1] = id >> 8 & 255; o[2] = (uint8_t) (n - 3);
    return n;
}

JNIEXPORT jobjectArray JNICALL RC(serialize)(JNIEnv *env, jclass c, jint id, jbyteArray json) {
    int len = 0;
    uint8_t *js = getbytes(env, json, &len), msg[64 * 19], rec[128], pk[64][20];
    int mlen = 0, np = 0, plen[64];
    P s = { (const char *) js, (const char *) js + len };
    if (js && lit(&s, '{') && !lit(&s, '}')) {
        do {
            char key[16];
            Field f[12];
            if (!str(&s, key, sizeof key) || !lit(&s, ':')) break;
            ws(&s);
            if (s.p < s.e && *s.p == '{') {
                int nf = object(&s, f, 12);
                if (nf < 0) break;
                int n = encode(atoi(key), f, nf, rec);
                if (n && mlen + n <= (int) sizeof msg) { memcpy(msg + mlen, rec, n); mlen += n; }
            } else if (!skip(&s)) break;
        } while (lit(&s, ','));
    }
    free(js);
    if (!mlen) return NULL;
    for (int off = 0; off < mlen; off += 19, np++) {
        int n = mlen - off < 19 ? mlen - off : 19;
        pk[np][0] = (uint8_t) (np | (off + n == mlen ? 0x40 : 0));
        memcpy(pk[np] + 1, msg + off, n);
        plen[np] = n + 1;
    }
    return packets(env, pk, plen, np);
}

/* ---- 4. sensors ---- */

static int i16(const uint8_t *p) { return (int16_t) (p[0] | p[1] << 8); }

static char *fx(char *o, long v, int div) {   /* v / div in decimal, div = 1, 10, 100 or 1000 */
    int d = div == 1000 ? 3 : div == 100 ? 2 : div == 10 ? 1 : 0;
    unsigned long a = v < 0 ? -(unsigned long) v : (unsigned long) v;
    if (d) sprintf(o, "%s%lu.%0*lu", v < 0 ? "-" : "", a / div, d, a % div);
    else sprintf(o, "%ld", v);
    return o;
}

static void add(char *b, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vsprintf(b + strlen(b), fmt, ap);
    va_end(ap);
}

JNIEXPORT jstring JNICALL RC(deserialize)(JNIEnv *env, jclass c, jint id, jobjectArray pkts) {
    int n = pkts ? (*env)->GetArrayLength(env, pkts) : 0, l1 = 0, l2 = 0;
    uint8_t *a = n > 0 ? getbytes(env, (*env)->GetObjectArrayElement(env, pkts, 0), &l1) : NULL;
    uint8_t *b = n > 1 ? getbytes(env, (*env)->GetObjectArrayElement(env, pkts, 1), &l2) : NULL;
    char out[1024] = "", x[24], y[24], z[24];
    if (a && l1 >= 19 && (!b || l2 >= 20)) {
        int bits = a[1];
        add(out, "{");
        for (int i = 0; i < 4; i++) add(out, "\"%d\":{\"s\":%d},", 1000 + i, bits >> i & 1);
        add(out, "\"2003\":{\"x\":%s,\"y\":%s,\"z\":%s},", fx(x, i16(a + 2), 1000), fx(y, i16(a + 4), 1000), fx(z, i16(a + 6), 1000));
        add(out, "\"2004\":{\"x\":%s,\"y\":%s,\"z\":%s},", fx(x, i16(a + 8), 10), fx(y, i16(a + 10), 10), fx(z, i16(a + 12), 10));
        add(out, "\"3005\":{\"amp\":%s,\"clap\":%d,\"mictdir\":%d,\"mictconf\":%d},", fx(x, a[14], 100), bits >> 4 & 1, i16(a + 15), a[17]);
        add(out, "\"3006\":{\"level\":%d,\"chg\":%d,\"volt\":%s}", bits >> 6, bits >> 5 & 1, fx(x, a[18] * 2, 100));
        if (b) {
            add(out, ",\"2000\":{\"ang\":%s},\"2001\":{\"ang\":%s}", fx(x, i16(b), 1000), fx(y, i16(b + 2), 1000));
            add(out, ",\"2002\":{\"x\":%s,\"y\":%s,\"ang\":%s}", fx(x, i16(b + 4), 10), fx(y, i16(b + 6), 10), fx(z, i16(b + 8), 10));
            for (int i = 0; i < 3; i++) add(out, ",\"%d\":{\"cm\":%d,\"refl\":%d}", 3000 + i, b[10 + 2 * i], b[11 + 2 * i]);
            add(out, ",\"3003\":{\"cm\":%s},\"3004\":{\"cm\":%s}", fx(x, i16(b + 16), 10), fx(y, i16(b + 18), 10));
        }
        add(out, "}");
    }
    free(a);
    free(b);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL RC(analyzePacketQuality)(JNIEnv *env, jclass c, jint id, jbyteArray packet) {
    int n = 0;
    uint8_t *p = getbytes(env, packet, &n);
    char res[32] = "empty";
    pthread_mutex_lock(&lock);
    Robot *r = find(id, 1);
    if (p && n > 0 && r) {
        int d = (p[0] - r->seq) & 255;
        if (r->seq < 0 || d == 1) strcpy(res, "ok");
        else if (d == 0) strcpy(res, "duplicate");
        else if (d < 128) sprintf(res, "dropped %d", d - 1);
        else strcpy(res, "out of order");
        if (r->seq < 0 || (d && d < 128)) r->seq = p[0];
    }
    pthread_mutex_unlock(&lock);
    free(p);
    return (*env)->NewStringUTF(env, res);
}

/* ---- 5. shell ---- */

JNIEXPORT jdouble JNICALL RC(getRecommendedTickSeconds)(JNIEnv *env, jclass c) { return 0.05; }

static int start_next(Robot *r, Act *act) {   /* lock held: puts the next queued command in flight */
    if (r->cur || !r->queue) return 0;
    r->cur = r->queue;
    r->queue = r->cur->next;
    r->deadline = now() + r->cur->timeout;
    r->rlen = 0;
    *act = (Act) { SEND, r->id, sdup(r->cur->text), NULL };
    return 1;
}

static int finish(Robot *r, Act *act, int kind, const char *text) {   /* lock held: ends the command in flight */
    *act = (Act) { kind, r->id, r->cur->text, sdup(text) };
    free(r->cur);
    r->cur = NULL;
    return 1 + start_next(r, act + 1);
}

static jstring utf8(JNIEnv *env, const char *s) {   /* new String(bytes, "UTF-8") */
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, cls, ctor, bytes(env, s, (int) strlen(s)), (*env)->NewStringUTF(env, "UTF-8"));
}

static void run(JNIEnv *env, jclass rc, Act *acts, int n) {   /* makes the upcalls, lock released */
    for (int i = 0; i < n; i++) {
        Act *a = &acts[i];
        char sid[16];
        sprintf(sid, "%d", a->id);
        (*env)->PushLocalFrame(env, 16);
        jstring id = (*env)->NewStringUTF(env, sid), cmd = (*env)->NewStringUTF(env, a->cmd);
        if (a->kind == SEND) {
            size_t len = strlen(a->cmd) + 1;     /* with the 00 */
            int np = (int) ((len + 19) / 20), *plen = malloc(np * sizeof *plen);
            uint8_t (*pk)[20] = malloc(np * sizeof *pk);
            for (int k = 0; k < np; k++) {
                plen[k] = (int) (len - 20 * k < 20 ? len - 20 * k : 20);
                memcpy(pk[k], a->cmd + 20 * k, plen[k]);
            }
            jmethodID m = (*env)->GetStaticMethodID(env, rc, "transmitPackets", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[[B)V");
            (*env)->CallStaticVoidMethod(env, rc, m, id, (*env)->NewStringUTF(env, "shell"),
                                         uuid(env, "af23000a"), packets(env, pk, plen, np));
            free(pk);
            free(plen);
        } else if (a->kind == DONE) {
            jmethodID m = (*env)->GetStaticMethodID(env, rc, "didCompleteShellCommand", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
            (*env)->CallStaticVoidMethod(env, rc, m, id, cmd, utf8(env, a->text));
        } else {
            jmethodID m = (*env)->GetStaticMethodID(env, rc, "didFailShellCommand", "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V");
            (*env)->CallStaticVoidMethod(env, rc, m, id, cmd, 1, (*env)->NewStringUTF(env, a->text));
        }
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);   /* prints and clears */
        (*env)->PopLocalFrame(env, NULL);
        free(a->cmd);
        free(a->text);
    }
}

JNIEXPORT void JNICALL RC(enqueueShellCommand)(JNIEnv *env, jclass c, jint id, jstring cmd, jdouble timeout) {
    if (!cmd) return;
    const char *s = (*env)->GetStringUTFChars(env, cmd, NULL);
    Cmd *q = malloc(sizeof *q);
    *q = (Cmd) { sdup(s), timeout, NULL };
    (*env)->ReleaseStringUTFChars(env, cmd, s);
    Act act[1];
    int n = 0;
    pthread_mutex_lock(&lock);
    Robot *r = find(id, 1);
    if (r) {
        Cmd **tail = &r->queue;
        while (*tail) tail = &(*tail)->next;
        *tail = q;
        n = start_next(r, act);
    } else { free(q->text); free(q); }
    pthread_mutex_unlock(&lock);
    run(env, c, act, n);
}

JNIEXPORT void JNICALL RC(receivedData)(JNIEnv *env, jclass c, jint id, jstring ch, jbyteArray data) {
    int len = 0, n = 0;
    uint8_t *p = getbytes(env, data, &len);
    const char *u = ch ? (*env)->GetStringUTFChars(env, ch, NULL) : "";
    int shell = !strncasecmp(u, "af23000b" UUID_TAIL, 36);
    if (ch) (*env)->ReleaseStringUTFChars(env, ch, u);
    Act act[2];
    pthread_mutex_lock(&lock);
    Robot *r = find(id, 0);
    if (p && shell && r && r->cur) {
        uint8_t *end = memchr(p, 0, len);
        int take = end ? (int) (end - p) : len;
        if (r->rlen + take + 1 > r->rcap) r->reply = realloc(r->reply, r->rcap = (r->rlen + take + 1) * 2);
        memcpy(r->reply + r->rlen, p, take);
        r->rlen += take;
        r->reply[r->rlen] = 0;
        r->deadline = now() + r->cur->timeout;
        if (end) n = finish(r, act, DONE, r->reply);
    }
    pthread_mutex_unlock(&lock);
    free(p);
    run(env, c, act, n);
}

JNIEXPORT void JNICALL RC(tickAPI)(JNIEnv *env, jclass c) {
    Act act[2 * MAXR];
    int n = 0;
    double t = now();
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAXR; i++) {
        Robot *r = &robots[i];
        if (!r->used) continue;
        if (r->cur && t > r->deadline) n += finish(r, act + n, FAIL, "timeout");
        else n += start_next(r, act + n);
    }
    pthread_mutex_unlock(&lock);
    run(env, c, act, n);
}

/* ---- sound: bitDepth 16 = signed LE, 8 = unsigned ---- */

static int sample(const uint8_t *p, int i, int bits) { return bits == 16 ? i16(p + 2 * i) : p[i] - 128; }

static jbyteArray sound(JNIEnv *env, jbyteArray in, int bits, int normalise, double target, double minAmp, int encode8) {
    int n = 0;
    if (bits != 8 && bits != 16) return NULL;
    uint8_t *p = getbytes(env, in, &n);
    if (!p) return NULL;
    int count = n / (bits / 8), full = bits == 16 ? 32767 : 127, peak = 0;
    for (int i = 0; i < count; i++) { int s = abs(sample(p, i, bits)); if (s > peak) peak = s; }
    double g = peak ? target * full / peak : 0;
    if (normalise && peak && g >= minAmp)
        for (int i = 0; i < count; i++) {
            long s = rnd(sample(p, i, bits) * g);
            s = s > full ? full : s < -full - 1 ? -full - 1 : s;
            if (bits == 16) { p[2 * i] = s & 255; p[2 * i + 1] = s >> 8 & 255; } else p[i] = (uint8_t) (s + 128);
        }
    if (encode8 && bits == 16) {
        for (int i = 0; i < count; i++) {
            int s = (sample(p, i, 16) + 128) >> 8;
            p[i] = (uint8_t) ((s > 127 ? 127 : s) + 128);
        }
        n = count;
    }
    jbyteArray out = bytes(env, p, n);
    free(p);
    return out;
}

JNIEXPORT jbyteArray JNICALL RC(soundNormalize)(JNIEnv *env, jclass c, jbyteArray s, jint bits, jdouble target, jdouble minAmp) {
    return sound(env, s, bits, 1, target, minAmp, 0);
}

JNIEXPORT jbyteArray JNICALL RC(soundEncode)(JNIEnv *env, jclass c, jbyteArray s, jint bits) {
    return sound(env, s, bits, 0, 0, 0, 1);
}

JNIEXPORT jbyteArray JNICALL RC(soundProcess)(JNIEnv *env, jclass c, jbyteArray s, jint bits, jint doNormalize) {
    return sound(env, s, bits, doNormalize != 0, 0.9, 1.0, 1);
}
