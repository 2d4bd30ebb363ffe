package com.velnenor.camera.addon.capturingmode;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Stand-in for the camera host's add-on mode selector. open() lists the host's own mode and
 * the add-on mode that opened it as buttons in the container, with a button that finishes the
 * selector; choosing a mode calls the mode select listener, finishing calls the finish listener.
 */
public class CapturingModeSelector {
    /** The camera host's own capturing mode. */
    public static final String HOST_MODE = "normal";

    public interface OnModeSelectListener {
        void onModeSelect(String mode);
    }

    public interface OnModeFinishListener {
        void onModeFinish();
    }

    private final Context mContext;
    private final ViewGroup mContainer;
    private LinearLayout mList;
    private OnModeSelectListener mSelectListener;
    private OnModeFinishListener mFinishListener;

    public CapturingModeSelector(Context context, ViewGroup container) {
        mContext = context;
        mContainer = container;
    }

    public void setOnModeSelectListener(OnModeSelectListener listener) {
        mSelectListener = listener;
    }

    public void setOnModeFinishListener(OnModeFinishListener listener) {
        mFinishListener = listener;
    }

    public boolean isOpened() {
        return mList != null;
    }

    public void open(String currentMode) {
        close();
        mList = new LinearLayout(mContext);
        mList.setOrientation(LinearLayout.VERTICAL);
        for (final String mode : new String[] { HOST_MODE, currentMode }) {
            addButton(mode, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSelectListener != null) {
                        mSelectListener.onModeSelect(mode);
                    }
                }
            });
        }
        addButton("finish", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFinishListener != null) {
                    mFinishListener.onModeFinish();
                }
            }
        });
        mContainer.addView(mList);
    }

    private void addButton(String text, View.OnClickListener listener) {
        Button button = new Button(mContext);
        button.setText(text);
        button.setOnClickListener(listener);
        mList.addView(button);
    }

    public void close() {
        if (mList != null) {
            mContainer.removeView(mList);
            mList = null;
        }
    }

    /**
     * The stand-in lays its list out the same in both orientations.
     */
    public void setUiOrientation(int orientation) {
    }

    public void release() {
        close();
        mSelectListener = null;
        mFinishListener = null;
    }
}
