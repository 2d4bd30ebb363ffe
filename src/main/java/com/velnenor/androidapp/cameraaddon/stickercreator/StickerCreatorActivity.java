/*
 * Runs the sticker creator screen. It withholds the real screen until the terms are accepted and,
 * on Android 6.0 and later, until camera, phone-state and external-storage write permissions are
 * all held. When both are met, create() builds five mode action objects and starts one of them,
 * chosen from the intent's action and its MODE extra. Lifecycle callbacks, input, camera and
 * storage events then go to mCurrentModeAction, which changeApplicationAction swaps. Missing
 * permissions lead from onResume through an optional explanation dialog to the system request, and
 * a denial leads to a second dialog that opens the app settings or finishes. In multi-window mode
 * the screen hands off to MultiWindowActivity.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.CustomDialog;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.SomcPermissionDialog1;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.SomcPermissionDialog2;
import com.velnenor.androidapp.cameraaddon.stickercreator.multiwindow.MultiWindowActivity;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.PermissionUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StickerCreatorGaGtmUtils;
import com.velnenor.ui.support.SystemUiVisibilityWrapper;

public class StickerCreatorActivity extends BaseActivity {
    private static final String TAG = "StickerCreatorActivity";
    /**
     * Request code for the combined three-permission request. onRequestPermissionsResult never
     * compares it, so every result is handled the same way.
     */
    private static final int PERMISSIONS_REQUEST_CREATE_STICKER = 1;
    /**
     * The mode action fields stay null until create() runs and are set back to null in onDestroy.
     * Other methods test mStickerCreationModeAction for null to tell whether the actions exist.
     */
    public StickerCreationModeAction mStickerCreationModeAction;
    public CaptureFromCameraAction mCaptureFromCameraAction;
    public ReviewModeAction mReviewModeAction;
    public AnimationCreationModeAction mAnimationCreationModeAction;
    public PhotoShootingModeAction mShootingPhotoModeAction;
    /**
     * Intent extra key. Its value is compared against action simple class names, so
     * "AnimationCreationModeAction" selects the animation action.
     */
    public static final String MODE = "MODE";
    /**
     * Null until changeApplicationAction picks an action. Most forwarding methods skip their work
     * while it is null.
     */
    private ApplicationAction mCurrentModeAction;
    /**
     * Taken from getIntent in onCreate and again in create(). onResume consumes it once, while a
     * current action exists, then clears it.
     */
    private Intent mIntent;
    /**
     * These two flags are true while the matching permission dialog is up.
     * checkPermissionCreateSticker returns early while either is set, so no second request or
     * dialog starts. The dialogs' button handlers clear them.
     */
    private boolean mIsSomcPermissionDialog1Shown = false;
    private boolean mIsSomcPermissionDialog2Shown = false;
    /**
     * On M and later this lets create() run once per onCreate. Example: with permissions granted,
     * onCreate calls create(), which clears the flag. The create() call in the following onResume
     * then returns at once.
     */
    private boolean mIsOnCreateCalled = false;
    /**
     * Set when onCreate shows the terms dialog on M and later. After acceptance, onResume uses it
     * to make the first permission request, and a grant in onRequestPermissionsResult uses it to
     * rerun onResume.
     */
    private boolean mIsTermsAndConditionsDialogShown = false;
    /**
     * The MODE extra from the launching intent. cameraStateChanged relies on it rather than on the
     * current action.
     */
    private String mMode = null;
    /**
     * True from the start of onResume until onPause. Only then does a multi-window change launch
     * MultiWindowActivity.
     */
    private boolean isForground = false;
    /**
     * A new builder is made at the end of each create(), so getUriBuilder returns null before
     * that.
     */
    private Uri.Builder mUriBuilder;
    /**
     * Kept because create() may be deferred to onResume or to a permission result. The chosen
     * action's onCreate still receives the bundle from the original onCreate.
     */
    private Bundle mSavedInstanceState;

    @Override
    protected void onStart() {
        Debug.v(TAG, "onStart");
        super.onStart();
    }

    /**
     * Checks a SEND or EDIT intent for an image, then either builds the screen now or defers
     * create(). It defers while the terms are unanswered or, on M and later, while any of the
     * three permissions is missing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Debug.v(TAG, "onCreate");
        Debug.enableStrictMode();
        super.onCreate(savedInstanceState);
        mIsOnCreateCalled = true;

        mIntent = getIntent();
        if (mIntent != null) {
            if ((Intent.ACTION_SEND.equals(mIntent.getAction()))
                    || (Intent.ACTION_EDIT.equals(mIntent.getAction()))) {
                // The image is read from EXTRA_STREAM first and from the intent data only when no
                // stream extra is present.
                Uri uri = mIntent.getParcelableExtra(Intent.EXTRA_STREAM) != null ? (Uri) mIntent
                        .getParcelableExtra(Intent.EXTRA_STREAM) : mIntent.getData();
                if (uri == null) {
                    Toast.makeText(this, R.string.error_other_text, Toast.LENGTH_SHORT).show();
                    Debug.e(TAG, "Image uri is null so action:" + mIntent.getAction()
                            + " is not completed");
                    finish();
                }
            }
        }

        mSavedInstanceState = savedInstanceState;
        // Check permissions for Android 6.0 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With the terms unanswered, only the layout is set. Neither the analytics setup nor
            // create() runs here; the permission request waits for a later onResume.
            if (!StickerCreatorGaGtmUtils.isAgreeTermsAndConditions(getApplicationContext())) {
                // T&Cが未許諾の時はcreate rootViewまで
                setContentView(R.layout.activity_sticker_creator);
                // Lets the next onResume after acceptance start the permission request.
                mIsTermsAndConditionsDialogShown = true;
                showTermsAndConditionsDialog(true);
            } else {
                // Terms already accepted: a leftover terms dialog is closed and analytics is set
                // up. Whether the actions are built now depends on the permission check.
                closeTermsAndConditionsDialog();
                initGaGtmSetting();
                // パーミッションが許可されている時
                if (checkPermissionsGranted()) {
                    create();
                } else {
                    // The bare layout is shown so onResume can run the permission dialog flow on
                    // top of it.
                    setContentView(R.layout.activity_sticker_creator);
                }
            }
        } else {
            // Do normal flow
            if (!StickerCreatorGaGtmUtils.isAgreeTermsAndConditions(getApplicationContext())) {
                // Before M, permissions are granted at install. The terms dialog is shown, but
                // create() still runs right below without waiting for an answer.
                showTermsAndConditionsDialog(true);
            } else {
                closeTermsAndConditionsDialog();
                initGaGtmSetting();
            }
            // The mIsOnCreateCalled guard in create() applies only on M and later, so this call
            // always builds the actions.
            create();
        }
    }

    /**
     * Builds all five actions, then calls onCreate on exactly one, chosen by the intent. VIEW with
     * MODE naming animation or photo shooting selects that action, and IMAGE_CAPTURE selects
     * capture. Any other action, SEND, EDIT or a plain launch among them, selects sticker
     * creation. VIEW with a missing or unknown MODE starts no action.
     */
    @Override
    protected void create() {
        Debug.v(TAG, "create");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and later, calls from onResume and onRequestPermissionsResult after the first
            // one return here. This keeps the actions from being built twice.
            if (!mIsOnCreateCalled) {
                return;
            }
            mIsOnCreateCalled = false;
        }
        super.create();
        mStickerCreationModeAction = new StickerCreationModeAction(this);
        mShootingPhotoModeAction = new PhotoShootingModeAction(this);
        mReviewModeAction = new ReviewModeAction(this);
        mAnimationCreationModeAction = new AnimationCreationModeAction(this);
        mCaptureFromCameraAction = new CaptureFromCameraAction(this);
        mIntent = getIntent();
        if (Intent.ACTION_VIEW.equals(mIntent.getAction())) {
            mMode = mIntent.getStringExtra(MODE);
            // The match is on exact simple class names, e.g. MODE "PhotoShootingModeAction" starts
            // the photo shooting action.
            if ((mMode != null)
                    && (mMode.equals(AnimationCreationModeAction.class.getSimpleName()))) {
                mAnimationCreationModeAction.onCreate(mSavedInstanceState);
            } else if ((mMode != null)
                    && (mMode.equals(PhotoShootingModeAction.class.getSimpleName()))) {
                mShootingPhotoModeAction.onCreate(mSavedInstanceState);
            }

        } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(mIntent.getAction())) {
            // IMAGE_CAPTURE starts the capture action whatever MODE holds. The value is still kept
            // for cameraStateChanged.
            mMode = mIntent.getStringExtra(MODE);
            mCaptureFromCameraAction.onCreate(mSavedInstanceState);
        } else {
            mStickerCreationModeAction.onCreate(mSavedInstanceState);
        }

        mUriBuilder = new Uri.Builder();
    }

    /**
     * Once the actions exist, a new intent rebuilds the layout and routes by action. SEND or EDIT
     * with an image switches to sticker creation and passes the photo. A SEND or EDIT without an
     * image finishes the activity. IMAGE_CAPTURE reruns the capture action's onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Debug.v(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // Until create() has built the mode actions (terms or permissions still pending) there
        // are no views to set up; create() then starts from the new intent.
        if (mStickerCreationModeAction == null) {
            setIntent(intent);
            return;
        }
        // The old view tree is replaced. setupViews follows at once so the base and the actions
        // set themselves up against the new layout.
        setContentView(R.layout.activity_sticker_creator);
        setupViews();

        if (intent != null) {
            if ((Intent.ACTION_SEND.equals(intent.getAction()))
                    || (Intent.ACTION_EDIT.equals(intent.getAction()))) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM) != null ? (Uri) intent
                        .getParcelableExtra(Intent.EXTRA_STREAM) : intent.getData();
                if (uri != null) {
                    // The switch comes before setPhotoFromIntent so that the sticker creation
                    // action is current and enabled when it receives the photo.
                    changeApplicationAction(StickerCreationModeAction.class);
                    mStickerCreationModeAction.setPhotoFromIntent(intent);
                } else {
                    Toast.makeText(this, R.string.error_other_text, Toast.LENGTH_SHORT).show();
                    Debug.e(TAG, "Image uri is null so action:" + intent.getAction()
                            + " is not completed");
                    finish();
                }
            } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
                mMode = intent.getStringExtra(MODE);
                // This passes the bundle saved from the original onCreate, not state from this
                // intent.
                mCaptureFromCameraAction.onCreate(mSavedInstanceState);
            }
        }

        // Analytics setup is repeated for each new intent, but only after the terms are accepted.
        if (StickerCreatorGaGtmUtils.isAgreeTermsAndConditions(getApplicationContext())) {
            initGaGtmSetting();
        }
    }

    /**
     * Resume runs in a fixed order. It registers this screen with the application and marks it
     * foreground, then hands off if in multi-window mode. On M and later it gates on terms and
     * permissions before create(). Only then come the base resume(), the current action's
     * onResume, system UI styling and the one-time intent setup.
     */
    @Override
    protected void onResume() {
        Debug.v(TAG, "onResume");
        // Registers this class with the application as the activity to launch from multi-window.
        getApp().setCurrentActivityToBeLaunchedFromMW(StickerCreatorActivity.class);
        isForground = true;
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Debug.d(TAG, "onResume() isInMultiWindowMode: " + isInMultiWindowMode());
            // In multi-window mode none of the later steps run; the work moves to
            // MultiWindowActivity.
            if (isInMultiWindowMode()) {
                launchMultiWindow();
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Terms still unanswered: the terms dialog stays up and nothing is built or resumed.
            if (!StickerCreatorGaGtmUtils.isAgreeTermsAndConditions(getApplicationContext())) {
                return;
            } else if (mIsTermsAndConditionsDialogShown && !checkPermissionsGranted()) {
                // Cleared before requesting, so the request is made once per acceptance of the
                // terms. With the permissions already held, acceptance goes on to build the screen.
                mIsTermsAndConditionsDialogShown = false;
                // パーミッション許可依頼ダイアログフロー
                checkPermissionCreateSticker();
                return;
            } else if (!checkPermissionsGranted()) {
                // パーミッション許可依頼ダイアログフロー
                checkPermissionCreateSticker();
                return;
            }

            // Reaching here means all three permissions are held, for example after the user
            // enabled them in the settings opened from the second dialog. Any permission dialog
            // left over is closed before the screen is built.
            closeSomcPermissionDialog1();
            closeSomcPermissionDialog2();
            // Builds the screen when it was deferred. If onCreate already built it, this call
            // returns at once.
            create();
        }

        resume();

        if (mCurrentModeAction != null) {
            mCurrentModeAction.onResume();

            // Every mode except sticker creation gets translucent system bars in low-profile mode.
            if (mCurrentModeAction != mStickerCreationModeAction) {
                View decor = getWindow().getDecorView();
                SystemUiVisibilityWrapper systemUiVisibilityWrapper = SystemUiVisibilityWrapper
                        .newInstance(decor);
                // KitKat and later set the translucent status and navigation window flags
                // directly. Older versions ask the wrapper to hide the navigation layout with a
                // translucent background instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    systemUiVisibilityWrapper.setTranslucentBackgroundOpacity(-2);
                    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                    layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                    getWindow().setAttributes(layoutParams);
                    systemUiVisibilityWrapper.setVisibilityFlag(View.SYSTEM_UI_FLAG_LOW_PROFILE, true);
                    systemUiVisibilityWrapper.apply();
                } else {
                    systemUiVisibilityWrapper
                            .setVisibilityFlag(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, true).setTranslucentBackground(true)
                            .setTranslucentBackgroundOpacity(-2);
                    systemUiVisibilityWrapper.setVisibilityFlag(View.SYSTEM_UI_FLAG_LOW_PROFILE, true);
                    systemUiVisibilityWrapper.apply();
                }
            }

            // The saved intent goes to the capture action when capture is current; for any other
            // current action it goes to the photo shooting action. Clearing it keeps later resumes
            // from repeating this setup until onCreate or create() sets it again.
            if (mIntent != null) {
                if (mCurrentModeAction == mCaptureFromCameraAction) {
                    mCaptureFromCameraAction.setupViews(mIntent);
                } else {
                    mShootingPhotoModeAction.setupViews(mIntent);
                }
                mIntent = null;
            }

            StickerCreatorApplication app = (StickerCreatorApplication) getApplication();
            int[] cutoutMemory = app.getCutoutMemory();

            // Any cutout memory held by the application is dropped on each resume.
            if (cutoutMemory != null) {
                app.setCutoutMemory(null);
            }

            // Animation frames held by the application survive a resume only while the animation
            // action is current.
            if (!(mCurrentModeAction instanceof AnimationCreationModeAction)) {
                getApp().clearAnimationFrames();
            }
        }
    }

    @Override
    protected void onPause() {
        Debug.v(TAG, "onPause");
        // Cleared before the base pause, so a multi-window change that arrives while paused does
        // not launch MultiWindowActivity.
        isForground = false;
        super.onPause();
        // The actions exist only once create() has built them (not while the terms are unanswered,
        // even with permissions granted). Otherwise there is nothing to pause. A VIEW launch whose
        // MODE is missing or unmatched builds them but starts none, so there is no current one.
        if (mStickerCreationModeAction != null) {
            pause();
            if (mCurrentModeAction != null) {
                mCurrentModeAction.onPause();
            }
        }
    }

    @Override
    protected void onDestroy() {
        Debug.v(TAG, "onDestroy");
        // Without the actions (terms or permissions not given on M and later) only the base
        // teardown runs.
        if (mStickerCreationModeAction == null) {
            super.onDestroy();
        } else {
            // The toast callback is removed under this class's simple name. Each action is
            // destroyed, then every field is nulled, so late callbacks such as
            // onStorageStateChange find no actions.
            StickerCreatorApplication app = (StickerCreatorApplication) getApplication();
            app.removeToastCallback(getClass().getSimpleName());
            mStickerCreationModeAction.onDestroy();
            mShootingPhotoModeAction.onDestroy();
            mReviewModeAction.onDestroy();
            mAnimationCreationModeAction.onDestroy();
            mCaptureFromCameraAction.onDestroy();

            mStickerCreationModeAction = null;
            mShootingPhotoModeAction = null;
            mReviewModeAction = null;
            mAnimationCreationModeAction = null;
            mCaptureFromCameraAction = null;

            // destroyActivity runs before the base onDestroy, while the actions are already
            // released.
            destroyActivity();

            super.onDestroy();
        }
    }

    /**
     * Clears the application's shared state after the base finish. The sticker list is also
     * cleared when leaving from photo shooting or review. finish() can run from onCreate before
     * any action is current, and then only app.clear() applies.
     */
    @Override
    public void finish() {
        Debug.v(TAG, "finish: " + mCurrentModeAction);

        super.finish();
        StickerCreatorApplication app = (StickerCreatorApplication) getApplication();
        app.clear();

        if ((mCurrentModeAction instanceof PhotoShootingModeAction)
                || (mCurrentModeAction instanceof ReviewModeAction)) {
            app.clearStickerList();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Debug.v(TAG, "onWindowFocusChanged..hasFocus=" + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        // Before M the check short-circuits, so checkPermissionsGranted is only reached on M and
        // later. The same holds in onActivityResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkPermissionsGranted()) {
            if (mCurrentModeAction != null) {
                mCurrentModeAction.onWindowFocusChanged(hasFocus);
            }
        }
    }

    /**
     * Results go only to the current action and are dropped when it is null or a permission is
     * missing. The base onActivityResult is not called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Debug.v(TAG, "onActivityResult");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkPermissionsGranted()) {
            if (mCurrentModeAction != null) {
                mCurrentModeAction.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Returns false when no action is current.
     */
    @Override
    protected boolean onCameraKeyDown() {
        Debug.v(TAG, "onCameraKeyDown");

        boolean result = false;
        if (mCurrentModeAction != null) {
            result = mCurrentModeAction.onCameraKeyDown();
        }
        return result;
    }

    /**
     * In review mode the base back handling is skipped and only the action reacts. In every other
     * mode the base runs first and then the current action.
     */
    @Override
    public void onBackPressed() {
        Debug.v(TAG, "onBackPressed");

        if (!(mCurrentModeAction instanceof ReviewModeAction)) {
            super.onBackPressed();
        }

        if (mCurrentModeAction != null) {
            mCurrentModeAction.onBackPressed();
        }
    }

    /**
     * The current action sees each touch event before the base dispatch. The action's own return
     * value is ignored, and the result of super decides.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Debug.v(TAG, "dispatchTouchEvent");

        if (mCurrentModeAction != null) {
            mCurrentModeAction.dispatchTouchEvent(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Only three actions receive storage changes; review and capture do not. Each one is
     * null-checked because this can arrive before create() or after onDestroy.
     */
    @Override
    protected void onStorageStateChange() {
        Debug.v(TAG, "onStorageStateChange");

        if (mStickerCreationModeAction != null) {
            mStickerCreationModeAction.onStorageStateChange();
        }
        if (mShootingPhotoModeAction != null) {
            mShootingPhotoModeAction.onStorageStateChange();
        }
        if (mAnimationCreationModeAction != null) {
            mAnimationCreationModeAction.onStorageStateChange();
        }
    }

    @Override
    protected void onOrientationDetect(int screenOrientation) {
        Debug.v(TAG, "onOrientationDetect");

        if (mCurrentModeAction != null) {
            mCurrentModeAction.onOrientationDetect(screenOrientation);
        }
    }

    /**
     * Only the photo shooting action reacts, and it always receives true.
     */
    @Override
    protected void leftSideRightAllSticker() {
        Debug.v(TAG, "leftSideRightAllSticker");

        if (mShootingPhotoModeAction != null) {
            mShootingPhotoModeAction.leftSideRightAllGestureDetectView(true);
        }
    }

    /**
     * While capture is current, only the capture action sets up its views. Otherwise the other
     * four do and capture is left out. The actions must already exist, which onNewIntent checks
     * before calling this.
     */
    @Override
    protected void setupViews() {
        Debug.v(TAG, "setupViews");
        super.setupViews();

        if (mCurrentModeAction == mCaptureFromCameraAction) {
            mCaptureFromCameraAction.setupViews();
        } else {
            mStickerCreationModeAction.setupViews();
            mShootingPhotoModeAction.setupViews();
            mReviewModeAction.setupViews();
            mAnimationCreationModeAction.setupViews();
        }
    }

    /**
     * The camera starts only when a current action asks for it. With no current action, or one
     * that does not need the camera, the camera is stopped.
     */
    @Override
    protected void startCamera(CameraState cameraState) {
        Debug.v(TAG, "startCamera");

        if (mCurrentModeAction != null && mCurrentModeAction.isNeedStartCamera()) {
            super.startCamera(cameraState);
        } else {
            stopCamera(false);
        }
    }

    /**
     * Precondition: a current action must exist, since it is used without a null check. The
     * storage-low icon follows the same visibility only in animation mode.
     */
    @Override
    protected void setViewsVisibility(int visibility) {
        Debug.v(TAG, "setViewsVisibility");

        super.setViewsVisibility(visibility);
        mCurrentModeAction.setVisibilityForModeSelect(visibility);

        if (mCurrentModeAction instanceof AnimationCreationModeAction) {
            if (mAnimationCreationModeAction != null) {
                mAnimationCreationModeAction.setStorageLowIconVisibility(visibility);
            }
        }
    }

    /**
     * Requires the actions to exist. Only sticker creation, photo shooting and animation receive
     * the rotation.
     */
    @Override
    protected void setRotateImage(float rotate) {
        Debug.v(TAG, "setRotateImage");

        super.setRotateImage(rotate);
        mStickerCreationModeAction.setRotateImage(rotate);
        mShootingPhotoModeAction.setRotateImage(rotate);
        mAnimationCreationModeAction.setRotateImage(rotate);
    }

    /**
     * The choice rests on the launch MODE, not the current action. It is true only for a VIEW or
     * IMAGE_CAPTURE launch whose MODE names the animation action.
     */
    @Override
    protected void cameraStateChanged() {
        Debug.v(TAG, "cameraStateChanged");

        if ((mMode != null) && (mMode.equals(AnimationCreationModeAction.class.getSimpleName()))) {
            mAnimationCreationModeAction.onCameraStateChanged();
        }
    }

    /**
     * Switches the current action. Nothing changes while the mode selector is open, when the
     * target is already current, or for a class not listed. For a switch, the field is set first,
     * the other four are disabled, and the new one is enabled last. Example: from sticker creation
     * to review, shooting, sticker, animation and capture are disabled, then review is enabled.
     */
    protected void changeApplicationAction(Class<? extends ApplicationAction> mode) {
        Debug.v(TAG, "changeApplicationAction");

        if (!isModeSelectorOpened()) {
            if (PhotoShootingModeAction.class.equals(mode)
                    && !(mCurrentModeAction instanceof PhotoShootingModeAction)) {
                mCurrentModeAction = mShootingPhotoModeAction;
                mStickerCreationModeAction.onActionDisable();
                mReviewModeAction.onActionDisable();
                mAnimationCreationModeAction.onActionDisable();
                mCaptureFromCameraAction.onActionDisable();
                mShootingPhotoModeAction.onActionEnable();
            } else if (StickerCreationModeAction.class.equals(mode)
                    && !(mCurrentModeAction instanceof StickerCreationModeAction)) {
                mCurrentModeAction = mStickerCreationModeAction;
                mShootingPhotoModeAction.onActionDisable();
                mReviewModeAction.onActionDisable();
                mAnimationCreationModeAction.onActionDisable();
                mCaptureFromCameraAction.onActionDisable();
                mStickerCreationModeAction.onActionEnable();
            } else if (ReviewModeAction.class.equals(mode)
                    && !(mCurrentModeAction instanceof ReviewModeAction)) {
                mCurrentModeAction = mReviewModeAction;
                mShootingPhotoModeAction.onActionDisable();
                mStickerCreationModeAction.onActionDisable();
                mAnimationCreationModeAction.onActionDisable();
                mCaptureFromCameraAction.onActionDisable();
                mReviewModeAction.onActionEnable();
            } else if (AnimationCreationModeAction.class.equals(mode)
                    && !(mCurrentModeAction instanceof AnimationCreationModeAction)) {
                mCurrentModeAction = mAnimationCreationModeAction;
                mShootingPhotoModeAction.onActionDisable();
                mStickerCreationModeAction.onActionDisable();
                mReviewModeAction.onActionDisable();
                mCaptureFromCameraAction.onActionDisable();
                mAnimationCreationModeAction.onActionEnable();
            } else if (CaptureFromCameraAction.class.equals(mode)
                    && !(mCurrentModeAction instanceof CaptureFromCameraAction)) {
                mCurrentModeAction = mCaptureFromCameraAction;
                mShootingPhotoModeAction.onActionDisable();
                mStickerCreationModeAction.onActionDisable();
                mReviewModeAction.onActionDisable();
                mAnimationCreationModeAction.onActionDisable();
                mCaptureFromCameraAction.onActionEnable();
            }
        }
    }

    /**
     * The popup always belongs to the sticker creation action. It is refused while the mode
     * selector is open or photo shooting is current; a null current action passes the check.
     */
    protected void showShapeSelectPopup() {
        Debug.v(TAG, "showShapeSelectPopup");

        if (!isModeSelectorOpened() && mCurrentModeAction != mShootingPhotoModeAction) {
            mStickerCreationModeAction.showShapeSelectPopup();
        }
    }

    /**
     * While the shape popup is showing, the mode selector neither opens nor closes. Requires the
     * sticker creation action to exist.
     */
    @Override
    protected void showModeSelector(boolean show) {
        Debug.v(TAG, "showModeSelector");

        if (!mStickerCreationModeAction.isShapeSlectPopupShowing()) {
            super.showModeSelector(show);
        }
    }

    /**
     * Only stores the acceptance. Building the screen and asking for permissions wait for the next
     * onResume.
     */
    public void notifyAcceptTermsAndConditions() {
        Debug.v(TAG, "notifyAcceptTermsAndConditions");
        StickerCreatorGaGtmUtils.setIsAgreeTermsAndConditions(getApplicationContext(), true);
    }

    public Uri.Builder getUriBuilder() {
        Debug.v(TAG, "getUriBuilder");
        return mUriBuilder;
    }

    private void initGaGtmSetting() {
        getApp().setInitedGaGtmSetting(false);
        if (!getApp().isInitedGaGtmSetting()) {
            // getCallingPackage returns null unless the activity was started for a result.
            StickerCreatorGaGtmUtils.initGaGtm(this, getCallingPackage());
        }
    }

    private StickerCreatorApplication getApp() {
        return (StickerCreatorApplication) getApplication();
    }

    /**
     * An empty result, as when the request is interrupted, is ignored and the screen stays as it
     * is. Any single denial shows the second dialog for the permissions passed in. Example: camera
     * and storage granted but phone state denied sets isDenied. When all are granted, create()
     * runs, and after the terms flow onResume is also called directly to finish resuming.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Debug.v(TAG, "onRequestPermissionsResult requestCode:" + requestCode);

        if (grantResults.length == 0) {
            return;
        }

        boolean isDenied = false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                isDenied = true;
            }
        }

        if (isDenied) {
            String description = PermissionUtils.buildSomcPermissionDialog2Description(this,
                    permissions);
            showSomcPermissionDialog2(description);
        } else {
            if (mIsTermsAndConditionsDialogShown) {
                mIsTermsAndConditionsDialogShown = false;
                create();
                onResume();
            } else {
                create();
            }
        }
    }

    /**
     * Each of the three permissions is checked, and the result is true only when all are granted.
     * Callers reach it only on M and later, through their SDK_INT checks.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkPermissionsGranted() {
        boolean result = true;
        int statusCamera = checkSelfPermission(Manifest.permission.CAMERA);
        int statusPhoneState = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        int statusStorage = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (statusCamera != PackageManager.PERMISSION_GRANTED) {
            result = false;
        }
        if (statusPhoneState != PackageManager.PERMISSION_GRANTED) {
            result = false;
        }
        if (statusStorage != PackageManager.PERMISSION_GRANTED) {
            result = false;
        }

        return result;
    }

    /**
     * While a permission dialog is showing, nothing happens. When an explanation is due, the first
     * dialog is shown and the request waits for its positive button. Otherwise the system request
     * is made directly.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissionCreateSticker() {
        if (mIsSomcPermissionDialog1Shown || mIsSomcPermissionDialog2Shown) {
            return;
        }

        if (PermissionUtils.shouldShowRequestPermissions(this, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String description = PermissionUtils.buildSomcPermissionDialog1Description(this,
                    Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            showSomcPermissionDialog1(description);
        } else {
            PermissionUtils.checkAndRequestPermissions(this, PERMISSIONS_REQUEST_CREATE_STICKER,
                    Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * A fragment already under this tag means the dialog is up, for instance after recreation, and
     * then nothing is shown. The flag is set before show so checkPermissionCreateSticker sees it
     * at once. The positive button clears it, makes the request and dismisses.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showSomcPermissionDialog1(String description) {
        FragmentManager fm = getFragmentManager();
        String dialogTag = "SomcPermissionDialog1";

        if (fm.findFragmentByTag(dialogTag) == null) {
            final SomcPermissionDialog1 dialog = SomcPermissionDialog1.getInstance(fm, description);
            CustomDialog.Builder builder = new CustomDialog.Builder(this);

            dialog.setBuilder(builder);
            dialog.setDialogController(mDialogController);
            dialog.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                mIsSomcPermissionDialog1Shown = false;
                                PermissionUtils.checkAndRequestPermissions(StickerCreatorActivity.this, PERMISSIONS_REQUEST_CREATE_STICKER,
                                        Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                dialog.dismiss();
                            }
                            break;
                        default:
                            break;
                    }
                }
            });

            mIsSomcPermissionDialog1Shown = true;
            dialog.show(fm, dialogTag);
        }
    }

    /**
     * The positive button opens this app's details page in system settings; returning later
     * triggers onResume, which checks again. The negative button dismisses and finishes the
     * activity.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showSomcPermissionDialog2(String description) {
        FragmentManager fm = getFragmentManager();
        String dialogTag = "SomcPermissionDialog2";
        if (fm.findFragmentByTag(dialogTag) == null) {
            final SomcPermissionDialog2 dialog = SomcPermissionDialog2.getInstance(fm, description);
            CustomDialog.Builder builder = new CustomDialog.Builder(this);

            dialog.setBuilder(builder);
            dialog.setDialogController(mDialogController);
            dialog.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            mIsSomcPermissionDialog2Shown = false;
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri
                                    .parse("package:com.velnenor.androidapp.cameraaddon.stickercreator"));
                            startActivity(intent);
                            dialog.dismiss();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            mIsSomcPermissionDialog2Shown = false;
                            dialog.dismiss();
                            finish();
                            break;
                        default:
                            break;
                    }
                }
            });
            mIsSomcPermissionDialog2Shown = true;
            dialog.show(fm, dialogTag);
        }
    }

    /**
     * Dismisses through the fragment's onDismiss with its current dialog. A missing fragment is
     * ignored, and closeSomcPermissionDialog2 works the same way.
     */
    private void closeSomcPermissionDialog1() {
        FragmentManager fm = getFragmentManager();
        Fragment dialog = fm.findFragmentByTag("SomcPermissionDialog1");
        if (dialog == null) {
            dialog = fm.findFragmentByTag("SomcPermissionDialog1");
        }
        if ((dialog != null) && dialog instanceof SomcPermissionDialog1) {
            ((SomcPermissionDialog1) dialog).onDismiss(((SomcPermissionDialog1) dialog).getDialog());
        }
    }

    private void closeSomcPermissionDialog2() {
        FragmentManager fm = getFragmentManager();
        Fragment dialog = fm.findFragmentByTag("SomcPermissionDialog2");
        if (dialog == null) {
            dialog = fm.findFragmentByTag("SomcPermissionDialog2");
        }
        if ((dialog != null) && dialog instanceof SomcPermissionDialog2) {
            ((SomcPermissionDialog2) dialog).onDismiss(((SomcPermissionDialog2) dialog).getDialog());
        }
    }

    /**
     * Only acts in the foreground. A change while paused is handled by the multi-window check in
     * the next onResume.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Debug.d(TAG, "onMultiWindowModeChanged() : " + isInMultiWindowMode);
        if (isForground && isInMultiWindowMode) {
            launchMultiWindow();
        }
    }

    /**
     * Copies the extras, data and action of the current intent to MultiWindowActivity, adding the
     * application's flags and CLEAR_TOP. For SEND or EDIT this activity finishes after the start
     * and the extra reports true; for any other action it stays and the extra is false.
     */
    private void launchMultiWindow() {
        Debug.d(TAG, "Launch multi window mode activity ");
        Intent launchIntent = new Intent();
        if (getIntent().getExtras() != null) {
            launchIntent.putExtras(getIntent().getExtras());
        }
        launchIntent.setData(getIntent().getData());
        launchIntent.setAction(getIntent().getAction());
        launchIntent.addFlags(getApp().getIntentFlagsValue()
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.setClass(this, MultiWindowActivity.class);
        boolean isActivityFinished = false;
        if (Intent.ACTION_SEND.equals(getIntent().getAction())
                || Intent.ACTION_EDIT.equals(getIntent().getAction())) {
            isActivityFinished = true;
        }
        launchIntent.putExtra("isActivityFinished", isActivityFinished);
        startActivity(launchIntent);
        if (isActivityFinished) {
            finish();
        }
    }

    /**
     * After the base check, only a current animation action also checks storage.
     */
    @Override
    protected void checkStorageStatus(boolean isShowErrorDialog) {
        super.checkStorageStatus(isShowErrorDialog);
        if (mCurrentModeAction instanceof AnimationCreationModeAction) {
            if (mAnimationCreationModeAction != null) {
                mAnimationCreationModeAction.checkStorageStatus();
            }
        }
    }

    /**
     * Shares the take-picture visibility with the storage-low icon, only in animation mode.
     */
    @Override
    protected void updateVisibilityForTakePicture(int visibility) {
        super.updateVisibilityForTakePicture(visibility);
        if (mCurrentModeAction instanceof AnimationCreationModeAction) {
            if (mAnimationCreationModeAction != null) {
                mAnimationCreationModeAction.setStorageLowIconVisibility(visibility);
            }
        }
    }

    /**
     * Only the photo shooting and animation actions are told of configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mCurrentModeAction instanceof PhotoShootingModeAction) {
            ((PhotoShootingModeAction) mCurrentModeAction).onConfigurationChanged(newConfig);
        } else if (mCurrentModeAction instanceof AnimationCreationModeAction) {
            ((AnimationCreationModeAction) mCurrentModeAction).onConfigurationChanged(newConfig);
        }
    }
}
