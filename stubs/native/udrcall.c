/* Native library of the server stand-in (dbserver.DBServer): stands in for the database server's
   side of the JVP natives over a routine call (UDRLMInfo, UDREnvImpl, SAPIRequestImpl,
   MTEventImpl, DBAThreadImpl.raiseUDRError, the driver's IfmxSQLInStream UDT bytes) and gives
   the stand-in program its sessions and calls. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <stdint.h>
#include <errno.h>

typedef struct { /* a session: its TCB (mutex, condition, signal count) and its names */
    pthread_mutex_t mu; pthread_cond_t cv; long n, vp;
    char *db, *user, *locale;
} sess;

typedef struct { int type, out, maxlen, distinct, qual, isnull, len, cap, scale; char *tname, *val; } slot;

typedef struct { /* a routine call, the lminfo the JVP gets */
    char *module, *sig, *sqlname;
    int n, nret, iter, done, noshare, uid, err;
    char *errmsg;
    sess *s;
    slot ret, *p;
    jobject thread, monitor, context;
} call;

#define C ((call *)(intptr_t)lm)
#define LM(ret, name, ...) JNIEXPORT ret JNICALL Java_informix_jvp_dbapplet_impl_UDRLMInfo_##name(JNIEnv *env, jclass cl, jlong lm, ##__VA_ARGS__)
#define SAPI(ret, name, ...) JNIEXPORT ret JNICALL Java_informix_jvp_dbapplet_impl_SAPIRequestImpl_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define DB(ret, name, ...) JNIEXPORT ret JNICALL Java_dbserver_DBServer_##name(JNIEnv *env, jclass cl, ##__VA_ARGS__)

static slot none;

static slot *S(call *c, int i) { return i < 0 ? &c->ret : i < c->n ? &c->p[i] : (memset(&none, 0, sizeof none), &none); }

static char *jstr(JNIEnv *env, jstring s)
{
    const char *u; char *r;
    if (s == NULL) return strdup("");
    u = (*env)->GetStringUTFChars(env, s, NULL);
    r = strdup(u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return r;
}

static void setbytes(slot *sl, const void *b, int len)
{
    if (len < 0) len = 0;
    if (sl->cap < len + 1) { sl->val = realloc(sl->val, len + 1); sl->cap = len + 1; }
    if (len) memcpy(sl->val, b, len);
    sl->val[len] = 0; sl->len = len; sl->isnull = 0;
}

static void setarray(JNIEnv *env, slot *sl, jbyteArray a, int len)
{
    jbyte *b;
    if (a == NULL) { sl->isnull = 1; sl->len = 0; return; }
    if (len > (*env)->GetArrayLength(env, a)) len = (*env)->GetArrayLength(env, a);
    b = (*env)->GetByteArrayElements(env, a, NULL);
    setbytes(sl, b, len);
    (*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
}

static void copyout(JNIEnv *env, jbyteArray a, const char *p, int len)
{
    if (a == NULL || p == NULL) return;
    if (len > (*env)->GetArrayLength(env, a)) len = (*env)->GetArrayLength(env, a);
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)p);
}

static void setref(JNIEnv *env, jobject *r, jobject o)
{
    if (*r) (*env)->DeleteGlobalRef(env, *r);
    *r = o ? (*env)->NewGlobalRef(env, o) : NULL;
}

