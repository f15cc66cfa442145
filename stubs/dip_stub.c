/*
 * Stand-in for the native library that DipFactoryImp, DipPublicationImp, DipSubscriptionImp and
 * DipBrowserImp (package cern.dip.implementation) call through JNI. The real library can't be had
 * here. This one keeps its state in the process: it routes the values of publications to the
 * subscriptions of the same name in this process, on the caller's thread, with no network and no
 * other process. The DNS node and the timeout are only stored.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include "cern_dip_implementation_DipBrowserImp.h"
#include "cern_dip_implementation_DipFactoryImp.h"
#include "cern_dip_implementation_DipPublicationImp.h"
#include "cern_dip_implementation_DipSubscriptionImp.h"

/* The codes of cern.dip.DipQuality, and DipDataImp.FIELD_NAME_WHEN_PRMITIVE. */
#define QUALITY_BAD 0
#define QUALITY_UNCERTAIN 1
#define DEFAULT_FIELD "__DIP_DEFAULT__"

/* A publication's last value, as DipPublicationImp sent it. Strings are modified UTF-8, as JNI
 * gives them. */
typedef struct {
  void *bytes;
  jlong size;
  char *format;
  char *qualstr;
  jint quality;
  jlong time;
} Value;

typedef struct {
  char *name;
  int live;
  int owner; /* 0 when another live publication held the name at its creation */
  int has_value;
  Value last;
} Pub;

typedef struct {
  char *name;
  jweak obj;
  int live;
} Sub;

/* Ids are indexes into these arrays and are never reused. The lock is never held while Java is
 * called back, so a listener may publish or subscribe in turn. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Pub *pubs;
static int npubs;
static Sub *subs;
static int nsubs;
static char **browsed; /* per browser, the publication its last getTags named */
static int nbrowsers;
static char *dns_node;
static jint timeout_value;

static char *copy_string(const char *s) {
  char *copy = malloc(strlen(s) + 1);
  strcpy(copy, s);
  return copy;
}

/* A malloc'd copy of a Java string, or NULL for null. */
static char *from_java(JNIEnv *env, jstring s) {
  if (s == NULL) return NULL;
  const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
  char *copy = copy_string(chars);
  (*env)->ReleaseStringUTFChars(env, s, chars);
  return copy;
}

static char *join(const char *first, const char *second) {
  char *text = malloc(strlen(first) + strlen(second) + 1);
  strcpy(text, first);
  return strcat(text, second);
}

static void throw_dip(JNIEnv *env, const char *message, const char *name) {
  char *text = join(message, name);
  (*env)->ThrowNew(env, (*env)->FindClass(env, "cern/dip/DipException"), text);
  free(text);
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *signature) {
  jclass cls = (*env)->GetObjectClass(env, obj);
  jmethodID id = (*env)->GetMethodID(env, cls, name, signature);
  (*env)->DeleteLocalRef(env, cls);
  return id;
}

static Value copy_value(const Value *v) {
  Value copy = *v;
  copy.bytes = malloc(v->size + 1);
  memcpy(copy.bytes, v->bytes, v->size);
  copy.format = copy_string(v->format);
  copy.qualstr = copy_string(v->qualstr);
  return copy;
}

static void free_value(Value *v) {
  free(v->bytes);
  free(v->format);
  free(v->qualstr);
}

/* With the lock held: the index of the live publication that holds the name, or -1. */
static int owner_of(const char *name) {
  for (int i = 0; i < npubs; i++) {
    if (pubs[i].live && pubs[i].owner && strcmp(pubs[i].name, name) == 0) return i;
  }
  return -1;
}

/* With the lock held: local references to the live subscriptions of the name, *count of them. */
static jobject *subscribers(JNIEnv *env, const char *name, int *count) {
  jobject *targets = malloc(sizeof(jobject) * (nsubs + 1));
  *count = 0;
  for (int i = 0; i < nsubs; i++) {
    if (!subs[i].live || strcmp(subs[i].name, name) != 0) continue;
    jobject target = (*env)->NewLocalRef(env, subs[i].obj);
    if (target != NULL) targets[(*count)++] = target;
  }
  return targets;
}

