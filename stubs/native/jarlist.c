/* Native library of the server stand-in (dbserver.DBServer): stands in for the database server's
   global JVP jar list (UDRLMInfo jar natives, keyed by the language handle), its environment
   (JarHandler.getEnv) and its alarm tick (MTAlarmThreadImpl). */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef unsigned long long vpset; /* one bit per VP */

typedef struct jar { struct jar *next; char *name; vpset refs, remove, newpath; } jar;
typedef struct { jar *jars; vpset udtclean; } lang;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static lang java;
static long ticks;

#define L ((lang *)(intptr_t)lh)
#define VP(v) (1ULL << ((v) & 63))
#define LM(ret, name, ...) JNIEXPORT ret JNICALL Java_informix_jvp_dbapplet_impl_UDRLMInfo_##name(JNIEnv *env, jclass cl, ##__VA_ARGS__)

JNIEXPORT jlong JNICALL Java_dbserver_DBServer_langHandle(JNIEnv *env, jclass cl) { return (jlong)(intptr_t)&java; }

/* The entry of name, added when missing; locks the list (find ends with unlock()). */
static jar *find(JNIEnv *env, jlong lh, jstring jname, int add)
{
    const char *u;
    jar *j;
    pthread_mutex_lock(&mu);
    if (L == NULL || jname == NULL) return NULL;
    u = (*env)->GetStringUTFChars(env, jname, NULL);
    for (j = L->jars; j && strcmp(j->name, u); j = j->next)
        ;
    if (j == NULL && add) {
        j = calloc(1, sizeof *j);
        j->name = strdup(u);
        j->next = L->jars;
        L->jars = j;
    }
    (*env)->ReleaseStringUTFChars(env, jname, u);
    return j;
}
#define unlock() pthread_mutex_unlock(&mu)

static jboolean takeflag(vpset *f, int vp) { jboolean r = (*f & VP(vp)) != 0; *f &= ~VP(vp); return r; }

LM(jint, addJarToList, jstring name, jlong lh) { jar *j = find(env, lh, name, 1); unlock(); return j ? 0 : -1; }
LM(jint, addJarReferenceToList, jstring name, jlong lh, jint vp) { jar *j = find(env, lh, name, 1); if (j) j->refs |= VP(vp); unlock(); return j ? 0 : -1; }
LM(jint, setJarRemoveFlag, jstring name, jlong lh, jint caller) { jar *j = find(env, lh, name, 1); if (j) j->remove = ~0ULL; unlock(); return j ? 0 : -1; }
LM(jint, setNewPathFlag, jstring name, jlong lh) { jar *j = find(env, lh, name, 1); if (j) j->newpath = ~0ULL; unlock(); return j ? 0 : -1; }
LM(jboolean, getJarRemoveFlag, jlong lh, jint vp, jstring name) { jar *j = find(env, lh, name, 0); jboolean r = j && takeflag(&j->remove, vp); unlock(); return r; }
LM(jboolean, getNewPathFlag, jstring name, jlong lh, jint vp) { jar *j = find(env, lh, name, 0); jboolean r = j && takeflag(&j->newpath, vp); unlock(); return r; }

LM(jint, renameJarInList, jstring old, jstring name, jlong lh)
{
    jar *j = find(env, lh, old, 0);
    const char *u;
    if (j) {
        u = (*env)->GetStringUTFChars(env, name, NULL);
        free(j->name);
        j->name = strdup(u);
        (*env)->ReleaseStringUTFChars(env, name, u);
    }
    unlock();
    return L ? 0 : -1;
}

LM(jint, setUDTCacheCleanFlag, jlong lh) { if (L == NULL) return -1; pthread_mutex_lock(&mu); L->udtclean = ~0ULL; unlock(); return 0; }
LM(jboolean, getUDTCacheCleanFlag, jlong lh) { jboolean r; if (L == NULL) return 0; pthread_mutex_lock(&mu); r = takeflag(&L->udtclean, 1); unlock(); return r; }

JNIEXPORT jlong JNICALL Java_informix_jvp_dbapplet_impl_JarHandler_getEnv(JNIEnv *env, jclass cl, jstring name, jintArray len)
{
    const char *u = (*env)->GetStringUTFChars(env, name, NULL);
    char *v = getenv(u);
    jint n = v ? strlen(v) : 0;
    (*env)->ReleaseStringUTFChars(env, name, u);
    (*env)->SetIntArrayRegion(env, len, 0, 1, &n);
    return (jlong)(intptr_t)v;
}

JNIEXPORT jint JNICALL Java_informix_jvp_impl_MTAlarmThreadImpl_getSlaveAlarmTime(JNIEnv *env, jobject self) { return 3; }

JNIEXPORT void JNICALL Java_informix_jvp_impl_MTAlarmThreadImpl_alarmHandling(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&mu);
    ticks++;
    unlock();
}

