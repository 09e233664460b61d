/*
 * Stand-in for the native image engine libImageJNI behind io.heirloom.app.imaging.ImageJNI,
 * which can't be had. One engine per process, state guarded by one mutex. It renders 8-bit
 * pixels in the host's byte order: RGBA, or BGRA when built with -DPIXEL_BGRA (the build passes it
 * for Robolectric's native graphics, whose Bitmap.copyPixelsToBuffer writes BGRA):
 * input -> contrast stretch (enhancement on) -> colour filter -> rotations and crops in the
 * order given -> "reformat" nodes (bilinear resize). Filters come from the text given to
 * loadFilters: '#' lines are comments, others are
 * "uri|Display Name|rMul gMul bMul rAdd gAdd bAdd saturation".
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FILTER_NONE "filter.None"

typedef struct { int w, h; unsigned char *p; } Image;           /* 4 bytes a pixel, tightly packed */
typedef struct { char uri[128], name[128]; float k[7]; } Filter;  /* muls, adds, saturation */
typedef struct { int rotate; float l, t, r, b; } Op;              /* rotate 90 CCW, or crop */
typedef struct { float sx, sy; } Node;                            /* reformat by sx, sy */

static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;
static Image sInput;
static float sEnhance = 1.0f;
static int sVerbosity;
static char sFilterUri[128] = FILTER_NONE;
static Filter sNoneFilter = { FILTER_NONE, "None", { 1, 1, 1, 0, 0, 0, 1 } };
static Filter *sFilters = &sNoneFilter;
static int sFilterCount = 1;
static Op *sOps;
static int sOpCount;
static Node *sNodes;
static int sNodeCount;

#ifdef PIXEL_BGRA
static const int RGB[3] = { 2, 1, 0 };                          /* byte of red, green, blue */
#else
static const int RGB[3] = { 0, 1, 2 };
#endif

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_io_heirloom_app_imaging_ImageJNI_##name

static void clearEdits(void)
{
    free(sOps);
    sOps = NULL;
    sOpCount = 0;
    strcpy(sFilterUri, FILTER_NONE);
}

static void clearNodes(void)
{
    free(sNodes);
    sNodes = NULL;
    sNodeCount = 0;
}

static void releaseImage(void)
{
    free(sInput.p);
    sInput.p = NULL;
    sInput.w = sInput.h = 0;
    clearEdits();
    clearNodes();
}

static void addOp(Op op)
{
    sOps = realloc(sOps, (sOpCount + 1) * sizeof(Op));
    sOps[sOpCount++] = op;
}

static unsigned char clampByte(float v)
{
    return v <= 0 ? 0 : v >= 255 ? 255 : (unsigned char) (v + 0.5f);
}

static void stretch(Image *im)
{
    long hist[256] = { 0 }, n = (long) im->w * im->h, total = n * 3, sum = 0;
    int lo = 0, hi = 255, i;
    unsigned char map[256];
    for (i = 0; i < n * 4; i++) {
        if (i % 4 != 3) hist[im->p[i]]++;
    }
    while (lo < 255 && (sum += hist[lo]) <= total / 200) lo++;
    for (sum = 0; hi > 0 && (sum += hist[hi]) <= total / 200; hi--) {}
    if (hi <= lo || (lo == 0 && hi == 255)) return;
    for (i = 0; i < 256; i++) map[i] = clampByte((i - lo) * 255.0f / (hi - lo));
    for (i = 0; i < n * 4; i++) {
        if (i % 4 != 3) im->p[i] = map[im->p[i]];
    }
}

static void applyColour(Image *im, const float *k)
{
    long i, n = (long) im->w * im->h;
    int c;
    for (i = 0; i < n; i++) {
        unsigned char *px = im->p + i * 4;
        float grey = 0.299f * px[RGB[0]] + 0.587f * px[RGB[1]] + 0.114f * px[RGB[2]];
        for (c = 0; c < 3; c++) px[RGB[c]] = clampByte((grey + (px[RGB[c]] - grey) * k[6]) * k[c] + k[c + 3]);
    }
}

