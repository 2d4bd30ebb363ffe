package com.velnenor.androidapp.cameraaddon.stickercreator.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton that tints its image while pressed.
 */
public class PressedImageButton extends ImageButton {
    /**
     * Translucent dark tint laid over the image while pressed.
     */
    private static final int PRESSED_TINT = 0x66000000;

    public PressedImageButton(Context context) {
        super(context);
    }

    public PressedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressedImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // A press tints the image. Releasing clears it, as does clearColorFilter().
        if (pressed) {
            setColorFilter(PRESSED_TINT, PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
    }
}
