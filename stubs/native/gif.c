/*
 * Stand-in for the maker's native GIF encoder (libgif.so), whose binary can't be had. It
 * implements the native methods of com.velnenor.androidapp.cameraaddon.stickercreator.NativeGiflib
 * as StickerEditActivity calls them:
 *
 *   init(width, height, colours, quality, delay in 1/100 s, transparent key colour)
 *   addFrame(int[] argb)   once per frame, width * height pixels
 *   save(path)             writes a looping GIF89a
 *   release()              frees everything; safe twice or without init
 *
 * The encoding itself is done by the system's giflib (libgif.so.7), which this library links
 * against. Colours are quantized to a fixed 6x7x6 palette (252 entries); the next index is the
 * transparent one, used for pixels with zero alpha and coloured with the key colour. Every frame
 * gets a graphics control extension with the delay, the transparent index and disposal to
 * background, and the file gets a NETSCAPE2.0 extension that loops forever.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <gif_lib.h>

#define TRANSPARENT_INDEX 252

static int gif_width, gif_height, gif_delay, gif_key;
static unsigned char **frames;
static int frame_count, frame_capacity;

static void release_all(void) {
    for (int i = 0; i < frame_count; i++) free(frames[i]);
    free(frames);
    frames = NULL;
    frame_count = frame_capacity = 0;
    gif_width = gif_height = 0;
}

static unsigned char palette_index(jint argb) {
    if (((unsigned int) argb >> 24) == 0) return TRANSPARENT_INDEX;
    int r = (((argb >> 16) & 0xff) * 5 + 127) / 255;
    int g = (((argb >> 8) & 0xff) * 6 + 127) / 255;
    int b = ((argb & 0xff) * 5 + 127) / 255;
    return (unsigned char) ((r * 7 + g) * 6 + b);
}

JNIEXPORT jint JNICALL
Java_com_velnenor_androidapp_cameraaddon_stickercreator_NativeGiflib_init(
        JNIEnv *env, jclass cls, jint width, jint height, jint colours, jint quality,
        jint delay, jint transparentColor) {
    release_all();
    if (width <= 0 || height <= 0 || width > 0xffff || height > 0xffff) return -1;
    gif_width = width;
    gif_height = height;
    gif_delay = delay < 0 ? 0 : delay > 0xffff ? 0xffff : delay;
    gif_key = transparentColor;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_velnenor_androidapp_cameraaddon_stickercreator_NativeGiflib_addFrame(
        JNIEnv *env, jclass cls, jintArray image) {
    size_t n = (size_t) gif_width * gif_height;
    if (n == 0 || image == NULL || (size_t) (*env)->GetArrayLength(env, image) < n) return -1;
    if (frame_count == frame_capacity) {
        int capacity = frame_capacity ? frame_capacity * 2 : 8;
        unsigned char **grown = realloc(frames, sizeof(unsigned char *) * capacity);
        if (grown == NULL) return -1;
        frames = grown;
        frame_capacity = capacity;
    }
    unsigned char *frame = malloc(n);
    jint *pixels = (*env)->GetIntArrayElements(env, image, NULL);
    if (frame == NULL || pixels == NULL) {
        free(frame);
        if (pixels != NULL) (*env)->ReleaseIntArrayElements(env, image, pixels, JNI_ABORT);
        return -1;
    }
    for (size_t i = 0; i < n; i++) frame[i] = palette_index(pixels[i]);
    (*env)->ReleaseIntArrayElements(env, image, pixels, JNI_ABORT);
    frames[frame_count++] = frame;
    return 0;
}

JNIEXPORT void JNICALL
Java_com_velnenor_androidapp_cameraaddon_stickercreator_NativeGiflib_save(
        JNIEnv *env, jclass cls, jstring filename) {
    if (filename == NULL || frame_count == 0) return;
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    if (path == NULL) return;
    int error;
    GifFileType *gif = EGifOpenFileName(path, false, &error);
    if (gif == NULL) {
        (*env)->ReleaseStringUTFChars(env, filename, path);
        return;
    }
    ColorMapObject *map = GifMakeMapObject(256, NULL);
    int ok = map != NULL;
    if (ok) {
        for (int i = 0; i < 256; i++) {
            GifColorType *colour = &map->Colors[i];
            if (i < TRANSPARENT_INDEX) {
                colour->Red = (GifByteType) (i / 42 * 255 / 5);
                colour->Green = (GifByteType) (i / 6 % 7 * 255 / 6);
                colour->Blue = (GifByteType) (i % 6 * 255 / 5);
            } else if (i == TRANSPARENT_INDEX) {
                colour->Red = (GifByteType) (gif_key >> 16);
                colour->Green = (GifByteType) (gif_key >> 8);
                colour->Blue = (GifByteType) gif_key;
            } else {
                colour->Red = colour->Green = colour->Blue = 0;
            }
        }
        EGifSetGifVersion(gif, true);
        ok = EGifPutScreenDesc(gif, gif_width, gif_height, 8, TRANSPARENT_INDEX, map) == GIF_OK;
    }
    if (ok) {
        static const GifByteType loop[3] = {1, 0, 0};  /* sub-block 1, loop count 0: forever */
        ok = EGifPutExtensionLeader(gif, APPLICATION_EXT_FUNC_CODE) == GIF_OK
            && EGifPutExtensionBlock(gif, 11, "NETSCAPE2.0") == GIF_OK
            && EGifPutExtensionBlock(gif, 3, loop) == GIF_OK
            && EGifPutExtensionTrailer(gif) == GIF_OK;
    }
    GraphicsControlBlock gcb = {DISPOSE_BACKGROUND, false, gif_delay, TRANSPARENT_INDEX};
    GifByteType ext[4];
    EGifGCBToExtension(&gcb, ext);
    for (int f = 0; ok && f < frame_count; f++) {
        ok = EGifPutExtension(gif, GRAPHICS_EXT_FUNC_CODE, 4, ext) == GIF_OK
            && EGifPutImageDesc(gif, 0, 0, gif_width, gif_height, false, NULL) == GIF_OK;
        for (int y = 0; ok && y < gif_height; y++) {
            ok = EGifPutLine(gif, frames[f] + (size_t) y * gif_width, gif_width) == GIF_OK;
        }
    }
    EGifCloseFile(gif, &error);
    GifFreeMapObject(map);
    if (!ok) remove(path);
    (*env)->ReleaseStringUTFChars(env, filename, path);
}

JNIEXPORT void JNICALL
Java_com_velnenor_androidapp_cameraaddon_stickercreator_NativeGiflib_release(
        JNIEnv *env, jclass cls) {
    release_all();
}
