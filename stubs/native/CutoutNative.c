/*
 * Stand-in for the maker's native cut-out library (libCutoutNative.so), whose binary can't be
 * had. It implements the native methods of
 * com.velnenor.androidapp.cameraaddon.stickercreator.NativeCutoutlib as CutoutlibWrapper,
 * StickerCreationModeAction.clipFreeForm and view/StickerEditView call them, with a plain
 * segmentation:
 *
 *   - DrawBrushList: a closed loop of x,y pairs (picture pixels) becomes the selection by an
 *     even-odd scanline fill at pixel centres; outside is background, inside is the foreground
 *     candidate.
 *   - DoCutout refines that candidate by colour: when the pixels along the inside of the loop
 *     share one colour (a plain background), the region of that colour connected to the loop is
 *     taken off, leaving the object. If that would leave (almost) nothing, the whole inside of
 *     the loop is kept. Pending brush strokes are then applied: variant 0 paints background,
 *     variant 1 paints foreground.
 *   - UpdateBitmap writes the source pixel, opaque, where foreground and 0 where background.
 *
 * Handles are small positive numbers naming slots in a table; the Java side keeps one at a time.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define MAX_HANDLES 8
/* Largest per-channel difference for a pixel to count as the background colour. */
#define TOLERANCE 32

enum { MARK_NONE = 0, MARK_BG = 1, MARK_FG = 2 };

typedef struct {
    int w, h;
    jint *img;             /* copy of the ARGB source image */
    unsigned char *sel;    /* 1 inside the selection loop (whole picture until a loop is drawn) */
    unsigned char *mask;   /* 1 where foreground */
    unsigned char *marks;  /* brush strokes not yet applied: MARK_* */
    int loop_pending;
    int marks_pending;
    int variant;
} Cutout;

static Cutout *slots[MAX_HANDLES];

static Cutout *get(jint handle) {
    return handle >= 1 && handle <= MAX_HANDLES ? slots[handle - 1] : NULL;
}

/* The handle's state, only once InitBuffer has given it an image. */
static Cutout *get_buffered(jint handle) {
    Cutout *c = get(handle);
    return c != NULL && c->img != NULL ? c : NULL;
}

static void free_buffers(Cutout *c) {
    free(c->img);
    free(c->sel);
    free(c->mask);
    free(c->marks);
    c->img = NULL;
    c->sel = c->mask = c->marks = NULL;
    c->w = c->h = 0;
}

static int near_colour(jint a, int r, int g, int b) {
    return abs(((a >> 16) & 0xff) - r) <= TOLERANCE
        && abs(((a >> 8) & 0xff) - g) <= TOLERANCE
        && abs((a & 0xff) - b) <= TOLERANCE;
}

/* ceil() without libm */
static int ceil_int(double v) {
    int i = (int) v;
    return i < v ? i + 1 : i;
}

static int compare_double(const void *a, const void *b) {
    double x = *(const double *) a, y = *(const double *) b;
    return x < y ? -1 : x > y;
}

/* Even-odd fill of the polygon p (n points) into c->sel, sampling pixel centres. */
static int fill_loop(Cutout *c, const jint *p, int n) {
    double *xs = malloc(sizeof(double) * n);
    if (xs == NULL) return 0;
    memset(c->sel, 0, (size_t) c->w * c->h);
    for (int y = 0; y < c->h; y++) {
        double yc = y + 0.5;
        int k = 0;
        for (int i = 0; i < n; i++) {
            double x0 = p[2 * i], y0 = p[2 * i + 1];
            double x1 = p[2 * ((i + 1) % n)], y1 = p[2 * ((i + 1) % n) + 1];
            if ((y0 <= yc) != (y1 <= yc)) {
                xs[k++] = x0 + (yc - y0) * (x1 - x0) / (y1 - y0);
            }
        }
        qsort(xs, k, sizeof(double), compare_double);
        for (int i = 0; i + 1 < k; i += 2) {
            /* pixels whose centre x + 0.5 lies in [xs[i], xs[i+1]) */
            int xa = ceil_int(xs[i] - 0.5);
            int xb = ceil_int(xs[i + 1] - 0.5) - 1;
            if (xa < 0) xa = 0;
            if (xb > c->w - 1) xb = c->w - 1;
            if (xa <= xb) memset(c->sel + (size_t) y * c->w + xa, 1, xb - xa + 1);
        }
    }
    free(xs);
    return 1;
}

