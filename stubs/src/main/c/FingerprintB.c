/*
 * Stand-in of libFingerprintB, the driver library of fingerprint module B that com.za.android060
 * binds to (FingerprintB.ModuleMode1). It is driver and module together, in this process's
 * memory: the image taken from the finger on the sensor, feature buffers 1 (A), 2 (B) and 3 (the
 * model buffer), a library of 1000 slots, a notepad of 512 pages of 16 chars, the security level
 * (1..5, 3 from the factory) and the password (00 00 00 00 from the factory, settable).
 * Commands fail with 0x01 until the device is opened and with 0x21 until the password was
 * verified; the other statuses are the module's (0x02 no finger, 0x08 no match, ...).
 *
 * The finger on the sensor is the file SENSOR_PATH: 256 x 360 grey pixels, one byte each, rows
 * from the top; no file, no finger. Its plain rules: the feature of an image is, for each of 512
 * equal runs of pixels, the low byte of their sum; the score of two features is the number of
 * equal bytes, and they match when it reaches 100 x the security level. Images are saved to and
 * read from 8-bit grey BMP files, 256 pixels wide and as high as the image size.
 *
 * Built by the pom (exec-maven-plugin, gcc against the JDK's JNI headers) into
 * target/libFingerprintB.so, which the tests load through java.library.path.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/random.h>

#define SENSOR_PATH "/data/local/tmp/fingerprint-b.sensor"
#define WIDTH 256
#define MAX_PIXELS (WIDTH * 360)
#define FEATURE 512
#define SLOTS 1000
#define PAGES 512
#define PAGE 16
#define BMP_HEADER (14 + 40 + 256 * 4)

enum {
    OK = 0x00, PACKAGE_ERR = 0x01, NO_FINGER = 0x02, GET_IMG_ERR = 0x03, FP_DISORDER = 0x06,
    NOT_MATCH = 0x08, NOT_SEARCHED = 0x09, MERGE_ERR = 0x0A, ADDRESS_OVER = 0x0B, READ_ERR = 0x0C,
    UP_TEMP_ERR = 0x0D, RECV_ERR = 0x0E, UP_IMG_ERR = 0x0F, DEL_TEMP_ERR = 0x10,
    INVALID_PASSWORD = 0x13, INVALID_IMAGE = 0x15, INVALID_REGISTER_CONTENT = 0x1B,
    VERIFY_PASSWORD_PLEASE = 0x21
};

static int opened, verified, has_image;
static int pixels = MAX_PIXELS;
static int level = 3;
static unsigned char image[MAX_PIXELS];
static unsigned char buffers[4][FEATURE];
static int filled[4];
static unsigned char library[SLOTS][FEATURE];
static int used[SLOTS];
static jchar password[4];
static jchar notepad[PAGES][PAGE];
static jchar transfer[MAX_PIXELS];

#define JNI(name) JNIEXPORT jint JNICALL Java_com_za_android060_##name
#define READY() do { if (!opened) return PACKAGE_ERR; if (!verified) return VERIFY_PASSWORD_PLEASE; } while (0)

static int buffer_ok(jint buffer) {
    return buffer >= 1 && buffer <= 3;
}

static int score(const unsigned char *a, const unsigned char *b) {
    int s = 0;
    for (int i = 0; i < FEATURE; i++) {
        s += a[i] == b[i];
    }
    return s;
}

static void set_int(JNIEnv *env, jintArray array, jsize at, jint value) {
    if (array != NULL && (*env)->GetArrayLength(env, array) > at) {
        (*env)->SetIntArrayRegion(env, array, at, 1, &value);
    }
}

/* The zero-terminated path in chars, as bytes. */
static void path_of(JNIEnv *env, jcharArray chars, char *out, size_t size) {
    jsize n = (*env)->GetArrayLength(env, chars);
    jchar *c = (*env)->GetCharArrayElements(env, chars, NULL);
    size_t i = 0;
    for (; i < (size_t) n && i + 1 < size && c[i] != 0; i++) {
        out[i] = (char) c[i];
    }
    out[i] = 0;
    (*env)->ReleaseCharArrayElements(env, chars, c, JNI_ABORT);
}

JNI(ZAZOpenDeviceEx)(JNIEnv *env, jobject self, jint vback, jint vset, jint index, jint flag,
                     jint isfinger, jint isfinger1) {
    opened = 1;
    verified = 0;
    has_image = 0;
    memset(filled, 0, sizeof filled);
    return 1;
}

JNI(ZAZCloseDeviceEx)(JNIEnv *env, jobject self) {
    opened = 0;
    verified = 0;
    return 1;
}