/* ---- the call as the JVP sees it ---- */
LM(jstring, getModuleName) { return (*env)->NewStringUTF(env, C->module); }
LM(jstring, getSignature) { return (*env)->NewStringUTF(env, C->sig); }
LM(jint, getTotalParams) { return C->n; }
LM(jint, getNumOutput) { int i, k = 0; for (i = 0; i < C->n; i++) k += C->p[i].out; return k; }
LM(jboolean, isOutputParameter, jint i) { return S(C, i)->out; }
LM(jboolean, isSolano) { return 0; }
LM(jlong, getTCB) { return (jlong)(intptr_t)C->s; }
LM(jlong, getCurrentDatabase) { return (jlong)(intptr_t)C->s->db; }
LM(jlong, getCurrentUser) { return (jlong)(intptr_t)C->s->user; }
LM(jlong, getClientLocale) { return (jlong)(intptr_t)C->s->locale; }
LM(jlong, getSQLName) { return (jlong)(intptr_t)C->sqlname; }
LM(jlong, getParamTypeName, jint i) { return (jlong)(intptr_t)S(C, i)->tname; }
LM(jlong, getReturnTypeName) { return (jlong)(intptr_t)C->ret.tname; }
LM(jint, getParamMaxLength, jint i) { return S(C, i)->maxlen; }
LM(jint, getNumReturn) { return C->nret; }
LM(jint, getSQLRetType, jint r) { return C->ret.type; }
LM(jint, getIntervalQual, jint i) { return S(C, i)->qual; }
LM(jboolean, isTypeDistinct, jint i) { return S(C, i)->distinct; }
LM(jint, getSetIterationState) { return C->iter; }
LM(void, setSetIterationIsDone, jint done) { C->done = done; }
LM(jboolean, noShareJThread) { return C->noshare; }
LM(jlong, getJdr) { return lm; }
LM(jint, getColLen, jint i) { return S(C, i)->len; }
LM(jint, getUDTLength, jint i) { return S(C, i)->len; }
LM(void, setUDTLength, jint i, jint len) { slot *s = S(C, i); if (len >= s->cap) len = s->cap ? s->cap - 1 : 0; s->len = len; s->isnull = 0; }
LM(void, setReturnIsNull) { C->ret.isnull = 1; C->ret.len = 0; }
LM(jboolean, nullReturnPtr, jint i) { return i < 0 ? C->nret == 0 : i >= C->n; }

LM(void, getSQLParamTypes, jintArray types, jint total)
{
    int i;
    for (i = 0; i < total && i < C->n; i++)
        (*env)->SetIntArrayRegion(env, types, i, 1, &C->p[i].type);
}

/* A UDT value's handle is its slot; the driver reads and writes it with readUDT/writeUDT. */
LM(jlong, getUDTArgDataHandle, jint i) { slot *s = S(C, i); return s->isnull && !s->out ? 0 : (jlong)(intptr_t)s; }
LM(jlong, getUDTRetDataHandle) { return (jlong)(intptr_t)&C->ret; }

JNIEXPORT jbyteArray JNICALL Java_com_informix_jdbc_IfmxSQLInStream_readUDT(JNIEnv *env, jclass cl, jlong h, jint len)
{
    slot *s = (slot *)(intptr_t)h;
    jbyteArray a;
    if (s == NULL || s->isnull || len > s->len || len < 0) len = s && !s->isnull ? s->len : 0;
    a = (*env)->NewByteArray(env, len);
    if (len) (*env)->SetByteArrayRegion(env, a, 0, len, (jbyte *)s->val);
    return a;
}

JNIEXPORT void JNICALL Java_com_informix_jdbc_IfmxSQLInStream_writeUDT(JNIEnv *env, jclass cl, jlong h, jbyteArray data)
{
    if (h) setarray(env, (slot *)(intptr_t)h, data, 0x7fffffff);
}

LM(void, getParamValue, jint i, jbyteArray b, jintArray info)
{
    slot *s = S(C, i);
    jint len = s->len;
    if (s->isnull) {
        static const char nulldate[4] = { (char)0x80, 0, 0, 0 }, nullint8[10];
        len = 0;
        if (s->type == 7) { copyout(env, b, nulldate, 4); len = 4; }
        if (s->type == 17) { copyout(env, b, nullint8, 10); len = 10; }
    } else
        copyout(env, b, s->val, len);
    if (info) (*env)->SetIntArrayRegion(env, info, 0, 1, &len);
}

LM(jstring, getParamValueAsString, jint i, jintArray scale)
{
    slot *s = S(C, i);
    if (s->isnull) return NULL;
    if (scale) (*env)->SetIntArrayRegion(env, scale, 0, 1, &s->scale);
    return (*env)->NewStringUTF(env, s->val);
}

LM(jlong, getStringInputParamValue, jint i, jintArray lens)
{
    slot *s = S(C, i);
    if (s->isnull) return 0;
    if (lens) (*env)->SetIntArrayRegion(env, lens, 0, 1, &s->len);
    return (jlong)(intptr_t)s->val;
}

LM(jint, getStringInputParamValue_1fast, jint i, jbyteArray b, jint alloclen)
{
    slot *s = S(C, i);
    if (s->isnull) return -2;
    if (s->len > alloclen) return -1;
    copyout(env, b, s->val, s->len);
    return s->len;
}

