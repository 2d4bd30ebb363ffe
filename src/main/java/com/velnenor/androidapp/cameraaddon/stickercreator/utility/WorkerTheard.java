package com.velnenor.androidapp.cameraaddon.stickercreator.utility;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Worker thread that runs posted tasks one at a time, in the order they were posted.
 */
public class WorkerTheard extends HandlerThread {
    private Handler mHandler;

    /**
     * @param name The thread name.
     */
    public WorkerTheard(String name) {
        super(name);
    }

    /**
     * Creates the handler. Call after start(); getLooper() waits until the looper exists.
     */
    public void initHandler() {
        mHandler = new Handler(getLooper());
    }

    /**
     * Queues a task on this thread. Safe to call from any thread.
     *
     * @param task The task to run.
     */
    public void post(Runnable task) {
        mHandler.post(task);
    }
}
