/*
 * Stand-in for the native library libapp_native.so, which can't be had here.
 * AppNativeJNI.checkAppS gives the signing certificate the app's signature check expects.
 * This stand-in has no certificate: it always answers "", which matches no certificate,
 * so the check always refuses.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_mt_cydalin_baselibrary_base_AppNativeJNI_checkAppS(JNIEnv *env, jobject self, jobject context) {
    (void) self;
    (void) context;
    return (*env)->NewStringUTF(env, "");
}