JNI(ZAZSetImageSize)(JNIEnv *env, jobject self, jint size) {
    READY();
    if (size != 0 && size != 1) {
        return INVALID_REGISTER_CONTENT;
    }
    pixels = WIDTH * (size == 0 ? 288 : 360);
    has_image = 0;
    return OK;
}

JNI(ZAZVfyPwd)(JNIEnv *env, jobject self, jint bid, jcharArray pwd) {
    if (!opened) {
        return PACKAGE_ERR;
    }
    jchar given[4] = {0, 0, 0, 0};
    verified = (*env)->GetArrayLength(env, pwd) == 4;
    if (verified) {
        (*env)->GetCharArrayRegion(env, pwd, 0, 4, given);
        verified = memcmp(given, password, sizeof password) == 0;
    }
    return verified ? OK : INVALID_PASSWORD;
}

JNI(ZAZGetImage)(JNIEnv *env, jobject self, jint bid) {
    READY();
    FILE *sensor = fopen(SENSOR_PATH, "rb");
    if (sensor == NULL) {
        return NO_FINGER;
    }
    size_t got = fread(image, 1, (size_t) pixels, sensor);
    fclose(sensor);
    has_image = got == (size_t) pixels;
    return has_image ? OK : GET_IMG_ERR;
}

JNI(ZAZGenChar)(JNIEnv *env, jobject self, jint bid, jint buffer) {
    READY();
    if (!buffer_ok(buffer) || !has_image) {
        return INVALID_IMAGE;
    }
    int blank = 1;
    for (int i = 1; i < pixels && blank; i++) {
        blank = image[i] == image[0];
    }
    if (blank) {
        return FP_DISORDER;
    }
    int run = pixels / FEATURE;
    for (int i = 0; i < FEATURE; i++) {
        unsigned sum = 0;
        for (int k = i * run; k < (i + 1) * run; k++) {
            sum += image[k];
        }
        buffers[buffer][i] = (unsigned char) sum;
    }
    filled[buffer] = 1;
    return OK;
}

JNI(ZAZMatch)(JNIEnv *env, jobject self, jint bid, jintArray result) {
    READY();
    int s = filled[1] && filled[2] ? score(buffers[1], buffers[2]) : 0;
    set_int(env, result, 0, s);
    return s >= 100 * level ? OK : NOT_MATCH;
}

JNI(ZAZSearch)(JNIEnv *env, jobject self, jint bid, jint buffer, jint start, jint count,
               jintArray result) {
    READY();
    int best = -1, best_score = 0;
    for (int slot = start; buffer_ok(buffer) && filled[buffer] && slot < start + count && slot < SLOTS; slot++) {
        int s = used[slot] ? score(buffers[buffer], library[slot]) : 0;
        if (s > best_score) {
            best = slot;
            best_score = s;
        }
    }
    if (best < 0 || best_score < 100 * level) {
        return NOT_SEARCHED;
    }
    set_int(env, result, 0, best);
    set_int(env, result, 1, best_score);
    return OK;
}

JNI(ZAZHighSpeedSearch)(JNIEnv *env, jobject self, jint bid, jint buffer, jint start, jint count,
                        jintArray result) {
    return Java_com_za_android060_ZAZSearch(env, self, bid, buffer, start, count, result);
}

JNI(ZAZRegModule)(JNIEnv *env, jobject self, jint bid) {
    READY();
    if (!filled[1] || !filled[2] || score(buffers[1], buffers[2]) < 100 * level) {
        return MERGE_ERR;
    }
    memcpy(buffers[2], buffers[1], FEATURE);
    memcpy(buffers[3], buffers[1], FEATURE);
    filled[3] = 1;
    return OK;
}

JNI(ZAZStoreChar)(JNIEnv *env, jobject self, jint bid, jint buffer, jint slot) {
    READY();
    if (slot < 0 || slot >= SLOTS) {
        return ADDRESS_OVER;
    }
    if (!buffer_ok(buffer) || !filled[buffer]) {
        return PACKAGE_ERR;
    }
    memcpy(library[slot], buffers[buffer], FEATURE);
    used[slot] = 1;
    return OK;
}

JNI(ZAZLoadChar)(JNIEnv *env, jobject self, jint bid, jint buffer, jint slot) {
    READY();
    if (slot < 0 || slot >= SLOTS) {
        return ADDRESS_OVER;
    }
    if (!buffer_ok(buffer) || !used[slot]) {
        return READ_ERR;
    }
    memcpy(buffers[buffer], library[slot], FEATURE);
    filled[buffer] = 1;
    return OK;
}

