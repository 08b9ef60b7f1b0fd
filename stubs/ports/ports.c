/*
 * STAND-IN for libPorts (JNI class DalmeTix.Native), for machines without ATA hardware.
 * It emulates plain ATA disks behind I/O port addresses (one master per channel, backed by
 * an image file) and serves the SCSI-side calls with pread/pwrite on /dev/sd<x>, which the
 * stand-in host (stubs/host.sh) links to the same images.
 * Settings: env PORTS_DISKS = entries separated by ';', each
 *   base|alt|lba48|image|model|serial|firmware|unreadable-LBAs(comma separated)
 */
#include <jni.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define MAX_DISKS 16
#define MAX_UNREADABLE 64
#define SCSI_UNC_ERROR_CODE (-3)
#define SCSI_OTHER_ERROR_CODE (-99)

#define ST_BSY 0x80
#define ST_IDLE 0x50
#define ST_DRQ 0x08
#define ST_ERR 0x01
#define ER_ABRT 0x04
#define ER_IDNF 0x10

enum { DIR_NONE, DIR_IN, DIR_OUT };

struct disk {
    int base, alt, lba48;
    char image[PATH_MAX], real[PATH_MAX];
    char model[41], serial[21], firmware[9];
    long long unreadable[MAX_UNREADABLE];
    int nunreadable;
    long long sectors;
    /* task file: cur/hob indexed by register offset (2..5 use hob) */
    unsigned char cur[8], hob[8];
    unsigned char features, device, status, error;
    int srst, prepare;
    /* PIO transfer */
    uint16_t buf[260];
    int pos, len, dir;
    unsigned char pio_cmd;
    /* security */
    unsigned char user_pw[32], master_pw[32];
    int has_user, has_master, level_max;
};

static struct disk disks[MAX_DISKS];
static int ndisks;
static pthread_once_t once = PTHREAD_ONCE_INIT;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---------- settings ---------- */

static void copy_field(char *dst, size_t size, const char *src)
{
    size_t n = src ? strlen(src) : 0;
    if (n >= size)
        n = size - 1;
    if (n)
        memcpy(dst, src, n);
    dst[n] = 0;
}

/* Splits s at sep in place; returns the next field start or NULL. */
static char *next_field(char **s, char sep)
{
    char *start = *s, *p;
    if (!start)
        return NULL;
    p = strchr(start, sep);
    if (p) {
        *p = 0;
        *s = p + 1;
    } else {
        *s = NULL;
    }
    return start;
}

static void parse_entry(char *entry)
{
    char *f[8] = {0}, *rest = entry, *u, *tok;
    struct disk *d;
    struct stat st;
    int i;

    for (i = 0; i < 8; i++)
        f[i] = next_field(&rest, '|');
    if (!f[0] || !*f[0] || !f[1] || !f[3] || ndisks >= MAX_DISKS)
        return;
    d = &disks[ndisks++];
    memset(d, 0, sizeof(*d));
    d->base = (int)strtol(f[0], NULL, 0);
    d->alt = (int)strtol(f[1], NULL, 0);
    d->lba48 = f[2] && atoi(f[2]) != 0;
    copy_field(d->image, sizeof(d->image), f[3]);
    if (!realpath(d->image, d->real))
        copy_field(d->real, sizeof(d->real), d->image);
    copy_field(d->model, sizeof(d->model), f[4]);
    copy_field(d->serial, sizeof(d->serial), f[5]);
    copy_field(d->firmware, sizeof(d->firmware), f[6]);
    u = f[7];
    while ((tok = next_field(&u, ',')) != NULL)
        if (*tok && d->nunreadable < MAX_UNREADABLE)
            d->unreadable[d->nunreadable++] = strtoll(tok, NULL, 0);
    d->sectors = stat(d->image, &st) == 0 ? (long long)st.st_size / 512 : 0;
    d->status = ST_IDLE;
}

static void load_settings(void)
{
    const char *env = getenv("PORTS_DISKS");
    char *copy, *rest, *entry;

    if (!env)
        return;
    copy = strdup(env);
    if (!copy)
        return;
    rest = copy;
    while ((entry = next_field(&rest, ';')) != NULL)
        parse_entry(entry);
    free(copy);
}

static struct disk *disk_at(int address, int *offset)
{
    int i;
    pthread_once(&once, load_settings);
    for (i = 0; i < ndisks; i++) {
        if (address == disks[i].alt) {
            *offset = -1;
            return &disks[i];
        }
        if (address >= disks[i].base && address <= disks[i].base + 7) {
            *offset = address - disks[i].base;
            return &disks[i];
        }
    }
    return NULL;
}

static int slave_selected(struct disk *d)
{
    return (d->device & 0x10) != 0;
}

