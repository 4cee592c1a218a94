/*
 * Stand-in for the native library libwaAnd2Ios.so (WhatsApp data from Android to iOS), which
 * can't be had here. It has no converter of the chat databases: it does the file work of each
 * call (checks the inputs, makes the output folders, copies the data as it is) and answers as
 * the callers read it: "0" = done, any other code = failed
 * ("1" an input is missing, "2" an output folder can't be made, "3" copying failed).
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

/* The Android data folder into the iOS backup folder (copied as it is); tmp is made as scratch. */
JNIEXPORT jstring JNICALL
Java_com_velrerio_WhatsappJNI_dbAnd2Iosj2(JNIEnv *env, jobject self, jstring srcPath, jstring dstPath,
                                          jstring tempPath, jboolean firstFlag, jboolean secondFlag) {
    (void) self;
    char *src = wa_str(env, srcPath), *dst = wa_str(env, dstPath), *tmp = wa_str(env, tempPath);
    const char *rc;
    int copied = 0;
    if (!wa_is_dir(src)) {
        rc = "1";
    } else if (wa_mkdirs(dst) != 0 || (tmp[0] != '\0' && wa_mkdirs(tmp) != 0)) {
        rc = "2";
    } else if (wa_inside(dst, src)) {
        rc = "2"; /* an output inside the input would copy itself for ever */
    } else if ((copied = wa_copy_tree(src, dst)) < 0) {
        rc = "3";
    } else {
        rc = "0";
    }
    wa_log(LIB, "dbAnd2Iosj2 src=%s dst=%s tmp=%s trial=%d business=%d files=%d result=%s",
           src, dst, tmp, firstFlag, secondFlag, copied, rc);
    free(src);
    free(dst);
    free(tmp);
    return (*env)->NewStringUTF(env, rc);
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

/* The iPhone's own data into the converted iOS data: both files must be there; the target stays as it is. */
JNIEXPORT jstring JNICALL
Java_com_velrerio_WhatsappJNI_ComBineIosData(JNIEnv *env, jobject self, jstring iosDataPath, jstring targetPath) {
    (void) self;
    char *ios = wa_str(env, iosDataPath), *target = wa_str(env, targetPath);
    const char *rc = (wa_is_file(ios) && wa_is_file(target)) ? "0" : "1";
    wa_log(LIB, "ComBineIosData from=%s into=%s result=%s", ios, target, rc);
    free(ios);
    free(target);
    return (*env)->NewStringUTF(env, rc);
}