static void rotate(Image *im)
{
    int x, y, w = im->w, h = im->h;
    unsigned char *out = malloc((size_t) w * h * 4);
    /* 90 degrees anticlockwise: source (x, y) lands on (y, w - 1 - x) */
    for (y = 0; y < w; y++) {
        for (x = 0; x < h; x++) memcpy(out + ((size_t) y * h + x) * 4, im->p + ((size_t) x * w + (w - 1 - y)) * 4, 4);
    }
    free(im->p);
    im->p = out;
    im->w = h;
    im->h = w;
}

static void edge(float lo, float hi, int size, int *a, int *b)
{
    *a = (int) (lo * size + 0.5f);
    if (*a > size - 1) *a = size - 1;
    *b = (int) (hi * size + 0.5f);
    if (*b > size) *b = size;
    if (*b <= *a) *b = *a + 1;
}

static void crop(Image *im, const Op *op)
{
    int x0, x1, y0, y1, y;
    unsigned char *out;
    edge(op->l, op->r, im->w, &x0, &x1);
    edge(op->t, op->b, im->h, &y0, &y1);
    out = malloc((size_t) (x1 - x0) * (y1 - y0) * 4);
    for (y = y0; y < y1; y++) memcpy(out + (size_t) (y - y0) * (x1 - x0) * 4, im->p + ((size_t) y * im->w + x0) * 4, (size_t) (x1 - x0) * 4);
    free(im->p);
    im->p = out;
    im->w = x1 - x0;
    im->h = y1 - y0;
}

static float sourceCoord(int d, int from, int to)
{
    float f = (d + 0.5f) * from / to - 0.5f;
    return f < 0 ? 0 : f > from - 1 ? from - 1 : f;
}

static void resize(Image *im, float sx, float sy)
{
    int nw = (int) (im->w * sx + 0.5f), nh = (int) (im->h * sy + 0.5f), x, y, c;
    unsigned char *out;
    if (sx <= 0 || sy <= 0) return;
    if (nw < 1) nw = 1;
    if (nh < 1) nh = 1;
    out = malloc((size_t) nw * nh * 4);
    for (y = 0; y < nh; y++) {
        float fy = sourceCoord(y, im->h, nh), ay = fy - (int) fy;
        int y0 = (int) fy, y1 = y0 + 1 < im->h ? y0 + 1 : y0;
        for (x = 0; x < nw; x++) {
            float fx = sourceCoord(x, im->w, nw), ax = fx - (int) fx;
            int x0 = (int) fx, x1 = x0 + 1 < im->w ? x0 + 1 : x0;
            const unsigned char *p00 = im->p + ((size_t) y0 * im->w + x0) * 4, *p01 = im->p + ((size_t) y0 * im->w + x1) * 4;
            const unsigned char *p10 = im->p + ((size_t) y1 * im->w + x0) * 4, *p11 = im->p + ((size_t) y1 * im->w + x1) * 4;
            for (c = 0; c < 4; c++) {
                float top = p00[c] + (p01[c] - p00[c]) * ax, bottom = p10[c] + (p11[c] - p10[c]) * ax;
                out[((size_t) y * nw + x) * 4 + c] = clampByte(top + (bottom - top) * ay);
            }
        }
    }
    free(im->p);
    im->p = out;
    im->w = nw;
    im->h = nh;
}

static const Filter *findFilter(const char *uri)
{
    int i;
    for (i = 0; i < sFilterCount; i++) {
        if (strcmp(sFilters[i].uri, uri) == 0) return &sFilters[i];
    }
    return NULL;
}

static Image render(void)
{
    Image im = { 1, 1, NULL };
    const Filter *filter = findFilter(sFilterUri);
    long i;
    int n;
    if (sInput.p == NULL) {
        im.p = calloc(1, 4);
        im.p[3] = 255;
        return im;
    }
    im = sInput;
    im.p = malloc((size_t) im.w * im.h * 4);
    memcpy(im.p, sInput.p, (size_t) im.w * im.h * 4);
    for (i = 0; i < (long) im.w * im.h; i++) im.p[i * 4 + 3] = 255;
    if (sEnhance > 0) stretch(&im);
    if (filter != NULL && strcmp(filter->uri, FILTER_NONE) != 0) applyColour(&im, filter->k);
    for (n = 0; n < sOpCount; n++) {
        if (sOps[n].rotate) rotate(&im);
        else crop(&im, &sOps[n]);
    }
    for (n = 0; n < sNodeCount; n++) resize(&im, sNodes[n].sx, sNodes[n].sy);
    return im;
}

