/*
 * Manages one shared Android camera: opens it on a background thread, applies focus, picture and
 * preview sizes, runs the preview, takes pictures and releases it. A caller starts an open with
 * requestStartCameraOpen or startCameraOpen. The open runs in OpenDeviceTask on a single-use
 * executor, while mCurrentDeviceState moves from released to opening to opened and back. mLock
 * serializes each use of the Camera object between that worker and callers, and a release asked
 * for during the open is recorded in mIsImmediateReleaseRequested and carried out by the worker
 * once the open ends. Listeners hear onCameraReady from the worker and onPreviewReady from
 * startLiveViewFinder, and failures post an error dialog to the main thread through the context
 * when it is a BaseActivity.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.device;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velnenor.androidapp.cameraaddon.stickercreator.BaseActivity;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * getInstance hands out one shared instance, so the camera and its state are kept in one place.
 */
public class CameraDeviceHandler {

    /**
     * Milliseconds that a caller waits on the open task's Future before giving up and releasing
     * the camera.
     */
    public static final int CAMERA_DEVICE_OPEN_TIMEOUT = 5000;
    /**
     * A failing open tries five times and sleeps 500 ms after each failure, about 2.5 s in all,
     * which fits inside the 5000 ms wait.
     */
    public static final int INTERVAL_OPEN_CAMERA = 500;
    public static final int RETRY_OPEN_CAMERA = 5;
    /**
     * Preferred 16:9 picture size, tried first by setPictureSizeToParameters.
     */
    public static final int PREFERED_PICTURE_WIDTH = 1920;
    public static final int PREFERED_PICTURE_HEIGHT = 1080;
    public static final int LOW_SPEC_PICTURE_WIDTH = 640;
    public static final int LOW_SPEC_PICTURE_HEIGHT = 480;

    /**
     * Values of mCurrentDeviceState.
     */
    public static final int STATUS_RELEASED = 0;
    public static final int STATUS_OPENING = 1;
    public static final int STATUS_OPENED = 2;

    private static CameraDeviceHandler instance;

    private Camera mCamera = null;
    /**
     * Parameters read on open, then given a focus mode, picture size and preview size and written
     * back to the camera.
     */
    private Camera.Parameters mLatestCachedParameters = null;
    /**
     * Future of the latest submitted open; waited on by getPictureRect and by releases, and
     * cleared by waitForPendingOpen.
     */
    private Future<?> mOpenDeviceFuture;
    /**
     * One task object is reused for every open, so its expired flag carries over between opens.
     */
    private OpenDeviceTask mOpenDeviceTask =  new OpenDeviceTask();
    private boolean mIsCameraDisabled = false;
    /**
     * Keeps showErrorMessage from posting a second dialog while one is still pending.
     */
    private boolean mIsErrorDialogRequested  = false;
    /**
     * Written by callers and read by the worker, hence volatile; set when a release is asked for
     * while the open is still running.
     */
    private volatile boolean mIsImmediateReleaseRequested  = false;

    /**
     * Sizes chosen by the last open; release sets them to zero, and getPictureRect treats zero as
     * no size.
     */
    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;
    private int mPictureWidth = 0;
    private int mPictureHeight = 0;
    private Context mContext = null;
    protected int mCameraDeviceId;
    /**
     * volatile because the worker and callers both read and write it.
     */
    protected volatile int mCurrentDeviceState = STATUS_RELEASED;

    private float mCameraRotation = 0f;
    /**
     * Kept so the worker can tell whether a preview texture was already given before it notifies
     * onCameraReady.
     */
    private SurfaceTexture mSurfaceTexture;
    private Camera.PreviewCallback mPreviewCallback;
    protected List<CameraStateListener> mCameraReadyListeners = new ArrayList<>();
    /**
     * Guards mCamera and every call on it; it must be reentrant because releaseCameraImmediately
     * calls stopLiveViewFinder while holding it.
     */
    private ReentrantLock mLock = new ReentrantLock();

