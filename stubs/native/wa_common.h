/*
 * Stand-in helpers shared by the stand-ins of the native WhatsApp converter libraries
 * (libwaAnd2Ios, libwaIos2And, libWhatsappAddedtypelib), which can't be had here:
 * Java strings to paths, a log file, and the file work (exists, make folders, copy).
 * Each library compiles its own copy (all static).
 */
#ifndef WA_COMMON_H
#define WA_COMMON_H

#include <jni.h>
#include <limits.h>
#include <dirent.h>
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

/* True when the existing folder inner is outer or lies under it. */
WA_FN int wa_inside(const char *inner, const char *outer) {
    char a[PATH_MAX], b[PATH_MAX];
    if (realpath(inner, a) == NULL || realpath(outer, b) == NULL) return 0;
    size_t n = strlen(b);
    return strncmp(a, b, n) == 0 && (a[n] == '\0' || a[n] == '/');
}

/* Copies one file (its folder made if missing); 0 on success. */
WA_FN int wa_copy_file(const char *src, const char *dst) {
    if (wa_mkparent(dst) != 0) return -1;
    FILE *in = fopen(src, "rb");
    if (in == NULL) return -1;
    FILE *out = fopen(dst, "wb");
    if (out == NULL) {
        fclose(in);
        return -1;
    }
    char buf[65536];
    size_t n;
    int rc = 0;
    while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
        if (fwrite(buf, 1, n, out) != n) {
            rc = -1;
            break;
        }
    }
    if (ferror(in)) rc = -1;
    fclose(in);
    if (fclose(out) != 0) rc = -1;
    return rc;
}

/* Copies a folder with everything in it; returns the number of files copied, -1 on a failure. */
WA_FN int wa_copy_tree(const char *src, const char *dst) {
    if (wa_mkdirs(dst) != 0) return -1;
    DIR *dir = opendir(src);
    if (dir == NULL) return -1;
    int count = 0;
    struct dirent *e;
    char from[WA_PATH_MAX], to[WA_PATH_MAX];
    while ((e = readdir(dir)) != NULL) {
        if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) continue;
        if (snprintf(from, sizeof from, "%s/%s", src, e->d_name) >= (int) sizeof from
            || snprintf(to, sizeof to, "%s/%s", dst, e->d_name) >= (int) sizeof to) {
            count = -1;
            break;
        }
        if (wa_is_dir(from)) {
            int n = wa_copy_tree(from, to);
            if (n < 0) { count = -1; break; }
            count += n;
        } else if (wa_is_file(from)) {
            if (wa_copy_file(from, to) != 0) { count = -1; break; }
            count++;
        }
    }
    closedir(dir);
    return count;
}

#endif
