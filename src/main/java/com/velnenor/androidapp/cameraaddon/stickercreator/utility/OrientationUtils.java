/*
 * Turns a raw sensor orientation degree into a layout orientation, with hysteresis.
 * getLayoutOrientation takes the degree from a caller-owned OrientationInfo and shifts it by the
 * mount angle from ProductConfig, which is 0 on tablets and 270 otherwise. It then buckets the
 * result into four bands whose widths depend on the last detected orientation.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.utility;

import android.content.Context;
import android.view.OrientationEventListener;

public class OrientationUtils {
    public final static float ANGLE_0 = 0.0f;
    public final static float ANGLE_30 = 30.0f;
    public final static float ANGLE_60 = 60.0f;
    public final static float ANGLE_90 = 90.0f;
    public final static float ANGLE_180 = 180.0f;
    public final static float ANGLE_270 = 270.0f;
    public final static float ANGLE_360 = 360.0f;

    public enum LayoutOrientation {
        Unknown,
        Portrait,
        Landscape,
        ReversePortrait,
        ReverseLandscape;
    }

    /**
     * Mutable state that the caller holds and updates between calls. It starts as Landscape with
     * both degrees unknown, so calls return Unknown until a degree is stored.
     */
    public static class OrientationInfo {
        public LayoutOrientation mLastDetectedOrientation;
        public int mLastOrientationDegree;
        public int mLastDeterminedOrientationDegree;

        public OrientationInfo() {
            this.mLastDetectedOrientation = LayoutOrientation.Landscape;
            this.mLastOrientationDegree = OrientationEventListener.ORIENTATION_UNKNOWN;
            this.mLastDeterminedOrientationDegree = OrientationEventListener.ORIENTATION_UNKNOWN;
        }
    }

    public static LayoutOrientation getLayoutOrientation(Context context, OrientationInfo orientationInfo) {
        if (context == null || orientationInfo == null) {
            return LayoutOrientation.Unknown;
        }
        // Prefers the latest sensor degree and falls back to the last determined one. When both
        // are unknown the result is Unknown.
        int angle = (orientationInfo.mLastOrientationDegree != OrientationEventListener.ORIENTATION_UNKNOWN ? orientationInfo.mLastOrientationDegree : orientationInfo.mLastDeterminedOrientationDegree);
        if (angle == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return LayoutOrientation.Unknown;
        }
        // Example on a phone: sensor 0 gives (360 − 270 + 0) % 360 = 90, which is Portrait; sensor
        // 90 gives 180, which is ReverseLandscape.
        angle = (360 - getMountAngle(context) + angle) % 360;

        boolean isMostRecentlyPortrait = orientationInfo.mLastDetectedOrientation == LayoutOrientation.Portrait
                || orientationInfo.mLastDetectedOrientation == LayoutOrientation.ReversePortrait;

        // Hysteresis: after a portrait result the portrait bands are [30,150) and [210,330);
        // otherwise they are [60,120) and [240,300). So angle 40 stays Portrait after Portrait but
        // becomes Landscape after Landscape.
        int nearLandscape = isMostRecentlyPortrait ? 60 : 30;
        int nearPortrait = isMostRecentlyPortrait ? 60 : 30;

        if (in(angle, 90 - nearPortrait, 90 + nearPortrait)) {
            Debug.v("OrientationUtils", "Portrait");
            return LayoutOrientation.Portrait;
        } else if (in(angle, 90 + nearLandscape, 270 - nearLandscape)) {
            Debug.v("OrientationUtils", "ReverseLandscape");
            return LayoutOrientation.ReverseLandscape;
        } else if (in(angle, 270 - nearPortrait, 270 + nearPortrait)) {
            Debug.v("OrientationUtils", "ReversePortrait");
            return LayoutOrientation.ReversePortrait;
        } else {
            Debug.v("OrientationUtils", "Landscape");
            return LayoutOrientation.Landscape;
        }
    }

    /**
     * Half-open range: from is included, to is not.
     */
    private static boolean in(int angle, int from, int to) {
        return (angle >= from && angle < to) ? true : false;
    }

    private static int getMountAngle(Context context) {
        return ProductConfig.isTablet(context) ? 0 : 270;
    }
}
