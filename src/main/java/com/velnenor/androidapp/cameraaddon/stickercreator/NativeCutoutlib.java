package com.velnenor.androidapp.cameraaddon.stickercreator;

/**
 *  Native cutout library bindings.
 *  @hide
 */
public class NativeCutoutlib {
    /**
     * Initializes Native Library.
     *
     * @param options Array of flags for native library internal configuration.
     * @return true if succeeded, false in case of error.
     */
    public static native boolean initializeNative(int[] options);

    /**
     * Terminate session and free resources.
     *
     * @param handle Internal handle.
     */
    public static native void finalizeNative(int handle);

    /**
     * Initialize Source Image data and affected heap resources.
     *
     * @param handle Internal handle.
     * @param image  Source Image data.
     * @param width  Image Width.
     * @param height Image Height.
     * @return true if succeeded and resources were allocated, false in case of error.
     */
    public static native boolean InitBuffer(int handle,
                                            int[] image, int width, int height);

    /**
     * Update desired portion of background image.
     *
     * @param handle   Internal handle.
     * @param newImage Modified Image data.
     * @param left     top-left corner x-coordinate.
     * @param top      top-left corner y-coordinate.
     * @param width    width of the updated region.
     * @param height   height of the updated region.
     * @return true if succeeded and resources were allocated, false in case of error.
     */
    public static native boolean UpdateBitmap(int handle, int[] newImage,
                                              int left, int top, int width, int height);

    /**
     * Execute cutout operation.
     *
     * @param handle      Internal handle.
     * @param cutoutImage Image data, where cutout results is saved to.
     * @return true if succeeded and resources were allocated, false in case of error.
     */
    public static native boolean DoCutout(int handle, int[] cutoutImage);

    /**
     * Remove foreground segments lying outside the selection.
     *
     * @param handle Internal handle.
     * @return true if succeeded, false in case of error.
     */
    public static native boolean RemoveOutsideFgSegmens(int handle);

    /**
     * Draws brush stroke to Mask.
     *
     * @param handle    Internal handle.
     * @param brushList Array of brush coordinated triples.
     * @return true if succeeded, false in case of error.
     */
    public static native boolean DrawBrushList(int handle, int[] brushList);

    /**
     * Draws brush stroke to Mask.
     *
     * @param handle   Internal handle.
     * @param brushX   Brush center X coordinate.
     * @param brushY   Brush center Y coordinate.
     * @param halfSize Brush half-size.
     * @param brush    Brush type.
     * @return true if succeeded, false in case of error.
     */
    public static native boolean DrawBrush(int handle, int brushX,
                                           int brushY, int halfSize, int brush);

    /**
     * Query Mask emptiness.
     *
     * @param handle    Internal handle.
     * @param emptiness Receives whether the Mask is empty.
     * @return true if succeeded, false in case of error.
     */
    public static native boolean IsEmpty(int handle, boolean[] emptiness);

    /**
     * Query specific pixel transparency status from cutout image.
     *
     * @param handle    Internal handle.
     * @param emptiness Receives whether the alpha at the given point is zero.
     * @return true if succeeded, false in case of error.
     */
    public static native boolean IsAlphaEmpty(int handle, int x, int y, boolean[] emptiness);

    /**
     * Sets image processing variant of execution.
     *
     * @param handle Internal handle.
     * @param variant Variant id.
     * @return true if succeeded, false in case of error.
     */
    public static native boolean SetVariant(int handle, int variant);
}
