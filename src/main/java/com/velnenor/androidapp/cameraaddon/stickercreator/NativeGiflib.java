package com.velnenor.androidapp.cameraaddon.stickercreator;

/**
 *  GIF manipulation library.
 *  @hide
 */
public class NativeGiflib {

    /**
     * Initialize GIF buffer.
     *
     * @param width image width
     * @param height image height
     * @param background background color
     * @param index frame speed in milliseconds
     * @param disposal disposal method (unknown,none,background,previous)
     * @param depth color space depth
     * @return status
     */
    public static native int init(int width, int height, int background, int index, int disposal, int depth);

    /**
     * Add image to GIF.
     *
     * @param image int[] Image data
     * @return status
     */
    public static native int addFrame(int[] image);

    /**
     * Save GIF to file.
     *
     * @param filename Path to output file
     */
    public static native void save(String filename);

    /**
     * Release GIF resources.
     */
    public static native void release();
}