/*
 * fg holds the selection. When the pixels along its edge are of one colour, remove the region of
 * that colour connected to the edge. Keeps fg as it is when the edge is not uniform or when the
 * refinement would leave under 1% of the selection.
 */
static void refine_by_colour(const Cutout *c, unsigned char *fg) {
    int w = c->w, h = c->h;
    long area = 0, seeds = 0, sum[3] = {0, 0, 0};
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            size_t i = (size_t) y * w + x;
            if (!fg[i]) continue;
            area++;
            if (x == 0 || y == 0 || x == w - 1 || y == h - 1
                    || !fg[i - 1] || !fg[i + 1] || !fg[i - w] || !fg[i + w]) {
                jint p = c->img[i];
                sum[0] += (p >> 16) & 0xff;
                sum[1] += (p >> 8) & 0xff;
                sum[2] += p & 0xff;
                seeds++;
            }
        }
    }
    if (seeds == 0) return;
    int r = sum[0] / seeds, g = sum[1] / seeds, b = sum[2] / seeds;

    int *queue = malloc(sizeof(int) * (size_t) area);
    unsigned char *out = malloc((size_t) w * h);
    if (queue == NULL || out == NULL) {
        free(queue);
        free(out);
        return;
    }
    memcpy(out, fg, (size_t) w * h);
    long head = 0, tail = 0, near_seeds = 0;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            size_t i = (size_t) y * w + x;
            if (!fg[i]) continue;
            if (x == 0 || y == 0 || x == w - 1 || y == h - 1
                    || !fg[i - 1] || !fg[i + 1] || !fg[i - w] || !fg[i + w]) {
                if (near_colour(c->img[i], r, g, b)) {
                    near_seeds++;
                    out[i] = 0;
                    queue[tail++] = (int) i;
                }
            }
        }
    }
    if (near_seeds * 10 >= seeds * 9) {  /* a plain background along the loop */
        while (head < tail) {
            int i = queue[head++];
            int x = i % w, y = i / w;
            int nb[4] = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1,
                         y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
            for (int k = 0; k < 4; k++) {
                if (nb[k] >= 0 && out[nb[k]] && near_colour(c->img[nb[k]], r, g, b)) {
                    out[nb[k]] = 0;
                    queue[tail++] = nb[k];
                }
            }
        }
        if ((area - tail) * 100 >= area) memcpy(fg, out, (size_t) w * h);
    }
    free(queue);
    free(out);
}

