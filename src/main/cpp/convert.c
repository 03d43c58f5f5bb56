/*
 * The 'convert' library: turns the raw little-endian values of the device's characteristics into
 * DataReceiver's fields (see DataReceiver's native methods).
 *
 * SESSIONID:  u32 session id
 * DATA:       u32 session id, u16 duration s, u8 max intensity, u8 mean intensity,
 *             u16 mean impedance, u32 timestamp (epoch s)
 * SYSTEMTIME: u32 epoch seconds
 * Serial number, firmware and hardware revisions: text, up to the first 0 byte.
 * A value shorter than its layout leaves the fields as they were.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#include "com_nordavex_activities_DataReceiver.h"

static unsigned long le(const jbyte *b, int offset, int size) {
    unsigned long value = 0;
    for (int i = size - 1; i >= 0; i--) {
        value = (value << 8) | (unsigned char) b[offset + i];
    }
    return value;
}

static void setInt(JNIEnv *env, jobject obj, const char *name, jint value) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
    (*env)->SetIntField(env, obj, id, value);
}

static void setLong(JNIEnv *env, jobject obj, const char *name, jlong value) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "J");
    (*env)->SetLongField(env, obj, id, value);
}

/* The bytes before the first 0 (all of them when there is none). */
static jsize textLength(const jbyte *b, jsize length) {
    jsize n = 0;
    while (n < length && b[n] != 0) {
        n++;
    }
    return n;
}

static jbyteArray text(JNIEnv *env, jbyteArray data) {
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    jsize n = textLength(b, length);
    jbyteArray result = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, result, 0, n, b);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return result;
}

JNIEXPORT void JNICALL Java_com_nordavex_activities_DataReceiver_getjSessionData(JNIEnv *env, jobject obj, jbyteArray data) {
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    if (length >= 14) {
        setInt(env, obj, "sessoinid", (jint) le(b, 0, 4));
        setInt(env, obj, "duration", (jint) le(b, 4, 2));
        setInt(env, obj, "maxIntensity", (jint) le(b, 6, 1));
        setInt(env, obj, "meanIntensity", (jint) le(b, 7, 1));
        setInt(env, obj, "meanImpedance", (jint) le(b, 8, 2));
        setLong(env, obj, "timestamp", (jlong) le(b, 10, 4));
    }
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_nordavex_activities_DataReceiver_getjSerialNumber(JNIEnv *env, jobject obj, jbyteArray data) {
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    jsize n = textLength(b, length);
    char *s = malloc(n + 1);
    memcpy(s, b, n);
    s[n] = 0;
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "serialNumber", "Ljava/lang/String;");
    (*env)->SetObjectField(env, obj, id, (*env)->NewStringUTF(env, s));
    free(s);
}

JNIEXPORT jbyteArray JNICALL Java_com_nordavex_activities_DataReceiver_getjFirmwareVersion(JNIEnv *env, jobject obj, jbyteArray data) {
    return text(env, data);
}

JNIEXPORT jbyteArray JNICALL Java_com_nordavex_activities_DataReceiver_getjHardwareVersion(JNIEnv *env, jobject obj, jbyteArray data) {
    return text(env, data);
}

JNIEXPORT void JNICALL Java_com_nordavex_activities_DataReceiver_getjSession(JNIEnv *env, jobject obj, jbyteArray data) {
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    if (length >= 4) {
        setInt(env, obj, "sessoinid", (jint) le(b, 0, 4));
    }
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_nordavex_activities_DataReceiver_getjSystemTime(JNIEnv *env, jobject obj, jbyteArray data) {
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    if (length >= 4) {
        setLong(env, obj, "timestamp", (jlong) le(b, 0, 4));
    }
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
}