/* A target list of one, for deliver and tell. */
static jobject *only(JNIEnv *env, jobject obj) {
  jobject *targets = malloc(sizeof(jobject));
  targets[0] = (*env)->NewLocalRef(env, obj);
  return targets;
}

/* Calls each target's handleMessage with the value, then frees the value and the targets. */
static void deliver(JNIEnv *env, Value *v, jobject *targets, int count) {
  int failed = (*env)->ExceptionCheck(env);
  for (int i = 0; i < count; i++) {
    if (!failed) {
      jstring format = (*env)->NewStringUTF(env, v->format);
      jstring qualstr = (*env)->NewStringUTF(env, v->qualstr);
      jobject buffer = (*env)->NewDirectByteBuffer(env, v->bytes, v->size);
      (*env)->CallVoidMethod(env, targets[i],
          method(env, targets[i], "handleMessage", "(Ljava/lang/String;Ljava/nio/ByteBuffer;ILjava/lang/String;J)V"),
          format, buffer, v->quality, qualstr, v->time);
      failed = (*env)->ExceptionCheck(env);
      (*env)->DeleteLocalRef(env, format);
      (*env)->DeleteLocalRef(env, qualstr);
      (*env)->DeleteLocalRef(env, buffer);
    }
    (*env)->DeleteLocalRef(env, targets[i]);
  }
  free_value(v);
  free(targets);
}

/* Calls connected(), or disconnected(reason) when reason isn't NULL, on each target, then frees
 * the targets. */
static void tell(JNIEnv *env, jobject *targets, int count, const char *reason) {
  int failed = (*env)->ExceptionCheck(env);
  for (int i = 0; i < count; i++) {
    if (!failed && reason == NULL) {
      (*env)->CallVoidMethod(env, targets[i], method(env, targets[i], "connected", "()V"));
      failed = (*env)->ExceptionCheck(env);
    } else if (!failed) {
      jstring text = (*env)->NewStringUTF(env, reason);
      (*env)->CallVoidMethod(env, targets[i], method(env, targets[i], "disconnected", "(Ljava/lang/String;)V"), text);
      failed = (*env)->ExceptionCheck(env);
      (*env)->DeleteLocalRef(env, text);
    }
    (*env)->DeleteLocalRef(env, targets[i]);
  }
  free(targets);
}

static jobjectArray string_array(JNIEnv *env, char **items, int count) {
  jclass string_class = (*env)->FindClass(env, "java/lang/String");
  jobjectArray result = (*env)->NewObjectArray(env, count, string_class, NULL);
  for (int i = 0; i < count && result != NULL; i++) {
    jstring item = (*env)->NewStringUTF(env, items[i]);
    (*env)->SetObjectArrayElement(env, result, i, item);
    (*env)->DeleteLocalRef(env, item);
  }
  return result;
}

/* Cuts the next '|'-ended token off a format string; NULL at its end. */
static char *next_token(char **cursor) {
  char *start = *cursor;
  char *bar = strchr(start, '|');
  if (bar == NULL) return NULL;
  *bar = '\0';
  *cursor = bar + 1;
  return start;
}

/* '*' stands for any run of characters; everything else stands for itself. */
static int matches(const char *pattern, const char *name) {
  if (*pattern == '*') return matches(pattern + 1, name) || (*name && matches(pattern, name + 1));
  if (*pattern == '\0') return *name == '\0';
  return *pattern == *name && matches(pattern + 1, name + 1);
}

