/*
 * Process-wide guard around one native cutout handle, which is kept in an int and driven through a
 * small state machine in mCutoutState. initializeNative creates the handle and moves FINALIZED to
 * INITIALIZED. Each operation then swaps INITIALIZED to RUNNING, makes its native call and swaps
 * back. finalizeNative frees the handle at once when it is idle; during a call it marks
 * REQUIRE_FINALIZE, so the running operation frees the handle when it returns and reports false.
 * An operation that finds any state other than INITIALIZED returns false without calling native
 * code, so native calls never overlap and a second caller simply fails.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public final class CutoutlibWrapper {
    private static final String TAG = CutoutlibWrapper.class.getSimpleName();

    /**
     * RUNNING means one operation is inside a native call; REQUIRE_FINALIZE means a finalize
     * request arrived during that call.
     */
    private static final int CUTOUT_STATE_FINALIZED = 0;
    private static final int CUTOUT_STATE_INITIALIZED = 1;
    private static final int CUTOUT_STATE_RUNNING = 2;
    private static final int CUTOUT_STATE_REQUIRE_FINALIZE = 3;

    /**
     * Serializes handle creation and freeing; the operations themselves do not take it and rely on
     * mCutoutState instead.
     */
    private ReentrantLock mLock = new ReentrantLock();
    private AtomicInteger mCutoutState = new AtomicInteger(CUTOUT_STATE_FINALIZED);
    /**
     * Native handle filled in by initializeNative; it is 0 before creation and after each free.
     */
    private int mNativeObject = 0;

    /**
     * The holder class is initialized on the first getInstance call, so the single instance is
     * created lazily, and the JVM creates it once even under concurrent first calls.
     */
    private static class CutoutlibWrapperHolder {
        private static final CutoutlibWrapper sInstance = new CutoutlibWrapper();
    }

    public static CutoutlibWrapper getInstance() {
        return CutoutlibWrapperHolder.sInstance;
    }

    private CutoutlibWrapper() {
        Debug.v(TAG, "CutoutlibWrapper constructor");
    }

    public boolean initializeNative() {
        Debug.v(TAG, "initializeNative");
        // One-element array that receives the handle from native code as an out-parameter.
        int[] nativeObject = new int[1];
        mLock.lock();
        try {
            // Creation happens only from FINALIZED. A call while a handle exists, or while a
            // finalize is pending, returns false and leaves the handle as it is. On native failure
            // the state stays FINALIZED, so a retry is possible.
            if (mCutoutState.get() == CUTOUT_STATE_FINALIZED) {
                boolean ret = NativeCutoutlib.initializeNative(nativeObject);
                if (ret) {
                    mNativeObject = nativeObject[0];
                    mCutoutState.set(CUTOUT_STATE_INITIALIZED);
                }
                return ret;
            }
        } finally {
            mLock.unlock();
        }
        return false;
    }

    public void finalizeNative() {
        Debug.v(TAG, "finalizeNative");
        // The compare-and-set lets exactly one of this method and a finishing call free the
        // handle. If the state is already FINALIZED or REQUIRE_FINALIZE, nothing happens. The lock
        // keeps initializeNative from creating a handle between FINALIZED and the free.
        mLock.lock();
        try {
            if(mCutoutState.compareAndSet(CUTOUT_STATE_INITIALIZED, CUTOUT_STATE_FINALIZED)) {
                internalFinalizeNative();
            } else if(mCutoutState.compareAndSet(CUTOUT_STATE_RUNNING, CUTOUT_STATE_REQUIRE_FINALIZE)) {
                // wait to be finalized.
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Takes the lock itself; because the lock is reentrant, the call from finalizeNative, which
     * already holds it, does not block.
     */
    private void internalFinalizeNative() {
        Debug.v(TAG, "internalFinalizeNative");
        mLock.lock();
        try {
            NativeCutoutlib.finalizeNative(mNativeObject);
            mNativeObject = 0;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Pattern shared by every operation below: claim the handle by moving INITIALIZED to RUNNING,
     * call native code, then release it back to INITIALIZED. If the release fails because
     * finalizeNative set REQUIRE_FINALIZE in the meantime, this call frees the handle and returns
     * false even if the native call succeeded. If the claim fails, nothing runs and false is
     * returned.
     */
    public boolean setVariant(int mode) {
        Debug.v(TAG, "setVariant");
        boolean ret = false;
        if(mCutoutState.compareAndSet(CUTOUT_STATE_INITIALIZED, CUTOUT_STATE_RUNNING)) {
            ret = NativeCutoutlib.SetVariant(mNativeObject, mode);
            if (!mCutoutState.compareAndSet(CUTOUT_STATE_RUNNING, CUTOUT_STATE_INITIALIZED)) {
                if (mCutoutState.compareAndSet(CUTOUT_STATE_REQUIRE_FINALIZE,
                        CUTOUT_STATE_FINALIZED)) {
                    internalFinalizeNative();
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * Same claim, call and release steps as setVariant; src and its dimensions go to native code
     * unchanged.
     */
    public boolean initBuffer(int[] src, int width, int height) {
        Debug.v(TAG, "initBuffer");
        boolean ret = false;
        if (mCutoutState.compareAndSet(CUTOUT_STATE_INITIALIZED, CUTOUT_STATE_RUNNING)) {
            ret = NativeCutoutlib.InitBuffer(mNativeObject, src, width, height);
            if (!mCutoutState.compareAndSet(CUTOUT_STATE_RUNNING, CUTOUT_STATE_INITIALIZED)) {
                if (mCutoutState.compareAndSet(CUTOUT_STATE_REQUIRE_FINALIZE,
                        CUTOUT_STATE_FINALIZED)) {
                    internalFinalizeNative();
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * The four coordinates pass straight through to native code under the same claim and release
     * steps.
     */
    public boolean drawBrush(int sx, int sy, int mouse_myx, int mouse_myy) {
        Debug.v(TAG, "drawBrush");
        boolean ret = false;
        if (mCutoutState.compareAndSet(CUTOUT_STATE_INITIALIZED, CUTOUT_STATE_RUNNING)) {
            ret = NativeCutoutlib.DrawBrush(mNativeObject, sx, sy, mouse_myx, mouse_myy);
            if (!mCutoutState.compareAndSet(CUTOUT_STATE_RUNNING, CUTOUT_STATE_INITIALIZED)) {
                if (mCutoutState.compareAndSet(CUTOUT_STATE_REQUIRE_FINALIZE,
                        CUTOUT_STATE_FINALIZED)) {
                    internalFinalizeNative();
                    ret = false;
                }
            }
        }
        return ret;
    }

    public boolean drawBrushList(int[] sxsymxmy) {
        Debug.v(TAG, "drawBrushList");
        boolean ret = false;
        if (mCutoutState.compareAndSet(CUTOUT_STATE_INITIALIZED, CUTOUT_STATE_RUNNING)) {
            ret = NativeCutoutlib.DrawBrushList(mNativeObject, sxsymxmy);
            if (!mCutoutState.compareAndSet(CUTOUT_STATE_RUNNING, CUTOUT_STATE_INITIALIZED)) {
                if (mCutoutState.compareAndSet(CUTOUT_STATE_REQUIRE_FINALIZE,
                        CUTOUT_STATE_FINALIZED)) {
                    internalFinalizeNative();
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * Returns false without a native call unless the handle is idle and initialized.
     */
    public boolean removeOutsideFgSegmens() {
        Debug.v(TAG, "removeOutsideFgSegmens");
        boolean ret = false;
        if (mCutoutState.compareAndSet(CUTOUT_STATE_INITIALIZED, CUTOUT_STATE_RUNNING)) {
            ret = NativeCutoutlib.RemoveOutsideFgSegmens(mNativeObject);
            if (!mCutoutState.compareAndSet(CUTOUT_STATE_RUNNING, CUTOUT_STATE_INITIALIZED)) {
                if (mCutoutState.compareAndSet(CUTOUT_STATE_REQUIRE_FINALIZE,
                        CUTOUT_STATE_FINALIZED)) {
                    internalFinalizeNative();
                    ret = false;
                }
            }
        }
        return ret;
    }

    public boolean doCutout(int[] ioBuffer) {
        Debug.v(TAG, "doCutout");
        boolean ret = false;
        if (mCutoutState.compareAndSet(CUTOUT_STATE_INITIALIZED, CUTOUT_STATE_RUNNING)) {
            ret = NativeCutoutlib.DoCutout(mNativeObject, ioBuffer);
            if (!mCutoutState.compareAndSet(CUTOUT_STATE_RUNNING, CUTOUT_STATE_INITIALIZED)) {
                if (mCutoutState.compareAndSet(CUTOUT_STATE_REQUIRE_FINALIZE,
                        CUTOUT_STATE_FINALIZED)) {
                    internalFinalizeNative();
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * The buffer and the region given by x, y, width and height are passed to native code as they
     * are.
     */
    public boolean updateBitmap(int[] ioBuffer, int x, int y, int width, int height) {
        Debug.v(TAG, "updateBitmap");
        boolean ret = false;
        if (mCutoutState.compareAndSet(CUTOUT_STATE_INITIALIZED, CUTOUT_STATE_RUNNING)) {
            ret = NativeCutoutlib.UpdateBitmap(mNativeObject, ioBuffer, x, y, width, height);
            if (!mCutoutState.compareAndSet(CUTOUT_STATE_RUNNING, CUTOUT_STATE_INITIALIZED)) {
                if (mCutoutState.compareAndSet(CUTOUT_STATE_REQUIRE_FINALIZE,
                        CUTOUT_STATE_FINALIZED)) {
                    internalFinalizeNative();
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * The boolean array is passed to native code for the result. A false return means the handle
     * could not be claimed, was freed during the call, or the native call returned false.
     */
    public boolean isEmpty(boolean[] isEmpty) {
        Debug.v(TAG, "isEmpty");
        boolean ret = false;
        if (mCutoutState.compareAndSet(CUTOUT_STATE_INITIALIZED, CUTOUT_STATE_RUNNING)) {
            ret = NativeCutoutlib.IsEmpty(mNativeObject, isEmpty);
            if (!mCutoutState.compareAndSet(CUTOUT_STATE_RUNNING, CUTOUT_STATE_INITIALIZED)) {
                if (mCutoutState.compareAndSet(CUTOUT_STATE_REQUIRE_FINALIZE,
                        CUTOUT_STATE_FINALIZED)) {
                    internalFinalizeNative();
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * Same as isEmpty, but the point (x, y) is passed to native code along with the array.
     */
    public boolean isAlphaEmpty(int x, int y, boolean[] isEmpty) {
        Debug.v(TAG, "isAlphaEmpty");
        boolean ret = false;
        if (mCutoutState.compareAndSet(CUTOUT_STATE_INITIALIZED, CUTOUT_STATE_RUNNING)) {
            ret = NativeCutoutlib.IsAlphaEmpty(mNativeObject, x, y, isEmpty);
            if (!mCutoutState.compareAndSet(CUTOUT_STATE_RUNNING, CUTOUT_STATE_INITIALIZED)) {
                if (mCutoutState.compareAndSet(CUTOUT_STATE_REQUIRE_FINALIZE,
                        CUTOUT_STATE_FINALIZED)) {
                    internalFinalizeNative();
                    ret = false;
                }
            }
        }
        return ret;
    }
}
