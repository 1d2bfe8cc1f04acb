/*
 * Stand-in for libRtcc.so, the call SDK's native real-time engine, together with the servers and
 * the remote parties it talks to. It sends and receives no media: it keeps the connection and
 * call state of one process and answers each native of net.midanex.sdk.Jni with the callbacks
 * the engine sends to the Rtcc object (Rtcc.jni_*CB), in the order the Java side waits for:
 *
 *   nConnect, nSetOssData    CONNECTED, the HAP document asked of Java (Rtcc.jni_getHap, from
 *                            HAP server 1; the engine goes on without it), SPEEDTEST_OK (Java
 *                            then authenticates)
 *   nAuthenticate*           AUTHENTICATED, SIP_OK, registration REGISTERED
 *                            (AUTHENTICATION_NEEDED when the app id or credential is empty)
 *   nCreateCall*             CALL_CREATED with the participant type of the call
 *   START / STARTNOVIDEO     PROCEEDING (outgoing only), ACTIVE, audio frequency, frame length,
 *                            audio started, and video sending for START
 *   STOP                     audio stopped (if started), ENDED locally
 *   video / share controls   video / share sending started or stopped
 *   recording controls       recording started, paused or stopped
 *   nAcdRequest              queue position, ready, then the agent's incoming call RINGING
 *   nAcdCancel               the request is withdrawn: the agent's call, if not yet answered,
 *                            ENDED by the remote party (an answered call goes on)
 *   @DIRECT_REQUEST@ sent    the receiver calls the sender in: its incoming call RINGING
 *   meeting point create     CREATED with the new meeting point's id (Java then asks its details)
 *   update / get / delete    UPDATED (Java then asks the details) / the details / DELETED, from
 *                            the meeting points the engine keeps; an error for an unknown one
 *   meeting point join       the host accepts: ACCEPTED (Java then calls as attendee)
 *   presence set             kept for the user; the update to each connected user whose roster
 *                            holds it
 *   presence get / roster    the presences asked for / those of the user's roster: what each
 *                            user last set (0 if nothing)
 *   roster add/remove/clear  the roster's change and size (its size also comes with REGISTERED)
 *   nDisconnect              DISCONNECTED (Java then tears down and calls nDisconnectEnd)
 *
 * A user is known by the credential it signs in with (token, pin or uid). The answers of the
 * connection, meeting points, presence and roster come from the engine's own thread (attached to
 * the VM), in the order they were caused, after the native that causes them has returned: those
 * of nConnect once the last of connect's natives (nSetOssData) has given the engine what it logs
 * in with. An answer of a connection that has since ended is dropped. The other answers are made
 * on the thread of the native call that causes them. All go through the Rtcc object given to
 * nConnect; the classes and method ids are resolved when the library is loaded, since a native
 * thread's FindClass sees only the system class loader. No lock is held while Java runs. Other
 * natives return neutral values.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define IDLE 0
#define CONNECTING 1
#define REGISTERED 2

#define SEND 0x9201
#define ACD_AGENT "acd-agent"
#define CONFERENCE_HOST "conference-host"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
static jobject rtcc;                     /* global reference to the Rtcc given to nConnect */
static int state;
static int connection;                   /* numbers the nConnect calls */
static int sessions;                     /* numbers the session ids */
static int lastCallId;
#define USERS 256
#define ROSTER 32
static struct {
  char id[257];                          /* the credential the user signs in with */
  int presence;                          /* the last set */
  int roster[ROSTER], rosterLength;      /* users */
} users[USERS];
static int userCount;
static int me;                           /* the user signed in */
static struct {
  int id;                                /* 0: no call */
  int inbound;                           /* the ACD agent's call */
  int active, video, share;
  int recording;                         /* 0 none, 1 recording, 2 paused */
} call;

static jmethodID eventCB, callCB, audioCB, audioFrequencyCB, audioFrameLengthCB, videoCB, shareCB,
    registrationCB, acdQueueCB, acdReadyCB, meetingpointCB, meetingpointErrorCB, presenceCB, rosterCB;
static jclass rtccClass, dataUrl, dataDetails;   /* Rtcc, MeetingPoint.DataUrl, .DataDetails */
static jmethodID getHap, newDataUrl, newDataDetails;

static const struct { const char *name, *sig; jmethodID *id; } callbacks[] = {
  { "jni_eventCB", "(IILjava/lang/String;)V", &eventCB },
  { "jni_callCB", "(IIILjava/lang/String;)V", &callCB },
  { "jni_audioCB", "(Z)V", &audioCB },
  { "jni_audioFrequencyCB", "(I)V", &audioFrequencyCB },
  { "jni_audioFrameLengthCB", "(I)V", &audioFrameLengthCB },
  { "jni_videoCB", "(II)V", &videoCB },
  { "jni_shareCB", "(II)V", &shareCB },
  { "jni_userRegistrationCB", "(II)V", &registrationCB },
  { "jni_acdQueueCB", "(II)V", &acdQueueCB },
  { "jni_acdReadyCB", "(Ljava/lang/String;)V", &acdReadyCB },
  { "jni_meetingpointCB", "(IILjava/lang/Object;)V", &meetingpointCB },
  { "jni_meetingpointErrorCB", "(IILjava/lang/String;Ljava/lang/String;)V", &meetingpointErrorCB },
  { "jni_presenceCB", "(IIILjava/lang/String;Z)V", &presenceCB },
  { "jni_rosterCB", "(II)V", &rosterCB },
};

