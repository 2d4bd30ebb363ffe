/*
 * Provides the shared camera-screen behaviour that sticker activities extend. Subclasses call
 * create, resume, pause and destroyActivity from their own lifecycle callbacks, in that order, and
 * implement the abstract hooks. Resume opens the camera through the shared CameraDeviceHandler,
 * registers thermal, finish, storage and orientation listeners and starts a three-minute
 * self-finish timer, and pause undoes these steps. The camera callbacks and the TextureView
 * listener meet on mSurfaceTexture: the live view starts once both a ready camera and a surface
 * exist, and the surface stays transparent until the preview reports ready. Orientation readings
 * rotate icons, dialogs and toasts, tagged rotatable dialogs report camera, storage, call, thermal
 * and DRM errors, and helper methods map preview geometry onto picture pixels, mirrored for the
 * front camera.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.velnenor.androidapp.cameraaddon.stickercreator.device.CameraDeviceHandler;
import com.velnenor.androidapp.cameraaddon.stickercreator.device.FinishCameraActivityReceiver;
import com.velnenor.androidapp.cameraaddon.stickercreator.device.ThermalAlertReceiver;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.AbsDialogFragment;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.CustomDialog;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.DialogController;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.DuringVoiceCallErrorDialog;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.ErrorDialog;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.RotatableDialog;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.TermsAndConditionsDialog;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.TransparencyDialog;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.CameraStorageManager;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.OrientationUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.ProductConfig;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.RotatableToastHelper;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.SelfFinishTimerHelper;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.SoundHelper;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.RotatableToast;
import com.velnenor.camera.addon.capturingmode.CapturingModeSelector;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Common base activity within sticker.
 */