static void copyString(JNIEnv *env, jstring s, char *out, size_t size)
{
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static float clamp01(float v)
{
    return v < 0 ? 0 : v > 1 ? 1 : v;
}

/* ---------------------------------------------------------------- lifecycle */

JNI(void, create)(JNIEnv *env, jobject self) {}

JNI(void, destroy)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&sLock);
    releaseImage();
    pthread_mutex_unlock(&sLock);
}

JNI(void, releaseAllMemory)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&sLock);
    releaseImage();
    pthread_mutex_unlock(&sLock);
}

/* ---------------------------------------------------------------- input, stack, output */

JNI(void, setInput)(JNIEnv *env, jobject self, jobject data)
{
    jclass cls;
    jint w, h;
    jbyteArray buffer;
    if (data == NULL) return;
    cls = (*env)->GetObjectClass(env, data);
    w = (*env)->GetIntField(env, data, (*env)->GetFieldID(env, cls, "width", "I"));
    h = (*env)->GetIntField(env, data, (*env)->GetFieldID(env, cls, "height", "I"));
    buffer = (*env)->GetObjectField(env, data, (*env)->GetFieldID(env, cls, "buffer", "[B"));
    if (w <= 0 || h <= 0 || buffer == NULL || (*env)->GetArrayLength(env, buffer) < (jlong) w * h * 4) return;
    pthread_mutex_lock(&sLock);
    releaseImage();
    sInput.p = malloc((size_t) w * h * 4);
    sInput.w = w;
    sInput.h = h;
    (*env)->GetByteArrayRegion(env, buffer, 0, w * h * 4, (jbyte *) sInput.p);
    pthread_mutex_unlock(&sLock);
}

JNI(void, setInputPixelFormat)(JNIEnv *env, jobject self, jstring name) {}

JNI(void, setOutputPixelFormat)(JNIEnv *env, jobject self, jstring name) {}

JNI(void, initFilterStack)(JNIEnv *env, jobject self, jboolean keepSynchronous)
{
    pthread_mutex_lock(&sLock);
    clearNodes();
    pthread_mutex_unlock(&sLock);
}

JNI(void, clearFilterStack)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&sLock);
    clearNodes();
    strcpy(sFilterUri, FILTER_NONE);
    pthread_mutex_unlock(&sLock);
}

/* nodeId is always -1 (the whole stack); other ids render the whole stack too. */
JNI(jobject, evaluate)(JNIEnv *env, jobject self, jint nodeId)
{
    jclass cls = (*env)->FindClass(env, "io/heirloom/app/imaging/ImageData");
    jobject result;
    Image im;
    pthread_mutex_lock(&sLock);
    im = render();
    pthread_mutex_unlock(&sLock);
    result = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(III)V"), im.w, im.h, 4);
    if (result != NULL) {
        jbyteArray buffer = (*env)->GetObjectField(env, result, (*env)->GetFieldID(env, cls, "buffer", "[B"));
        (*env)->SetByteArrayRegion(env, buffer, 0, im.w * im.h * 4, (const jbyte *) im.p);
    }
    free(im.p);
    return result;
}

JNI(void, reformatOutput)(JNIEnv *env, jobject self, jint width, jint height, jstring interpolator) {}

JNI(jint, createNode)(JNIEnv *env, jobject self, jstring nodeType)
{
    char type[32];
    jint id = -1;
    if (nodeType == NULL) return -1;
    copyString(env, nodeType, type, sizeof(type));
    if (strcmp(type, "reformat") != 0) return -1;
    pthread_mutex_lock(&sLock);
    sNodes = realloc(sNodes, (sNodeCount + 1) * sizeof(Node));
    sNodes[sNodeCount].sx = sNodes[sNodeCount].sy = 1.0f;
    id = ++sNodeCount;
    pthread_mutex_unlock(&sLock);
    return id;
}