/* Calls a void method of the Rtcc object. Returns 0 when there is no Rtcc or Java threw; the
 * exception is left pending for the Java caller of the native (on the engine's thread, for the
 * thread to print). */
static int cb(JNIEnv *env, jmethodID m, ...) {
  va_list ap;
  jobject o;
  pthread_mutex_lock(&lock);
  o = rtcc ? (*env)->NewLocalRef(env, rtcc) : NULL;
  pthread_mutex_unlock(&lock);
  if (!o) return 0;
  va_start(ap, m);
  (*env)->CallVoidMethodV(env, o, m, ap);
  va_end(ap);
  (*env)->DeleteLocalRef(env, o);
  return !(*env)->ExceptionCheck(env);
}

/* -- the engine's thread: the answers queued by post, run in order -- */

struct job {
  void (*run)(JNIEnv *env, struct job *j);
  int connection;                        /* the connection the answer belongs to */
  int a, b;
  jobject ref;                           /* a global reference, or NULL */
  struct job *next;
};
static struct job *queue;
static pthread_cond_t queued = PTHREAD_COND_INITIALIZER;

static void post(JNIEnv *env, void (*run)(JNIEnv *, struct job *), int a, int b, jobject ref) {
  struct job *j = calloc(1, sizeof *j), **p;
  if (!j) return;
  j->run = run;
  j->a = a;
  j->b = b;
  j->ref = ref ? (*env)->NewGlobalRef(env, ref) : NULL;
  pthread_mutex_lock(&lock);
  j->connection = connection;
  for (p = &queue; *p; p = &(*p)->next) {}
  *p = j;
  pthread_cond_signal(&queued);
  pthread_mutex_unlock(&lock);
}

static void *engine(void *unused) {
  JNIEnv *env;
  JavaVMAttachArgs args = { JNI_VERSION_1_6, "rtcc-engine", NULL };
  struct job *j;
  int current;
  if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, &args) != JNI_OK) return NULL;
  for (;;) {
    pthread_mutex_lock(&lock);
    while (!queue) pthread_cond_wait(&queued, &lock);
    j = queue;
    queue = j->next;
    current = j->connection == connection;
    pthread_mutex_unlock(&lock);
    if (current && !(*env)->PushLocalFrame(env, 16)) {
      j->run(env, j);
      if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
      (*env)->PopLocalFrame(env, NULL);    /* the thread never returns to Java to free them */
    }
    if (j->ref) (*env)->DeleteGlobalRef(env, j->ref);
    free(j);
  }
  return NULL;
}

static int resolve(JNIEnv *env, const char *name, const char *init, jclass *k, jmethodID *m) {
  jclass l = (*env)->FindClass(env, name);
  return l && (*k = (*env)->NewGlobalRef(env, l)) && (*m = (*env)->GetMethodID(env, l, "<init>", init));
}

/* Resolves the callbacks and classes in the class loader of the Rtcc class loading the library,
 * and starts the engine's thread. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
  JNIEnv *env;
  jclass k;
  pthread_t t;
  size_t i;
  vm = jvm;
  if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK
      || !(k = (*env)->FindClass(env, "net/midanex/sdk/Rtcc"))) return JNI_ERR;
  for (i = 0; i < sizeof callbacks / sizeof callbacks[0]; i++)
    if (!(*callbacks[i].id = (*env)->GetMethodID(env, k, callbacks[i].name, callbacks[i].sig))) return JNI_ERR;
  if (!(rtccClass = (*env)->NewGlobalRef(env, k))
      || !(getHap = (*env)->GetStaticMethodID(env, k, "jni_getHap", "(I)Ljava/lang/String;"))
      || !resolve(env, "net/midanex/sdk/MeetingPoint$DataUrl",
               "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", &dataUrl, &newDataUrl)
      || !resolve(env, "net/midanex/sdk/MeetingPoint$DataDetails",
                  "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;II)V", &dataDetails, &newDataDetails))
    return JNI_ERR;
  if (pthread_create(&t, NULL, engine, NULL)) return JNI_ERR;
  pthread_detach(t);
  return JNI_VERSION_1_6;
}

static int registered(void) {
  int r;
  pthread_mutex_lock(&lock);
  r = state == REGISTERED;
  pthread_mutex_unlock(&lock);
  return r;
}

/* -- connection -- */

JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nConnect(JNIEnv *env, jclass c, jobject r,
                                                         jint mode, jint network, jint cpu) {
  jobject old;
  if (!r) return;
  pthread_mutex_lock(&lock);
  old = rtcc;
  rtcc = (*env)->NewGlobalRef(env, r);
  state = CONNECTING;
  connection++;
  memset(&call, 0, sizeof call);
  pthread_mutex_unlock(&lock);
  if (old) (*env)->DeleteGlobalRef(env, old);
}

static void connected(JNIEnv *env, struct job *j) {
  int current;
  if (!cb(env, eventCB, 0x1100, 0x1120, NULL)) return;
  (*env)->CallStaticObjectMethod(env, rtccClass, getHap, 1);
  if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
  pthread_mutex_lock(&lock);
  current = j->connection == connection;   /* not ended while the document came */
  pthread_mutex_unlock(&lock);
  if (current) cb(env, eventCB, 0x1100, 0x11A7, NULL);
}

/* The last of connect's natives: the engine connects. */
JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nSetOssData(JNIEnv *env, jclass c, jstring package, jstring hap) {
  int connecting;
  pthread_mutex_lock(&lock);
  connecting = state == CONNECTING;
  pthread_mutex_unlock(&lock);
  if (connecting) post(env, connected, 0, 0, NULL);
}

static int empty(JNIEnv *env, jstring s) {
  return !s || (*env)->GetStringLength(env, s) == 0;
}

/* The user of that id, added if asked and new; -1 if none. */
static int user(JNIEnv *env, jstring id, int add) {
  const char *s;
  int i;
  if (empty(env, id) || !(s = (*env)->GetStringUTFChars(env, id, NULL))) return -1;
  pthread_mutex_lock(&lock);
  for (i = 0; i < userCount && strcmp(users[i].id, s); i++) {}
  if (i == userCount && (!add || i == USERS || strlen(s) >= sizeof users[i].id)) i = -1;
  else if (i == userCount) snprintf(users[userCount++].id, sizeof users[i].id, "%s", s);
  pthread_mutex_unlock(&lock);
  (*env)->ReleaseStringUTFChars(env, id, s);
  return i;
}

/* a: 1 registered, 0 bad credentials; b: the size of the user's roster */
static void authenticated(JNIEnv *env, struct job *j) {
  if (!j->a)
    cb(env, eventCB, 0x1200, 0, NULL);
  else if (cb(env, eventCB, 0x1100, 0x1160, NULL) && cb(env, eventCB, 0x1100, 0x11C0, NULL))
    cb(env, registrationCB, 1, j->b);
}

