package com.velnenor.androidapp.cameraaddon.stickercreator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView used for rotating help text.
 */
public class PotraitHelpTextView extends TextView {

    /**
     * Helper class.
     *
     * @param context The context.
     */
    public PotraitHelpTextView(Context context) {
        super(context);
    }

    /**
     * Helper class.
     *
     * @param context The context.
     * @param attrs The attribute set.
     */
    public PotraitHelpTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Helper class.
     *
     * @param context The context.
     * @param attrs The attribute set.
     * @param defStyle The style difinition.
     */
    public PotraitHelpTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The translation reads the measured size from the previous pass, because it runs before
     * super.onMeasure. For example, 300 wide and 60 high give 300/2 - 60/2 = 120.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // to fit the view size when rotate, set translationX that looks like centered.
        setTranslationX(
                (float) getMeasuredWidth() / 2
                - (float) getMeasuredHeight() / 2);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