JNI(ZAZUpChar)(JNIEnv *env, jobject self, jint bid, jint buffer, jbyteArray out, jintArray length) {
    READY();
    if (!buffer_ok(buffer) || !filled[buffer] || (*env)->GetArrayLength(env, out) < FEATURE) {
        return UP_TEMP_ERR;
    }
    (*env)->SetByteArrayRegion(env, out, 0, FEATURE, (const jbyte *) buffers[buffer]);
    set_int(env, length, 0, FEATURE);
    return OK;
}

JNI(ZAZDownChar)(JNIEnv *env, jobject self, jint bid, jint buffer, jbyteArray in, jint length) {
    READY();
    if (!buffer_ok(buffer) || length != FEATURE || (*env)->GetArrayLength(env, in) < FEATURE) {
        return RECV_ERR;
    }
    (*env)->GetByteArrayRegion(env, in, 0, FEATURE, (jbyte *) buffers[buffer]);
    filled[buffer] = 1;
    return OK;
}

JNI(ZAZUpChar2File)(JNIEnv *env, jobject self, jint bid, jint buffer, jcharArray name) {
    READY();
    char path[4096];
    path_of(env, name, path, sizeof path);
    FILE *file = buffer_ok(buffer) && filled[buffer] ? fopen(path, "wb") : NULL;
    if (file == NULL) {
        return UP_TEMP_ERR;
    }
    size_t written = fwrite(buffers[buffer], 1, FEATURE, file);
    return fclose(file) == 0 && written == FEATURE ? OK : UP_TEMP_ERR;
}

JNI(ZAZDownCharFromFile)(JNIEnv *env, jobject self, jint bid, jint buffer, jcharArray name) {
    READY();
    char path[4096];
    unsigned char data[FEATURE];
    path_of(env, name, path, sizeof path);
    FILE *file = buffer_ok(buffer) ? fopen(path, "rb") : NULL;
    if (file == NULL) {
        return RECV_ERR;
    }
    size_t got = fread(data, 1, FEATURE, file);
    fclose(file);
    if (got != FEATURE) {
        return RECV_ERR;
    }
    memcpy(buffers[buffer], data, FEATURE);
    filled[buffer] = 1;
    return OK;
}

JNI(ZAZUpImage)(JNIEnv *env, jobject self, jint bid, jcharArray out, jintArray length) {
    READY();
    if (!has_image || (*env)->GetArrayLength(env, out) < pixels) {
        return UP_IMG_ERR;
    }
    for (int i = 0; i < pixels; i++) {
        transfer[i] = image[i];
    }
    (*env)->SetCharArrayRegion(env, out, 0, pixels, transfer);
    set_int(env, length, 0, pixels);
    return OK;
}

JNI(ZAZDownImage)(JNIEnv *env, jobject self, jint bid, jcharArray in, jint length) {
    READY();
    if (length < pixels || (*env)->GetArrayLength(env, in) < pixels) {
        return RECV_ERR;
    }
    (*env)->GetCharArrayRegion(env, in, 0, pixels, transfer);
    for (int i = 0; i < pixels; i++) {
        image[i] = (unsigned char) transfer[i];
    }
    has_image = 1;
    return OK;
}

JNI(ZAZDelChar)(JNIEnv *env, jobject self, jint bid, jint start, jint count) {
    READY();
    if (start < 0 || count < 0 || start + count > SLOTS) {
        return DEL_TEMP_ERR;
    }
    memset(used + start, 0, sizeof used[0] * (size_t) count);
    return OK;
}

JNI(ZAZEmpty)(JNIEnv *env, jobject self, jint bid) {
    READY();
    memset(used, 0, sizeof used);
    return OK;
}

JNI(ZAZTemplateNum)(JNIEnv *env, jobject self, jint bid, jintArray count) {
    READY();
    int n = 0;
    for (int slot = 0; slot < SLOTS; slot++) {
        n += used[slot];
    }
    set_int(env, count, 0, n);
    return OK;
}

JNI(ZAZSetPwd)(JNIEnv *env, jobject self, jint bid, jcharArray pwd) {
    READY();
    if ((*env)->GetArrayLength(env, pwd) != 4) {
        return INVALID_REGISTER_CONTENT;
    }
    (*env)->GetCharArrayRegion(env, pwd, 0, 4, password);
    return OK;
}

JNI(ZAZSetSecurLevel)(JNIEnv *env, jobject self, jint bid, jint new_level) {
    READY();
    if (new_level < 1 || new_level > 5) {
        return INVALID_REGISTER_CONTENT;
    }
    level = new_level;
    return OK;
}