#define GETNUM(T, v) T v = 0; slot *s = S(C, i); if (!s->isnull) memcpy(&v, s->val, s->len < (int)sizeof v ? s->len : (int)sizeof v)
LM(jint, getIntInputParamValue, jint i) { GETNUM(jint, v); return s->isnull ? (jint)0x80000000 : v; }
LM(jshort, getShortInputParamValue, jint i) { GETNUM(jshort, v); return s->isnull ? (jshort)0x8000 : v; }
LM(jint, getBooleanInputParamValue, jint i) { GETNUM(jbyte, v); return s->isnull ? -1 : v != 0; }
LM(jdouble, getDoubleInputParamValue, jbooleanArray isnull, jint i)
{
    GETNUM(jdouble, v); jboolean n = s->isnull;
    (*env)->SetBooleanArrayRegion(env, isnull, 0, 1, &n);
    return v;
}
LM(jfloat, getFloatInputParamValue, jbooleanArray isnull, jint i)
{
    GETNUM(jfloat, v); jboolean n = s->isnull;
    (*env)->SetBooleanArrayRegion(env, isnull, 0, 1, &n);
    return v;
}

LM(void, putIntOutputParamValue, jint v, jint i) { setbytes(S(C, i), &v, sizeof v); }
LM(void, putShortOutputParamValue, jshort v, jint i) { setbytes(S(C, i), &v, sizeof v); }
LM(void, putDoubleOutputParamValue, jdouble v, jint i) { setbytes(S(C, i), &v, sizeof v); }
LM(void, putFloatOutputParamValue, jfloat v, jint i) { setbytes(S(C, i), &v, sizeof v); }
LM(void, putBooleanOutputParamValue, jboolean v, jint i) { jbyte b = v != 0; setbytes(S(C, i), &b, 1); }
LM(void, putParamValue, jbyteArray v, jint i) { setarray(env, S(C, i), v, 0x7fffffff); }
LM(void, putStringOutputParamValue_1enc, jbyteArray v, jint len, jint i) { setarray(env, S(C, i), v, len); }
LM(jint, putByteArrayOutputParamValue, jbyteArray v, jint len, jint i) { setarray(env, S(C, i), v, len); return 0; }

LM(void, putStringOutputParamValue, jstring v, jint i)
{
    const char *u = (*env)->GetStringUTFChars(env, v, NULL);
    setbytes(S(C, i), u, (*env)->GetStringUTFLength(env, v));
    (*env)->ReleaseStringUTFChars(env, v, u);
}

LM(void, putDecString, jstring v, jint i, jint scale)
{
    slot *s = S(C, i);
    const char *u = (*env)->GetStringUTFChars(env, v, NULL);
    setbytes(s, u, strlen(u));
    s->scale = scale;
    (*env)->ReleaseStringUTFChars(env, v, u);
}

LM(jbyteArray, fillColArray, jint i, jbyteArray b, jint len)
{
    slot *s = S(C, i);
    if (s->isnull) return NULL;
    copyout(env, b, s->val, len < s->len ? len : s->len);
    return b;
}

LM(jobject, udrContextOpenSetLMINfo, jobject thread, jobject monitor, jint uid)
{
    setref(env, &C->thread, thread);
    setref(env, &C->monitor, monitor);
    C->uid = uid;
    return thread;
}
LM(jobject, getDBAThread) { return C->thread ? (*env)->NewLocalRef(env, C->thread) : NULL; }
LM(jobject, setUDRContext, jobject ctx) { setref(env, &C->context, ctx); return ctx; }
LM(jobject, getUDRContext) { return C->context ? (*env)->NewLocalRef(env, C->context) : NULL; }
LM(void, close) { setref(env, &C->context, NULL); }

JNIEXPORT void JNICALL Java_informix_jvp_dbapplet_impl_DBAThreadImpl_raiseUDRError(JNIEnv *env, jclass cl, jlong lm, jint code, jstring msg)
{
    free(C->errmsg);
    C->errmsg = jstr(env, msg);
    C->err = code;
}

/* ---- C strings ---- */
JNIEXPORT jint JNICALL Java_informix_jvp_dbapplet_impl_UDREnvImpl_copyCString(JNIEnv *env, jclass cl, jlong p, jbyteArray b)
{
    int len = p ? strlen((char *)(intptr_t)p) : 0;
    if (b && len > (*env)->GetArrayLength(env, b)) len = (*env)->GetArrayLength(env, b);
    copyout(env, b, (char *)(intptr_t)p, len);
    return len;
}

