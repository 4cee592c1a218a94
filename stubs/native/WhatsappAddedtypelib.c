/*
 * Stand-in for the native library libWhatsappAddedtypelib.so (WhatsApp labels and stickers),
 * which can't be had here. It has no converter of the databases: it checks the inputs, copies
 * what is copied as it is, and answers as the callers read it ("0"/0 = done, else failed).
 * Functions of com.velrerio.WhatsappJNI: A2IConvertLablesKeepTarget, WhatsappStickerConvert.
 */
#include "wa_common.h"

#define LIB "WhatsappAddedtypelib"

/* Labels into the merged iOS data: the labels file, the pre-merge copy and the target must be there. */
JNIEXPORT jstring JNICALL
Java_com_velrerio_WhatsappJNI_A2IConvertLablesKeepTarget(JNIEnv *env, jobject self, jstring srcPath,
                                                         jstring dstPath, jstring tempPath, jstring targetPath) {
    (void) self;
    char *labels = wa_str(env, srcPath), *before = wa_str(env, dstPath);
    char *target = wa_str(env, tempPath), *log = wa_str(env, targetPath);
    if (log[0] != '\0') wa_set_log(log);
    const char *rc = (wa_is_file(labels) && wa_is_file(before) && wa_is_file(target)) ? "0" : "1";
    wa_log(LIB, "A2IConvertLablesKeepTarget labels=%s before=%s target=%s result=%s", labels, before, target, rc);
    free(labels);
    free(before);
    free(target);
    free(log);
    return (*env)->NewStringUTF(env, rc);
}

/* The sticker database copied to its new place (tmp made as scratch): 0 done, -1 failed. */
JNIEXPORT jint JNICALL
Java_com_velrerio_WhatsappJNI_WhatsappStickerConvert(JNIEnv *env, jobject self, jstring srcPath,
                                                     jstring dstPath, jstring tempPath) {
    (void) self;
    char *src = wa_str(env, srcPath), *dst = wa_str(env, dstPath), *tmp = wa_str(env, tempPath);
    jint rc = -1;
    if (wa_is_file(src) && (tmp[0] == '\0' || wa_mkdirs(tmp) == 0) && wa_copy_file(src, dst) == 0) rc = 0;
    wa_log(LIB, "WhatsappStickerConvert src=%s dst=%s tmp=%s result=%d", src, dst, tmp, rc);
    free(src);
    free(dst);
    free(tmp);
    return rc;
}