/* "size" takes "sx sy" relative factors; "interpolation" is accepted, resizing is bilinear. */
JNI(void, setNodeAttr)(JNIEnv *env, jobject self, jint node, jstring attrName, jstring value)
{
    char name[32], text[64];
    float sx, sy;
    int n;
    if (attrName == NULL || value == NULL) return;
    copyString(env, attrName, name, sizeof(name));
    copyString(env, value, text, sizeof(text));
    n = sscanf(text, "%f %f", &sx, &sy);
    if (strcmp(name, "size") != 0 || n < 1) return;
    pthread_mutex_lock(&sLock);
    if (node >= 1 && node <= sNodeCount) {
        sNodes[node - 1].sx = sx;
        sNodes[node - 1].sy = n == 2 ? sy : sx;
    }
    pthread_mutex_unlock(&sLock);
}

/* ---------------------------------------------------------------- edits */

JNI(void, setEnhancement)(JNIEnv *env, jobject self, jfloat value)
{
    pthread_mutex_lock(&sLock);
    sEnhance = value;
    pthread_mutex_unlock(&sLock);
}

JNI(void, applyRotation)(JNIEnv *env, jobject self, jint degreesAntiClockwise)
{
    int steps = ((degreesAntiClockwise % 360 + 360) % 360) / 90;
    Op op = { 1, 0, 0, 0, 0 };
    pthread_mutex_lock(&sLock);
    while (steps-- > 0) addOp(op);
    pthread_mutex_unlock(&sLock);
}

/* Fractions of the output currently shown, origin top-left. */
JNI(void, setCrop)(JNIEnv *env, jobject self, jfloat minX, jfloat minY, jfloat maxX, jfloat maxY)
{
    Op op = { 0, clamp01(minX), clamp01(minY), clamp01(maxX), clamp01(maxY) };
    if (op.r <= op.l || op.b <= op.t) return;
    pthread_mutex_lock(&sLock);
    addOp(op);
    pthread_mutex_unlock(&sLock);
}

JNI(void, revert)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&sLock);
    clearEdits();
    pthread_mutex_unlock(&sLock);
}

/* ---------------------------------------------------------------- filters */

JNI(void, loadFilters)(JNIEnv *env, jobject self, jstring filtersConfig)
{
    const char *text, *line;
    Filter *list = NULL;
    int count = 0, hasNone = 0;
    if (filtersConfig == NULL) return;
    text = (*env)->GetStringUTFChars(env, filtersConfig, NULL);
    for (line = text; *line != '\0'; ) {
        size_t len = strcspn(line, "\r\n");
        char buf[512], *uri, *name, *params;
        Filter f;
        snprintf(buf, sizeof(buf), "%.*s", (int) (len < sizeof(buf) ? len : sizeof(buf) - 1), line);
        line += len + (line[len] != '\0');
        uri = buf + strspn(buf, " \t");
        if (*uri == '\0' || *uri == '#') continue;
        name = strchr(uri, '|');
        params = name != NULL ? strchr(name + 1, '|') : NULL;
        if (params == NULL) continue;
        *name++ = '\0';
        *params++ = '\0';
        if (sscanf(params, "%f %f %f %f %f %f %f", &f.k[0], &f.k[1], &f.k[2], &f.k[3], &f.k[4], &f.k[5], &f.k[6]) != 7) continue;
        uri[strcspn(uri, " \t")] = '\0';
        snprintf(f.uri, sizeof(f.uri), "%s", uri);
        snprintf(f.name, sizeof(f.name), "%s", name);
        hasNone |= strcmp(f.uri, FILTER_NONE) == 0;
        list = realloc(list, (count + 1) * sizeof(Filter));
        list[count++] = f;
    }
    (*env)->ReleaseStringUTFChars(env, filtersConfig, text);
    if (!hasNone) {
        list = realloc(list, (count + 1) * sizeof(Filter));
        memmove(list + 1, list, count * sizeof(Filter));
        list[0] = sNoneFilter;
        count++;
    }
    pthread_mutex_lock(&sLock);
    if (sFilters != &sNoneFilter) free(sFilters);
    sFilters = list;
    sFilterCount = count;
    pthread_mutex_unlock(&sLock);
}

