package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Stand-in for OpenCV's Android helper class {@code org.opencv.android.Utils}, which the desktop
 * OpenCV build used here does not contain. Only the member the app calls is present, converting
 * the pixels in Java instead of in OpenCV's Android native code.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Fills {@code mat} with the bitmap's pixels as a 4-channel 8-bit RGBA Mat
     * ({@link CvType#CV_8UC4}) of the bitmap's height and width. As OpenCV's Android version does
     * by default, colour channels are premultiplied by alpha, the way a bitmap stores them.
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        if (bmp == null) {
            throw new IllegalArgumentException("bmp == null");
        }
        if (mat == null) {
            throw new IllegalArgumentException("mat == null");
        }
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int argb = pixels[i];
            int a = argb >>> 24;
            rgba[i * 4] = (byte) ((((argb >> 16) & 0xff) * a + 127) / 255);
            rgba[i * 4 + 1] = (byte) ((((argb >> 8) & 0xff) * a + 127) / 255);
            rgba[i * 4 + 2] = (byte) (((argb & 0xff) * a + 127) / 255);
            rgba[i * 4 + 3] = (byte) a;
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }
}