JNIEXPORT jboolean JNICALL
Java_com_velnenor_androidapp_cameraaddon_stickercreator_NativeCutoutlib_initializeNative(
        JNIEnv *env, jclass cls, jintArray options) {
    if (options == NULL || (*env)->GetArrayLength(env, options) < 1) return JNI_FALSE;
    for (int i = 0; i < MAX_HANDLES; i++) {
        if (slots[i] == NULL) {
            slots[i] = calloc(1, sizeof(Cutout));
            if (slots[i] == NULL) return JNI_FALSE;
            jint handle = i + 1;
            (*env)->SetIntArrayRegion(env, options, 0, 1, &handle);
            return JNI_TRUE;
        }
    }
    return JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_velnenor_androidapp_cameraaddon_stickercreator_NativeCutoutlib_finalizeNative(
        JNIEnv *env, jclass cls, jint handle) {
    Cutout *c = get(handle);
    if (c == NULL) return;
    free_buffers(c);
    free(c);
    slots[handle - 1] = NULL;
}

JNIEXPORT jboolean JNICALL
Java_com_velnenor_androidapp_cameraaddon_stickercreator_NativeCutoutlib_InitBuffer(
        JNIEnv *env, jclass cls, jint handle, jintArray image, jint width, jint height) {
    Cutout *c = get(handle);
    if (c == NULL || image == NULL || width <= 0 || height <= 0) return JNI_FALSE;
    size_t n = (size_t) width * height;
    if ((size_t) (*env)->GetArrayLength(env, image) < n) return JNI_FALSE;
    free_buffers(c);
    c->img = malloc(sizeof(jint) * n);
    c->sel = malloc(n);
    c->mask = calloc(n, 1);
    c->marks = calloc(n, 1);
    if (c->img == NULL || c->sel == NULL || c->mask == NULL || c->marks == NULL) {
        free_buffers(c);
        return JNI_FALSE;
    }
    c->w = width;
    c->h = height;
    (*env)->GetIntArrayRegion(env, image, 0, (jsize) n, c->img);
    memset(c->sel, 1, n);
    c->loop_pending = c->marks_pending = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_velnenor_androidapp_cameraaddon_stickercreator_NativeCutoutlib_SetVariant(
        JNIEnv *env, jclass cls, jint handle, jint variant) {
    Cutout *c = get(handle);
    if (c == NULL || (variant != 0 && variant != 1)) return JNI_FALSE;
    c->variant = variant;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_velnenor_androidapp_cameraaddon_stickercreator_NativeCutoutlib_DrawBrushList(
        JNIEnv *env, jclass cls, jint handle, jintArray brushList) {
    Cutout *c = get_buffered(handle);
    if (c == NULL || brushList == NULL) return JNI_FALSE;
    jsize len = (*env)->GetArrayLength(env, brushList);
    if (len < 6 || len % 2 != 0) return JNI_FALSE;
    jint *p = malloc(sizeof(jint) * len);
    if (p == NULL) return JNI_FALSE;
    (*env)->GetIntArrayRegion(env, brushList, 0, len, p);
    int ok = fill_loop(c, p, len / 2);
    free(p);
    if (!ok) return JNI_FALSE;
    /* A loop starts a new selection; strokes drawn before it are dropped. */
    memset(c->marks, MARK_NONE, (size_t) c->w * c->h);
    c->marks_pending = 0;
    c->loop_pending = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_velnenor_androidapp_cameraaddon_stickercreator_NativeCutoutlib_DrawBrush(
        JNIEnv *env, jclass cls, jint handle, jint x0, jint y0, jint x1, jint y1) {
    Cutout *c = get_buffered(handle);
    if (c == NULL) return JNI_FALSE;
    /* The callers give no brush size: a round brush of 1/60 of the picture's shorter side. */
    int rad = (c->w < c->h ? c->w : c->h) / 60;
    if (rad < 4) rad = 4;
    unsigned char mark = c->variant == 1 ? MARK_FG : MARK_BG;
    int left = (x0 < x1 ? x0 : x1) - rad, right = (x0 > x1 ? x0 : x1) + rad;
    int top = (y0 < y1 ? y0 : y1) - rad, bottom = (y0 > y1 ? y0 : y1) + rad;
    if (left < 0) left = 0;
    if (top < 0) top = 0;
    if (right > c->w - 1) right = c->w - 1;
    if (bottom > c->h - 1) bottom = c->h - 1;
    double dx = x1 - x0, dy = y1 - y0, len2 = dx * dx + dy * dy;
    for (int y = top; y <= bottom; y++) {
        for (int x = left; x <= right; x++) {
            /* distance from (x, y) to the segment */
            double t = len2 > 0 ? ((x - x0) * dx + (y - y0) * dy) / len2 : 0;
            if (t < 0) t = 0;
            if (t > 1) t = 1;
            double ex = x0 + t * dx - x, ey = y0 + t * dy - y;
            if (ex * ex + ey * ey <= (double) rad * rad) {
                c->marks[(size_t) y * c->w + x] = mark;
                c->marks_pending = 1;
            }
        }
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_velnenor_androidapp_cameraaddon_stickercreator_NativeCutoutlib_DoCutout(
        JNIEnv *env, jclass cls, jint handle, jintArray cutoutImage) {
    Cutout *c = get_buffered(handle);
    if (c == NULL || cutoutImage == NULL || (*env)->GetArrayLength(env, cutoutImage) < 4) {
        return JNI_FALSE;
    }
    size_t n = (size_t) c->w * c->h;
    unsigned char *next = malloc(n);
    if (next == NULL) return JNI_FALSE;
    memcpy(next, c->loop_pending ? c->sel : c->mask, n);
    if (c->loop_pending) refine_by_colour(c, next);
    if (c->marks_pending) {
        for (size_t i = 0; i < n; i++) {
            if (c->marks[i] == MARK_BG) next[i] = 0;
            else if (c->marks[i] == MARK_FG) next[i] = 1;
        }
        memset(c->marks, MARK_NONE, n);
    }
    c->loop_pending = c->marks_pending = 0;

    /* bounding box of the pixels that changed */
    int left = c->w, top = c->h, right = -1, bottom = -1;
    for (int y = 0; y < c->h; y++) {
        for (int x = 0; x < c->w; x++) {
            size_t i = (size_t) y * c->w + x;
            if (next[i] != c->mask[i]) {
                if (x < left) left = x;
                if (x > right) right = x;
                if (y < top) top = y;
                if (y > bottom) bottom = y;
            }
        }
    }
    free(c->mask);
    c->mask = next;
    jint rect[4] = {0, 0, 0, 0};
    if (right >= 0) {
        rect[0] = left;
        rect[1] = top;
        rect[2] = right - left + 1;
        rect[3] = bottom - top + 1;
    }
    (*env)->SetIntArrayRegion(env, cutoutImage, 0, 4, rect);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_velnenor_androidapp_cameraaddon_stickercreator_NativeCutoutlib_RemoveOutsideFgSegmens(
        JNIEnv *env, jclass cls, jint handle) {
    Cutout *c = get_buffered(handle);
    if (c == NULL) return JNI_FALSE;
    size_t n = (size_t) c->w * c->h;
    for (size_t i = 0; i < n; i++) {
        if (!c->sel[i]) c->mask[i] = 0;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_velnenor_androidapp_cameraaddon_stickercreator_NativeCutoutlib_UpdateBitmap(
        JNIEnv *env, jclass cls, jint handle, jintArray newImage,
        jint left, jint top, jint width, jint height) {
    Cutout *c = get_buffered(handle);
    if (c == NULL || newImage == NULL
            || (size_t) (*env)->GetArrayLength(env, newImage) < (size_t) c->w * c->h) {
        return JNI_FALSE;
    }
    int x0 = left < 0 ? 0 : left, y0 = top < 0 ? 0 : top;
    int x1 = left + width > c->w ? c->w : left + width;
    int y1 = top + height > c->h ? c->h : top + height;
    if (x0 >= x1 || y0 >= y1) return JNI_TRUE;
    jint *row = malloc(sizeof(jint) * (x1 - x0));
    if (row == NULL) return JNI_FALSE;
    for (int y = y0; y < y1; y++) {
        size_t base = (size_t) y * c->w;
        for (int x = x0; x < x1; x++) {
            row[x - x0] = c->mask[base + x] ? (jint) (c->img[base + x] | 0xff000000u) : 0;
        }
        (*env)->SetIntArrayRegion(env, newImage, (jsize) (base + x0), x1 - x0, row);
    }
    free(row);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_velnenor_androidapp_cameraaddon_stickercreator_NativeCutoutlib_IsEmpty(
        JNIEnv *env, jclass cls, jint handle, jbooleanArray emptiness) {
    Cutout *c = get_buffered(handle);
    if (c == NULL || emptiness == NULL || (*env)->GetArrayLength(env, emptiness) < 1) {
        return JNI_FALSE;
    }
    size_t n = (size_t) c->w * c->h;
    jboolean empty = JNI_TRUE;
    for (size_t i = 0; i < n && empty; i++) {
        if (c->mask[i]) empty = JNI_FALSE;
    }
    (*env)->SetBooleanArrayRegion(env, emptiness, 0, 1, &empty);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_velnenor_androidapp_cameraaddon_stickercreator_NativeCutoutlib_IsAlphaEmpty(
        JNIEnv *env, jclass cls, jint handle, jint x, jint y, jbooleanArray emptiness) {
    Cutout *c = get_buffered(handle);
    if (c == NULL || emptiness == NULL || (*env)->GetArrayLength(env, emptiness) < 1) {
        return JNI_FALSE;
    }
    jboolean empty = x < 0 || y < 0 || x >= c->w || y >= c->h
            || !c->mask[(size_t) y * c->w + x];
    (*env)->SetBooleanArrayRegion(env, emptiness, 0, 1, &empty);
    return JNI_TRUE;
}
