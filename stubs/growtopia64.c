/* Stand-in for the native engine, libgrowtopia64.so, for runs under Robolectric.
 * It exports GtActivity's three native methods and does nothing but record each call through
 * android.util.Log under the tag "engine", so that ShadowLog holds what the engine received. */
#include <jni.h>
#include <stdio.h>

static void record(JNIEnv *env, const char *line) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "engine"),
                                (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_org_calmetix_growtopia64_GtActivity_nativeSafeArea(
        JNIEnv *env, jclass cls, jint l, jint t, jint r, jint b, jint bottomcolor) {
    char line[80];
    snprintf(line, sizeof line, "safeArea %d %d %d %d %x", l, t, r, b, (unsigned) bottomcolor);
    record(env, line);
}

JNIEXPORT void JNICALL Java_org_calmetix_growtopia64_GtActivity_nativeText(
        JNIEnv *env, jclass cls, jint codepoint) {
    char line[32];
    snprintf(line, sizeof line, "text %d", codepoint);
    record(env, line);
}

JNIEXPORT void JNICALL Java_org_calmetix_growtopia64_GtActivity_nativeKeyboardDismissed(
        JNIEnv *env, jclass cls) {
    record(env, "keyboardDismissed");
}
