package com.velnenor.androidapp.cameraaddon.stickercreator.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.androidapp.cameraaddon.stickercreator.R;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;

/**
 * Toast drawn over the activity's window, turned to the sensor orientation.
 */
public class RotatableToast {
    private static final String TAG = "RotatableToast";
    private static final long SHORT_DURATION_MILLIS = 2000;
    private static final long LONG_DURATION_MILLIS = 3500;

    /**
     * Where the toast sits, as the user sees the screen.
     */
    public enum ToastPosition {
        BOTTOM,
        CENTER
    }

    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideImmediately();
        }
    };
    private View mRoot;
    private TextView mText;
    private int mDisplayWidth;
    private int mDisplayHeight;
    private int mMarginLeft;
    private int mMarginTop;
    private int mMarginRight;
    private int mMarginBottom;
    private int mDuration = Toast.LENGTH_SHORT;
    private int mOrientation = Configuration.ORIENTATION_LANDSCAPE;
    private ToastPosition mPosition = ToastPosition.BOTTOM;
    private boolean mIsRotateActivity = false;

    public RotatableToast(Activity activity) {
        mActivity = activity;
    }

    /**
     * Inflates the toast's views into the given toast.
     *
     * @param inflater The inflater.
     * @param toast The toast to hold the views.
     * @return The given toast.
     */
    public static RotatableToast inflate(LayoutInflater inflater, RotatableToast toast) {
        toast.mRoot = inflater.inflate(R.layout.rotatable_toast, null);
        toast.mText = (TextView) toast.mRoot.findViewById(R.id.rotatable_toast_text);
        // The text's size is known only after layout, so it is placed again on every layout.
        toast.mText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                toast.placeText();
            }
        });
        return toast;
    }

    public void setDisplaySize(int width, int height) {
        mDisplayWidth = width;
        mDisplayHeight = height;
    }

    public void setMargins(int left, int top, int right, int bottom) {
        mMarginLeft = left;
        mMarginTop = top;
        mMarginRight = right;
        mMarginBottom = bottom;
    }

    /**
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void setTextCharSequence(CharSequence text) {
        mText.setText(text);
    }

    /**
     * @param orientation Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE, as the
     *            device is held.
     * @param alreadyShowing True to turn a toast that is showing now.
     */
    public void setSensorOrientation(int orientation, boolean alreadyShowing) {
        mOrientation = orientation;
        if (alreadyShowing) {
            updateTextMaxWidth(orientation);
            updatePosition();
        }
    }

    public void setToastPosition(ToastPosition position) {
        mPosition = position;
    }

    /**
     * @param isRotateActivity True when the activity itself follows the device orientation, so
     *            the text needs no turning.
     */
    public void setIsRotateActivity(boolean isRotateActivity) {
        mIsRotateActivity = isRotateActivity;
    }

    /**
     * Shows the toast over the activity and hides it after the duration.
     */
    public void show() {
        Debug.v(TAG, "show");
        if (mRoot.getParent() == null) {
            ((ViewGroup) mActivity.getWindow().getDecorView()).addView(mRoot,
                    new FrameLayout.LayoutParams(mDisplayWidth, mDisplayHeight, Gravity.TOP | Gravity.LEFT));
        }
        updateTextMaxWidth(mOrientation);
        updatePosition();
        mText.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.rotatable_toast_anime));
        mHandler.removeCallbacks(mHideRunnable);
        mHandler.postDelayed(mHideRunnable,
                mDuration == Toast.LENGTH_LONG ? LONG_DURATION_MILLIS : SHORT_DURATION_MILLIS);
    }

    /**
     * Removes the toast at once.
     */
    public void hideImmediately() {
        mHandler.removeCallbacks(mHideRunnable);
        if (mRoot != null && mRoot.getParent() != null) {
            ((ViewGroup) mRoot.getParent()).removeView(mRoot);
        }
    }

    /**
     * @param orientation The orientation the text is read in.
     */
    public void updateTextMaxWidth(int orientation) {
        mText.setMaxWidth(mActivity.getResources().getDimensionPixelSize(
                orientation == Configuration.ORIENTATION_PORTRAIT
                        ? R.dimen.rotatable_toast_max_width_for_port
                        : R.dimen.rotatable_toast_max_width_for_land));
    }

    /**
     * Lays the toast over the display size and margins, then places the text.
     */
    public void updatePosition() {
        ViewGroup.LayoutParams params = mRoot.getLayoutParams();
        if (params != null) {
            params.width = mDisplayWidth;
            params.height = mDisplayHeight;
            mRoot.setLayoutParams(params);
        }
        mRoot.setPadding(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        placeText();
    }

    /**
     * Turns the text to the sensor orientation and moves it to the user's bottom edge for BOTTOM.
     * The text is laid out in the centre, so its rotation about its centre keeps it in place.
     */
    private void placeText() {
        boolean isScreenPortrait = mDisplayHeight > mDisplayWidth;
        boolean isUserPortrait = mOrientation == Configuration.ORIENTATION_PORTRAIT;
        // Held clockwise from a landscape screen, the user's bottom is the screen's right edge
        // (270); held counterclockwise from a portrait screen, it is the left edge (90).
        int rotation = 0;
        if (!mIsRotateActivity && isScreenPortrait != isUserPortrait) {
            rotation = isScreenPortrait ? 90 : 270;
        }
        mText.setRotation(rotation);
        float offset = 0;
        if (mPosition == ToastPosition.BOTTOM) {
            int extent = (rotation == 0)
                    ? mDisplayHeight - mMarginTop - mMarginBottom
                    : mDisplayWidth - mMarginLeft - mMarginRight;
            offset = extent / 2f - mText.getHeight() / 2f - mActivity.getResources()
                    .getDimensionPixelSize(R.dimen.rotatable_toast_padding);
        }
        mText.setTranslationX(rotation == 270 ? offset : (rotation == 90 ? -offset : 0));
        mText.setTranslationY(rotation == 0 ? offset : 0);
    }
}
