/*
 * Reads device traits: whether the tablet boolean resource is set, and the default display's size
 * in pixels.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.utility;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.velnenor.androidapp.cameraaddon.stickercreator.R;

public class ProductConfig {

    public static boolean isTablet(Context context) {
        // A null context yields false instead of throwing.
        return (null == context) ? false : context.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Unlike isTablet, this does not accept a null context.
     */
    public static Point getDeviceSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point disPixel = new Point();
        disp.getSize(disPixel);

        return disPixel;
    }
}
