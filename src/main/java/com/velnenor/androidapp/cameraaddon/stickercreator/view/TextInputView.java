/*
 * An EditText that offers key events to a caller before the input method sees them. The listener
 * given to setPreImeListener runs first; if it returns true the event is consumed, otherwise, or
 * with no listener set, the default pre-IME handling applies.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class TextInputView extends EditText {

    private View.OnKeyListener preImeListener;

    public TextInputView(final Context context) {
        super(context);
    }

    public TextInputView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean consume = false;
        if (preImeListener != null) {
            consume = preImeListener.onKey(this, keyCode, event);
        }
        return consume ? true : super.onKeyPreIme(keyCode, event);
    }

    public void setPreImeListener(View.OnKeyListener listener) {
        this.preImeListener = listener;
    }
}