/* The handle of a filter is its index in the list; it is read when the uri is missing. */
JNI(jobjectArray, getAvailableFilters)(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->FindClass(env, "io/heirloom/app/imaging/ImageFilter");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;J)V");
    jobjectArray result;
    Filter *copy;
    int i, count;
    pthread_mutex_lock(&sLock);
    count = sFilterCount;
    copy = malloc(count * sizeof(Filter));
    memcpy(copy, sFilters, count * sizeof(Filter));
    pthread_mutex_unlock(&sLock);
    result = (*env)->NewObjectArray(env, count, cls, NULL);
    for (i = 0; result != NULL && i < count; i++) {
        jstring name = (*env)->NewStringUTF(env, copy[i].name), uri = (*env)->NewStringUTF(env, copy[i].uri);
        jobject filter = (*env)->NewObject(env, cls, ctor, name, uri, (jlong) i);
        (*env)->SetObjectArrayElement(env, result, i, filter);
        (*env)->DeleteLocalRef(env, filter);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, uri);
    }
    free(copy);
    return result;
}

JNI(void, applyFilter)(JNIEnv *env, jobject self, jobject filter)
{
    jclass cls;
    jstring uri;
    jlong handle;
    char chosen[128] = "";
    if (filter == NULL) return;
    cls = (*env)->GetObjectClass(env, filter);
    uri = (*env)->GetObjectField(env, filter, (*env)->GetFieldID(env, cls, "uri", "Ljava/lang/String;"));
    handle = (*env)->GetLongField(env, filter, (*env)->GetFieldID(env, cls, "hiFilterHandle", "J"));
    if (uri != NULL) copyString(env, uri, chosen, sizeof(chosen));
    pthread_mutex_lock(&sLock);
    if (uri == NULL && handle >= 0 && handle < sFilterCount) strcpy(chosen, sFilters[handle].uri);
    if (findFilter(chosen) != NULL) strcpy(sFilterUri, chosen);
    pthread_mutex_unlock(&sLock);
}

JNI(jstring, getRecipe)(JNIEnv *env, jobject self)
{
    char *recipe;
    size_t len = 0;
    int n;
    jstring result;
    pthread_mutex_lock(&sLock);
    recipe = malloc(sOpCount * 48 + 200);
    recipe[0] = '\0';
    for (n = 0; n < sOpCount; n++) {
        if (sOps[n].rotate) len += sprintf(recipe + len, "rotate=90;");
        else len += sprintf(recipe + len, "crop=%.4f,%.4f,%.4f,%.4f;", sOps[n].l, sOps[n].t, sOps[n].r, sOps[n].b);
    }
    if (strcmp(sFilterUri, FILTER_NONE) != 0) len += sprintf(recipe + len, "filter=%s;", sFilterUri);
    if (sEnhance > 0) len += sprintf(recipe + len, "enhance=1;");
    pthread_mutex_unlock(&sLock);
    if (len > 0) recipe[len - 1] = '\0';
    result = (*env)->NewStringUTF(env, recipe);
    free(recipe);
    return result;
}

/* ---------------------------------------------------------------- debugging, QA */

JNI(void, findCorners)(JNIEnv *env, jobject self, jdoubleArray corners) {}

JNI(void, getCorners)(JNIEnv *env, jobject self, jdoubleArray corners) {}

JNI(jobjectArray, getNodesInFactory)(JNIEnv *env, jobject self)
{
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "io/heirloom/app/imaging/ImageNode"), NULL);
}

JNI(jobjectArray, getNodesInFilterStack)(JNIEnv *env, jobject self)
{
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "io/heirloom/app/imaging/ImageNode"), NULL);
}

JNI(jobjectArray, getNodeAttrs)(JNIEnv *env, jobject self, jint nodeId)
{
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "io/heirloom/app/imaging/ImageNodeAttr"), NULL);
}

JNI(void, saveGraph)(JNIEnv *env, jobject self, jstring filename) {}

JNI(void, loadGraph)(JNIEnv *env, jobject self, jstring filename) {}

JNI(jint, verbosity)(JNIEnv *env, jobject self)
{
    jint value;
    pthread_mutex_lock(&sLock);
    value = sVerbosity;
    pthread_mutex_unlock(&sLock);
    return value;
}

JNI(void, setVerbosity)(JNIEnv *env, jobject self, jint verbosity)
{
    pthread_mutex_lock(&sLock);
    sVerbosity = verbosity;
    pthread_mutex_unlock(&sLock);
}