    private static final String TAG = CameraDeviceHandler.class.getSimpleName();

    /**
     * Creates the instance on first use; synchronized so two threads cannot each create one.
     */
    public static synchronized CameraDeviceHandler getInstance() {
        if (instance == null) {
            instance = new CameraDeviceHandler();
        }
        return instance;
    }

    /**
     * Opens only from the released state and ignores the request otherwise, unlike
     * startCameraOpen, which also cancels a pending release.
     */
    public void requestStartCameraOpen(Context context, int deviceId) {
        switch (mCurrentDeviceState) {
            case STATUS_RELEASED:
                startCameraOpen(context, deviceId);
                break;
            case STATUS_OPENING:
            case STATUS_OPENED:
            default:
                break;
        }
    }

    public void startCameraOpen(Context context, int deviceId) {
        Debug.v(TAG, "startCameraOpen");
        mContext = context;
        DevicePolicyManager dpm =
                (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // getCameraDisabled(null) asks whether any device admin disables the camera; if so, no
        // open is tried and the restriction dialog is shown instead.
        mIsCameraDisabled = dpm.getCameraDisabled(null);
        if (mIsCameraDisabled) {
            Debug.v(TAG, "startCameraOpen: dpm.getCameraDisabled(null)");
            showErrorMessage();
        } else {
            mCameraDeviceId = deviceId;
            switch (mCurrentDeviceState) {
                case STATUS_OPENING:
                case STATUS_OPENED:
                    // A new open request while an open is running or done cancels a release
                    // recorded in the meantime, so the camera stays open.
                    mIsImmediateReleaseRequested = false;
                    break;
                case STATUS_RELEASED:
                default: {
                    // Set on the calling thread before the task is submitted, so a second request
                    // before the task starts does not submit another open, and the task's own
                    // state is not overwritten.
                    mCurrentDeviceState = STATUS_OPENING;
                    // Each open gets its own single-thread executor; shutdown right after submit
                    // lets the task finish and then ends the thread.
                    ExecutorService exec = Executors.newSingleThreadExecutor();
                    mOpenDeviceFuture = exec.submit(mOpenDeviceTask);
                    exec.shutdown();
                    break;
                }
            }
        }
    }

    /**
     * Runs on the worker thread. It returns true without opening when a camera is already held or
     * the camera is disabled. Otherwise it tries Camera.open up to RETRY_OPEN_CAMERA times,
     * sleeping INTERVAL_OPEN_CAMERA ms after each exception, and returns false after posting the
     * error dialog when every try fails, no parameters come back or no focus mode can be chosen.
     */
    private boolean openCamera() {
        Debug.v(TAG, "openCamera - call");
        mLock.lock();
        try {
            Debug.v(TAG, "openCamera - start");
            if (null == mCamera && !mIsCameraDisabled) {
                for (int i = 0; i < RETRY_OPEN_CAMERA; i++) {
                    try {
                        Debug.v(TAG, "start camera open... " + i);
                        mCamera = Camera.open(mCameraDeviceId);
                    } catch (Exception e) {
                        Debug.v(TAG, "Open camera failed. :" + i + " " + e.getMessage());
                        try {
                            Thread.sleep(INTERVAL_OPEN_CAMERA);
                        } catch (InterruptedException ignore) {
                            // An interrupted sleep just moves on to the next try.
                            Debug.v(TAG, "open camera sleep is interrupted.");
                        }
                        continue;
                    }
                    break;
                }
                if (mCamera == null) {
                    Debug.e(TAG, "Open camera failed.");
                    showErrorMessage();
                    return false;
                }
                mLatestCachedParameters = mCamera.getParameters();
                if (mLatestCachedParameters == null) {
                    showErrorMessage();
                    return false;
                }

                String focus = getOptimalFocusMode(mLatestCachedParameters);
                if (TextUtils.isEmpty(focus)) {
                    showErrorMessage();
                    return false;
                }
                mLatestCachedParameters.setFocusMode(focus);
                // The picture size must be set before the preview size, because
                // setPreviewSizeToParameters reads the picture size from these same parameters to
                // match its aspect ratio.
                setPictureSizeToParameters(mLatestCachedParameters);
                setPreviewSizeToParameters(mContext, mLatestCachedParameters);
                mCamera.setParameters(mLatestCachedParameters);
            }
            return true;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Blocks until a pending open ends or times out, then drops the Future so later calls return
     * at once; it shares its monitor with releaseCameraImmediately.
     */
    private synchronized void waitForPendingOpen() {
        waitOpenDeviceTaskFinishedSuccessfully();
        mOpenDeviceFuture = null;
    }

    /**
     * Waits up to CAMERA_DEVICE_OPEN_TIMEOUT ms for the open task. A failure of the wait,
     * including the timeout, releases the camera and clears any recorded release. It returns the
     * task's expired flag, which stays true until an open has succeeded, and returns false when no
     * Future is held.
     */
    private boolean waitOpenDeviceTaskFinishedSuccessfully() {
        boolean isExpired = false;
        if (null != mOpenDeviceFuture) {
            try {
                Debug.v(TAG, "invoke mOpenDeviceFuture.get().");
                mOpenDeviceFuture.get(CAMERA_DEVICE_OPEN_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (CancellationException e) {
                Debug.v(TAG, "Camera device open fail : CancellationException.");
                releaseCameraImmediately();
                mIsImmediateReleaseRequested = false;
            } catch (ExecutionException e) {
                Debug.v(TAG, "Camera device open fail : ExecutionException.");
                releaseCameraImmediately();
                mIsImmediateReleaseRequested = false;
            } catch (InterruptedException e) {
                Debug.v(TAG, "Camera device open fail : InterruptedException.");
                releaseCameraImmediately();
                mIsImmediateReleaseRequested = false;
            } catch (TimeoutException e) {
                Debug.v(TAG, "Camera device open fail : TimeoutException.");
                releaseCameraImmediately();
                mIsImmediateReleaseRequested = false;
            }
            // Read after the wait, so it reflects the finished task whenever the wait succeeded.
            isExpired = mOpenDeviceTask.isExpired();
        }
        return isExpired;
    }

    /**
     * Zeroes the cached sizes first so getPictureRect reports none, then stops the preview and
     * releases the camera under mLock. The state becomes released even when no camera was held.
     */
    private synchronized void releaseCameraImmediately() {
        Debug.v(TAG, "releaseCameraImmediately - call");
        mLock.lock();
        try {
            Debug.v(TAG, "releaseCameraImmediately - start");
            mPreviewWidth = 0;
            mPreviewHeight = 0;
            mPictureWidth = 0;
            mPictureHeight = 0;
            if (null != mCamera) {
                mCamera.setErrorCallback(null);
                stopLiveViewFinder();
                mCamera.release();
                mCamera = null;
            }
        } finally {
            mLock.unlock();
        }
        mCurrentDeviceState = STATUS_RELEASED;
    }

    public void releaseCameraInstance() {
        Debug.v(TAG, "releaseCameraInstance");
        switch (mCurrentDeviceState) {
            case STATUS_OPENING:
                // While opening, the release is only recorded; the worker carries it out once the
                // open completes. A worker that has left opening meanwhile may have read the flag
                // already, so the release is then carried out here.
                mIsImmediateReleaseRequested = true;
                if (mCurrentDeviceState == STATUS_OPENING) {
                    break;
                }
                // fall through
            case STATUS_OPENED:
                // Lets an open task that has just left the opening state finish before the camera
                // is released here.
                waitOpenDeviceTaskFinishedSuccessfully();
                releaseCameraImmediately();
                mIsImmediateReleaseRequested = false;
                break;
            case STATUS_RELEASED:
            default:
                break;
        }
    }

    public void startLiveViewFinder(final SurfaceTexture surfaceTexture) {
        startLiveViewFinder(surfaceTexture, null);
    }

    /**
     * Stores the texture and callback even when no camera is open yet. With a camera it attaches
     * both, starts the preview under mLock and calls onPreviewReady on the calling thread.
     */
    public void startLiveViewFinder(final SurfaceTexture surfaceTexture,
            Camera.PreviewCallback callback) {
        Debug.v(TAG, "startLiveViewFinder - call");
        mSurfaceTexture = surfaceTexture;
        mPreviewCallback = callback;
        mLock.lock();
        try {
            Debug.v(TAG, "startLiveViewFinder - start");
            if (null != mCamera) {
                mCamera.setPreviewCallback(mPreviewCallback);
                mCamera.setPreviewTexture(mSurfaceTexture);
                mCamera.startPreview();

                for (CameraStateListener l : mCameraReadyListeners) {
                    l.onPreviewReady(mCameraDeviceId);
                }
            }
        } catch (IOException e) {
            // A failed setPreviewTexture leaves the preview unstarted, so the error dialog is
            // posted.
            Debug.v(TAG, e, "startLiveViewFinder textrue:" + surfaceTexture);
            showErrorMessage();
        } catch (RuntimeException e) {
            Debug.e(TAG, "startLiveViewFinder");
            showErrorMessage();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Stops the preview before detaching the callback and both preview targets; mLock is taken
     * again when this is called from releaseCameraImmediately.
     */
    public void stopLiveViewFinder() {
        Debug.v(TAG, "stopLiveViewFinder - call");
        mLock.lock();
        try {
            Debug.v(TAG, "stopLiveViewFinder - start");
            if (null != mCamera) {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.setPreviewDisplay(null);
                mCamera.setPreviewTexture(null);
            }
        } catch (IOException e) {
            Debug.e(TAG, "stopLiveViewFinder");
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Does nothing when no camera is open. The JPEG data arrives in pictureCallback, no raw
     * callback is given, and a RuntimeException posts the error dialog.
     */
    public void takePicture(Camera.PictureCallback pictureCallback) {
        Debug.v(TAG, "takePicture - call");
        mLock.lock();
        try {
            Debug.v(TAG, "takePicture - start");
            if (null != mCamera) {
                mCamera.takePicture( new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {
                    }
                }, null, pictureCallback);
            }
        } catch (RuntimeException e) {
            Debug.v(TAG, e, "takePicture error");
            showErrorMessage();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Waits on a pending open first so that the size comes from the finished open; returns null
     * when no size was set or the camera has been released.
     */
    public Rect getPictureRect() {
        waitForPendingOpen();
        if (mPictureWidth != 0 && mPictureHeight != 0) {
            return new Rect(0, 0, mPictureWidth, mPictureHeight);
        } else {
            return null;
        }
    }

    public void setCameraRotation(float rotation) {
        if (mCameraRotation != rotation) {
            mCameraRotation = rotation;
        }
    }

    public float getCameraRotation() {
        return mCameraRotation;
    }

    /**
     * onCameraReady comes from the open worker after a successful open, and only once a preview
     * texture has been set; onPreviewReady comes from the thread that calls startLiveViewFinder.
     */
    public interface CameraStateListener {
        void onPreviewReady(int cameraId);
        void onCameraReady(int cameraId);
    }

    /**
     * A listener already present by equals is skipped, so each listener is called once per event.
     */
    public void registerOnCameraReadyListener(CameraStateListener onCameraReadyListener) {
        if (!mCameraReadyListeners.contains(onCameraReadyListener)) {
            mCameraReadyListeners.add(onCameraReadyListener);
        }
    }

    public void unregisterOnCameraReadyListener(CameraStateListener onCameraReadyListener) {
        mCameraReadyListeners.remove(onCameraReadyListener);
    }

    public boolean isErrorDialogRequested() {
        return mIsErrorDialogRequested;
    }

    // Orders sizes by area, largest first.
    private static class CameraSizeComparator implements Comparator<Camera.Size>, Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Example: 1920x1080 (area 2073600) against 1280x720 (area 921600) gives -1, so the larger
         * size sorts first.
         */
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            int ret = -1;
            if (lhs.height * lhs.width == rhs.height * rhs.width) {
                ret = 0;
            } else if (lhs.height * lhs.width < rhs.height * rhs.width) {
                ret = 1;
            }
            return ret;
        }
    }

    /**
     * Searches the supported picture sizes, sorted largest area first, in the numbered steps
     * below; the chosen size goes into the parameters and into mPictureWidth and mPictureHeight.
     */
    private void setPictureSizeToParameters(Camera.Parameters target) {
        Rect targetSize = null;
        List<Camera.Size> all = target.getSupportedPictureSizes();
        if (all != null) {
            Collections.sort(all, new CameraSizeComparator());
            for (Camera.Size size : all) {
                // 1st, Check whether preferred picture size is supported or not.
                if (size.width == PREFERED_PICTURE_WIDTH && size.height == PREFERED_PICTURE_HEIGHT) {
                    targetSize = new Rect(0, 0, PREFERED_PICTURE_WIDTH, PREFERED_PICTURE_HEIGHT);
                    break;
                }
            }
            if (targetSize == null) {
                for (Camera.Size size : all) {
                    // 2nd, Check whether or not the supported aspect ratio is 16:9.
                    if (size.width / 16 == size.height / 9) {
                        // Going from largest to smallest, the first 16:9 size below 1920x1080 on
                        // both sides wins, while a larger 16:9 size is only kept as a fallback. So
                        // a list of 3840x2160 and 1280x720 picks 1280x720, and a list holding only
                        // 3840x2160 keeps that.
                        if (size.width < PREFERED_PICTURE_WIDTH
                                 && size.height < PREFERED_PICTURE_HEIGHT) {
                            targetSize = new Rect(0, 0, size.width, size.height);
                            break;
                        }
                        targetSize = new Rect(0, 0, size.width, size.height);
                    }
                }
            }

            // 3rd, In case the 1st search and the 2nd search have not been successful,
            // select the largest picture size below the preferred one, even if
            // it's not a 16:9.
            if (targetSize == null) {
                for (Camera.Size size : all) {
                    if (size.width < PREFERED_PICTURE_WIDTH
                            && size.height < PREFERED_PICTURE_HEIGHT) {
                        targetSize = new Rect(0, 0, size.width, size.height);
                        break;
                    }
                }
            }
        }

        // 4th, In case 1st, 2nd, and 3rd search have not been successful, derive a size
        // from the aspect ratio of the current Camera.Parameters.getPictureSize().
        if (targetSize == null) {
            // Given the current picture size, this yields the widest supported picture size whose
            // aspect is within 5 percent of it, or the current size itself.
            Camera.Size size = PlatformDependencyResolver
                    .getOptimalPictureSize(target.getPictureSize(), target);
            if (size != null) {
                targetSize = new Rect(0, 0, size.width, size.height);
            }
        }

        // 5th, In case all of 1st, 2nd, 3rd and 4th search have not been successful,
        // the picture size is left unchanged.
        if (targetSize == null) {
            Debug.e(TAG, "Can not resolve preview size.");
        } else {
            mPictureWidth = targetSize.width();
            mPictureHeight = targetSize.height();
            Debug.v(TAG, "picture size width:" + mPictureWidth
                    + " height:" + mPictureHeight);
            target.setPictureSize(mPictureWidth, mPictureHeight);
        }
    }

    /**
     * Takes the largest supported preview that is no bigger than the chosen picture size on either
     * side and whose float aspect equals the picture's within 1e-7. For example, a 1920x1080
     * picture and a 1280x720 preview both give 16/9. When nothing matches, it falls back to a size
     * based on the display.
     */
    private void setPreviewSizeToParameters(Context context, Camera.Parameters target) {
        Rect targetSize = null;
        List<Camera.Size> all = target.getSupportedPreviewSizes();
        float aspectsRatio = (float) target.getPictureSize().width / target.getPictureSize().height;
        if (all != null) {
            Collections.sort(all, new CameraSizeComparator());
            for (Camera.Size size : all) {
                Debug.v(TAG, "[Preview]size height:" + size.height + " width:" + size.width);
                if (size.width <= target.getPictureSize().width
                        && size.height <= target.getPictureSize().height) {
                    float tmpAspectsRatio = (float) size.width / size.height;
                    if (Math.abs(aspectsRatio - tmpAspectsRatio) < 0.0000001) {
                        Debug.v(TAG, "[Preview_Hit]size height:" + size.height + " width:" + size.width);
                        targetSize = new Rect(0, 0, size.width, size.height);
                        break;
                    }
                }
            }
        }
        if (targetSize == null) {
            Camera.Size size = PlatformDependencyResolver.getOptimalPreviewSize(context, target);
            if (size != null) {
                targetSize = new Rect(0, 0, size.width, size.height);
            }
        }
        if (targetSize == null) {
            Debug.e(TAG, "Can not resolve preview size.");
        } else {
            mPreviewWidth = targetSize.width();
            mPreviewHeight = targetSize.height();
            target.setPreviewSize(mPreviewWidth, mPreviewHeight);
        }
    }

    /**
     * Prefers continuous-picture focus, then auto, else the current mode; openCamera treats an
     * empty result as a failure.
     */
    private static String getOptimalFocusMode(Camera.Parameters params) {
        List<String> allSupported = params.getSupportedFocusModes();
        if (allSupported != null) {
            if (allSupported.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            } else if (allSupported.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                return Camera.Parameters.FOCUS_MODE_AUTO;
            }
        }
        return params.getFocusMode();
    }

    /**
     * The flag lets only one post be pending at a time. The dialog is shown and the flag cleared
     * only when mContext is a BaseActivity; otherwise the flag stays set and later calls post
     * nothing. mIsCameraDisabled picks the restriction dialog over the general camera error.
     */
    private void showErrorMessage() {
        if (!mIsErrorDialogRequested) {
            mIsErrorDialogRequested = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mContext instanceof BaseActivity) {
                        BaseActivity a = (BaseActivity)mContext;
                        if (mIsCameraDisabled) {
                            a.showCameraRestrictionError();
                        } else {
                            a.showCameraError();
                        }
                        mIsErrorDialogRequested = false;
                    }
                }
            });
        }
    }

    /**
     * Runs one open on the executor thread and moves the state to opened, or back to released on
     * failure.
     */
    private class OpenDeviceTask implements Runnable {
        private boolean mIsExpired = false;

        public OpenDeviceTask() {
            // Starts true and is cleared by the first successful open; nothing in this class sets
            // it back to true.
            mIsExpired = true;
        }

        public boolean isExpired() {
            return mIsExpired;
        }

        @Override
        public void run() {
            Debug.v(TAG, "OpenDeviceTask.run");
            mCurrentDeviceState = STATUS_OPENING;
            if (!openCamera()) {
                Debug.v(TAG, "openCamera is failed.");
                mCurrentDeviceState = STATUS_RELEASED;
                mIsImmediateReleaseRequested = false;
            } else {
                mIsExpired = false;
                mCurrentDeviceState = STATUS_OPENED;
                // A release recorded by releaseCameraInstance during the open is carried out now
                // that the camera exists.
                if (mIsImmediateReleaseRequested) {
                    releaseCameraImmediately();
                    mIsImmediateReleaseRequested = false;
                } else {
                    // Listeners hear onCameraReady only when startLiveViewFinder has already
                    // supplied a texture.
                    if (null != mSurfaceTexture) {
                        for (CameraStateListener l : mCameraReadyListeners) {
                            l.onCameraReady(mCameraDeviceId);
                        }
                    }
                }
            }
        }
    }

    public int getCurrentDeviceState() {
        return mCurrentDeviceState;
    }
}