JNIEXPORT void JNICALL Java_informix_jvp_dbapplet_impl_UDREnvImpl_copyCStringWithLen(JNIEnv *env, jclass cl, jlong p, jbyteArray b, jint len)
{
    copyout(env, b, (char *)(intptr_t)p, len);
}

/* ---- SAPI requests: string slots, the row of a call's arguments, the error of a call ---- */
static jint putstring(JNIEnv *env, const void *b, int len, jlongArray strings, jintArray lens, jint i)
{
    jlong p;
    (*env)->GetLongArrayRegion(env, strings, i, 1, &p);
    p = (jlong)(intptr_t)realloc((void *)(intptr_t)p, len + 1);
    if (p == 0) return -1;
    memcpy((char *)(intptr_t)p, b, len);
    ((char *)(intptr_t)p)[len] = 0;
    (*env)->SetLongArrayRegion(env, strings, i, 1, &p);
    (*env)->SetIntArrayRegion(env, lens, i, 1, &len);
    return 0;
}

SAPI(jint, initStrings, jlongArray strings, jintArray lens, jint n)
{
    jlong z = 0; jint zl = 0; int i;
    for (i = 0; i < n; i++) {
        (*env)->SetLongArrayRegion(env, strings, i, 1, &z);
        (*env)->SetIntArrayRegion(env, lens, i, 1, &zl);
    }
    return 0;
}

SAPI(jint, copyString, jstring str, jlongArray strings, jintArray lens, jint i)
{
    const char *u = (*env)->GetStringUTFChars(env, str, NULL);
    jint r = putstring(env, u, (*env)->GetStringUTFLength(env, str), strings, lens, i);
    (*env)->ReleaseStringUTFChars(env, str, u);
    return r;
}

SAPI(jint, copyByteArray, jbyteArray img, jint size, jlongArray strings, jintArray lens, jint i)
{
    jbyte *b = (*env)->GetByteArrayElements(env, img, NULL);
    jint r = putstring(env, b, size, strings, lens, i);
    (*env)->ReleaseByteArrayElements(env, img, b, JNI_ABORT);
    return r;
}

SAPI(jint, getJdrNumCols, jlong lm) { return C->n; }
SAPI(jint, getSQLCode, jlong lm) { return C->err; }
SAPI(jlong, getSQLMessage, jlong lm) { return (jlong)(intptr_t)(C->errmsg ? C->errmsg : ""); }
SAPI(jlong, getSQLState, jlong lm) { return (jlong)(intptr_t)(C->err ? "IX000" : "00000"); }
JNIEXPORT jint JNICALL Java_informix_jvp_dbapplet_impl_SAPIRequestImpl_loadSetColInfoNative(JNIEnv *env, jclass cl) { return 0; }

/* Describes each argument of the call as a column: setColumn(col, name, type code, type name). */
SAPI(jint, initOutputResultSetMetaData, jobject rsmd, jlong lm)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, rsmd), "setColumn", "(ILjava/lang/String;ILjava/lang/String;)V");
    int i;
    if (m == NULL) return -1;
    for (i = 0; i < C->n; i++) {
        jstring t = (*env)->NewStringUTF(env, C->p[i].tname);
        (*env)->CallVoidMethod(env, rsmd, m, i + 1, t, C->p[i].type, t);
        (*env)->DeleteLocalRef(env, t);
        if ((*env)->ExceptionCheck(env)) return -1;
    }
    return 0;
}

/* ---- the TCB ---- */
#define T ((sess *)(intptr_t)tcb)
JNIEXPORT jlong JNICALL Java_informix_jvp_impl_MTEventImpl_get_1thr_1bind_1vp(JNIEnv *env, jobject self, jlong tcb) { return T->vp; }

JNIEXPORT jboolean JNICALL Java_informix_jvp_impl_MTEventImpl_sendSignal0(JNIEnv *env, jobject self, jlong tcb, jlong vp)
{
    pthread_mutex_lock(&T->mu);
    T->n++;
    pthread_cond_broadcast(&T->cv);
    pthread_mutex_unlock(&T->mu);
    return 1;
}