static void authenticate(JNIEnv *env, jstring appid, jstring credential) {
  int connecting, u = empty(env, appid) ? -1 : user(env, credential, 1), roster = 0;
  pthread_mutex_lock(&lock);
  connecting = state == CONNECTING;
  if (connecting && u >= 0) {
    state = REGISTERED;
    sessions++;
    me = u;
    roster = users[u].rosterLength;
  }
  pthread_mutex_unlock(&lock);
  if (connecting) post(env, authenticated, u >= 0, roster, NULL);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nAuthenticateInternal(JNIEnv *env, jclass c,
    jstring appid, jstring token, jint platform, jint instance) {
  authenticate(env, appid, token);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nAuthenticateSixDigits(JNIEnv *env, jclass c,
    jstring appid, jstring pin, jstring suffix, jint platform, jint instance) {
  authenticate(env, appid, pin);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nAuthenticateExternal(JNIEnv *env, jclass c,
    jstring appid, jstring uid, jstring suffix, jint platform, jint instance) {
  authenticate(env, appid, uid);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nDisconnect(JNIEnv *env, jclass c) {
  int was;
  pthread_mutex_lock(&lock);
  was = state != IDLE;
  state = IDLE;
  memset(&call, 0, sizeof call);
  pthread_mutex_unlock(&lock);
  if (was) cb(env, eventCB, 0x1100, 0x1110, NULL);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nDisconnectEnd(JNIEnv *env, jclass c) {
  jobject old;
  pthread_mutex_lock(&lock);
  old = rtcc;
  rtcc = NULL;
  state = IDLE;
  memset(&call, 0, sizeof call);
  pthread_mutex_unlock(&lock);
  if (old) (*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT jstring JNICALL Java_net_midanex_sdk_Jni_nGetSid(JNIEnv *env, jclass c) {
  char sid[32];
  if (!registered()) return NULL;
  pthread_mutex_lock(&lock);
  snprintf(sid, sizeof sid, "%d-%d", (int) getpid(), sessions);
  pthread_mutex_unlock(&lock);
  return (*env)->NewStringUTF(env, sid);
}

/* -- calls -- */

static jboolean createCall(JNIEnv *env, int type, jstring key) {
  int id = 0;
  pthread_mutex_lock(&lock);
  if (state == REGISTERED && !call.id) {
    memset(&call, 0, sizeof call);
    call.id = id = ++lastCallId;
  }
  pthread_mutex_unlock(&lock);
  if (!id) return JNI_FALSE;
  cb(env, callCB, 0x6100, id, type, key);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nCreateCall(JNIEnv *env, jclass c, jstring uid) {
  return createCall(env, 0xFFFF, uid);
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nCreateCallExternal(JNIEnv *env, jclass c, jstring uid) {
  return createCall(env, 0xFFFF, uid);
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nCreateCallSixDigits(JNIEnv *env, jclass c, jstring pin) {
  return createCall(env, 0xFFFB, pin);
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nCreateCallHost(JNIEnv *env, jclass c, jstring mpid) {
  return createCall(env, 0xFFFE, mpid);
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nCreateCallAttendee(JNIEnv *env, jclass c, jstring mpid) {
  return createCall(env, 0xFFFD, mpid);
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nCreateCallMirroring(JNIEnv *env, jclass c) {
  return createCall(env, 0xFFFE, (*env)->NewStringUTF(env, "mirroring"));
}

static void startCall(JNIEnv *env, int id, int video) {
  int ok, inbound;
  pthread_mutex_lock(&lock);
  ok = call.id == id && !call.active;
  inbound = call.inbound;
  if (ok) {
    call.active = 1;
    call.video = video;
  }
  pthread_mutex_unlock(&lock);
  if (!ok) return;
  if (!inbound && !cb(env, callCB, 0x7100, id, 0x7150, NULL)) return;
  if (cb(env, callCB, 0x7100, id, 0x7131, NULL) && cb(env, audioFrequencyCB, 48000)
      && cb(env, audioFrameLengthCB, 20) && cb(env, audioCB, JNI_TRUE) && video)
    cb(env, videoCB, 0x9230, SEND);
}

/* code: 0x7141 hung up here, 0x7140 hung up by the remote party */
static void endCall(JNIEnv *env, int id, int code) {
  int ok, active;
  pthread_mutex_lock(&lock);
  ok = id && call.id == id;
  active = call.active;
  if (ok) memset(&call, 0, sizeof call);
  pthread_mutex_unlock(&lock);
  if (!ok) return;
  if (active && !cb(env, audioCB, JNI_FALSE)) return;
  cb(env, callCB, 0x7100, id, code, NULL);
}

static void media(JNIEnv *env, int id, int *flag, int on, jmethodID m, int start, int stop) {
  int ok;
  pthread_mutex_lock(&lock);
  ok = call.id == id && call.active && *flag != on;
  if (ok) *flag = on;
  pthread_mutex_unlock(&lock);
  if (ok) cb(env, m, on ? start : stop, SEND);
}

/* from: bit mask of the recording states the control applies to; id 0: the current call */
static void record(JNIEnv *env, int id, int from, int to, int code) {
  int ok;
  pthread_mutex_lock(&lock);
  ok = call.active && (!id || call.id == id) && (from & (1 << call.recording));
  if (ok) {
    call.recording = to;
    id = call.id;
  }
  pthread_mutex_unlock(&lock);
  if (ok) cb(env, callCB, 0x7100, id, code, NULL);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nSendCallControl(JNIEnv *env, jclass c,
                                                                 jint action, jint id) {
  switch (action) {
    case 0x4100: startCall(env, id, 1); break;
    case 0x41F0: startCall(env, id, 0); break;
    case 0x4200: endCall(env, id, 0x7141); break;
    case 0x4300: media(env, id, &call.video, 1, videoCB, 0x9230, 0x9240); break;
    case 0x4400: media(env, id, &call.video, 0, videoCB, 0x9230, 0x9240); break;
    case 0x4C00: media(env, id, &call.share, 1, shareCB, 0x9303, 0x9304); break;
    case 0x4D00: media(env, id, &call.share, 0, shareCB, 0x9303, 0x9304); break;
    case 0x4E3B: record(env, id, 1 << 1 | 1 << 2, 0, 0x71B0); break;
    case 0x4E3C: record(env, id, 1 << 1, 2, 0x71A1); break;
    case 0x4E3D: record(env, id, 1 << 2, 1, 0x71A0); break;
    default: break;                      /* bookmark, hold, profiles: nothing to report */
  }
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nStartRecording(JNIEnv *env, jclass c,
                                                                jstring path, jint mode) {
  if (!empty(env, path)) record(env, 0, 1 << 0, 1, 0x71A0);
}

/* The remote party "from" calls this user in, unless a call exists: CALL_CREATED, RINGING
 * (Java answers with START or STOP). */
static void callIn(JNIEnv *env, jstring from) {
  int id = 0;
  pthread_mutex_lock(&lock);
  if (state == REGISTERED && !call.id) {
    memset(&call, 0, sizeof call);
    call.id = id = ++lastCallId;
    call.inbound = 1;
  }
  pthread_mutex_unlock(&lock);
  if (id && cb(env, callCB, 0x6100, id, 0xFFFF, from))
    cb(env, callCB, 0x7100, id, 0x7120, NULL);
  if (id && (*env)->ExceptionCheck(env)) {
    /* Java refused the call (e.g. a missing audio permission): the remote party's call is dropped */
    pthread_mutex_lock(&lock);
    if (call.id == id) memset(&call, 0, sizeof call);
    pthread_mutex_unlock(&lock);
  }
}

/* -- ACD queue: an agent is assigned at once and calls in -- */

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nAcdRequest(JNIEnv *env, jclass c,
                                                                jlong mask, jlong value) {
  jstring agent;
  if (!registered()) return JNI_FALSE;
  agent = (*env)->NewStringUTF(env, ACD_AGENT);
  if (cb(env, acdQueueCB, 0, 1) && cb(env, acdReadyCB, agent)) callIn(env, agent);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nAcdCancel(JNIEnv *env, jclass c) {
  int ok, id;
  pthread_mutex_lock(&lock);
  ok = state == REGISTERED;
  id = ok && call.inbound && !call.active ? call.id : 0;
  pthread_mutex_unlock(&lock);
  endCall(env, id, 0x7140);
  return ok ? JNI_TRUE : JNI_FALSE;
}

/* -- media: none is sent or received -- */

static jboolean sending(int *flag) {
  int r;
  pthread_mutex_lock(&lock);
  r = call.active && *flag;
  pthread_mutex_unlock(&lock);
  return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nSendVideoByteArray(JNIEnv *env, jclass c,
    jbyteArray p, jint ppr, jint w, jint h, jint format, jint order) {
  return sending(&call.video);
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nSendVideoByteBuffer(JNIEnv *env, jclass c,
    jobject p, jint ppr, jint w, jint h, jint format, jint order) {
  return sending(&call.video);
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nSendVideoBitmap(JNIEnv *env, jclass c,
    jobject b, jint ppr, jint rate, jint orientation) {
  return sending(&call.video);
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nSendShareByteArray(JNIEnv *env, jclass c,
    jbyteArray p, jint ppr, jint w, jint h, jint format, jint order) {
  return sending(&call.share);
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nSendShareByteBuffer(JNIEnv *env, jclass c,
    jobject p, jint ppr, jint w, jint h, jint format, jint order) {
  return sending(&call.share);
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nSendShareBitmap(JNIEnv *env, jclass c,
    jobject b, jint ppr, jint rate, jint orientation) {
  return sending(&call.share);
}

JNIEXPORT jobject JNICALL Java_net_midanex_sdk_Jni_nCallGetVideoFrame(JNIEnv *env, jclass c, jobject cache) {
  return NULL;
}

JNIEXPORT jobject JNICALL Java_net_midanex_sdk_Jni_nCallGetShareFrame(JNIEnv *env, jclass c, jobject cache) {
  return NULL;
}

/* Swaps the red and blue channels of a mutable Bitmap in place. */
JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nConvertBGR2RGB(JNIEnv *env, jclass c, jobject b) {
  jclass k;
  jint w, h, n, i, *p;
  jintArray a;
  if (!b) return JNI_FALSE;
  k = (*env)->GetObjectClass(env, b);
  if (!(*env)->CallBooleanMethod(env, b, (*env)->GetMethodID(env, k, "isMutable", "()Z"))) return JNI_FALSE;
  w = (*env)->CallIntMethod(env, b, (*env)->GetMethodID(env, k, "getWidth", "()I"));
  h = (*env)->CallIntMethod(env, b, (*env)->GetMethodID(env, k, "getHeight", "()I"));
  n = w * h;
  if (n <= 0 || !(a = (*env)->NewIntArray(env, n))) return JNI_FALSE;
  (*env)->CallVoidMethod(env, b, (*env)->GetMethodID(env, k, "getPixels", "([IIIIIII)V"), a, 0, w, 0, 0, w, h);
  if ((*env)->ExceptionCheck(env) || !(p = (*env)->GetIntArrayElements(env, a, NULL))) return JNI_FALSE;
  for (i = 0; i < n; i++)
    p[i] = (p[i] & (jint) 0xFF00FF00) | ((p[i] >> 16) & 0xFF) | ((p[i] & 0xFF) << 16);
  (*env)->ReleaseIntArrayElements(env, a, p, 0);
  (*env)->CallVoidMethod(env, b, (*env)->GetMethodID(env, k, "setPixels", "([IIIIIII)V"), a, 0, w, 0, 0, w, h);
  return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

/* -- meeting points, kept by the engine for the process: the id of the n-th is "mp<n>" -- */

#define POINTS 64
static struct {
  int used, type, start, end;            /* type: 0 permanent, 1 scheduled, 2 ad hoc */
  jobject title, location;               /* global references */
} points[POINTS];
static int pointCount;

static jstring pointId(JNIEnv *env, int i) {
  char id[16];
  snprintf(id, sizeof id, "mp%d", i + 1);
  return (*env)->NewStringUTF(env, id);
}

/* The meeting point mpid names, or -1. */
static int point(JNIEnv *env, jstring mpid) {
  const char *s;
  char rest;
  int n, i = -1;
  if (empty(env, mpid) || !(s = (*env)->GetStringUTFChars(env, mpid, NULL))) return -1;
  if (sscanf(s, "mp%d%c", &n, &rest) == 1 && n > 0 && n <= pointCount) i = n - 1;
  (*env)->ReleaseStringUTFChars(env, mpid, s);
  pthread_mutex_lock(&lock);
  if (i >= 0 && !points[i].used) i = -1;
  pthread_mutex_unlock(&lock);
  return i;
}

static void setPoint(JNIEnv *env, int i, jstring title, jstring location, int start, int end) {
  pthread_mutex_lock(&lock);
  if (points[i].title) (*env)->DeleteGlobalRef(env, points[i].title);
  if (points[i].location) (*env)->DeleteGlobalRef(env, points[i].location);
  points[i].title = title ? (*env)->NewGlobalRef(env, title) : NULL;
  points[i].location = location ? (*env)->NewGlobalRef(env, location) : NULL;
  points[i].start = start;
  points[i].end = end;
  pthread_mutex_unlock(&lock);
}

/* a: the meeting point; b: the event, 1 created, 2 updated or 4 deleted (no web page: no URLs) */
static void pointEvent(JNIEnv *env, struct job *j) {
  jobject data = (*env)->NewObject(env, dataUrl, newDataUrl, pointId(env, j->a), NULL, NULL);
  if (data) cb(env, meetingpointCB, 0x3000, j->b, data);
}

/* a: the meeting point, whose details are sent (5) */
static void pointDetails(JNIEnv *env, struct job *j) {
  jobject title, location, data;
  int used, type, start, end;
  pthread_mutex_lock(&lock);
  used = points[j->a].used;
  type = points[j->a].type;
  start = points[j->a].start;
  end = points[j->a].end;
  title = (*env)->NewLocalRef(env, points[j->a].title);
  location = (*env)->NewLocalRef(env, points[j->a].location);
  pthread_mutex_unlock(&lock);
  if (!used) return;                     /* deleted since */
  data = (*env)->NewObject(env, dataDetails, newDataDetails, pointId(env, j->a), type, title, location, start, end);
  if (data) cb(env, meetingpointCB, 0x3000, 5, data);
}

/* a: the request that failed, 1 create, 2 update, 4 delete or 5 details; ref: its mpid */
static void pointError(JNIEnv *env, struct job *j) {
  cb(env, meetingpointErrorCB, 0x3000, j->a, j->ref,
     (*env)->NewStringUTF(env, j->ref ? "unknown meeting point" : "no room for a meeting point"));
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nCreateMeetingPoint(JNIEnv *env, jclass c, jint type, jstring title, jstring location, jint start, jint end) {
  int i;
  if (!registered()) return;
  pthread_mutex_lock(&lock);
  i = pointCount < POINTS ? pointCount++ : -1;
  if (i >= 0) {
    points[i].used = 1;
    points[i].type = type;
  }
  pthread_mutex_unlock(&lock);
  if (i < 0) {
    post(env, pointError, 1, 0, NULL);
    return;
  }
  setPoint(env, i, title, location, start, end);
  post(env, pointEvent, i, 1, NULL);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nUpdateMeetingPoint(JNIEnv *env, jclass c, jstring mpid, jstring title, jstring location, jint start, jint end) {
  int i;
  if (!registered()) return;
  if ((i = point(env, mpid)) < 0) {
    post(env, pointError, 2, 0, mpid);
    return;
  }
  setPoint(env, i, title, location, start, end);
  post(env, pointEvent, i, 2, NULL);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nGetMeetingPoint(JNIEnv *env, jclass c, jstring mpid) {
  int i;
  if (!registered()) return;
  if ((i = point(env, mpid)) < 0) post(env, pointError, 5, 0, mpid);
  else post(env, pointDetails, i, 0, NULL);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nDeleteMeetingPoint(JNIEnv *env, jclass c, jstring mpid) {
  int i;
  if (!registered()) return;
  if ((i = point(env, mpid)) < 0) {
    post(env, pointError, 4, 0, mpid);
    return;
  }
  setPoint(env, i, NULL, NULL, 0, 0);
  pthread_mutex_lock(&lock);
  points[i].used = 0;
  pthread_mutex_unlock(&lock);
  post(env, pointEvent, i, 4, NULL);
}

/* -- presence and roster, kept by the engine per user for the process -- */

static jstring userId(JNIEnv *env, int u) {
  return (*env)->NewStringUTF(env, users[u].id);   /* set once, before the user is counted */
}

static int presence(int u) {
  int p;
  pthread_mutex_lock(&lock);
  p = u < 0 ? 0 : users[u].presence;
  pthread_mutex_unlock(&lock);
  return p;
}

/* a: the user whose presence changed, sent as an update */
static void presenceChanged(JNIEnv *env, struct job *j) {
  cb(env, presenceCB, 0, presence(j->a), 0, userId(env, j->a), JNI_FALSE);
}

/* ref: the uids asked for */
static void presences(JNIEnv *env, struct job *j) {
  jsize i, n = (*env)->GetArrayLength(env, j->ref);
  jstring uid;
  for (i = 0; i < n; i++) {
    uid = (*env)->GetObjectArrayElement(env, j->ref, i);
    if (!cb(env, presenceCB, i, presence(user(env, uid, 0)), n, uid, JNI_FALSE)) return;
    (*env)->DeleteLocalRef(env, uid);
  }
}

/* a: the user whose roster's presences are sent */
static void rosterPresences(JNIEnv *env, struct job *j) {
  int roster[ROSTER], n, i;
  pthread_mutex_lock(&lock);
  n = users[j->a].rosterLength;
  memcpy(roster, users[j->a].roster, sizeof roster);
  pthread_mutex_unlock(&lock);
  for (i = 0; i < n; i++)
    if (!cb(env, presenceCB, i, presence(roster[i]), n, userId(env, roster[i]), JNI_TRUE)) return;
}

/* a: the change, b: the size */
static void rosterChanged(JNIEnv *env, struct job *j) {
  cb(env, rosterCB, j->a, j->b);
}

static int signedIn(void) {
  return registered() ? me : -1;
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nPresenceSet(JNIEnv *env, jclass c, jint status) {
  int u = signedIn(), i, held = 0;
  if (u < 0) return JNI_FALSE;
  pthread_mutex_lock(&lock);
  users[u].presence = status;
  for (i = 0; i < users[u].rosterLength; i++) held |= users[u].roster[i] == u;
  pthread_mutex_unlock(&lock);
  if (held) post(env, presenceChanged, u, 0, NULL);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nPresenceGet(JNIEnv *env, jclass c, jobjectArray uids) {
  if (signedIn() < 0 || !uids || !(*env)->GetArrayLength(env, uids)) return JNI_FALSE;
  post(env, presences, 0, 0, uids);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nPresenceGetRoster(JNIEnv *env, jclass c) {
  int u = signedIn();
  if (u < 0) return JNI_FALSE;
  post(env, rosterPresences, u, 0, NULL);
  return JNI_TRUE;
}

/* sign: 1 adds the uids to the user's roster, -1 removes them, 0 (no uids) empties it */
static jboolean roster(JNIEnv *env, jobjectArray uids, int sign) {
  int u = signedIn(), m, k, *n, delta = 0;
  jsize i, count = uids ? (*env)->GetArrayLength(env, uids) : 0;
  jstring uid;
  if (u < 0) return JNI_FALSE;
  for (i = 0; i < count; i++) {
    uid = (*env)->GetObjectArrayElement(env, uids, i);
    m = user(env, uid, sign > 0);
    (*env)->DeleteLocalRef(env, uid);
    if (m < 0) continue;
    pthread_mutex_lock(&lock);
    n = &users[u].rosterLength;
    for (k = 0; k < *n && users[u].roster[k] != m; k++) {}
    if (sign > 0 && k == *n && *n < ROSTER) {
      users[u].roster[(*n)++] = m;
      delta++;
    } else if (sign < 0 && k < *n) {
      users[u].roster[k] = users[u].roster[--*n];
      delta--;
    }
    pthread_mutex_unlock(&lock);
  }
  pthread_mutex_lock(&lock);
  if (!sign) {
    delta = -users[u].rosterLength;
    users[u].rosterLength = 0;
  }
  k = users[u].rosterLength;
  pthread_mutex_unlock(&lock);
  post(env, rosterChanged, delta, k, NULL);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nRosterAdd(JNIEnv *env, jclass c, jobjectArray uids) {
  return roster(env, uids, 1);
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nRosterRemove(JNIEnv *env, jclass c, jobjectArray uids) {
  return roster(env, uids, -1);
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nRosterClear(JNIEnv *env, jclass c) {
  return roster(env, NULL, 0);
}

/* -- neutral answers -- */

JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nSetLoggerLevel(JNIEnv *env, jclass c, jint level) {}
JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nSetStartupDetails(JNIEnv *env, jclass c, jstring a, jstring b, jstring d) {}
JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nSetNetworkInfo(JNIEnv *env, jclass c, jstring a, jstring b) {}
JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nSetDisplayName(JNIEnv *env, jclass c, jstring a) {}
JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nBrutalDisconnect(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nGoToForeground(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nGoToBackground(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nStartAudio(JNIEnv *env, jclass c, jint frequency, jint frameLength) {}
JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nStopAudio(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nMutePlaying(JNIEnv *env, jclass c, jboolean yes) {}
JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nMuteRecording(JNIEnv *env, jclass c, jboolean yes) {}
JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nPassiveStreamsOnly(JNIEnv *env, jclass c, jboolean yes) {}
JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nSetMirrorMode(JNIEnv *env, jclass c, jboolean yes) {}
JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nSendConfControl(JNIEnv *env, jclass c, jint action) {}
JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nSendParticipantControl(JNIEnv *env, jclass c, jint action, jint pid) {}
JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nSendSharePointer(JNIEnv *env, jclass c, jfloat x, jfloat y, jint flag) {}
JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nGetCallStats(JNIEnv *env, jclass c, jobject stats) {}
/* A join (1, or 17 with a hash) is accepted by the meeting point's host: ACCEPTED with the
 * meeting point, the host and no display name (Java then creates the attendee's call). */
JNIEXPORT void JNICALL Java_net_midanex_sdk_Jni_nControlMeetingPoint(JNIEnv *env, jclass c, jstring mpid, jint code, jstring uid) {
  jclass k;
  jobject data;
  if ((code != 1 && code != 17) || empty(env, mpid) || !registered()) return;
  k = (*env)->FindClass(env, "net/midanex/sdk/MeetingPoint$DataControl");
  if (!k) return;
  data = (*env)->NewObject(env, k, (*env)->GetMethodID(env, k, "<init>",
      "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"), mpid, (*env)->NewStringUTF(env, CONFERENCE_HOST), NULL);
  if (data) cb(env, meetingpointCB, 0x3010, 2, data);
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nSetEncodingParameters(JNIEnv *env, jclass c, jint a, jint b, jint d, jint e, jint f, jint g) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nSetVideoEncodingParameters(JNIEnv *env, jclass c, jint w, jint h, jint fps) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nSetAudioEncodingParameters(JNIEnv *env, jclass c, jint mode, jint size) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nSetDeadPartyTimeout(JNIEnv *env, jclass c, jint timeout) { return JNI_TRUE; }
/* A direct request ("@DIRECT_REQUEST@" and the sender's details) makes its receiver call the
 * sender in; other out-of-band messages are only delivered. */
JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nDataChannelSendOutOfBand(JNIEnv *env, jclass c, jbyteArray b, jint id, jstring uid) {
  static const char request[] = "@DIRECT_REQUEST@";
  jbyte head[sizeof request - 1];
  if (!registered()) return JNI_FALSE;
  if (!empty(env, uid) && b && (*env)->GetArrayLength(env, b) >= (jsize) sizeof head) {
    (*env)->GetByteArrayRegion(env, b, 0, sizeof head, head);
    if (!memcmp(head, request, sizeof head)) callIn(env, uid);
  }
  return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nDataChannelSendOutOfBandMulti(JNIEnv *env, jclass c, jbyteArray b, jint id, jobjectArray uids) { return registered(); }
/* The in-band messages sent, one a line, kept for the remote party of the tests
 * (com.lanmezo.universal.RemoteParty.takeSent reads and clears them). */
static char sent[65536];
static size_t sentLength;

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nDataChannelSendInBand(JNIEnv *env, jclass c, jbyteArray b) {
  jsize n = b ? (*env)->GetArrayLength(env, b) : 0;
  if (!registered()) return JNI_FALSE;
  pthread_mutex_lock(&lock);
  if (sentLength + n + 1 < sizeof sent) {
    (*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *) sent + sentLength);
    sentLength += n;
    sent[sentLength++] = '\n';
  }
  pthread_mutex_unlock(&lock);
  return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_lanmezo_universal_RemoteParty_takeSent(JNIEnv *env, jclass c) {
  jstring s;
  pthread_mutex_lock(&lock);
  sent[sentLength] = 0;
  s = (*env)->NewStringUTF(env, sent);
  sentLength = 0;
  pthread_mutex_unlock(&lock);
  return s;
}
JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nDataChannelAck(JNIEnv *env, jclass c, jstring uid, jint id, jint flag) { return registered(); }

JNIEXPORT jlong JNICALL Java_net_midanex_sdk_Jni_nGetNetworkLatency(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jstring JNICALL Java_net_midanex_sdk_Jni_nGetRealtimePlatformName(JNIEnv *env, jclass c) {
  return (*env)->NewStringUTF(env, "rtcc-stand-in");
}
JNIEXPORT jobject JNICALL Java_net_midanex_sdk_Jni_nGetCallQualityIndicator(JNIEnv *env, jclass c) { return NULL; }

JNIEXPORT jobject JNICALL Java_net_midanex_sdk_Jni_nDumpStats(JNIEnv *env, jclass c) {
  static char none[1];
  return (*env)->NewDirectByteBuffer(env, none, 0);
}

/* An empty history: no media, so nothing was measured. */
JNIEXPORT jobject JNICALL Java_net_midanex_sdk_Jni_nDumpStatsHistory(JNIEnv *env, jclass c) {
  jclass k = (*env)->FindClass(env, "net/midanex/sdk/Call$StatsHistory");
  return k ? (*env)->NewObject(env, k, (*env)->GetMethodID(env, k, "<init>", "()V")) : NULL;
}
