/*
 * Shows a popup whose content view rotates 270 degrees and moves to the top in portrait, and
 * returns to its layout's own gravity otherwise. An orientation given before showing is kept as
 * pending and applied when the content attaches to a window. A tap on the content dismisses it,
 * and each dismiss sends the helper's start-timer message to an optional handler.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.velnenor.androidapp.cameraaddon.stickercreator.R;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.SelfFinishTimerHelper;

/**
 * Helper for Popup Window.
 */
public class RotatablePopupWindow extends PopupWindow implements View.OnAttachStateChangeListener {

    private int mOrientation = Configuration.ORIENTATION_LANDSCAPE;
    private int mPendingOrientation = -1;
    private int mBaseGravity = Gravity.CENTER_VERTICAL;
    private Handler mFinishTimerHandler;

    /**
     * Constructor.
     *
     * @param context The context.
     * @param attrs The attrs.
     * @param defStyle The style difinition.
     */
    public RotatablePopupWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Constructor.
     *
     * @param contentView PopupWindow's view.
     */
    public RotatablePopupWindow(View contentView) {
        super(contentView);
        // The content must have a rotate_layout child with LinearLayout parameters; its gravity is
        // kept as the non-portrait gravity.
        mBaseGravity = ((LinearLayout.LayoutParams) contentView.findViewById(
                R.id.rotate_layout).getLayoutParams()).gravity;
        contentView.addOnAttachStateChangeListener(this);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        contentView.setFocusableInTouchMode(true);
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes only long presses of the camera key while the popup has focus; all
                // other keys pass through.
                return (event.getKeyCode() == KeyEvent.KEYCODE_CAMERA && event.isLongPress());
            }
        });
    }

    public RotatablePopupWindow(Context context) {
        // These constructors chain to the three-argument one, so they add no click, key or attach
        // listeners and keep CENTER_VERTICAL as the base gravity.
        this(context, null);
    }

    public RotatablePopupWindow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Set finish timer hander.
     *
     * @param handler The handler.
     */
    public void setFinishTimerHandler(Handler handler) {
        mFinishTimerHandler = handler;
    }

    /**
     * Set orientation.
     *
     * @param orientation Orientation.
     */
    public void setOrientation(int orientation) {
        mPendingOrientation = orientation;
    }

    /**
     * Update rotate layout.
     *
     * @param orientation Orientation.
     */
    public void updateRotate(int orientation) {
        // Does nothing while hidden or when the orientation is unchanged; mOrientation starts as
        // landscape, so a landscape request before any change is ignored.
        if (isShowing() && mOrientation != orientation) {
            View rotateView = getContentView().findViewById(R.id.rotate_layout);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rotateView.getLayoutParams();
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                params.gravity = Gravity.TOP;
                getContentView().setRotation(270);
            } else {
                params.gravity = mBaseGravity;
                getContentView().setRotation(0);
            }
            rotateView.setLayoutParams(params);
            mOrientation = orientation;
        }
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // -1 marks that no orientation is pending; it is consumed once so a later attach does not
        // apply it again.
        if (mPendingOrientation != -1) {
            updateRotate(mPendingOrientation);
            mPendingOrientation = -1;
        }
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        // The listener is removed after the first detach, so pending orientations are applied on
        // attach only once for each content view.
        view.removeOnAttachStateChangeListener(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (mFinishTimerHandler != null) {
            // The message is sent after the superclass has dismissed the popup, and only if a
            // handler was set.
            mFinishTimerHandler.sendEmptyMessage(SelfFinishTimerHelper.FINISH_TIMER_MSG_START);
        }
    }

}
