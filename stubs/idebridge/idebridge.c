/*
 * Stand-in for the USB IDE bridge device (product id 0x6830) and its driver library
 * (libIDEBridge). It is a loopback: bulk writes to endpoint 0x02 fill a FIFO that bulk reads
 * from endpoint 0x86 drain; control writes are kept by request and given back by control reads.
 * Any other product id fails every call (-1 or null). Timeouts are ignored.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define PRODUCT_ID 0x6830
#define WRITE_EP 0x02
#define READ_EP 0x86
#define QUEUE_SIZE (64 * 1024)
#define CONTROL_SIZE 4096
#define CONTROL_COUNT 256

static unsigned char queue[QUEUE_SIZE];
static int queued;
static unsigned char control[CONTROL_COUNT][CONTROL_SIZE];
static int controlSize[CONTROL_COUNT];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Appends size bytes to the queue; -1 if they do not fit. Called with lock held. */
static int Push(const void *data, int size)
{
    if (size < 0 || size > QUEUE_SIZE - queued)
        return -1;
    memcpy(queue + queued, data, size);
    queued += size;
    return size;
}

/* Takes up to size bytes from the queue front into data. Called with lock held. */
static int Pop(void *data, int size)
{
    int n = size < queued ? size : queued;
    if (n <= 0)
        return 0;
    memcpy(data, queue, n);
    memmove(queue, queue + n, queued - n);
    queued -= n;
    return n;
}

/* Packs [int n][n bytes][int result] in native byte order as a new Java byte[]. */
static jbyteArray Pack(JNIEnv *env, const void *data, int n, int result)
{
    jbyteArray array = (*env)->NewByteArray(env, 8 + n);
    if (array == NULL)
        return NULL;
    (*env)->SetByteArrayRegion(env, array, 0, 4, (const jbyte *)&n);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, array, 4, n, (const jbyte *)data);
    (*env)->SetByteArrayRegion(env, array, 4 + n, 4, (const jbyte *)&result);
    return array;
}

/* True if size bytes fit in the Java array (and the array exists). */
static int Fits(JNIEnv *env, jbyteArray bytes, jint size)
{
    return bytes != NULL && size >= 0 && size <= (*env)->GetArrayLength(env, bytes);
}

JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_Reset(JNIEnv *env, jclass cls, jint pid)
{
    if (pid != PRODUCT_ID)
        return -1;
    pthread_mutex_lock(&lock);
    queued = 0;
    memset(controlSize, 0, sizeof controlSize);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_ResetEndpoint(JNIEnv *env, jclass cls,
        jint pid, jint ep)
{
    if (pid != PRODUCT_ID)
        return -1;
    pthread_mutex_lock(&lock);
    queued = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_GetEndpointStatus(JNIEnv *env, jclass cls,
        jint pid, jint ep)
{
    return (pid == PRODUCT_ID && (ep == WRITE_EP || ep == READ_EP)) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_BulkWrite(JNIEnv *env, jclass cls,
        jint pid, jint ep, jbyteArray bytes, jint size, jint timeout)
{
    static unsigned char data[QUEUE_SIZE];
    int result;
    if (pid != PRODUCT_ID || ep != WRITE_EP || !Fits(env, bytes, size) || size > QUEUE_SIZE)
        return -1;
    pthread_mutex_lock(&lock);
    (*env)->GetByteArrayRegion(env, bytes, 0, size, (jbyte *)data);
    result = Push(data, size);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_DalmeTix_IDEBridge_Native_BulkRead(JNIEnv *env, jclass cls,
        jint pid, jint ep, jbyteArray bytes, jint size, jint timeout)
{
    static unsigned char data[QUEUE_SIZE];
    jbyteArray result;
    int n;
    if (pid != PRODUCT_ID)
        return NULL;
    if (ep != READ_EP || !Fits(env, bytes, size))
        return Pack(env, NULL, 0, -1);
    pthread_mutex_lock(&lock);
    n = Pop(data, size);
    result = Pack(env, data, n, n);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_BulkWriteDirectBuffer(JNIEnv *env,
        jclass cls, jint pid, jint ep, jobject buffer, jint size, jint timeout)
{
    void *address;
    int result;
    if (pid != PRODUCT_ID || ep != WRITE_EP || buffer == NULL || size < 0)
        return -1;
    address = (*env)->GetDirectBufferAddress(env, buffer);
    if (address == NULL || size > (*env)->GetDirectBufferCapacity(env, buffer))
        return -1;
    pthread_mutex_lock(&lock);
    result = Push(address, size);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_BulkReadDirectBuffer(JNIEnv *env,
        jclass cls, jint pid, jint ep, jobject buffer, jint size, jint timeout)
{
    void *address;
    int result;
    if (pid != PRODUCT_ID || ep != READ_EP || buffer == NULL || size < 0)
        return -1;
    address = (*env)->GetDirectBufferAddress(env, buffer);
    if (address == NULL || size > (*env)->GetDirectBufferCapacity(env, buffer))
        return -1;
    pthread_mutex_lock(&lock);
    result = Pop(address, size);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_ControlWriteMessage(JNIEnv *env,
        jclass cls, jint pid, jint requestType, jint request, jint value, jint index,
        jbyteArray bytes, jint size, jint timeout)
{
    if (pid != PRODUCT_ID || request < 0 || request >= CONTROL_COUNT || size > CONTROL_SIZE
            || !Fits(env, bytes, size))
        return -1;
    pthread_mutex_lock(&lock);
    (*env)->GetByteArrayRegion(env, bytes, 0, size, (jbyte *)control[request]);
    controlSize[request] = size;
    pthread_mutex_unlock(&lock);
    return size;
}

JNIEXPORT jbyteArray JNICALL Java_DalmeTix_IDEBridge_Native_ControlReadMessage(JNIEnv *env,
        jclass cls, jint pid, jint requestType, jint request, jint value, jint index,
        jbyteArray bytes, jint size, jint timeout)
{
    jbyteArray result;
    int n;
    if (pid != PRODUCT_ID)
        return NULL;
    if (request < 0 || request >= CONTROL_COUNT || !Fits(env, bytes, size))
        return Pack(env, NULL, 0, -1);
    pthread_mutex_lock(&lock);
    n = controlSize[request] < size ? controlSize[request] : size;
    result = Pack(env, control[request], n, n);
    pthread_mutex_unlock(&lock);
    return result;
}