/* ---------- command engine ---------- */

static void complete(struct disk *d, unsigned char err)
{
    d->dir = DIR_NONE;
    d->status = err ? (ST_IDLE | ST_ERR) : ST_IDLE;
    d->error = err;
}

static void start_pio(struct disk *d, int dir, int words, unsigned char cmd)
{
    d->dir = dir;
    d->pos = 0;
    d->len = words;
    d->pio_cmd = cmd;
    d->status = ST_IDLE | ST_DRQ;
}

static long long lba28(struct disk *d)
{
    return ((long long)(d->device & 0x0F) << 24) | (d->cur[5] << 16) | (d->cur[4] << 8) | d->cur[3];
}

static long long lba48(struct disk *d)
{
    return ((long long)d->hob[5] << 40) | ((long long)d->hob[4] << 32) | ((long long)d->hob[3] << 24)
        | (d->cur[5] << 16) | (d->cur[4] << 8) | d->cur[3];
}

static int in_range(struct disk *d, long long lba, long long count)
{
    return lba >= 0 && lba + count <= d->sectors;
}

/* ATA string: each word holds the first of its two chars in the high byte. */
static void put_string(uint16_t *w, int words, const char *s)
{
    char pad[80];
    int i, n = words * 2;
    memset(pad, ' ', sizeof(pad));
    memcpy(pad, s, strlen(s) < (size_t)n ? strlen(s) : (size_t)n);
    for (i = 0; i < words; i++)
        w[i] = (uint16_t)(((unsigned char)pad[2 * i] << 8) | (unsigned char)pad[2 * i + 1]);
}

static void build_identify(struct disk *d, uint16_t *w)
{
    long long count = d->sectors, cyl = count / (16 * 63), c28;
    int i;

    memset(w, 0, 512);
    if (cyl > 16383)
        cyl = 16383;
    w[0] = 0x0040;
    w[1] = w[54] = (uint16_t)cyl;
    w[3] = w[55] = 16;
    w[6] = w[56] = 63;
    put_string(w + 10, 10, d->serial);
    put_string(w + 23, 4, d->firmware);
    put_string(w + 27, 20, d->model);
    w[49] = 0x0300;
    w[53] = 0x0006;
    c28 = count < 0x0FFFFFFF ? count : 0x0FFFFFFF;
    w[60] = (uint16_t)(c28 & 0xFFFF);
    w[61] = (uint16_t)(c28 >> 16);
    w[82] = 0x0002;
    w[83] = 0x4000 | (d->lba48 ? 0x0400 : 0);
    w[86] = d->lba48 ? 0x0400 : 0;
    w[88] = 0x203F;
    if (d->lba48)
        for (i = 0; i < 4; i++)
            w[100 + i] = (uint16_t)(count >> (16 * i));
    w[128] = 0x0001 | (d->has_user ? 0x0002 : 0) | (d->level_max ? 0x0100 : 0);
}

static int read_long(struct disk *d, long long lba)
{
    unsigned char sector[512];
    int fd = open(d->image, O_RDONLY), i;
    ssize_t n = -1;

    if (fd >= 0) {
        n = pread(fd, sector, 512, lba * 512);
        close(fd);
    }
    if (n != 512)
        return -1;
    memset(d->buf, 0, sizeof(d->buf));
    for (i = 0; i < 256; i++)
        d->buf[i] = (uint16_t)(sector[2 * i] | (sector[2 * i + 1] << 8));
    return 0;
}

static int zero_image(struct disk *d)
{
    static const char zeros[65536];
    struct stat st;
    off_t off = 0;
    int fd = open(d->image, O_WRONLY), rc = 0;

    if (fd < 0 || fstat(fd, &st) != 0) {
        if (fd >= 0)
            close(fd);
        return -1;
    }
    while (off < st.st_size) {
        size_t n = st.st_size - off < (off_t)sizeof(zeros) ? (size_t)(st.st_size - off) : sizeof(zeros);
        if (pwrite(fd, zeros, n, off) != (ssize_t)n) {
            rc = -1;
            break;
        }
        off += n;
    }
    close(fd);
    return rc;
}

