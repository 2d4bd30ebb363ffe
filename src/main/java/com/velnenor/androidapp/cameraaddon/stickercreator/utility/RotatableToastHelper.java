package com.velnenor.androidapp.cameraaddon.stickercreator.utility;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.LayoutInflater;

import com.velnenor.androidapp.cameraaddon.stickercreator.R;
import com.velnenor.androidapp.cameraaddon.stickercreator.StickerCreatorActivity;
import com.velnenor.androidapp.cameraaddon.stickercreator.StickerEditActivity;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.RotatableToast;

/**
 * Holds at most one toast. Every show closes the previous one first.
 */
public class RotatableToastHelper {
    private RotatableToast mRotatableToast;
    private Activity mActivity;

    public RotatableToastHelper(Activity activity ) {
        mActivity = activity;
    }

    /**
     * Display a message by Rotatable toast.
     *
     * @param resid     String Resource ID for the message.
     * @param duration  Display time.
     */
    public void showRotatableToastMessage(int resid, int duration, RotatableToast.ToastPosition toastPosGravity, int orientation, boolean isRotate) {
        // Closing first keeps a single toast visible and makes mRotatableToast refer to the newest
        // one. This happens even when mActivity is null.
        closeMessage();

        // Create Rotatable Toast
        if ( mActivity != null ) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            int marginLeft = 0;
            int marginTop = 0;
            int marginRight = 0;
            int marginBottom = 0;
            // additional right margin only in the sticker creator and sticker edit activities
            if(mActivity instanceof StickerCreatorActivity || mActivity instanceof StickerEditActivity) {
                // Reserves room on the right for the main button area in these two activities.
                // Everywhere else all margins are zero.
                marginRight = mActivity.getResources().getDimensionPixelSize(R.dimen.right_area_main_button_size);
            }
            mRotatableToast = RotatableToast.inflate(inflater, new RotatableToast(mActivity));
            // Size is read from the current display metrics, so it follows the current
            // configuration.
            mRotatableToast.setDisplaySize(mActivity.getResources().getDisplayMetrics().widthPixels, mActivity.getResources().getDisplayMetrics().heightPixels);
            mRotatableToast.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            // set orientation and text, then show it.
            mRotatableToast.setDuration(duration);
            mRotatableToast.setTextCharSequence(mActivity.getString(resid));
            // Passes false when first placing the toast. setSensorOrientation below passes true
            // for a toast already showing.
            mRotatableToast.setSensorOrientation(orientation, false);
            mRotatableToast.setToastPosition(toastPosGravity);
            mRotatableToast.setIsRotateActivity(isRotate);
            mRotatableToast.show();
        }
    }

    /**
     * Display a message by Rotatable toast.
     *
     * @param text          String for the message.
     * @param duration      Display time.
     * @param orientation   The orientation of the Toast.
     */
    public void showRotatableToastMessage(CharSequence text, int duration, RotatableToast.ToastPosition toastPosGravity, int orientation, boolean isRotate) {
        // Same flow as the resource variant, but the text is given directly and the orientation
        // value is passed through unchanged.
        closeMessage();

        // Create Rotatable Toast
        if (mActivity != null) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            int marginLeft = 0;
            int marginTop = 0;
            int marginRight = 0;
            int marginBottom = 0;
            // additional right margin only in the sticker creator and sticker edit activities
            if(mActivity instanceof StickerCreatorActivity || mActivity instanceof StickerEditActivity) {
                marginRight = mActivity.getResources().getDimensionPixelSize(R.dimen.right_area_main_button_size);
            }
            mRotatableToast = RotatableToast.inflate(inflater, new RotatableToast(mActivity));
            mRotatableToast.setDisplaySize(mActivity.getResources().getDisplayMetrics().widthPixels, mActivity.getResources().getDisplayMetrics().heightPixels);
            mRotatableToast.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            // set orientation and text, then show it.
            mRotatableToast.setDuration(duration);
            mRotatableToast.setTextCharSequence(text);
            mRotatableToast.setSensorOrientation(orientation, false);
            mRotatableToast.setToastPosition(toastPosGravity);
            mRotatableToast.setIsRotateActivity(isRotate);
            mRotatableToast.show();
        }
    }
    public void showRotatableToastMessageByAngle(CharSequence text, int duration,
            RotatableToast.ToastPosition toastPosGravity, int angle) {
        // Angle-based variants always pass isRotate = false.
        showRotatableToastMessage(text, duration, toastPosGravity, getOrientationByAngle(angle), false);
    }

    public void showRotatableToastMessageByAngle(int resid, int duration, RotatableToast.ToastPosition toastPosGravity, int angle) {
        showRotatableToastMessage(resid, duration, toastPosGravity, getOrientationByAngle(angle), false);
    }

    /**
     * Only exactly 270 maps to portrait. Every other angle, including 90 and 180, maps to landscape.
     */
    private int getOrientationByAngle(int angle) {
        int orientation;
        switch (angle) {
        case 270:
            orientation = Configuration.ORIENTATION_PORTRAIT;
            break;
        default:
            orientation = Configuration.ORIENTATION_LANDSCAPE;
            break;
        }
        return orientation;
    }
    /**
     * Callback to request show toast.
     */
    public interface RotatableToastCallback {
        /**
         * Show message
         *
         * @param text String for the message.
         * @param duration Display time.
         * @param toastPosGravity The position of the Toast.
         */
        void requestShowToast(CharSequence text, int duration, RotatableToast.ToastPosition toastPosGravity);
    }

    /**
     * Close the message.
     */
    public void closeMessage() {
        // Hides at once rather than after the duration. Dropping the reference turns
        // setSensorOrientation and updatePosition into no-ops until the next show.
        if (mRotatableToast != null) {
            mRotatableToast.hideImmediately();
            mRotatableToast = null;
        }
    }

    /**
     * Set the orientation of the Toast.
     *
     * @param orientation The orientation of the Rotatable Toast.
     */
    public void setSensorOrientation(int orientation) {
        // Does nothing when no toast is showing.
        if (mRotatableToast != null) {
            mRotatableToast.setSensorOrientation(orientation, true);
        }
    }

    /**
     * Update position
     *
     * @param orientation The orientation of the device
     */
    public void updatePosition(int orientation) {
        if (mRotatableToast != null && mActivity != null) {
            // The display size is refreshed first, so the text width and position updates use the
            // current metrics.
            mRotatableToast.setDisplaySize(mActivity.getResources().getDisplayMetrics().widthPixels, mActivity.getResources().getDisplayMetrics().heightPixels);
            mRotatableToast.updateTextMaxWidth(orientation);
            mRotatableToast.updatePosition();
        }
    }
}
