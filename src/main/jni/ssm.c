/*
 * The app's native library SSM: file helpers for FileUtils, and system values for
 * ActiveProcessesMonitor and CpuMonitor.
 */
#include <jni.h>
#include <limits.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <unistd.h>

/* The canonical path (symlinks resolved), or null when it can't be resolved. */
JNIEXPORT jstring JNICALL
Java_com_dp_sysmonitor_app_filemanager_FileUtils_getCanonicalPath(JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    char resolved[PATH_MAX];
    char *result = realpath(p, resolved);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return result ? (*env)->NewStringUTF(env, resolved) : NULL;
}

/* The permissions as ls shows them, for example "drwxr-xr-x", or "" when stat fails. */
JNIEXPORT jstring JNICALL
Java_com_dp_sysmonitor_app_filemanager_FileUtils_getFilePermissions(JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    int failed = lstat(p, &st);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (failed) {
        return (*env)->NewStringUTF(env, "");
    }
    char s[11];
    mode_t m = st.st_mode;
    s[0] = S_ISDIR(m) ? 'd' : S_ISLNK(m) ? 'l' : S_ISCHR(m) ? 'c' : S_ISBLK(m) ? 'b'
         : S_ISFIFO(m) ? 'p' : S_ISSOCK(m) ? 's' : '-';
    s[1] = (m & S_IRUSR) ? 'r' : '-';
    s[2] = (m & S_IWUSR) ? 'w' : '-';
    s[3] = (m & S_ISUID) ? ((m & S_IXUSR) ? 's' : 'S') : ((m & S_IXUSR) ? 'x' : '-');
    s[4] = (m & S_IRGRP) ? 'r' : '-';
    s[5] = (m & S_IWGRP) ? 'w' : '-';
    s[6] = (m & S_ISGID) ? ((m & S_IXGRP) ? 's' : 'S') : ((m & S_IXGRP) ? 'x' : '-');
    s[7] = (m & S_IROTH) ? 'r' : '-';
    s[8] = (m & S_IWOTH) ? 'w' : '-';
    s[9] = (m & S_ISVTX) ? ((m & S_IXOTH) ? 't' : 'T') : ((m & S_IXOTH) ? 'x' : '-');
    s[10] = 0;
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jboolean JNICALL
Java_com_dp_sysmonitor_app_filemanager_FileUtils_isSymLink(JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    int failed = lstat(p, &st);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return !failed && S_ISLNK(st.st_mode);
}

JNIEXPORT jlong JNICALL
Java_com_dp_sysmonitor_app_monitors_active_1processes_ActiveProcessesMonitor_getMemPageSizeNative(JNIEnv *env, jclass cls) {
    return sysconf(_SC_PAGESIZE);
}

JNIEXPORT jlong JNICALL
Java_com_dp_sysmonitor_app_monitors_cpu_CpuMonitor_getCpuTimeUnitNative(JNIEnv *env, jclass cls) {
    return sysconf(_SC_CLK_TCK);
}