JNIEXPORT void JNICALL Java_cern_dip_implementation_DipFactoryImp__1setDNSNode(JNIEnv *env, jobject self, jstring node) {
  char *copy = from_java(env, node);
  pthread_mutex_lock(&lock);
  free(dns_node);
  dns_node = copy;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cern_dip_implementation_DipFactoryImp__1setTimeout(JNIEnv *env, jobject self, jint timeout) {
  pthread_mutex_lock(&lock);
  timeout_value = timeout;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_cern_dip_implementation_DipFactoryImp__1getTimeout(JNIEnv *env, jobject self) {
  pthread_mutex_lock(&lock);
  jint timeout = timeout_value;
  pthread_mutex_unlock(&lock);
  return timeout;
}

JNIEXPORT jint JNICALL Java_cern_dip_implementation_DipPublicationImp__1create(JNIEnv *env, jobject self, jstring jname) {
  char *name = from_java(env, jname);
  if (name == NULL || *name == '\0') {
    free(name);
    throw_dip(env, "A publication needs a name", "");
    return -1;
  }
  pthread_mutex_lock(&lock);
  int taken = owner_of(name) >= 0;
  pubs = realloc(pubs, sizeof(Pub) * (npubs + 1));
  int id = npubs++;
  memset(&pubs[id], 0, sizeof(Pub));
  pubs[id].name = name;
  pubs[id].live = 1;
  pubs[id].owner = !taken;
  int count = 0;
  jobject *targets = taken ? NULL : subscribers(env, name, &count);
  pthread_mutex_unlock(&lock);

  if (taken) {
    char *text = join("The publication name is already in use: ", name);
    jclass cls = (*env)->FindClass(env, "cern/dip/DipException");
    jstring message = (*env)->NewStringUTF(env, text);
    jobject error = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V"), message);
    (*env)->CallVoidMethod(env, self, method(env, self, "handleException", "(Lcern/dip/DipException;)V"), error);
    free(text);
  } else {
    tell(env, targets, count, NULL);
  }
  return id;
}

JNIEXPORT void JNICALL Java_cern_dip_implementation_DipPublicationImp__1send(JNIEnv *env, jobject self, jint id,
    jobject buffer, jstring format, jint buffersize, jlong time, jint quality, jstring qualstr) {
  /* The value is the buffer's first buffersize bytes. */
  void *address = buffer == NULL ? NULL : (*env)->GetDirectBufferAddress(env, buffer);
  jlong capacity = buffer == NULL ? -1 : (*env)->GetDirectBufferCapacity(env, buffer);
  jlong size = buffersize;
  if (capacity < 0 || (address == NULL && capacity > 0) || size < 0 || size > capacity) {
    throw_dip(env, "A send needs a direct buffer of at least buffersize bytes", "");
    return;
  }
  char *format_copy = from_java(env, format);
  char *qualstr_copy = from_java(env, qualstr);
  Value sent = {address, size, format_copy ? format_copy : "", qualstr_copy ? qualstr_copy : "", quality, time};
  pthread_mutex_lock(&lock);
  int owner = id >= 0 && id < npubs && pubs[id].live && pubs[id].owner;
  Value snapshot;
  jobject *targets = NULL;
  int count = 0;
  if (owner) {
    if (pubs[id].has_value) free_value(&pubs[id].last);
    pubs[id].last = copy_value(&sent);
    pubs[id].has_value = 1;
    snapshot = copy_value(&sent);
    targets = subscribers(env, pubs[id].name, &count);
  }
  pthread_mutex_unlock(&lock);
  free(format_copy);
  free(qualstr_copy);
  if (owner) deliver(env, &snapshot, targets, count);
}

/* Sets the quality of the last value and delivers it again; nothing before the first send. */
static void set_quality(JNIEnv *env, jint id, jint quality, jstring reason) {
  char *text = from_java(env, reason);
  pthread_mutex_lock(&lock);
  int sent = id >= 0 && id < npubs && pubs[id].live && pubs[id].owner && pubs[id].has_value;
  Value snapshot;
  jobject *targets = NULL;
  int count = 0;
  if (sent) {
    free(pubs[id].last.qualstr);
    pubs[id].last.qualstr = copy_string(text ? text : "");
    pubs[id].last.quality = quality;
    snapshot = copy_value(&pubs[id].last);
    targets = subscribers(env, pubs[id].name, &count);
  }
  pthread_mutex_unlock(&lock);
  free(text);
  if (sent) deliver(env, &snapshot, targets, count);
}

JNIEXPORT void JNICALL Java_cern_dip_implementation_DipPublicationImp__1setQualityBad(JNIEnv *env, jobject self, jint id, jstring reason) {
  set_quality(env, id, QUALITY_BAD, reason);
}

JNIEXPORT void JNICALL Java_cern_dip_implementation_DipPublicationImp__1setQualityUncertain(JNIEnv *env, jobject self, jint id, jstring reason) {
  set_quality(env, id, QUALITY_UNCERTAIN, reason);
}

JNIEXPORT void JNICALL Java_cern_dip_implementation_DipPublicationImp__1destroy(JNIEnv *env, jobject self, jint id) {
  pthread_mutex_lock(&lock);
  int owner = id >= 0 && id < npubs && pubs[id].live && pubs[id].owner;
  jobject *targets = NULL;
  int count = 0;
  if (id >= 0 && id < npubs && pubs[id].live) {
    pubs[id].live = 0;
    if (owner) targets = subscribers(env, pubs[id].name, &count);
    if (pubs[id].has_value) free_value(&pubs[id].last);
    pubs[id].has_value = 0;
  }
  pthread_mutex_unlock(&lock);
  if (owner) tell(env, targets, count, "The publication was destroyed");
}

JNIEXPORT jint JNICALL Java_cern_dip_implementation_DipSubscriptionImp__1create(JNIEnv *env, jobject self, jstring jname) {
  char *name = from_java(env, jname);
  if (name == NULL) {
    throw_dip(env, "A subscription needs a name", "");
    return -1;
  }
  pthread_mutex_lock(&lock);
  subs = realloc(subs, sizeof(Sub) * (nsubs + 1));
  int id = nsubs++;
  subs[id].name = name;
  subs[id].obj = (*env)->NewWeakGlobalRef(env, self);
  subs[id].live = 1;
  int owner = owner_of(name);
  int sent = owner >= 0 && pubs[owner].has_value;
  Value snapshot;
  if (sent) snapshot = copy_value(&pubs[owner].last);
  pthread_mutex_unlock(&lock);

  if (owner >= 0) tell(env, only(env, self), 1, NULL);
  if (sent && (*env)->ExceptionCheck(env)) free_value(&snapshot);
  else if (sent) deliver(env, &snapshot, only(env, self), 1);
  return id;
}

JNIEXPORT void JNICALL Java_cern_dip_implementation_DipSubscriptionImp__1requestUpdate(JNIEnv *env, jobject self, jint id) {
  pthread_mutex_lock(&lock);
  int owner = id >= 0 && id < nsubs && subs[id].live ? owner_of(subs[id].name) : -1;
  int sent = owner >= 0 && pubs[owner].has_value;
  Value snapshot;
  if (sent) snapshot = copy_value(&pubs[owner].last);
  pthread_mutex_unlock(&lock);
  if (sent) deliver(env, &snapshot, only(env, self), 1);
}

JNIEXPORT void JNICALL Java_cern_dip_implementation_DipSubscriptionImp__1destroy(JNIEnv *env, jobject self, jint id) {
  pthread_mutex_lock(&lock);
  if (id >= 0 && id < nsubs && subs[id].live) {
    subs[id].live = 0;
    (*env)->DeleteWeakGlobalRef(env, subs[id].obj);
  }
  pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_cern_dip_implementation_DipBrowserImp__1create(JNIEnv *env, jobject self) {
  pthread_mutex_lock(&lock);
  browsed = realloc(browsed, sizeof(char *) * (nbrowsers + 1));
  int id = nbrowsers++;
  browsed[id] = NULL;
  pthread_mutex_unlock(&lock);
  return id;
}

JNIEXPORT void JNICALL Java_cern_dip_implementation_DipBrowserImp__1destroy(JNIEnv *env, jobject self, jint id) {
  pthread_mutex_lock(&lock);
  if (id >= 0 && id < nbrowsers) {
    free(browsed[id]);
    browsed[id] = NULL;
  }
  pthread_mutex_unlock(&lock);
}

JNIEXPORT jobjectArray JNICALL Java_cern_dip_implementation_DipBrowserImp__1getPublications(JNIEnv *env, jobject self, jint id, jstring jpattern) {
  char *pattern = from_java(env, jpattern);
  if (pattern == NULL) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "pattern");
    return NULL;
  }
  pthread_mutex_lock(&lock);
  char **names = malloc(sizeof(char *) * (npubs + 1));
  int count = 0;
  for (int i = 0; i < npubs; i++) {
    if (pubs[i].live && pubs[i].owner && matches(pattern, pubs[i].name)) names[count++] = copy_string(pubs[i].name);
  }
  pthread_mutex_unlock(&lock);
  jobjectArray result = string_array(env, names, count);
  for (int i = 0; i < count; i++) free(names[i]);
  free(names);
  free(pattern);
  return result;
}

/* A copy of the format of the named publication's last value ("" before its first send), or NULL
 * with a DipException thrown when no live publication holds the name. */
static char *format_of(JNIEnv *env, const char *name) {
  pthread_mutex_lock(&lock);
  int owner = name == NULL ? -1 : owner_of(name);
  char *format = owner < 0 ? NULL : copy_string(pubs[owner].has_value ? pubs[owner].last.format : "");
  pthread_mutex_unlock(&lock);
  if (format == NULL) throw_dip(env, "No such publication: ", name == NULL ? "" : name);
  return format;
}

JNIEXPORT jobjectArray JNICALL Java_cern_dip_implementation_DipBrowserImp__1getTags(JNIEnv *env, jobject self, jint id, jstring jpub) {
  char *pub = from_java(env, jpub);
  char *format = format_of(env, pub);
  if (format == NULL) {
    free(pub);
    return NULL;
  }
  pthread_mutex_lock(&lock);
  if (id >= 0 && id < nbrowsers) {
    free(browsed[id]);
    browsed[id] = copy_string(pub);
  }
  pthread_mutex_unlock(&lock);
  free(pub);

  /* Every field takes at least two bars, so there are no more fields than half the length. */
  char **tags = malloc(sizeof(char *) * (strlen(format) / 2 + 1));
  int count = 0;
  char *cursor = format;
  char *tag;
  while ((tag = next_token(&cursor)) != NULL && next_token(&cursor) != NULL && next_token(&cursor) != NULL) {
    tags[count++] = tag;
  }
  jobjectArray result = string_array(env, tags, count);
  free(tags);
  free(format);
  return result;
}

/* The type code, or the cardinality when size is set, of a field of the publication that the
 * browser's last getTags named; a null tag is the tag-less field. */
static jint field_info(JNIEnv *env, jint id, jstring jtag, int size) {
  pthread_mutex_lock(&lock);
  char *pub = id >= 0 && id < nbrowsers && browsed[id] != NULL ? copy_string(browsed[id]) : NULL;
  pthread_mutex_unlock(&lock);
  char *format = format_of(env, pub);
  free(pub);
  if (format == NULL) return -1;
  char *tag = jtag == NULL ? copy_string(DEFAULT_FIELD) : from_java(env, jtag);
  jint result = -1;
  char *cursor = format;
  char *name;
  char *type;
  char *cardinality;
  while ((name = next_token(&cursor)) != NULL && (type = next_token(&cursor)) != NULL
      && (cardinality = next_token(&cursor)) != NULL) {
    if (strcmp(name, tag) == 0) {
      result = atoi(size ? cardinality : type);
      break;
    }
  }
  if (result < 0) throw_dip(env, "No such tag: ", tag);
  free(tag);
  free(format);
  return result;
}

JNIEXPORT jint JNICALL Java_cern_dip_implementation_DipBrowserImp__1getType(JNIEnv *env, jobject self, jint id, jstring tag) {
  return field_info(env, id, tag, 0);
}

JNIEXPORT jint JNICALL Java_cern_dip_implementation_DipBrowserImp__1getSize(JNIEnv *env, jobject self, jint id, jstring tag) {
  return field_info(env, id, tag, 1);
}
