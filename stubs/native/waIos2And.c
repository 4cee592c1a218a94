/*
 * Stand-in for the native library libwaIos2And.so (WhatsApp data from iOS to Android), which
 * can't be had here. WSConvertIosToAndroid converts: it hands the work to
 * com.velrerio.ChatConverter.ios2And (stubs/com/velrerio), which writes the iPhone's chats,
 * texts and media files as an Android message database, sealed as a crypt14 backup with the
 * key file it is handed, and media folder. Answers 0 = done, -1 = failed.
 * Functions of com.velrerio.WhatsappJNI: WSSetLogPath, WSConvertIosToAndroid.
 */
#include "wa_common.h"

#define LIB "waIos2And"

JNIEXPORT void JNICALL
Java_com_velrerio_WhatsappJNI_WSSetLogPath(JNIEnv *env, jobject self, jstring logPath) {
    (void) self;
    char *path = wa_str(env, logPath);
    wa_set_log(path);
    if (path[0] != '\0') wa_mkparent(path);
    wa_log(LIB, "log path %s", path);
    free(path);
}

JNIEXPORT jint JNICALL
Java_com_velrerio_WhatsappJNI_WSConvertIosToAndroid(JNIEnv *env, jobject self, jstring srcDatabasePath,
                                                    jstring srcWaiChatPath, jstring mediaPath,
                                                    jstring iosWhatsappPath, jstring thumbnailPath,
                                                    jboolean isNeedCompress, jstring thumbPath,
                                                    jstring saveIosChatsPath) {
    (void) self;
    char *db = wa_str(env, srcDatabasePath), *chats = wa_str(env, srcWaiChatPath);
    char *media = wa_str(env, mediaPath), *ios = wa_str(env, iosWhatsappPath);
    char *thumbnail = wa_str(env, thumbnailPath), *thumb = wa_str(env, thumbPath);
    char *save = wa_str(env, saveIosChatsPath);
    /* srcWaiChatPath: the number's key file; mediaPath: the iOS backup folder (Manifest.db);
     * iosWhatsappPath: where Media/ is written. */
    jint rc = wa_convert(env, "ios2And", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I",
                         srcDatabasePath, srcWaiChatPath, mediaPath, iosWhatsappPath, saveIosChatsPath);
    wa_log(LIB, "WSConvertIosToAndroid db=%s chats=%s media=%s ios=%s thumbnail=%s compress=%d thumb=%s save=%s result=%d",
           db, chats, media, ios, thumbnail, isNeedCompress, thumb, save, rc);
    free(db);
    free(chats);
    free(media);
    free(ios);
    free(thumbnail);
    free(thumb);
    free(save);
    return rc;
}