/* Runs when the last word of a PIO-out block (F1 / F4) was written. */
static void finish_out(struct disk *d)
{
    unsigned char b[512], *pw = b + 2;
    int i, master, ok;

    for (i = 0; i < 256; i++) {
        b[2 * i] = d->buf[i] & 0xFF;
        b[2 * i + 1] = d->buf[i] >> 8;
    }
    master = b[0] & 1;
    if (d->pio_cmd == 0xF1) {
        if (master) {
            memcpy(d->master_pw, pw, 32);
            d->has_master = 1;
        } else {
            memcpy(d->user_pw, pw, 32);
            d->has_user = 1;
            d->level_max = b[1] & 1;
        }
        complete(d, 0);
        return;
    }
    /* 0xF4 SECURITY ERASE UNIT */
    ok = d->prepare && (master ? d->has_master : d->has_user)
        && memcmp(pw, master ? d->master_pw : d->user_pw, 32) == 0;
    d->prepare = 0;
    if (!ok || zero_image(d) != 0) {
        complete(d, ER_ABRT);
        return;
    }
    d->has_user = 0;
    d->level_max = 0;
    memset(d->user_pw, 0, 32);
    complete(d, 0);
}

static void command(struct disk *d, unsigned char cmd)
{
    long long lba, count;

    if (cmd != 0xF4)
        d->prepare = 0;
    d->dir = DIR_NONE;
    d->error = 0;
    switch (cmd) {
    case 0xEC: /* IDENTIFY DEVICE */
        build_identify(d, d->buf);
        start_pio(d, DIR_IN, 256, cmd);
        break;
    case 0x40: /* READ VERIFY SECTORS */
        lba = lba28(d);
        count = d->cur[2] ? d->cur[2] : 256;
        complete(d, in_range(d, lba, count) ? 0 : ER_IDNF);
        break;
    case 0x42: /* READ VERIFY SECTORS EXT */
        if (!d->lba48) {
            complete(d, ER_ABRT);
            break;
        }
        lba = lba48(d);
        count = (d->hob[2] << 8) | d->cur[2];
        if (count == 0)
            count = 65536;
        complete(d, in_range(d, lba, count) ? 0 : ER_IDNF);
        break;
    case 0xF1: /* SECURITY SET PASSWORD */
    case 0xF4: /* SECURITY ERASE UNIT */
        start_pio(d, DIR_OUT, 256, cmd);
        break;
    case 0xF3: /* SECURITY ERASE PREPARE */
        d->prepare = 1;
        complete(d, 0);
        break;
    case 0xEF: /* SET FEATURES */
    case 0xE0: /* STANDBY IMMEDIATE */
        complete(d, 0);
        break;
    case 0x23: /* READ LONG */
        lba = lba28(d);
        if (!in_range(d, lba, 1))
            complete(d, ER_IDNF);
        else if (read_long(d, lba) != 0)
            complete(d, ER_ABRT);
        else
            start_pio(d, DIR_IN, 260, cmd);
        break;
    default:
        complete(d, ER_ABRT);
        break;
    }
}

/* ---------- register access (callers hold the lock) ---------- */

static int read_byte(int address)
{
    int off;
    struct disk *d = disk_at(address, &off);

    if (!d)
        return 0xFF;
    if (off == 6)
        return d->device;
    if (slave_selected(d))
        return 0x00;
    switch (off) {
    case -1:
    case 7:
        return d->status;
    case 1:
        return d->error;
    case 2: case 3: case 4: case 5:
        return d->cur[off];
    default: /* data register read as a byte: nothing to give */
        return 0x00;
    }
}

static void write_byte(int address, unsigned char v)
{
    int off;
    struct disk *d = disk_at(address, &off);

    if (!d)
        return;
    switch (off) {
    case -1: /* device control */
        if (v & 0x04) {
            d->srst = 1;
            d->dir = DIR_NONE;
            d->status = ST_BSY;
        } else if (d->srst) {
            d->srst = 0;
            d->status = ST_IDLE;
            d->error = 0x01;
            d->device = 0;
            d->prepare = 0;
        }
        break;
    case 0:
        break;
    case 1:
        d->features = v;
        break;
    case 2: case 3: case 4: case 5:
        d->hob[off] = d->cur[off];
        d->cur[off] = v;
        break;
    case 6:
        d->device = v;
        break;
    case 7:
        if (!slave_selected(d) && !d->srst)
            command(d, v);
        break;
    }
}

static int read_word(int address)
{
    int off, w;
    struct disk *d = disk_at(address, &off);

    if (!d)
        return 0xFFFF;
    if (off != 0)
        return read_byte(address);
    if (slave_selected(d) || d->dir != DIR_IN || d->pos >= d->len)
        return 0x0000;
    w = d->buf[d->pos++];
    if (d->pos >= d->len)
        complete(d, 0);
    return w;
}

static void write_word(int address, uint16_t v)
{
    int off;
    struct disk *d = disk_at(address, &off);

    if (!d)
        return;
    if (off != 0) {
        write_byte(address, v & 0xFF);
        return;
    }
    if (slave_selected(d) || d->dir != DIR_OUT || d->pos >= d->len)
        return;
    d->buf[d->pos++] = v;
    if (d->pos >= d->len)
        finish_out(d);
}