JNIEXPORT void JNICALL Java_informix_jvp_impl_MTEventImpl_lockMtcb(JNIEnv *env, jobject self, jlong tcb)
{
    pthread_mutex_lock(&T->mu);
    pthread_mutex_unlock(&T->mu);
}

/* ---- the stand-in program's own natives ---- */
DB(jlong, session, jlong tcb, jstring db, jstring user, jstring locale)
{
    sess *s = T;
    if (s == NULL) {
        s = calloc(1, sizeof *s);
        pthread_mutex_init(&s->mu, NULL);
        pthread_cond_init(&s->cv, NULL);
        s->vp = 1;
    }
    free(s->db); free(s->user); free(s->locale);
    s->db = jstr(env, db); s->user = jstr(env, user); s->locale = jstr(env, locale);
    return (jlong)(intptr_t)s;
}

DB(jlong, signals, jlong tcb) { long n; pthread_mutex_lock(&T->mu); n = T->n; pthread_mutex_unlock(&T->mu); return n; }

/* Waits until the TCB has been signalled after count seen; the new count, or -1 after secs seconds. */
DB(jlong, waitSignal, jlong tcb, jlong seen, jint secs)
{
    struct timespec ts;
    long n;
    clock_gettime(CLOCK_REALTIME, &ts);
    ts.tv_sec += secs;
    pthread_mutex_lock(&T->mu);
    while (T->n <= seen)
        if (pthread_cond_timedwait(&T->cv, &T->mu, &ts) == ETIMEDOUT) break;
    n = T->n > seen ? T->n : -1;
    pthread_mutex_unlock(&T->mu);
    return n;
}

DB(jlong, newCall, jlong tcb, jstring module, jstring sig, jstring sqlname, jint n)
{
    call *c = calloc(1, sizeof *c);
    c->s = T; c->n = n;
    c->p = calloc(n ? n : 1, sizeof(slot));
    c->module = jstr(env, module); c->sig = jstr(env, sig); c->sqlname = jstr(env, sqlname);
    c->ret.tname = strdup("");
    c->ret.isnull = 1;
    return (jlong)(intptr_t)c;
}

/* Describes slot i (-1 the return, which makes the call a function). */
DB(void, setSlot, jlong lm, jint i, jint type, jstring tname, jboolean out, jint maxlen, jboolean distinct, jint qual)
{
    slot *s = S(C, i);
    if (i < 0) C->nret = 1;
    free(s->tname);
    s->tname = jstr(env, tname);
    s->type = type; s->out = out; s->maxlen = maxlen; s->distinct = distinct; s->qual = qual;
    s->isnull = 1;
}

DB(void, setValue, jlong lm, jint i, jbyteArray v, jint scale) { setarray(env, S(C, i), v, 0x7fffffff); S(C, i)->scale = scale; }

DB(jbyteArray, getValue, jlong lm, jint i)
{
    slot *s = S(C, i);
    jbyteArray a;
    if (s->isnull) return NULL;
    a = (*env)->NewByteArray(env, s->len);
    (*env)->SetByteArrayRegion(env, a, 0, s->len, (jbyte *)s->val);
    return a;
}

DB(jint, getScale, jlong lm, jint i) { return S(C, i)->scale; }
DB(jint, getError, jlong lm) { return C->err; }
DB(jstring, getErrorMessage, jlong lm) { return (*env)->NewStringUTF(env, C->errmsg ? C->errmsg : ""); }
DB(void, setThread, jlong lm, jobject t) { setref(env, &C->thread, t); }
DB(jboolean, isDone, jlong lm) { return C->done != 0; }

/* Sets the iteration state and clears what the last execute left: return value, done flag, error. */
DB(void, setIteration, jlong lm, jint state)
{
    C->iter = state; C->done = 0; C->err = 0;
    free(C->errmsg); C->errmsg = NULL;
    C->ret.isnull = 1; C->ret.len = 0;
}

DB(void, freeCall, jlong lm)
{
    int i;
    setref(env, &C->thread, NULL); setref(env, &C->monitor, NULL); setref(env, &C->context, NULL);
    for (i = -1; i < C->n; i++) { free(S(C, i)->tname); free(S(C, i)->val); }
    free(C->p); free(C->module); free(C->sig); free(C->sqlname); free(C->errmsg); free(C);
}
