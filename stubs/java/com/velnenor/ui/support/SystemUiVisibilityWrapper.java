package com.velnenor.ui.support;

import android.view.View;

/**
 * Stand-in for the platform vendor's system UI helper: collects visibility flags and applies
 * them to the view with View.setSystemUiVisibility. Translucent background settings have no
 * public platform equivalent and are kept only.
 */
public class SystemUiVisibilityWrapper {
    private final View mView;
    private int mFlags;
    private boolean mTranslucentBackground;
    private int mTranslucentBackgroundOpacity;

    private SystemUiVisibilityWrapper(View view) {
        mView = view;
        mFlags = view.getSystemUiVisibility();
    }

    public static SystemUiVisibilityWrapper newInstance(View view) {
        return new SystemUiVisibilityWrapper(view);
    }

    public SystemUiVisibilityWrapper setVisibilityFlag(int flag, boolean set) {
        mFlags = set ? (mFlags | flag) : (mFlags & ~flag);
        return this;
    }

    public SystemUiVisibilityWrapper setTranslucentBackground(boolean translucent) {
        mTranslucentBackground = translucent;
        return this;
    }

    public SystemUiVisibilityWrapper setTranslucentBackgroundOpacity(int opacity) {
        mTranslucentBackgroundOpacity = opacity;
        return this;
    }

    public void apply() {
        mView.setSystemUiVisibility(mFlags);
    }
}
