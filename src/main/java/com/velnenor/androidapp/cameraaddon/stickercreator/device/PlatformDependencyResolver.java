/*
 * Static helpers that pick camera preview sizes, picture sizes, a preview frame-rate range and a
 * focus mode from what Camera.Parameters reports as supported. Aspect ratios are compared as
 * integer percentages, width times 100 over height and truncated, so 16:9 becomes 177 and 4:3
 * becomes 133. Sizes are matched within a tolerance and then chosen by width, and most pickers
 * fall back to the parameters' current value when nothing matches. CameraDeviceHandler uses
 * getOptimalPreviewSize and getOptimalPictureSize as its last resort, with the display measured by
 * getLandscapeDisplayRect.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.device;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

public class PlatformDependencyResolver {
    /**
     * Tolerance in percentage points: preview matching needs a difference under 10, picture
     * matching under 5.
     */
    private final static int ASPECT_RATIO_CLEARANCE_PERCENTAGE = 10;
    /**
     * Frame rates are given in frames per second times 1000, so this range is 1 to 30 fps.
     */
    private static final int PREFERED_MIN_PREVIEW_FPS_x1000 = 1000;
    private static final int PREFERED_MAX_PREVIEW_FPS_x1000 = 30000;

    /**
     * Picks the widest preview whose truncated aspect percent equals capRect's and which fits
     * inside capRect; for example, a 1920x1080 capRect (177) accepts 1280x720 (177). It falls back
     * to the current preview size, then to an empty Rect.
     */
    public static Rect getOptimalPreviewSizeAccordingTo(Camera.Parameters params, Rect capRect) {
        List<Camera.Size> allSize = params.getSupportedPreviewSizes();
        int capAspect = (int) (capRect.width() * 100f / capRect.height());
        Camera.Size optimalSize = null;
        Rect rect;

        if (allSize != null) {
            for (Camera.Size size : allSize) {
                int previewAspect = (int) (size.width * 100f / size.height);

                if (capAspect == previewAspect && size.width <= capRect.width()
                        && size.height <= capRect.height()) {
                    if (optimalSize == null) {
                        optimalSize = size;
                    } else {
                        if (optimalSize.width < size.width) {
                            optimalSize = size;
                        }
                    }
                }
            }
        }

        if (optimalSize != null) {
            rect = new Rect(0, 0, optimalSize.width, optimalSize.height);
        } else {
            Camera.Size defaultSize = params.getPreviewSize();
            if (defaultSize != null) {
                rect = new Rect(0, 0, defaultSize.width, defaultSize.height);
            } else {
                rect = new Rect();
            }
        }
        return rect;
    }

    /**
     * Returns {1000, 30000} only when exactly that range is supported, and {0, 0} otherwise.
     */
    public static int[] getOptimalPreviewFpsRangeAccordintTo(Camera.Parameters params) {
        List<int[]> supprotedFpsRanges = params.getSupportedPreviewFpsRange();
        if (supprotedFpsRanges != null) {
            for (int[] range : supprotedFpsRanges) {
                if (range[0] == PREFERED_MIN_PREVIEW_FPS_x1000 && 
                        range[1] == PREFERED_MAX_PREVIEW_FPS_x1000) {
                    return new int[]{ PREFERED_MIN_PREVIEW_FPS_x1000, PREFERED_MAX_PREVIEW_FPS_x1000 };
                }
            }
        }
        return  new int[]{ 0, 0 };
    }

    /**
     * Keeps previews whose aspect percent is within 10 of the landscape display's, then takes the
     * narrowest one at least as wide as the display. A 2280x1080 display gives 211, so a 1920x1080
     * preview (177, a difference of 34) is rejected. Failing that, it takes the widest size near
     * 16:9, then near 4:3, then the current preview size.
     */
    public static Camera.Size getOptimalPreviewSize(Context context,
            Camera.Parameters params) {
        Rect displayRect = getLandscapeDisplayRect(context);
        List<Camera.Size> acceptablePreviewSize = new ArrayList<Camera.Size>();
        int displayAspectPercent = (int) ((float) displayRect.width() / displayRect.height() * 100f);
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        int percent16vs9 = 177;
        int percent4vs3 = 133;

        if (sizes != null) {
            for (Camera.Size preview : sizes) {
                int previewAspectPercent = (int) ((float) preview.width / preview.height * 100f);

                if (Math.abs(previewAspectPercent - displayAspectPercent) < ASPECT_RATIO_CLEARANCE_PERCENTAGE) {
                    acceptablePreviewSize.add(preview);
                }
            }
        }

        Camera.Size optimalPreviewSize = null;
        // Starting at the display width means a preview twice the display width or wider is never
        // picked here.
        int sizeDiff = displayRect.width();
        for (Camera.Size preview : acceptablePreviewSize) {
            if (displayRect.width() <= preview.width
                    && (preview.width - displayRect.width() < sizeDiff)) {
                sizeDiff = preview.width - displayRect.width();
                optimalPreviewSize = preview;
            }
        }

        if (optimalPreviewSize == null) {
            sizes = params.getSupportedPreviewSizes();
            if (sizes != null) {
                for (Camera.Size preview : sizes) {
                    int previewAspectPercent = (int) ((float) preview.width / preview.height * 100f);

                    if (Math.abs(previewAspectPercent - percent16vs9) < ASPECT_RATIO_CLEARANCE_PERCENTAGE) {
                        // Ties on width keep the earlier size, because the test is a strict
                        // less-than.
                        if (optimalPreviewSize == null
                                || optimalPreviewSize.width < preview.width) {
                            optimalPreviewSize = preview;
                        }
                    }
                }
            }
        }

        if (optimalPreviewSize == null) {
            sizes = params.getSupportedPreviewSizes();
            if (sizes != null) {
                for (Camera.Size preview : sizes) {
                    int previewAspectPercent = (int) ((float) preview.width / preview.height * 100f);

                    if (Math.abs(previewAspectPercent - percent4vs3) < ASPECT_RATIO_CLEARANCE_PERCENTAGE) {
                        if (optimalPreviewSize == null
                                || optimalPreviewSize.width < preview.width) {
                            optimalPreviewSize = preview;
                        }
                    }
                }
            }
        }

        if (optimalPreviewSize == null) {
            optimalPreviewSize = params.getPreviewSize();
        }

        return optimalPreviewSize;
    }

    /**
     * Returns the display with its longer side as width, so a portrait 1080x2280 becomes
     * 2280x1080; a square display keeps its size.
     */
    public static Rect getLandscapeDisplayRect(Context context) {
        Rect disp = getDisplayRect(context);
        Rect ret;
        if (disp.height() < disp.width()) {
            ret = new Rect(0, 0, disp.width(), disp.height());
        } else {
            ret = new Rect(0, 0, disp.height(), disp.width());
        }
        return ret;
    }

    public static Rect getDisplayRect(Context context) {
        DisplayMetrics metrict = context.getResources().getDisplayMetrics();
        return new Rect(0, 0, metrict.widthPixels, metrict.heightPixels);
    }

    /**
     * optimalPreviewSize must be non-null with a nonzero height. The acceptance tolerance is 10 /
     * 2 = 5 points, and the <= test makes a later size of equal width replace an earlier one.
     */
    public static Camera.Size getOptimalPictureSize(Camera.Size optimalPreviewSize,
            Camera.Parameters params) {
        int previewAspectPercent = (int) ((float) optimalPreviewSize.width / optimalPreviewSize.height * 100f);
        List<Camera.Size> acceptablePictureSize = new ArrayList<Camera.Size>();
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        if (sizes != null) {
            for (Camera.Size picture : sizes) {
                int pictureAspectPercent = (int) ((float) picture.width / picture.height * 100f);

                if (Math.abs(pictureAspectPercent - previewAspectPercent) < (ASPECT_RATIO_CLEARANCE_PERCENTAGE / 2)) {
                    acceptablePictureSize.add(picture);
                }
            }
        }

        int optWidth = 0;
        Camera.Size optimalPictureSize = null;
        for (Camera.Size picture : acceptablePictureSize) {
            if (optWidth <= picture.width) {
                optWidth = picture.width;
                optimalPictureSize = picture;
            }
        }

        if (optimalPictureSize == null) {
            optimalPictureSize = params.getPictureSize();
        }
        return optimalPictureSize;
    }

    /**
     * Makes the same choice as CameraDeviceHandler's private getOptimalFocusMode:
     * continuous-picture, then auto, else the current mode.
     */
    public static String getOptimalFocusMode(Camera.Parameters params) {
        List<String> allSupported = params.getSupportedFocusModes();
        if (allSupported != null) {
            if (allSupported.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            } else if (allSupported.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                return Camera.Parameters.FOCUS_MODE_AUTO;
            }
        }
        return params.getFocusMode();
    }
}
