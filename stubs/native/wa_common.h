/*
 * Stand-in helpers shared by the stand-ins of the native WhatsApp converter libraries
 * (libwaAnd2Ios, libwaIos2And, libWhatsappAddedtypelib), which can't be had here:
 * Java strings to paths, a log file, the file work (exists, make folders), and the call
 * of the Java class in stubs/ that converts the chats (com.velrerio.ChatConverter).
 * Each library compiles its own copy (all static).
 */
#ifndef WA_COMMON_H
#define WA_COMMON_H

#include <jni.h>
#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define WA_PATH_MAX 4096
#define WA_FN static __attribute__((unused))

static char wa_log_path[WA_PATH_MAX];

/* A Java string as a malloc'ed C string ("" for null); free() it. */
WA_FN char *wa_str(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf ? utf : "");
    if (utf) (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

WA_FN void wa_set_log(const char *path) {
    snprintf(wa_log_path, sizeof wa_log_path, "%s", path ? path : "");
}

/* One line appended to the log file, when one is set. */
WA_FN void wa_log(const char *lib, const char *fmt, ...) {
    if (wa_log_path[0] == '\0') return;
    FILE *f = fopen(wa_log_path, "a");
    if (f == NULL) return;
    time_t now = time(NULL);
    char stamp[32];
    strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", localtime(&now));
    fprintf(f, "%s [%s] ", stamp, lib);
    va_list ap;
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    fclose(f);
}

WA_FN int wa_is_file(const char *p) {
    struct stat st;
    return p[0] != '\0' && stat(p, &st) == 0 && S_ISREG(st.st_mode);
}

WA_FN int wa_is_dir(const char *p) {
    struct stat st;
    return p[0] != '\0' && stat(p, &st) == 0 && S_ISDIR(st.st_mode);
}

/* mkdir -p; 0 on success. */
WA_FN int wa_mkdirs(const char *path) {
    char buf[WA_PATH_MAX];
    if (path[0] == '\0' || strlen(path) >= sizeof buf) return -1;
    strcpy(buf, path);
    for (char *p = buf + 1; *p; p++) {
        if (*p == '/') {
            *p = '\0';
            if (mkdir(buf, 0775) != 0 && errno != EEXIST) return -1;
            *p = '/';
        }
    }
    if (mkdir(buf, 0775) != 0 && errno != EEXIST) return -1;
    return wa_is_dir(buf) ? 0 : -1;
}

/* The folder a file path is in, made if missing; 0 on success. */
WA_FN int wa_mkparent(const char *file) {
    char buf[WA_PATH_MAX];
    if (strlen(file) >= sizeof buf) return -1;
    strcpy(buf, file);
    char *slash = strrchr(buf, '/');
    if (slash == NULL || slash == buf) return 0;
    *slash = '\0';
    return wa_mkdirs(buf);
}

/* The static int method name (signature sig) of com.velrerio.ChatConverter; -1 when it can't be called. */
WA_FN jint wa_convert(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass cls = (*env)->FindClass(env, "com/velrerio/ChatConverter");
    jmethodID method = cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
    jint rc = -1;
    if (method != NULL) {
        va_list ap;
        va_start(ap, sig);
        rc = (*env)->CallStaticIntMethodV(env, cls, method, ap);
        va_end(ap);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        rc = -1;
    }
    return rc;
}

#endif