JNI(ZAZReadInfo)(JNIEnv *env, jobject self, jint bid, jint page, jcharArray out) {
    READY();
    if (page < 0 || page >= PAGES || (*env)->GetArrayLength(env, out) < PAGE) {
        return ADDRESS_OVER;
    }
    (*env)->SetCharArrayRegion(env, out, 0, PAGE, notepad[page]);
    return OK;
}

JNI(ZAZWriteInfo)(JNIEnv *env, jobject self, jint bid, jint page, jcharArray in) {
    READY();
    if (page < 0 || page >= PAGES || (*env)->GetArrayLength(env, in) < PAGE) {
        return ADDRESS_OVER;
    }
    (*env)->GetCharArrayRegion(env, in, 0, PAGE, notepad[page]);
    return OK;
}

JNI(ZAZGetRandomData)(JNIEnv *env, jobject self, jint bid, jcharArray out) {
    READY();
    jchar random[4];
    jsize n = (*env)->GetArrayLength(env, out);
    if (getrandom(random, sizeof random, 0) != (ssize_t) sizeof random) {
        return PACKAGE_ERR;
    }
    (*env)->SetCharArrayRegion(env, out, 0, n < 4 ? n : 4, random);
    return OK;
}

static void put_le(unsigned char *at, unsigned value, int bytes) {
    for (int i = 0; i < bytes; i++) {
        at[i] = (unsigned char) (value >> (8 * i));
    }
}

static unsigned get_le(const unsigned char *at, int bytes) {
    unsigned value = 0;
    for (int i = bytes - 1; i >= 0; i--) {
        value = value << 8 | at[i];
    }
    return value;
}

/* The host's image (one pixel in each char's low byte, rows from the top) as a BMP file. */
JNI(ZAZImgData2BMP)(JNIEnv *env, jobject self, jcharArray in, jstring name) {
    if ((*env)->GetArrayLength(env, in) < pixels) {
        return INVALID_IMAGE;
    }
    unsigned char header[BMP_HEADER] = {'B', 'M'}, row[WIDTH];
    put_le(header + 2, BMP_HEADER + (unsigned) pixels, 4);
    put_le(header + 10, BMP_HEADER, 4);
    put_le(header + 14, 40, 4);
    put_le(header + 18, WIDTH, 4);
    put_le(header + 22, (unsigned) (pixels / WIDTH), 4);
    put_le(header + 26, 1, 2);
    put_le(header + 28, 8, 2);
    put_le(header + 34, (unsigned) pixels, 4);
    put_le(header + 46, 256, 4);
    for (int grey = 0; grey < 256; grey++) {
        memset(header + 54 + 4 * grey, grey, 3);
    }
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    FILE *file = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, name, path);
    if (file == NULL) {
        return UP_IMG_ERR;
    }
    int ok = fwrite(header, 1, BMP_HEADER, file) == BMP_HEADER;
    for (int y = pixels / WIDTH - 1; ok && y >= 0; y--) {  /* BMP rows run from the bottom */
        (*env)->GetCharArrayRegion(env, in, y * WIDTH, WIDTH, transfer);
        for (int x = 0; x < WIDTH; x++) {
            row[x] = (unsigned char) transfer[x];
        }
        ok = fwrite(row, 1, WIDTH, file) == WIDTH;
    }
    return fclose(file) == 0 && ok ? OK : UP_IMG_ERR;
}

/* Reads an 8-bit BMP file 256 pixels wide and 288 or 360 high into the host's image. */
JNI(ZAZGetImgDataFromBMP)(JNIEnv *env, jobject self, jstring name, jcharArray out, jintArray length) {
    unsigned char header[54], row[WIDTH];
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    FILE *file = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, name, path);
    if (file == NULL) {
        return READ_ERR;
    }
    int height = 0;
    if (fread(header, 1, sizeof header, file) == sizeof header && header[0] == 'B' && header[1] == 'M'
            && get_le(header + 18, 4) == WIDTH && get_le(header + 28, 2) == 8 && get_le(header + 30, 4) == 0) {
        height = (int) get_le(header + 22, 4);
    }
    int ok = (height == 288 || height == 360) && (*env)->GetArrayLength(env, out) >= WIDTH * height
            && fseek(file, (long) get_le(header + 10, 4), SEEK_SET) == 0;
    for (int y = height - 1; ok && y >= 0; y--) {
        ok = fread(row, 1, WIDTH, file) == WIDTH;
        for (int x = 0; x < WIDTH; x++) {
            transfer[x] = row[x];
        }
        (*env)->SetCharArrayRegion(env, out, y * WIDTH, WIDTH, transfer);
    }
    fclose(file);
    if (!ok) {
        return INVALID_IMAGE;
    }
    set_int(env, length, 0, WIDTH * height);
    return OK;
}
