/*
 * A single shared instance keeps the container holder, which stays null until an init can open the
 * raw resource; init ignores its id, refresh and timeout and calls the listener before returning.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tagmanager.ContainerHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Stand-in for the analytics helper (analytics: no network, nothing sent). init loads the
 * default container from the app's raw resource and reports whether it could be read; pushes
 * are logged and dropped.
 */
public class GaGtmUtils {
    private static final String TAG = "GaGtmUtils";
    private static final GaGtmUtils sInstance = new GaGtmUtils();
    private ContainerHolder mContainerHolder;

    public interface OnContainerLoadedListener {
        void onContainerLoaded(boolean success);
    }

    public static GaGtmUtils getInstance() {
        return sInstance;
    }

    public void init(Context context, String containerId, int defaultContainerResId, boolean refresh,
            int timeoutSeconds, OnContainerLoadedListener listener) {
        boolean success;
        try (InputStream in = context.getResources().openRawResource(defaultContainerResId)) {
            success = true;
        } catch (IOException | RuntimeException e) {
            success = false;
        }
        if (success) {
            mContainerHolder = new ContainerHolder();
        }
        listener.onContainerLoaded(success);
    }

    public ContainerHolder getContainerHolder() {
        return mContainerHolder;
    }

    public void setContainerDefaults() {
    }

    public void pushToDataLayer(Map<String, Object> metadata) {
        Log.v(TAG, "dropped " + metadata);
    }

    public void pushEvent(String category, String action, String label, long value) {
        Log.v(TAG, "dropped " + category + "/" + action + "/" + label + "/" + value);
    }
}
