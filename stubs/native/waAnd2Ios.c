/*
 * Stand-in for the native library libwaAnd2Ios.so (WhatsApp data from Android to iOS), which
 * can't be had here. dbAnd2Iosj2 converts: it hands the work to com.velrerio.ChatConverter.and2Ios
 * (stubs/com/velrerio), which writes the Android chats, texts and media files into the iOS
 * backup; ComBineIosData hands it the merge with the iPhone's own chats (ChatConverter.combineIos).
 * dbAnd2Iosset checks the files it is given. Answers as the callers read them:
 * "0" = done, any other code = failed.
 * Functions of com.velrerio.WhatsappJNI: setLogPathj, dbAnd2Iosj2, dbAnd2Iosset, ComBineIosData.
 */
#include "wa_common.h"

#define LIB "waAnd2Ios"

JNIEXPORT jstring JNICALL
Java_com_velrerio_WhatsappJNI_setLogPathj(JNIEnv *env, jobject self, jstring logPath) {
    (void) self;
    char *path = wa_str(env, logPath);
    wa_set_log(path);
    if (path[0] != '\0') wa_mkparent(path);
    wa_log(LIB, "log path %s", path);
    free(path);
    return (*env)->NewStringUTF(env, "0");
}

/*
 * The Android message database <tempPath>/Databases/msgstore.db, with its media files under
 * srcPath (else under the chosen app's WhatsApp folder), into the iOS folder dstPath, each file
 * flat under its file ID, as the desktop helper takes them (firstFlag: the trial, texts only;
 * secondFlag: WhatsApp Business).
 */
JNIEXPORT jstring JNICALL
Java_com_velrerio_WhatsappJNI_dbAnd2Iosj2(JNIEnv *env, jobject self, jstring srcPath, jstring dstPath,
                                          jstring tempPath, jboolean firstFlag, jboolean secondFlag) {
    (void) self;
    jint rc = wa_convert(env, "and2Ios", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZZZ)I",
                         srcPath, dstPath, tempPath, firstFlag, secondFlag, JNI_TRUE);
    char *src = wa_str(env, srcPath), *dst = wa_str(env, dstPath), *tmp = wa_str(env, tempPath);
    char result[16];
    snprintf(result, sizeof result, "%d", (int) rc);
    wa_log(LIB, "dbAnd2Iosj2 src=%s dst=%s tmp=%s trial=%d business=%d result=%s",
           src, dst, tmp, firstFlag, secondFlag, result);
    free(src);
    free(dst);
    free(tmp);
    return (*env)->NewStringUTF(env, result);
}

/* Chat settings into the iOS data: the message database and the iOS data file must be there. */
JNIEXPORT jstring JNICALL
Java_com_velrerio_WhatsappJNI_dbAnd2Iosset(JNIEnv *env, jobject self, jstring srcPath, jstring dstPath,
                                           jstring tempPath, jstring mediaPath, jstring extraPath,
                                           jstring optionPath) {
    (void) self;
    char *msg = wa_str(env, srcPath), *settings = wa_str(env, dstPath), *ios = wa_str(env, tempPath);
    char *app = wa_str(env, mediaPath), *wallpapers = wa_str(env, extraPath), *log = wa_str(env, optionPath);
    const char *rc = (wa_is_file(msg) && wa_is_file(ios)) ? "0" : "1";
    wa_log(LIB, "dbAnd2Iosset msgstore=%s settings=%s ios=%s app=%s wallpapers=%s log=%s result=%s",
           msg, settings, ios, app, wallpapers, log, rc);
    free(msg);
    free(settings);
    free(ios);
    free(app);
    free(wallpapers);
    free(log);
    return (*env)->NewStringUTF(env, rc);
}

/* The iPhone's own chat database merged into the converted one (ChatConverter.combineIos). */
JNIEXPORT jstring JNICALL
Java_com_velrerio_WhatsappJNI_ComBineIosData(JNIEnv *env, jobject self, jstring iosDataPath, jstring targetPath) {
    (void) self;
    char *ios = wa_str(env, iosDataPath), *target = wa_str(env, targetPath);
    const char *rc = (wa_is_file(ios) && wa_is_file(target) &&
                      wa_convert(env, "combineIos", "(Ljava/lang/String;Ljava/lang/String;)I", iosDataPath, targetPath) == 0) ? "0" : "1";
    wa_log(LIB, "ComBineIosData from=%s into=%s result=%s", ios, target, rc);
    free(ios);
    free(target);
    return (*env)->NewStringUTF(env, rc);
}
