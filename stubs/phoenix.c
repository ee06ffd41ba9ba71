/* A stand-in for the native Phoenix runtime: one process-wide runtime that opens one socket,
 * has the host protect it, and runs until a shutdown is asked for. No real networking.
 * Codes: 1 bad config, 2 socket failure, 3 protection refused, 4 nothing to reload. */
#include <ctype.h>
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

enum { ERR_BAD_CONFIG = 1, ERR_SOCKET = 2, ERR_PROTECT_REFUSED = 3, ERR_NOTHING_TO_RELOAD = 4 };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static int registered, stop_requested;
static jobject protector;
static jmethodID protect_method;

static int config_ok(JNIEnv *env, jstring json) {
    const char *text = json ? (*env)->GetStringUTFChars(env, json, NULL) : NULL;
    if (!text) return 0;
    size_t start = 0, end = strlen(text);
    while (start < end && isspace((unsigned char) text[start])) start++;
    while (end > start && isspace((unsigned char) text[end - 1])) end--;
    int ok = end - start >= 2 && text[start] == '{' && text[end - 1] == '}';
    (*env)->ReleaseStringUTFChars(env, json, text);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_star_PhoenixCore_nativeSetProtectSocketCallback(JNIEnv *env, jobject core) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, core), "protectSocket", "(I)Z");
    if (!method) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    pthread_mutex_lock(&lock);
    if (protector) (*env)->DeleteGlobalRef(env, protector);
    protector = (*env)->NewGlobalRef(env, core);
    protect_method = method;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_star_PhoenixCore_nativeRun(JNIEnv *env, jobject core, jstring json) {
    if (!config_ok(env, json)) return ERR_BAD_CONFIG;
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0) return ERR_SOCKET;
    pthread_mutex_lock(&lock);
    jobject callback = (*env)->NewLocalRef(env, protector);
    jmethodID method = protect_method;
    pthread_mutex_unlock(&lock);
    if (!(*env)->CallBooleanMethod(env, callback, method, fd) || (*env)->ExceptionCheck(env)) {
        close(fd);
        return ERR_PROTECT_REFUSED;
    }
    pthread_mutex_lock(&lock);
    registered = 1;
    stop_requested = 0;
    while (!stop_requested) pthread_cond_wait(&changed, &lock);
    registered = 0;
    pthread_mutex_unlock(&lock);
    close(fd);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_star_PhoenixCore_nativeTestConfig(JNIEnv *env, jobject core, jstring json) {
    return config_ok(env, json) ? 0 : ERR_BAD_CONFIG;
}

static int registered_now(void) {
    pthread_mutex_lock(&lock);
    int exists = registered;
    pthread_mutex_unlock(&lock);
    return exists;
}

JNIEXPORT jint JNICALL Java_com_star_PhoenixCore_nativeReload(JNIEnv *env, jobject core) {
    return registered_now() ? 0 : ERR_NOTHING_TO_RELOAD;
}

JNIEXPORT jboolean JNICALL Java_com_star_PhoenixCore_nativeShutdown(JNIEnv *env, jobject core) {
    pthread_mutex_lock(&lock);
    int asked = registered;
    if (asked) {
        stop_requested = 1;
        pthread_cond_broadcast(&changed);
    }
    pthread_mutex_unlock(&lock);
    return asked ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_star_PhoenixCore_nativeRuntimeExists(JNIEnv *env, jobject core) {
    return registered_now() ? JNI_TRUE : JNI_FALSE;
}