/* ---------- JNI: ports ---------- */

JNIEXPORT jint JNICALL Java_DalmeTix_Native_AskPermissions(JNIEnv *env, jclass cls, jint bypass, jint log)
{
    return 0;
}

JNIEXPORT jbyte JNICALL Java_DalmeTix_Native_ReadRegister(JNIEnv *env, jclass cls, jint address)
{
    int v;
    pthread_mutex_lock(&lock);
    v = read_byte(address);
    pthread_mutex_unlock(&lock);
    return (jbyte)v;
}

JNIEXPORT jshort JNICALL Java_DalmeTix_Native_ReadWordRegister(JNIEnv *env, jclass cls, jint address)
{
    int v;
    pthread_mutex_lock(&lock);
    v = read_word(address);
    pthread_mutex_unlock(&lock);
    return (jshort)v;
}

JNIEXPORT void JNICALL Java_DalmeTix_Native_WriteRegister(JNIEnv *env, jclass cls, jbyte value, jint address)
{
    pthread_mutex_lock(&lock);
    write_byte(address, (unsigned char)value);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_DalmeTix_Native_WriteWordRegister(JNIEnv *env, jclass cls, jshort value, jint address)
{
    pthread_mutex_lock(&lock);
    write_word(address, (uint16_t)value);
    pthread_mutex_unlock(&lock);
}

/* ---------- JNI: SCSI side ---------- */

JNIEXPORT jint JNICALL Java_DalmeTix_Native_OpenDevice(JNIEnv *env, jclass cls, jchar letter,
                                                       jboolean readMode, jboolean writeMode)
{
    char path[32];
    snprintf(path, sizeof(path), "/dev/sd%c", (char)letter);
    return open(path, writeMode ? O_RDWR : O_RDONLY);
}

JNIEXPORT void JNICALL Java_DalmeTix_Native_CloseDevice(JNIEnv *env, jclass cls, jint fd)
{
    if (fd >= 0)
        close(fd);
}

/* The disk whose image the open descriptor refers to, or NULL. */
static struct disk *disk_of_fd(int fd)
{
    char link[64], target[PATH_MAX];
    ssize_t n;
    int i;

    pthread_once(&once, load_settings);
    snprintf(link, sizeof(link), "/proc/self/fd/%d", fd);
    n = readlink(link, target, sizeof(target) - 1);
    if (n < 0)
        return NULL;
    target[n] = 0;
    for (i = 0; i < ndisks; i++)
        if (strcmp(target, disks[i].real) == 0)
            return &disks[i];
    return NULL;
}

/* Checks sizes and returns the buffer address, or NULL. */
static void *buffer_for(JNIEnv *env, jobject buffer, int count, int bytesPerLB, long long *bytes)
{
    void *address;
    jlong capacity;

    if (!buffer || count < 0 || bytesPerLB <= 0)
        return NULL;
    address = (*env)->GetDirectBufferAddress(env, buffer);
    capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    *bytes = (long long)count * bytesPerLB;
    if (!address || capacity < 0 || *bytes > capacity)
        return NULL;
    return address;
}

JNIEXPORT jint JNICALL Java_DalmeTix_Native_ReadPassThrough(JNIEnv *env, jclass cls, jobject buffer,
        jint handle, jboolean lba48, jboolean dma, jlong lba, jint count, jint bytesPerLB, jint timeout)
{
    long long bytes = 0;
    void *address = buffer_for(env, buffer, count, bytesPerLB, &bytes);
    struct disk *d;
    int i;

    if (!address || lba < 0)
        return SCSI_OTHER_ERROR_CODE;
    d = disk_of_fd(handle);
    if (d)
        for (i = 0; i < d->nunreadable; i++)
            if (d->unreadable[i] >= lba && d->unreadable[i] < lba + count)
                return SCSI_UNC_ERROR_CODE;
    if (pread(handle, address, bytes, (off_t)lba * bytesPerLB) != (ssize_t)bytes)
        return SCSI_OTHER_ERROR_CODE;
    return (jint)bytes;
}

JNIEXPORT jint JNICALL Java_DalmeTix_Native_ScsiWrite(JNIEnv *env, jclass cls, jint handle,
        jboolean lba48, jobject buffer, jlong lba, jint count, jint bytesPerLB)
{
    long long bytes = 0;
    void *address = buffer_for(env, buffer, count, bytesPerLB, &bytes);

    if (!address || lba < 0)
        return SCSI_OTHER_ERROR_CODE;
    if (pwrite(handle, address, bytes, (off_t)lba * bytesPerLB) != (ssize_t)bytes)
        return SCSI_OTHER_ERROR_CODE;
    return (jint)bytes;
}