public abstract class BaseActivity extends Activity implements
        TextureView.SurfaceTextureListener,
        ThermalAlertReceiver.ThermalAlertReceiverListener,
        CameraDeviceHandler.CameraStateListener {

    /**
     * Request code for the sticker selection screen, so a subclass can match the result it gets
     * back to that request.
     */
    protected static final int REQEST_CODE_SELECT_STICKER = 1;

    /**
     * Atomic so that registerThermalAlertReceiverSafety and unregisterThermalAlertReceiverSafety
     * each do their work only once per register/unregister pair, even when called repeatedly.
     */
    private AtomicBoolean mIsThermalAlertReceiverRegistered = new AtomicBoolean(false);
    /**
     * True between onStart and onStop; the phone state listener reacts to call changes only while
     * this is set.
     */
    private boolean isCompleteActivityVisible = false;
    private AtomicBoolean mIsModeSelectorOpened = new AtomicBoolean(false);
    private ThermalAlertReceiver mThermalAlertReceiver;
    private FinishCameraActivityReceiver mFinishCameraActivityReceiver;
    /**
     * Background thread created on each successful thermal registration; lazyAbort posts its
     * delayed finish here, and pause interrupts it so a pending finish is abandoned.
     */
    private HandlerThread mThermalAlertHandlerThread;

    public static final float ANGLE_0 = 0f;
    public static final float ANGLE_270 = 270f;

    private static final String TAG = "BaseActivity";
    private static final String MODE_NAME = "sticker_creator";
    private static final int INVALID_CAMERA_ID = -1;

    /**
     * The delay between UI initialize and surface view alpha change.
     */
    public static final int CHANGE_IN_OUT_DELAY = 350;

    /**
     * 180 * 1000 ms, that is three minutes of inactivity before the activity finishes itself
     * through FinishTimerHandler.
     */
    private static final int SELF_FINISH_TIMEOUT_TIME = 180 * 1000;
    /**
     * Time delay for finishing activity after receiving the high temperature alert.
     */
    public static final int TERMINATE_WAIT_TIME = 4000;

    /**
     * Null until startListenPhoneState runs and again after stopListenPhoneState; while null,
     * startCamera and onStart skip every call-state check.
     */
    private ExtendedPhoneStateListener mPhoneStateListener;

    /**
     * Camera ids stay INVALID_CAMERA_ID (-1) until create finds a camera facing that way.
     */
    private int mBackCameraId = INVALID_CAMERA_ID;
    private int mFrontCameraId = INVALID_CAMERA_ID;
    /**
     * Changed by startCamera on request and confirmed by onCameraReady from the id that actually
     * opened; it also chooses the mirroring in the coordinate helpers.
     */
    protected CameraState mCameraState = CameraState.PREVIEW_BACK;
    protected boolean mIsStorageFull = false;
    /**
     * Last angle passed to setRotateImage, either ANGLE_0 or ANGLE_270 from the orientation
     * listener; dialogs and the thermal toast use it as their starting rotation.
     */
    private float mIconAngle = ANGLE_0;

    private SelfFinishTimerHelper mFinishTimerHelper;

    /**
     * Fragment tags that setRotateDialog visits on each orientation flip; the show methods below
     * use these same tags, and any fragment found under one of them must be an AbsDialogFragment
     * or the cast in setRotateDialog throws.
     */
    private static final String[] RotatableDialogNames = {
        "ThermalError",
        "CameraError",
        "CameraRestrictionError",
        "StorageFullError",
        "StorageFullSaveError",
        "DuringVoiceCallError",
        "UnknownError",
        "SoftwareLicense",
        "TermsAndConditions",
        "TermsAndConditionsConfirm",
        "ActionChooserShare",
        "DeletePhoto",
        "DRMError",
    };

    /**
     * Reports changes to external MediaStore images; created in create, registered in resume and
     * unregistered in pause.
     */
    private ContentObserver mStorageObserver;

    /**
     * Set by showCameraError and showCameraRestrictionError and read by isErrorDialogShowing;
     * nothing in this class sets it back to false.
     */
    private boolean mIsCameraErrorOccurred;

    private OrientationEventListener mOrientationEventListener = null;
    /**
     * Holds a Configuration orientation value written by setRotateDialog, not a sensor degree; new
     * dialogs receive it through getCurrentDeviceOrientation.
     */
    private int mCurrentDeviceOrientation = 0;

    /**
     * Starts as Landscape, so the first landscape reading does not rotate anything and only a
     * first portrait reading triggers the rotation work.
     */
    private OrientationUtils.LayoutOrientation mLastDetectedOrientation
    = OrientationUtils.LayoutOrientation.Landscape;
    /**
     * Raw sensor reading last seen, which may be ORIENTATION_UNKNOWN (-1); the next field keeps
     * only the last known degree and ignores unknown readings.
     */
    private int mLastOrientationDegree = OrientationEventListener.ORIENTATION_UNKNOWN;
    private int mLastDeterminedOrientationDegree = OrientationEventListener.ORIENTATION_UNKNOWN;

    protected CameraDeviceHandler mCameraDevice;
    protected CapturingModeSelector mCapturingModeSelector;
    protected RotatableToastHelper mToastHelper;
    protected Handler mFinishTimerHandler;
    protected DialogController mDialogController;
    protected SurfaceTexture mSurfaceTexture;

    /**
     * The flag whether changing camera or not. [true]:Changing [false]:Not changing.
     */
    protected boolean mIsChanging = false;
    /**
     * The flag whether pausing or not. [true]:Pausing [false]:Not pausing.
     */
    protected boolean mIsPausing = false;
    /**
     * The flag whether triming or not. [true]:Triming [false]:Not triming.
     */
    protected boolean mIsTriming = false;
    /**
     * The flag whether capturing or not. [true]:Capturing [false]:Not capturing.
     */
    protected boolean mIsCapturing = false;
    /**
     * The flag whether changing mode or not. [true]:Changing mode [false]:Not changing mode.
     */
    protected boolean mIsModeChanging = false;

    /**
     * True when SoundHelper reports the shutter sound can be disabled; resume and pause then skip
     * muting and unmuting music.
     */
    private boolean mIsDisabledShutterSound = false;
    /**
     * The flag whether showing storage low icon or not. [true]:Showing [false]:Not showing.
     */
    protected boolean mIsShowingStorageLowIcon = false;

    /**
     * Indicating current camera state.
     */
    public enum CameraState {
        /**
         * Indicate initial state.
         */
        NONE,
        /**
         * Indicates that camera is back.
         */
        PREVIEW_BACK,
        /**
         * Indicates that camera is front.
         */
        PREVIEW_FRONT;

        /**
         * Returns the constant name, such as PREVIEW_FRONT, the same text as the default enum
         * toString.
         */
        @Override
        public String toString() {
            return name();
        }
    }

    /**
     * This method is called when orientation changed.
     *
     * @param orientation type of orientation.
     */
    protected abstract void onOrientationDetect(int orientation);

    /**
     * Guards against taking another picture until the camera key is released.
     */
    private boolean mGuardContinueTakePicture = false;

    /**
     * This method is called when camera state is changed.
     */
    protected abstract void cameraStateChanged();

    /**
     * Called when the camera key is pressed.
     *
     * @return true if the key event was handled.
     */
    protected abstract boolean onCameraKeyDown();

    /**
     * Called when switching between front and back camera.
     */
    protected abstract void leftSideRightAllSticker();

    /**
     * This method is called when storage status is changed.
     */
    protected abstract void onStorageStateChange();

    /**
     * Returns the current device orientation.
     * @return the orientation ID
     */
    protected int getCurrentDeviceOrientation() {
        // Returns Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE once setRotateDialog
        // has run, and 0 before any orientation flip.
        return mCurrentDeviceOrientation;
    }

    /**
     * Method that should be called in on create in Activity
     */
    protected void create() {
        Debug.v(TAG, "create");
        // Strict mode is switched on before any camera or storage work so that work is covered by
        // it.
        Debug.enableStrictMode();

        mToastHelper = new RotatableToastHelper(BaseActivity.this);
        mDialogController = new DialogController(BaseActivity.this);

        // The camera handler comes from a shared getInstance call, so listener registration in
        // resume and pause decides which activity receives its callbacks.
        mCameraDevice = CameraDeviceHandler.getInstance();

        // Scans every camera, and when several face the same way the highest matching index wins.
        // For example, with camera 0 back and camera 1 front, the ids become 0 and 1 and the start
        // state is PREVIEW_BACK.
        final int cameraCount = Camera.getNumberOfCameras();
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mBackCameraId = i;
            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mFrontCameraId = i;
            }
        }
        // Prefers the back camera; if neither facing was found the state keeps its initial
        // PREVIEW_BACK.
        if (mBackCameraId != INVALID_CAMERA_ID) {
            mCameraState = CameraState.PREVIEW_BACK;
        } else if (mFrontCameraId != INVALID_CAMERA_ID) {
            mCameraState = CameraState.PREVIEW_FRONT;
        }

        // Built with the application context; it receives readings only after resume enables it
        // and stops after pause disables it.
        mOrientationEventListener = new ExtendedOrientationEventListener(
                getApplicationContext());

        mFinishTimerHandler = new FinishTimerHandler(this);
        // The helper posts its start, cancel and time-out messages to FinishTimerHandler, which
        // runs them on the main looper.
        mFinishTimerHelper = new SelfFinishTimerHelper(mFinishTimerHandler,
                SELF_FINISH_TIMEOUT_TIME);

        mThermalAlertReceiver = new ThermalAlertReceiver(
                BaseActivity.this, this);

        mIsDisabledShutterSound = SoundHelper.isAbleToDisableShutterSound();
        // The observer's handler runs on the main looper, so onChange can update views directly.
        mStorageObserver = new ContentObserver(new Handler(getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // Changes arriving while paused are skipped; resume runs its own storage check
                // anyway.
                if (!mIsPausing) {
                    checkStorageStatus(true);
                }
            }
        };
    }

    /**
     * Turns raw sensor degrees into a camera rotation for every new reading, and into icon, mode
     * selector and dialog rotation only when the layout orientation flips.
     */
    private class ExtendedOrientationEventListener extends OrientationEventListener {
        public ExtendedOrientationEventListener(Context context) {
            super(context);
        }
        public ExtendedOrientationEventListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Identical consecutive readings are dropped, so the rotation work below runs only
            // when the degree value changes.
            if (orientation != mLastOrientationDegree) {
                mLastOrientationDegree = orientation;
                if (mLastOrientationDegree != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    mLastDeterminedOrientationDegree = mLastOrientationDegree;
                }
                // getLayoutOrientation reads the three fields just updated, so they must be set
                // before this call.
                OrientationUtils.LayoutOrientation currentOrientation = getLayoutOrientation();

                // Maps the layout to a camera rotation: Portrait 90, Landscape 0, ReversePortrait
                // 270, ReverseLandscape 180; any other value, Unknown included, leaves 0.
                float cameraOrientationDegree = 0F;
                if (currentOrientation == OrientationUtils.LayoutOrientation.Portrait) {
                    cameraOrientationDegree = 90F;
                } else if (currentOrientation == OrientationUtils.LayoutOrientation.Landscape) {
                    cameraOrientationDegree = 0F;
                } else if (currentOrientation == OrientationUtils.LayoutOrientation.ReversePortrait) {
                    cameraOrientationDegree = 270F;
                } else if (currentOrientation == OrientationUtils.LayoutOrientation.ReverseLandscape) {
                    cameraOrientationDegree = 180F;
                }
                // The camera rotation is set before the Unknown check below, so an Unknown reading
                // still sends 0 degrees to the camera handler.
                mCameraDevice.setCameraRotation(cameraOrientationDegree);

                // Any layout whose ordinal in LayoutOrientation is above 2 is treated as Landscape
                // from here on, so only the first three constants reach the checks below
                // unchanged.
                if (currentOrientation.ordinal() > 2) {
                    currentOrientation = OrientationUtils.LayoutOrientation.Landscape;
                }
                if (currentOrientation == OrientationUtils.LayoutOrientation.Unknown) {
                    return;
                } else {
                    int screenOrientation;
                    if (currentOrientation == OrientationUtils.LayoutOrientation.Portrait) {
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        // Icons, mode selector and dialogs are rotated only when the layout
                        // orientation actually flips. onOrientationDetect below still runs on
                        // every new degree reading. Portrait pairs icon angle 270 with UI and
                        // dialog orientation portrait, and landscape pairs angle 0 with landscape.
                        if(currentOrientation != mLastDetectedOrientation) {
                            mLastDetectedOrientation = currentOrientation;
                            setRotateImage(ANGLE_270);
                            if (mCapturingModeSelector != null) {
                                mCapturingModeSelector.setUiOrientation(Configuration.ORIENTATION_PORTRAIT);
                            }
                            setRotateDialog(Configuration.ORIENTATION_PORTRAIT);
                        }
                    } else {
                        // Any layout other than Portrait lands here and is treated as landscape
                        // with icon angle 0.
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        if(currentOrientation != mLastDetectedOrientation) {
                            mLastDetectedOrientation = currentOrientation;
                            setRotateImage(ANGLE_0);
                            if (mCapturingModeSelector != null) {
                                mCapturingModeSelector.setUiOrientation(Configuration.ORIENTATION_LANDSCAPE);
                            }
                            setRotateDialog(Configuration.ORIENTATION_LANDSCAPE);
                        }
                    }
                    // Called for every new degree reading, with an ActivityInfo screen orientation
                    // constant rather than a Configuration value.
                    onOrientationDetect(screenOrientation);
                }
            }
        }
    }

    /**
     * Holds the activity only through a weak reference, so queued timer messages do not keep a
     * finished activity reachable; messages that arrive after it is collected are ignored.
     */
    private static class FinishTimerHandler extends Handler {
        private final WeakReference<BaseActivity> mRef;

        FinishTimerHandler(BaseActivity baseActivity) {
            super(baseActivity.getMainLooper());
            mRef = new WeakReference<BaseActivity>(baseActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            BaseActivity baseActivity = mRef.get();
            if (baseActivity != null) {
                switch (msg.what) {
                    case SelfFinishTimerHelper.FINISH_TIMER_MSG_START:
                        baseActivity.mFinishTimerHelper.startFinishTimer();
                        break;
                    case SelfFinishTimerHelper.FINISH_TIMER_MSG_CANCEL:
                        baseActivity.mFinishTimerHelper.cancelFinishTimer();
                        break;
                    // On time-out the activity finishes itself; touches and resume call
                    // startFinishTimer on the helper again, and pause cancels it.
                    case SelfFinishTimerHelper.FINISH_TIMER_MSG_TIME_OUT:
                        baseActivity.finish();
                        break;
                    default:
                        // no operation
                        break;
                }
            }
        }
    }

    /**
     * Method that should be called in on resume in Activity
     */
    protected void resume() {
        Debug.v(TAG, "resume");
        // Cleared first so storage observer callbacks act again during the rest of resume.
        mIsPausing = false;
        // The thermal thread and receiver are set up before the camera is requested;
        // showThermalError relies on that thread through lazyAbort.
        registerThermalAlertReceiverSafety();
        mFinishCameraActivityReceiver = new FinishCameraActivityReceiver(this);
        mFinishCameraActivityReceiver.registReceiver();

        if (mStorageObserver != null) {
            getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mStorageObserver);
        }

        if (!mIsDisabledShutterSound) {
            SoundHelper.muteMusicSound(getApplicationContext());
        }

        if (mCameraDevice != null) {
            // The camera callbacks must be registered before startCamera so that onCameraReady and
            // onPreviewReady reach this activity.
            mCameraDevice.registerOnCameraReadyListener(this);
        }
        startCamera(mCameraState);
        // Restores the controls only when the mode selector is present and closed; with a null
        // selector the views keep their current visibility.
        if (mCapturingModeSelector != null) {
            if (!mCapturingModeSelector.isOpened()) {
                setViewsVisibility(View.VISIBLE);
            }
        }
        checkStorageStatus(true);
        // Starts the live view here only if the surface already exists; otherwise
        // onSurfaceTextureAvailable starts it once the surface arrives.
        if (mCameraDevice != null && mSurfaceTexture != null) {
            mCameraDevice.startLiveViewFinder(mSurfaceTexture);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mFinishTimerHelper != null) {
            mFinishTimerHelper.startFinishTimer();
        }

        if (mOrientationEventListener != null) {
            mOrientationEventListener.enable();
        }
    }

    /**
     * Method that should be called in on pause in Activity
     */
    protected void pause() {
        // mIsPausing is set first so storage observer callbacks during the teardown below are
        // ignored.
        Debug.v(TAG, "pause");
        mIsPausing = true;
        if (mThermalAlertHandlerThread != null) {
            // Interrupting the thermal thread wakes a lazyAbort runnable from its sleep; its catch
            // block then skips finish, so leaving the screen cancels a pending thermal shutdown.
            mThermalAlertHandlerThread.interrupt();
        }

        if (!mIsDisabledShutterSound) {
            SoundHelper.unmuteSound(getApplicationContext());
        }

        if (mFinishTimerHelper != null) {
            mFinishTimerHelper.cancelFinishTimer();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Passing false hides the preview surface by setting its alpha to 0, so no stale frame
        // shows when the activity comes back.
        stopCamera(false);

        if (mCameraDevice != null) {
            mCameraDevice.stopLiveViewFinder();
            // Unregistered after the viewfinder stops, so a late camera callback does not reach a
            // paused activity.
            mCameraDevice.unregisterOnCameraReadyListener(this);
        }

        // Has no body in this class; pause still calls it with false, so an override in a subclass
        // runs at this point.
        showModeSelector(false);
        unregisterThermalAlertReceiverSafety();
        if (mFinishCameraActivityReceiver != null) {
            mFinishCameraActivityReceiver.unregistReceiver();
            mFinishCameraActivityReceiver = null;
        }

        if (mStorageObserver != null) {
            getContentResolver().unregisterContentObserver(mStorageObserver);
        }

        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
    }

    /**
     * Method that should be called in on destroy in Activity
     */
    protected void destroyActivity() {
        Debug.v(TAG, "destroy");
        // Closes any rotatable toast still showing before the activity is torn down.
        if (mToastHelper != null) {
          mToastHelper.closeMessage();
        }

        if (mCapturingModeSelector != null) {
            // The selector is released and nulled, so the null checks elsewhere treat it as absent
            // from then on.
            mCapturingModeSelector.release();
            mCapturingModeSelector = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isCompleteActivityVisible = true;
        // While the activity was hidden the listener kept recording call state without reacting;
        // if the call has ended by now, a leftover during-call dialog is closed.
        if (mPhoneStateListener != null) {
            if (TelephonyManager.CALL_STATE_RINGING != mPhoneStateListener.getPhoneState()
                    && TelephonyManager.CALL_STATE_OFFHOOK != mPhoneStateListener.getPhoneState()) {
                closeDuringVoiceCallError();
            }
        }
    }

    @Override
    protected void onStop() {
        isCompleteActivityVisible = false;
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // An open mode selector takes the back key first: it is closed and the controls and
        // storage state are restored instead of leaving the activity.
        if (mCapturingModeSelector != null && mCapturingModeSelector.isOpened()) {
            mCapturingModeSelector.close();
            mIsModeSelectorOpened.set(false);
            setViewsVisibility(View.VISIBLE);
            checkStorageStatus(true);
        } else {
            // While trimming, back is consumed and ignored so the trim cannot be cut short.
            if (!mIsTriming) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_CAMERA) {
            // Long-press repeats of the camera key are consumed here so they never start extra
            // captures.
            if (event.isLongPress()) {
                return true;
            }
            if (mCapturingModeSelector != null && mCapturingModeSelector.isOpened()) {
                // With the selector open, key release closes it and restores the controls; the
                // matching key-down falls through to the default handling.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    mCapturingModeSelector.close();
                    setViewsVisibility(View.VISIBLE);
                    checkStorageStatus(true);
                    return true;
                }
            } else {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // The guard lets one press trigger at most one onCameraKeyDown. For example,
                    // key down captures and sets the guard, further downs are ignored, and key up
                    // clears it for the next press.
                    if (!mGuardContinueTakePicture) {
                        // If the subclass returns false, the guard stays clear and the event goes
                        // on to the default handling.
                        if (onCameraKeyDown()) {
                            mGuardContinueTakePicture = true;
                            return true;
                        }
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    mGuardContinueTakePicture = false;
                }
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_FOCUS) {
            // The focus key only closes an open selector on release; unlike the camera key path,
            // it does not re-check storage.
            if (mCapturingModeSelector != null && mCapturingModeSelector.isOpened()) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    mCapturingModeSelector.close();
                    setViewsVisibility(View.VISIBLE);
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Debug.v(TAG, "onSurfaceTextureAvailable");
        mSurfaceTexture = surface;

        // Resizing needs the camera's picture size; if the camera is not ready yet,
        // resizeSurfaceView returns without change and onCameraReady resizes later.
        resizeSurfaceView();

        // The live view is not started while a capture, camera switch, mode change or trim is in
        // progress; onCameraReady starts it once a switch completes.
        if (mCameraDevice != null
                && !mIsCapturing && !mIsChanging && !mIsModeChanging && !mIsTriming) {
            mCameraDevice.startLiveViewFinder(mSurfaceTexture);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // no operation
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Debug.v(TAG, "onSurfaceTextureDestroyed");
        // Clearing the field stops later code from starting the viewfinder on a surface that no
        // longer exists.
        mSurfaceTexture = null;
        // Returning true tells the TextureView that nothing will render into this SurfaceTexture
        // after this call.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // no operation
    }

    @Override
    public void onReachHighTemperature(boolean isOnStartup) {
        // A startup alert only shows a toast turned to the current icon angle, while a later alert
        // shows the thermal dialog, which also schedules finish through lazyAbort; both paths hide
        // the controls and release the camera.
        if (isOnStartup) {
            if (mToastHelper != null) {
                mToastHelper.showRotatableToastMessageByAngle(
                        R.string.error_thermal_toast_text,
                        Toast.LENGTH_LONG, RotatableToast.ToastPosition.CENTER, (int) mIconAngle);
            }
        } else {
            showThermalError();
        }
        setViewsVisibility(View.GONE);
        stopCamera(false);
    }

    @Override
    public void onCameraReady(int cameraDeviceId) {
        Debug.v(TAG, "onCameraReady");
        // Clearing the switch flag here is what makes the front/back button and live view usable
        // again after changeInOut.
        mIsChanging = false;
        // The state follows the id that actually opened; an id matching neither known camera is
        // reported as a camera error and the preview is not started.
        if (cameraDeviceId == mFrontCameraId) {
            mCameraState = CameraState.PREVIEW_FRONT;
        } else if (cameraDeviceId == mBackCameraId) {
            mCameraState = CameraState.PREVIEW_BACK;
        } else {
            showCameraError();
            return;
        }
        // Resizing and starting the viewfinder are posted to the main looper; both are skipped
        // once the activity is finishing.
        postToUIThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    Debug.v(TAG, "resize surface");
                    resizeSurfaceView();
                    mCameraDevice.startLiveViewFinder(mSurfaceTexture);
                } else {
                    Debug.v(TAG, "do not resize surface");
                }
            }
        });
    }

    @Override
    public void onPreviewReady(int cameraDeviceId) {
        Debug.v(TAG, "onPreviewReady");
        // The surface becomes opaque CHANGE_IN_OUT_DELAY (350 ms) after the preview is ready,
        // reversing the alpha 0 set by stopCamera(false).
        postDerayToUIThread(new Runnable() {
            @Override
            public void run() {
                Debug.v(TAG, "show surface");
                if (!isFinishing()) {
                    findViewById(R.id.surface).setAlpha(1f);
                } else {
                    Debug.v(TAG, "do not show surface");
                }
            }
        }, CHANGE_IN_OUT_DELAY);
    }

    /**
     * Determine if the error dialog is showing.
     *
     * @return true if the error dialog is showing.
     */
    public boolean isErrorDialogShowing() {
        // True when either the camera handler reports a requested error dialog or this activity
        // has shown a camera or restriction error.
        return (mCameraDevice.isErrorDialogRequested() || mIsCameraErrorOccurred);
    }

    /**
     * Shows error dialog about camera error.
     */
    public void showCameraError() {
        // The flag is set even when a dialog with this tag already exists and no new one is shown.
        mIsCameraErrorOccurred = true;
        FragmentManager fm = getFragmentManager();
        // The tag lookup keeps repeated calls from stacking a second copy of the same dialog.
        if (fm.findFragmentByTag("CameraError") == null) {
            final ErrorDialog dialog = ErrorDialog.getInstance(fm, "CameraError");
            RotatableDialog.Builder builder = new RotatableDialog.Builder(this);
            dialog.setBuilder(builder);
            dialog.setOrientation(getCurrentDeviceOrientation());
            dialog.setResources(R.string.error_dialog_title, R.string.error_camera_text,
                    android.R.drawable.ic_dialog_alert, 0);
            dialog.setFinishTimerHandler(mFinishTimerHandler);
            dialog.setDialogController(mDialogController);
            // Priority 2; the priorities set in this class run thermal 1, camera 2, restriction 3,
            // voice call 4, DRM 5 and terms 6, and storage full, storage save and unknown errors
            // set none.
            dialog.setPriority(2);
            // Runs when the dialog appears: it takes the icon angle at that moment and hides the
            // camera controls behind the error.
            dialog.setShowAction(new Runnable() {
                public void run() {
                    dialog.setFirstOrientationByAngle((int) mIconAngle);
                    setViewsVisibility(View.INVISIBLE);
                }
            });
            dialog.show(fm, "CameraError");
        }
    }

    /**
     * Shows error dialog about camera restriction error.
     */
    public void showCameraRestrictionError() {
        mIsCameraErrorOccurred = true;
        FragmentManager fm = getFragmentManager();
        if (fm.findFragmentByTag("CameraRestrictionError") == null) {
            final ErrorDialog dialog = ErrorDialog.getInstance(
                    fm, "CameraRestrictionError");
            RotatableDialog.Builder builder = new RotatableDialog.Builder(this);
            dialog.setBuilder(builder);
            dialog.setOrientation(getCurrentDeviceOrientation());
            // Same as the camera error dialog except for its message text, its tag and priority 3.
            dialog.setResources(R.string.error_dialog_title, R.string.error_camera_toast_text,
                    android.R.drawable.ic_dialog_alert, 0);
            dialog.setFinishTimerHandler(mFinishTimerHandler);
            dialog.setDialogController(mDialogController);
            dialog.setPriority(3);
            dialog.setShowAction(new Runnable() {
                public void run() {
                    dialog.setFirstOrientationByAngle((int) mIconAngle);
                    setViewsVisibility(View.INVISIBLE);
                }
            });
            dialog.show(fm, "CameraRestrictionError");
        }
    }

    /**
     * Shows error dialog about storage full error.
     */
    public void showStorageFullError() {
        FragmentManager fm = getFragmentManager();
        if (fm.findFragmentByTag("StorageFullError") == null) {
            // Passes false for the same flag that showUnknownError forwards as isNeedFinish; this
            // dialog also has an OK button and leaves the controls visible.
            final ErrorDialog dialog = ErrorDialog.getInstance(
                    fm, "StorageFullError", false);
            RotatableDialog.Builder builder = new RotatableDialog.Builder(this);
            dialog.setBuilder(builder);
            dialog.setOrientation(getCurrentDeviceOrientation());
            dialog.setResources(R.string.error_memory_full_title, R.string.error_memory_full_text,
                    android.R.drawable.ic_dialog_alert, R.string.error_dialog_ok);
            dialog.setFinishTimerHandler(mFinishTimerHandler);
            dialog.setDialogController(mDialogController);
            dialog.setShowAction(new Runnable() {
                public void run() {
                    dialog.setFirstOrientationByAngle((int) mIconAngle);
                }
            });
            dialog.show(fm, "StorageFullError");
        }
    }

    /**
     * Shows error dialog about storage full error when error occurred after taking picture.
     */
    public void showStorageFullSaveError() {
        FragmentManager fm = getFragmentManager();
        if (fm.findFragmentByTag("StorageFullSaveError") == null) {
            // Same content as the storage full dialog, but under its own tag, so both can exist at
            // once.
            final ErrorDialog dialog = ErrorDialog.getInstance(
                    fm, "StorageFullSaveError", false);
            RotatableDialog.Builder builder = new RotatableDialog.Builder(this);
            dialog.setBuilder(builder);
            dialog.setOrientation(getCurrentDeviceOrientation());
            dialog.setResources(R.string.error_memory_full_title, R.string.error_memory_full_text,
                    android.R.drawable.ic_dialog_alert, R.string.error_dialog_ok);
            dialog.setFinishTimerHandler(mFinishTimerHandler);
            dialog.setDialogController(mDialogController);
            dialog.setShowAction(new Runnable() {
                public void run() {
                    dialog.setFirstOrientationByAngle((int) mIconAngle);
                }
            });
            dialog.show(fm, "StorageFullSaveError");
        }
    }

    /**
     * Shows error dialog about during voice call error.
     */
    public void showDuringVoiceCallError() {
        FragmentManager fm = getFragmentManager();
        if (fm.findFragmentByTag("DuringVoiceCallError") == null) {
            final DuringVoiceCallErrorDialog dialog = DuringVoiceCallErrorDialog.getInstance(fm);
            RotatableDialog.Builder builder = new RotatableDialog.Builder(this);
            dialog.setBuilder(builder);
            dialog.setOrientation(getCurrentDeviceOrientation());
            dialog.setFinishTimerHandler(mFinishTimerHandler);
            dialog.setDialogController(mDialogController);
            dialog.setPriority(4);
            dialog.setShowAction(new Runnable() {
                public void run() {
                    dialog.setFirstOrientationByAngle((int) mIconAngle);
                }
            });
            dialog.show(fm, "DuringVoiceCallError");
            // Commits the show at once so a following findFragmentByTag, as in
            // closeDuringVoiceCallError, already finds the dialog.
            fm.executePendingTransactions();
        }
    }

    /**
     * Removes the during-call dialog without finishing the activity: a visible dialog is told not
     * to finish and then dismissed, while one still held back by the dialog controller is released
     * from its pending list.
     */
    private void closeDuringVoiceCallError() {
        FragmentManager fm = getFragmentManager();
        Fragment dialog = fm.findFragmentByTag("DuringVoiceCallError");
        if (dialog != null) {
            if (dialog instanceof DuringVoiceCallErrorDialog) {
                final DuringVoiceCallErrorDialog dvDialog
                = (DuringVoiceCallErrorDialog) dialog;
                if (dvDialog.isShowing()) {
                    dvDialog.setNeedFinishActivity(false);
                    dvDialog.onDismiss(dvDialog.getDialog());
                } else {
                    if (mDialogController != null
                            && mDialogController.isPending(
                                    dvDialog, "DuringVoiceCallError")) {
                        mDialogController.releacePendigDialog(
                                dvDialog, "DuringVoiceCallError");
                    }
                }
            }
        }
    }

    /**
     * Shows terms and conditions dialog.
     *
     * @param isShowConfirm true if shows confirm dialog.
     */
    public void showTermsAndConditionsDialog(boolean isShowConfirm) {
        FragmentManager fm = getFragmentManager();
        // The confirm variant uses its own tag, so each variant is shown once but both may
        // coexist.
        String tag = "TermsAndConditions";
        if (isShowConfirm) {
            tag = "TermsAndConditionsConfirm";
        }
        if (fm.findFragmentByTag(tag) == null) {
            final TermsAndConditionsDialog dialog = TermsAndConditionsDialog.getInstance(fm,
                    isShowConfirm);
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            dialog.setBuilder(builder);
            dialog.setFinishTimerHandler(mFinishTimerHandler);
            dialog.setDialogController(mDialogController);
            dialog.setPriority(6);
            dialog.setShowAction(new Runnable() {
                public void run() {
                    dialog.setFirstOrientationByAngle((int) mIconAngle);
                }
            });
            // On dismissal the listener calls onResume directly, running the subclass's resume
            // path again.
            dialog.setDialogListener(new TransparencyDialog.DialogListener() {
                @Override
                public void onShowDialog() {
                    // do nothing
                }
                @Override
                public void onDismissDialog() {
                    onResume();
                }
            });
            dialog.show(fm, tag);
        }
    }

    /**
     * Close terms and conditions dialog.
     */
    public void closeTermsAndConditionsDialog() {
        FragmentManager fm = getFragmentManager();
        // The confirm variant is looked up first, so when both exist only it is dismissed by this
        // call.
        Fragment dialog = fm.findFragmentByTag("TermsAndConditionsConfirm");
        if (dialog == null) {
            dialog = fm.findFragmentByTag("TermsAndConditions");
        }
        if (dialog != null) {
            if (dialog instanceof TermsAndConditionsDialog) {
                ((TermsAndConditionsDialog) dialog).onDismiss(
                        ((TermsAndConditionsDialog) dialog).getDialog());
            }
        }
    }

    /**
     * Shows error dialog about unknown error.
     *
     * @param isNeedFinish true to finish activity when error dialog closed.
     */
    public void showUnknownError(boolean isNeedFinish) {
        // isNeedFinish is handed to the dialog, which decides whether closing it also finishes the
        // activity.
        FragmentManager fm = getFragmentManager();
        if (fm.findFragmentByTag("UnknownError") == null) {
            final ErrorDialog dialog = ErrorDialog.getInstance(
                    fm, "UnknownError", isNeedFinish);
            RotatableDialog.Builder builder = new RotatableDialog.Builder(this);
            dialog.setBuilder(builder);
            dialog.setOrientation(getCurrentDeviceOrientation());
            dialog.setResources(R.string.error_dialog_title, R.string.error_other_text,
                    android.R.drawable.ic_dialog_alert, 0);
            dialog.setFinishTimerHandler(mFinishTimerHandler);
            dialog.setDialogController(mDialogController);
            dialog.setShowAction(new Runnable() {
                public void run() {
                    dialog.setFirstOrientationByAngle((int) mIconAngle);
                }
            });
            dialog.show(fm, "UnknownError");
        }
    }

    /**
     * Shows error dialog about DRM error.
     *
     * @param isNeedFinish true to finish activity when error dialog closed.
     */
    public void showDRMError(boolean isNeedFinish) {
        FragmentManager fm = getFragmentManager();
        if (fm.findFragmentByTag("DRMError") == null) {
            final ErrorDialog dialog = ErrorDialog.getInstance(
                    fm, "DRMError", isNeedFinish);
            RotatableDialog.Builder builder = new RotatableDialog.Builder(this);
            dialog.setBuilder(builder);
            dialog.setOrientation(getCurrentDeviceOrientation());
            dialog.setResources(R.string.error_dialog_title, R.string.error_drm_text,
                    android.R.drawable.ic_dialog_alert, 0);
            dialog.setFinishTimerHandler(mFinishTimerHandler);
            dialog.setDialogController(mDialogController);
            dialog.setPriority(5);
            dialog.setShowAction(new Runnable() {
                public void run() {
                    dialog.setFirstOrientationByAngle((int) mIconAngle);
                }
            });
            dialog.show(fm, "DRMError");
        }
    }

    /**
     * Shows error dialog about thermal error.
     */
    public void showThermalError() {
        FragmentManager fm = getFragmentManager();
        if (fm.findFragmentByTag("ThermalError") == null) {
            final ErrorDialog dialog = ErrorDialog.getInstance(
                    fm, "ThermalError");
            RotatableDialog.Builder builder = new RotatableDialog.Builder(this);
            dialog.setBuilder(builder);
            dialog.setOrientation(getCurrentDeviceOrientation());
            dialog.setResources(R.string.caution_dialog_title, R.string.error_thermal_text,
                    android.R.drawable.ic_dialog_alert, R.string.error_dialog_ok);
            // The OK button finishes the activity straight away instead of waiting for the delayed
            // finish below.
            dialog.setOnClickListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialog.finishActivity();
                }
            });
            dialog.setFinishTimerHandler(mFinishTimerHandler);
            dialog.setDialogController(mDialogController);
            dialog.setPriority(1);
            dialog.setShowAction(new Runnable() {
                public void run() {
                    dialog.setFirstOrientationByAngle((int) mIconAngle);
                    setViewsVisibility(View.INVISIBLE);
                }
            });
            dialog.show(fm, "ThermalError");
            // Finish is also scheduled TERMINATE_WAIT_TIME (4000 ms) later on the thermal thread,
            // so the activity closes even if the dialog is left open, unless pause interrupts that
            // thread first.
            lazyAbort();
        }
    }

    /**
     * Setup views to handle view interaction.
     */
    protected void setupViews() {
        TextureView preview = (TextureView) findViewById(R.id.surface);
        // Registers this activity as the listener so surface creation and destruction drive
        // mSurfaceTexture.
        preview.setSurfaceTextureListener(this);

        findViewById(R.id.change_in_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both switch buttons share this guard: a tap is ignored while trimming,
                // capturing, changing mode or already switching cameras.
                if (!mIsTriming && !mIsCapturing && !mIsModeChanging && !mIsChanging) {
                    changeInOut();
                    checkStorageStatus(true);
                }
            }
        });

        findViewById(R.id.animation_creation_change_in_out).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mIsTriming && !mIsCapturing && !mIsModeChanging && !mIsChanging) {
                            changeInOut();
                            checkStorageStatus(true);
                        }
                    }
                }
        );
    }

    /**
     * Start preview.
     *
     * @param state indicates camera side.
     */
    protected void startCamera(CameraState state) {
        Debug.v(TAG, "startCamera");

        // During a ringing or active call the camera is not opened and only the during-call dialog
        // is shown; the listener's idle callback calls startCamera again later.
        if (mPhoneStateListener != null
                && (TelephonyManager.CALL_STATE_RINGING == mPhoneStateListener.getPhoneState()
                || TelephonyManager.CALL_STATE_OFFHOOK == mPhoneStateListener.getPhoneState())) {
            showDuringVoiceCallError();
        } else {
            if (mCameraDevice == null) {
                return;
            }

            // A device already too hot skips the open request, leaving the camera closed.
            if (mThermalAlertReceiver != null && mThermalAlertReceiver.isAlreadyHighTemperature()) {
                Debug.v(TAG, "Can not start camera because already high temperature.");
                return;
            }

            // The previous state is saved so cameraStateChanged fires only when the requested side
            // differs, as on a front/back switch.
            CameraState prevState = mCameraState;
            switch (state) {
                case PREVIEW_BACK:
                    mCameraDevice.requestStartCameraOpen(this, mBackCameraId);
                    mCameraState = CameraState.PREVIEW_BACK;
                    break;
                case PREVIEW_FRONT:
                    mCameraDevice.requestStartCameraOpen(this, mFrontCameraId);
                    mCameraState = CameraState.PREVIEW_FRONT;
                    break;
                // NONE returns here without any request and without calling cameraStateChanged.
                default:
                    return;
            }

            if (prevState != mCameraState) {
                cameraStateChanged();
            }
        }
    }

    /**
     * Sizes the preview to the full display height with a width taken from the picture aspect, and
     * sizes the blind view to fill what remains below it.
     */
    private void resizeSurfaceView() {
        Rect picRect = null;
        if (mCameraDevice != null) {
            picRect = mCameraDevice.getPictureRect();
        }
        // Before the camera reports a picture rectangle nothing is resized; onCameraReady and
        // onSurfaceTextureAvailable call this again later.
        if (picRect == null) {
            Debug.v(TAG, "Camera is not ready");
            return;
        }

        View preview = findViewById(R.id.surface);
        ViewGroup.MarginLayoutParams params
        = (ViewGroup.MarginLayoutParams) preview.getLayoutParams();
        Point dispSize = ProductConfig.getDeviceSize(BaseActivity.this);
        params.height = dispSize.y;

        // Pictures larger than 640 by 480 get a 16:9 preview, others 4:3. For a display height of
        // 1080, 16:9 gives (1080 / 9) * 16 = 1920 and 4:3 gives (1080 / 3) * 4 = 1440; integer
        // division rounds down first, so a height of 1000 gives 111 * 16 = 1776.
        if (picRect.width() > 640 && picRect.height() > 480) {
            params.width = (params.height / 9) * 16;
        } else {
            params.width = (params.height / 3) * 4;
        }
        preview.setLayoutParams(params);

        View blind = findViewById(R.id.blind_view);
        ViewGroup.MarginLayoutParams blindParams
        = (ViewGroup.MarginLayoutParams) blind.getLayoutParams();
        blindParams.width = dispSize.x;
        // With params.height set to dispSize.y above, this difference comes out 0; the clamp keeps
        // it from ever going negative.
        blindParams.height = dispSize.y - params.height;
        if (blindParams.height < 0) {
            blindParams.height = 0;
        }
        blind.setLayoutParams(blindParams);
    }

    /**
     * Stop preview.
     *
     * @param isChangeFrontBackCamera true when switching between front and back camera;
     *        the preview is then left visible.
     */
    protected void stopCamera(boolean isChangeFrontBackCamera) {
        Debug.v(TAG, "stopCamera");
        if (mCameraDevice != null) {
            // The camera is released on every call; only the preview alpha depends on the flag.
            mCameraDevice.releaseCameraInstance();
        }
        if (!isChangeFrontBackCamera) {
            // Alpha 0 hides the last frame; onPreviewReady sets it back to 1 once a new preview
            // runs. A front/back switch keeps it visible.
            findViewById(R.id.surface).setAlpha(0f);
        }
    }

    /**
     * Checks storage status.
     *
     * @param isShowErrorDialog true to show error dialog if Storage is full.
     */
    protected void checkStorageStatus(boolean isShowErrorDialog) {
        CameraStorageManager manager = CameraStorageManager.getInstance();
        // Storage state is measured on the external storage root path.
        CameraStorageManager.DetailStorageState state = manager.updateStorageState(
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                this.getApplicationContext());

        switch (state) {
            case MEMORY_READY:
                mIsStorageFull = false;
                mIsShowingStorageLowIcon = false;
                findViewById(R.id.storage_low_icon).setVisibility(View.GONE);
                break;
            case MEMORY_READY_LOW:
                mIsStorageFull = false;
                mIsShowingStorageLowIcon = true;
                findViewById(R.id.storage_low_icon).setVisibility(View.VISIBLE);
                break;
            // Every state other than the two READY values counts as full: the flag is set, the low
            // icon shows, and the error dialog appears when requested.
            default:
                mIsStorageFull = true;
                mIsShowingStorageLowIcon = true;
                findViewById(R.id.storage_low_icon).setVisibility(View.VISIBLE);
                if (isShowErrorDialog) {
                    showStorageFullError();
                }
                break;
        }
        // The subclass hook runs after the flags are updated, so it sees the new mIsStorageFull
        // value.
        onStorageStateChange();
        // When the camera device is released, the storage icon is hidden last, after the subclass
        // hook, whatever the storage state.
        if (mCameraDevice != null
                && CameraDeviceHandler.STATUS_RELEASED == mCameraDevice.getCurrentDeviceState()) {
            findViewById(R.id.storage_low_icon).setVisibility(View.GONE);
        }
    }

    /**
     * Set visibility status views.
     *
     * @param visibility type of visibility.
     */
    protected void setViewsVisibility(int visibility) {
        // The front/back switch button is hidden whenever there is no camera handler or its camera
        // device is released, whatever the requested visibility.
        if (mCameraDevice == null
                || CameraDeviceHandler.STATUS_RELEASED == mCameraDevice.getCurrentDeviceState()) {
            findViewById(R.id.change_in_out).setVisibility(View.GONE);
        } else {
            findViewById(R.id.change_in_out).setVisibility(visibility);
        }
        // The translucent and selection buttons always take the requested visibility, whatever the
        // camera state.
        findViewById(R.id.translucent_sticker_button).setVisibility(visibility);
        findViewById(R.id.sticker_select_button).setVisibility(visibility);
        // Making controls visible leaves the storage icon as it is unless low storage is flagged;
        // hiding them hides the icon as well.
        if (visibility == View.VISIBLE) {
            if (!mIsShowingStorageLowIcon) {
                return;
            }
        }
        // Once the camera device is released the storage icon is forced to GONE; a null handler
        // falls through and applies the requested visibility.
        if (mCameraDevice != null
                && CameraDeviceHandler.STATUS_RELEASED == mCameraDevice.getCurrentDeviceState()) {
            findViewById(R.id.storage_low_icon).setVisibility(View.GONE);
        } else {
            findViewById(R.id.storage_low_icon).setVisibility(visibility);
        }
    }

    /**
     * Set rotation angle for status views.
     *
     * @param angle rotation angle.
     */
    protected void setRotateImage(float angle) {
        // Stored so dialogs and toasts created later start at this same rotation.
        mIconAngle = angle;
        findViewById(R.id.change_in_out).setRotation(angle);
        findViewById(R.id.translucent_sticker_button).setRotation(angle);
        findViewById(R.id.animation_creation_change_in_out).setRotation(angle);
        findViewById(R.id.animation_creation_shape_select_button).setRotation(angle);
        findViewById(R.id.sticker_select_button).setRotation(angle);
        findViewById(R.id.storage_low_icon).setRotation(angle);
    }

    /**
     * Set rotation orientation for dialogs.
     *
     * @param orientation type of orientation.
     */
    protected void setRotateDialog(int orientation) {
        Debug.d(TAG, "setRotateDialog...orientation: " + orientation);

        // The value is a Configuration orientation, as passed by the orientation listener.
        // getCurrentDeviceOrientation returns it to new dialogs.
        mCurrentDeviceOrientation = orientation;
        FragmentManager fm = getFragmentManager();
        // Only dialogs listed in RotatableDialogNames are turned; any other fragment keeps its
        // orientation.
        for (String tag : RotatableDialogNames) {
            AbsDialogFragment dialog = (AbsDialogFragment) fm.findFragmentByTag(tag);
            if (dialog != null) {
                dialog.setOrientation(orientation);
            }
        }

        if (mToastHelper != null) {
            // The toast helper gets the same Configuration value so later toasts follow the
            // layout.
            mToastHelper.setSensorOrientation(orientation);
        }
    }

    /**
     * Calculate area that applyContainer shows on bitmap.
     *
     * @param bitmap target bitmap.
     * @param applyContainer View that contains animation object.
     * @return bitmap coordinates of container.
     */
    protected Rect calcViewRectOnPicture(Bitmap bitmap, View applyContainer) {
        // Scales the container's trim shape from screen pixels to picture pixels. Needs a laid-out
        // surface, since a zero width or height makes the float ratios infinite.
        View surface = findViewById(R.id.surface);
        float layoutWidth = surface.getWidth();
        float layoutHeight = surface.getHeight();

        float pictureWidth = bitmap.getWidth();
        float pictureHeight = bitmap.getHeight();

        final float ratioWidth = pictureWidth / layoutWidth;
        final float ratioHeight = pictureHeight / layoutHeight;

        View shapeView = applyContainer.findViewById(R.id.trim_area_shape_view);
        // The shape's offset is relative to its container, so both positions are added before
        // scaling; vertical mapping is the same for both cameras.
        float top = (applyContainer.getY() + shapeView.getY()) * ratioHeight;
        float bottom = top + (shapeView.getHeight() * ratioHeight);
        float left;
        float right;
        // For the back camera the rectangle maps directly. For example, picture 1920 by 1080 over
        // a 960 by 540 surface gives ratio 2, and a shape at x 120 with width 100 spans 240 to
        // 440.
        if (mCameraState == CameraState.PREVIEW_BACK) {
            left = (applyContainer.getX() + shapeView.getX()) * ratioWidth;
            right = left + (shapeView.getWidth() * ratioWidth);
        } else {
            // For the front camera the x range is mirrored across the picture width: the same
            // shape gives right = 1920 - 240 = 1680 and left = 1680 - 200 = 1480.
            right = pictureWidth
                    - (applyContainer.getX() + shapeView.getX()) * ratioWidth;
            left = right - (shapeView.getWidth() * ratioWidth);
        }

        // Each edge is rounded on its own, so the width may differ by one pixel from the rounded
        // scaled width.
        return new Rect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
    }

    /**
     * Calculate absolute coordinates of animation object.
     *
     * @param bitmap target bitmap.
     * @param applyContainer View that contains animation object.
     * @param layoutWidth width of screen view.
     * @param layoutHeight height of screen view.
     * @return absolute coordinates of animation object.
     */
    protected Point calcRealPoint(Bitmap bitmap, View applyContainer,
            float layoutWidth, float layoutHeight) {
        // Unlike calcViewRectOnPicture, the caller supplies the layout size, so the surface view
        // does not have to be measured.
        float pictureWidth = bitmap.getWidth();
        float pictureHeight = bitmap.getHeight();

        final float ratioWidth = pictureWidth / layoutWidth;
        final float ratioHeight = pictureHeight / layoutHeight;

        float imageWidth = applyContainer.getWidth();
        float top = applyContainer.getY() * ratioHeight;

        float left = 0.0f;
        switch (mCameraState) {
        case PREVIEW_BACK :
            left = applyContainer.getX() * ratioWidth;
            break;
        case PREVIEW_FRONT :
            // The front picture is mirrored, so the container's right edge becomes the left
            // position. For example, picture width 1920, ratio 2, x 100 and width 50 give 1920 -
            // 200 - 100 = 1620.
            left = pictureWidth - applyContainer.getX()
                    * ratioWidth - imageWidth * ratioWidth;
            break;
        // NONE leaves left at 0 while top is still scaled.
        default:
            break;
        }

        return new Point(Math.round(left), Math.round(top));
    }

    /**
     * Calculate the ratio between the real number and the display scaling.
     *
     * @param bitmap target bitmap.
     * @param layoutWidth width of screen view.
     * @param layoutHeight height of screen view.
     * @return the ratio between the real number and the display scaling.
     */
    protected static Pair<Float, Float> calcRealScale(Bitmap bitmap,
            float layoutWidth, float layoutHeight) {
        float pictureWidth = bitmap.getWidth();
        float pictureHeight = bitmap.getHeight();

        // Picture pixels per layout pixel on each axis; for a 1920 by 1080 bitmap over a 960 by
        // 540 layout both values are 2.0.
        final float ratioWidth = pictureWidth / layoutWidth;
        final float ratioHeight = pictureHeight / layoutHeight;

        return new Pair<Float, Float>(ratioWidth, ratioHeight);
    }

    /**
     * Obtain rotation angle of status views.
     *
     * @return rotation angle
     */
    protected float getAngle() {
        return mIconAngle;
    }

    /**
     * Check mode selector is opened or not.
     *
     * @return true if selector is opened.
     */
    protected boolean isModeSelectorOpened() {
        // False when the selector has been released or never created.
        boolean ret = false;
        if (mCapturingModeSelector != null && mCapturingModeSelector.isOpened()) {
            ret = true;
        }
        return ret;
    }

    /**
     * Shows or hides mode selector.
     *
     * @param show true to show selector.
     */
    protected void showModeSelector(boolean show) {
    }

    public OrientationUtils.LayoutOrientation getLayoutOrientation() {
        // Packs the last detected layout and both degree fields for OrientationUtils, so the
        // listener must update those fields before asking.
        OrientationUtils.OrientationInfo info = new OrientationUtils.OrientationInfo();
        info.mLastDetectedOrientation = mLastDetectedOrientation;
        info.mLastOrientationDegree = mLastOrientationDegree;
        info.mLastDeterminedOrientationDegree = mLastDeterminedOrientationDegree;
        return OrientationUtils.getLayoutOrientation(this, info);
    }

    /**
     * Whether this activity started with image capture action.
     * @return true if this activity started with image capture action,
     *         false otherwise
     */
    public boolean isActionImageCapture() {
        // True only when the launching intent's action is MediaStore.ACTION_IMAGE_CAPTURE; a null
        // action yields false.
        return MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent().getAction());
    }

    protected void postToUIThread(Runnable runnable) {
        // A delay of 0 still posts, so the runnable runs after the current main thread work ends,
        // not inline.
        postDerayToUIThread(runnable, 0);
    }

    protected void postDerayToUIThread(Runnable runnable, int delayMillis) {
        // Creates a new main looper Handler on each call, so posted runnables can only be removed
        // through the handler that posted them.
        new Handler(getMainLooper()).postDelayed(runnable, delayMillis);
    }

    private void changeInOut() {
        Debug.v(TAG, "changeInOut");
        // A switch is already in progress until onCameraReady clears mIsChanging.
        if (mIsChanging) {
            Debug.v(TAG, "changing camera");
            return;
        }
        mIsChanging = true;
        // Passing true keeps the preview surface visible while the camera is released and
        // reopened.
        stopCamera(true);
        // The subclass hook runs after the old camera is released and before the other one is
        // requested.
        leftSideRightAllSticker();

        // Requests the opposite side; startCamera then updates mCameraState and fires
        // cameraStateChanged.
        switch (mCameraState) {
            case PREVIEW_BACK :
                startCamera(CameraState.PREVIEW_FRONT);
                break;
            case PREVIEW_FRONT :
                startCamera(CameraState.PREVIEW_BACK);
                break;
            default :
                break;
        }
    }

    /**
     * Update visibility of status views for taking picture.
     *
     * @param visibility type of visibility.
     */
    protected void updateVisibilityForTakePicture(int visibility) {
        // Follows the same rules as setViewsVisibility but leaves the translucent sticker button
        // untouched.
        if (mCameraDevice == null
                || CameraDeviceHandler.STATUS_RELEASED == mCameraDevice.getCurrentDeviceState()) {
            findViewById(R.id.change_in_out).setVisibility(View.GONE);
        } else {
            findViewById(R.id.change_in_out).setVisibility(visibility);
        }
        findViewById(R.id.sticker_select_button).setVisibility(visibility);

        // As in setViewsVisibility, showing controls leaves the storage icon alone unless low
        // storage is flagged.
        if (visibility == View.VISIBLE) {
            if (!mIsShowingStorageLowIcon) {
                return;
            }
        }

        if (mCameraDevice != null
                && CameraDeviceHandler.STATUS_RELEASED == mCameraDevice.getCurrentDeviceState()) {
            findViewById(R.id.storage_low_icon).setVisibility(View.GONE);
        } else {
            findViewById(R.id.storage_low_icon).setVisibility(visibility);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Debug.d(TAG, "dispatchTouchEvent");
        // Every touch calls startFinishTimer again before the event goes on to the views.
        if (mFinishTimerHelper != null) {
            mFinishTimerHelper.startFinishTimer();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Register thermal alert receiver safety.
     */
    protected void registerThermalAlertReceiverSafety(){
        // Only the first call after an unregister creates and starts the thread and registers the
        // receiver; repeated calls do nothing.
        if (mIsThermalAlertReceiverRegistered.compareAndSet(false, true)) {
            mThermalAlertHandlerThread = new HandlerThread("ThermalAlertHandlerThread");
            mThermalAlertHandlerThread.start();
            // The thread starts even when the receiver is null, so unregister always finds a
            // thread to quit.
            if (mThermalAlertReceiver != null) {
                mThermalAlertReceiver.registerReceiver();
                mThermalAlertReceiver.bindThermalService();
            }
        }
    }

    /**
     * Unregister thermal alert receiver safety.
     */
    protected void unregisterThermalAlertReceiverSafety() {
        // Does nothing unless a matching register happened, so pause may call it more than once.
        if (mIsThermalAlertReceiverRegistered.compareAndSet(true, false)) {
            if (mThermalAlertReceiver != null) {
                mThermalAlertReceiver.unregisterReceiver();
                mThermalAlertReceiver.unbindThermalService();
            }
            // Quitting stops the thread's looper, so a lazyAbort posted after this point never
            // runs.
            mThermalAlertHandlerThread.quit();
        }
    }

    /**
     * Lazy abort on another thread.
     */
    public void lazyAbort() {
        // Requires that registerThermalAlertReceiverSafety has run, since it reads the thread
        // field set there; a null looper means the thread has ended, and the finish is skipped.
        Looper looper = mThermalAlertHandlerThread.getLooper();
        if (looper == null) {
            Debug.v(TAG, "looper is null.");
            return;
        }
        Handler handler = new Handler(looper);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The sleep runs on the thermal thread, so the UI stays responsive during the
                    // 4000 ms wait.
                    Thread.sleep(TERMINATE_WAIT_TIME);
                    finish();
                } catch (InterruptedException e) {
                    Debug.v(TAG, "lazyAbort interrupted.");
                }
            }
        });
    }

    /**
     * Records the call state on every callback so startCamera and onStart can query it, but acts
     * on changes only while the activity is visible.
     */
    private class ExtendedPhoneStateListener extends PhoneStateListener {
        /**
         * Starts as idle, so a fresh listener lets the camera open until a callback reports a
         * call.
         */
        private int phoneState
        = TelephonyManager.CALL_STATE_IDLE;

        protected int getPhoneState() {
            return phoneState;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            phoneState = state;
            if (isCompleteActivityVisible) {
                switch (state) {
                    // When a call ends, the during-call dialog is closed and the camera reopened
                    // on the current side.
                    case TelephonyManager.CALL_STATE_IDLE:
                        closeDuringVoiceCallError();
                        startCamera(mCameraState);
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Ringing and an active call are handled alike: the dialog appears and the
                    // camera is released with its preview hidden.
                    case TelephonyManager.CALL_STATE_RINGING:
                        showDuringVoiceCallError();
                        stopCamera(false);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void startListenPhoneState() {
        // A new listener replaces the field on each call; the call-state callback then reports the
        // current state to it.
        mPhoneStateListener = new ExtendedPhoneStateListener();
        TelephonyManager telephonyManager
        = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        telephonyManager.listen(mPhoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void stopListenPhoneState() {
        if (mPhoneStateListener != null) {
            TelephonyManager telephonyManager
            = (TelephonyManager) getSystemService(
                    Context.TELEPHONY_SERVICE);
            // LISTEN_NONE stops callbacks for this listener, and clearing the field turns off the
            // call checks in startCamera and onStart.
            telephonyManager.listen(mPhoneStateListener,
                    PhoneStateListener.LISTEN_NONE);
            mPhoneStateListener = null;
        }
    }

    /**
     * When the selector reports the mode finished, it is closed and the whole activity ends.
     */
    private class StickerCreatorOnModeFinishListener
    implements CapturingModeSelector.OnModeFinishListener {
        public void onModeFinish() {
            if (mCapturingModeSelector != null) {
                mCapturingModeSelector.close();
                mIsModeSelectorOpened.set(false);
            }
            finish();
        }
    }

    /**
     * Selecting a mode only closes the selector and restores the controls and storage check; the
     * selected mode name is not used here.
     */
    private class StickerCreatorOnModeSelectListener
    implements CapturingModeSelector.OnModeSelectListener {
        public void onModeSelect(String mode) {
            if (mCapturingModeSelector != null) {
                mCapturingModeSelector.close();
                mIsModeSelectorOpened.set(false);
            }
            setViewsVisibility(View.VISIBLE);
            checkStorageStatus(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Debug.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // The surface is resized again for the new configuration, using the display size at that
        // moment.
        resizeSurfaceView();
    }
}
