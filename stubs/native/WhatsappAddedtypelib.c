/*
 * Stand-in for the native library libWhatsappAddedtypelib.so (WhatsApp labels and stickers),
 * which can't be had here. WhatsappStickerConvert hands the work to com.velrerio.ChatConverter
 * (stubs/com/velrerio); the labels call checks its files. Answers as the callers read them
 * ("0"/0 = done, else failed).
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

/* The sticker files in srcPath listed in dstPath/stickers.db, copied beside it: 0 done, -1 failed. */
JNIEXPORT jint JNICALL
Java_com_velrerio_WhatsappJNI_WhatsappStickerConvert(JNIEnv *env, jobject self, jstring srcPath,
                                                     jstring dstPath, jstring tempPath) {
    (void) self;
    (void) tempPath;
    jint rc = wa_convert(env, "stickers", "(Ljava/lang/String;Ljava/lang/String;)I", srcPath, dstPath);
    char *src = wa_str(env, srcPath), *dst = wa_str(env, dstPath);
    wa_log(LIB, "WhatsappStickerConvert src=%s dst=%s result=%d", src, dst, rc);
    free(src);
    free(dst);
    return rc;
}
