/*
 * Routes each launch, on every resume, by the intent that started it. A launcher or recents launch
 * opens StickerSelectorActivity, unless the task was only brought to front, and then finishes.
 * ACTION_SEND hands the intent's data, extras and flags to StickerCreatorActivity; if that start
 * throws SecurityException on Android M or later, it falls back to the terms dialog and runtime
 * permission requests. Any other action opens a CapturingModeSelector from the camera add-on
 * library in modeselector_container. An orientation listener, enabled in onResume and disabled in
 * onPause, pushes portrait or landscape to the mode selector, the named dialogs and the toast
 * helper. isFinishActivity decides whether finishThisActivity really finishes.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.ViewGroup;

import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.AbsDialogFragment;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.CustomDialog;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.DialogController;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.SomcPermissionDialog2;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.TermsAndConditionsDialog;
import com.velnenor.androidapp.cameraaddon.stickercreator.multiwindow.MultiWindowActivity;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.OrientationUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.OrientationUtils.LayoutOrientation;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.OrientationUtils.OrientationInfo;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.PermissionUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.RotatableToastHelper;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StickerCreatorGaGtmUtils;
import com.velnenor.camera.addon.capturingmode.CapturingModeSelector;

/**
 * Activity for mode selector.
 */
public class ModeSelectorActivity extends Activity {
    /**
     * Passed as the request code to PermissionUtils. onRequestPermissionsResult does not check it.
     */
    private static final int PERMISSIONS_REQUEST = 1;
    private static final String TAG = "ModeSelectorActivity";
    /**
     * Opened in the mode selector and compared in onModeSelect to decide whether choosing a mode
     * finishes this activity.
     */
    private static final String MODE_NAME = "sticker_creator";

    private CapturingModeSelector mCapturingModeSelector;
    /**
     * Fragment tags searched on each rotation. Any fragment found under one of these tags is cast
     * to AbsDialogFragment. The SomcPermissionDialog2 tag is not in the list, so that dialog is
     * not rotated.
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
    "ActionChooserShare"
};

    /**
     * Created in onCreate and enabled only at the end of the onResume paths that do not return
     * early.
     */
    private OrientationEventListener mOrientationEventListener = null;
    /**
     * Raw degree from the latest sensor callback; it may be ORIENTATION_UNKNOWN.
     */
    private int mLastOrientationDegree = OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * Layout last applied. It starts as Landscape, so a first Landscape reading causes no update
     * and a first Portrait reading does.
     */
    private LayoutOrientation mLastDetectedOrientation = LayoutOrientation.Landscape;
    /**
     * Latest degree that was not ORIENTATION_UNKNOWN, kept so OrientationUtils has a known reading
     * when the raw one is unknown.
     */
    private int mLastDeterminedOrientationDegree = OrientationEventListener.ORIENTATION_UNKNOWN;
    private RotatableToastHelper mToastHelper;
    /**
     * True between onResume and onPause; multi-window handling runs only while it is true.
     */
    private boolean isForground = false;
    /**
     * Starts true. It is cleared only when the send launch throws SecurityException, which keeps
     * the activity open for the terms and permission dialogs, and set again when a send launch
     * succeeds.
     */
    private boolean isFinishActivity = true;
    /**
     * Set before the permission-denied dialog is shown and cleared by either of its buttons, so
     * checkPermissions does not ask again while that dialog is up.
     */
    private boolean mIsSomcPermissionDialog2Shown = false;
    private DialogController mDialogController;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Strict mode is enabled before super.onCreate, so it also covers the work done there.
        Debug.enableStrictMode();
        super.onCreate(savedInstanceState);
        mToastHelper = new RotatableToastHelper(this);
        mOrientationEventListener = new ExtendedOrientationEventListener(
                getApplicationContext());
        mDialogController = new DialogController(this);
        setContentView(R.layout.activity_mode_selector);

        // Analytics start only after the terms were accepted; otherwise
        // notifyAcceptTermsAndConditions starts them once the user accepts.
        if (StickerCreatorGaGtmUtils.isAgreeTermsAndConditions(getApplicationContext())) {
            initGaGtmSetting();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // Records this class on the application object as the activity to relaunch from
        // multi-window.
        getApp().setCurrentActivityToBeLaunchedFromMW(ModeSelectorActivity.class);

        isForground = true;
        super.onResume();
        Intent launchIntent = this.getIntent();
        String action = launchIntent.getAction();
        // A launcher start (ACTION_MAIN) or a relaunch from recents both take this branch,
        // whatever their action.
        if ((action != null && action
                .equals(Intent.ACTION_MAIN))
                || ((launchIntent
                .getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)) {
            // When the task was only brought to front, no new sticker selector is started; the
            // activity just finishes and the existing task shows.
            if ((launchIntent
                    .getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {
                final Intent stickerSelectorIntent = new Intent(this,
                        StickerSelectorActivity.class);
                stickerSelectorIntent.setAction(Intent.ACTION_VIEW);
                startActivity(stickerSelectorIntent);
            }
            // Finishes only when isFinishActivity is true.
            finishThisActivity();
        } else if (action != null && action.equals(Intent.ACTION_SEND)) {
            launchActivityOnActionSend();
        } else {
            try {
                // Probes for the add-on library class. If it is missing, the catch below returns
                // early and the orientation listener is not enabled.
                Class.forName("com.velnenor.camera.addon.capturingmode.CapturingModeSelector");
                // The selector is built once and kept across resumes. onPause closes it, so on a
                // later resume it is normally closed and gets reopened; if it is still open,
                // showModeSelector(false) closes it instead.
                if (mCapturingModeSelector == null) {
                    ViewGroup container = ((ViewGroup) findViewById(R.id.modeselector_container));
                    mCapturingModeSelector = new CapturingModeSelector(this, container);
                    // Set the listener.
                    mCapturingModeSelector.setOnModeSelectListener(new StickerCreatorOnModeSelectListener());
                    mCapturingModeSelector.setOnModeFinishListener(new StickerCreatorOnModeFinishListener());
                    showModeSelector(true);
                } else {
                    showModeSelector(!mCapturingModeSelector.isOpened());
                }
            } catch (ClassNotFoundException e) {
                Debug.w(TAG, "Camera add-on library not found.", e);
                // Returning here skips mOrientationEventListener.enable().
                return;
            } catch (SecurityException se) {
                Debug.w(TAG, "Camera add-on permission not granted.", se);
                return;
            }
        }

        mOrientationEventListener.enable();
    }

    /**
     * Builds an explicit intent for StickerCreatorActivity from the incoming data, action and
     * extras. The incoming flags are stored on the application object and read back, then combined
     * with no-animation, previous-is-top and forward-result. Forward-result passes the result
     * target of this activity to the new one.
     */
    private void launchActivityOnActionSend() {
        try {
            final Intent intent = new Intent();
            getApp().setIntentFlagsValue(getIntent().getFlags());
            intent.setClass(getApplicationContext(),
                    StickerCreatorActivity.class);
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            intent.setData(getIntent().getData());
            intent.setAction(getIntent().getAction());
            intent.addFlags(
                    getApp().getIntentFlagsValue()
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            // A successful start sets the flag back to true, so a send that failed earlier does
            // not keep the activity alive now.
            isFinishActivity = true;
        } catch (SecurityException se) {
            Log.e(TAG, "launchActivityOnActionSend..." + se);
            // Keeps the activity open so the dialogs below can run.
            isFinishActivity = false;
            // for Android M
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!StickerCreatorGaGtmUtils.isAgreeTermsAndConditions(getApplicationContext())) {
                    // show T&C dialog
                    showTermsAndConditionsDialog(true);
                } else {
                    // close T&C dialog if show
                    closeTermsAndConditionsDialog();
                    // check permissions
                    if (!checkPermissionsGranted()) {
                        checkPermissions();
                    }
                }
            }
        }

        // Runs on both paths but finishes only after a successful start.
        finishThisActivity();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkPermissionsGranted() {
        int resultCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
        int resultPhonePermission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        int resultExternalStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (resultCameraPermission == PackageManager.PERMISSION_GRANTED
                && resultPhonePermission == PackageManager.PERMISSION_GRANTED
                && resultExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions() {
        Log.d(TAG, "---checkPermissions..."
                + "mIsSomcPermissionDialog2Shown: " + mIsSomcPermissionDialog2Shown);
        // Does nothing while the denied-permission dialog is showing.
        if (!mIsSomcPermissionDialog2Shown) {
        PermissionUtils.checkAndRequestPermissions(
                this,                                   // activity
                PERMISSIONS_REQUEST,                    // permission requiest code
                Manifest.permission.CAMERA,             // camera permission
                Manifest.permission.READ_PHONE_STATE,   // phone permission
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * The tag depends on isShowConfirm. A new dialog is shown only when none exists under that
     * tag, so repeated calls do not stack copies, though the two variants can exist together.
     */
    private void showTermsAndConditionsDialog(boolean isShowConfirm) {
        FragmentManager fm = getFragmentManager();
        String dialogName = "TermsAndConditions";
        if (isShowConfirm) {
            dialogName = "TermsAndConditionsConfirm";
        }
        if (fm.findFragmentByTag(dialogName) == null) {
            TermsAndConditionsDialog dialog = TermsAndConditionsDialog.getInstance(fm, isShowConfirm);
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            dialog.setBuilder(builder);
            dialog.setDialogController(mDialogController);
            dialog.show(fm, dialogName);
        }
    }

    /**
     * The confirm variant is looked up first, and only one dialog is closed. Its onDismiss is
     * called directly with its own Dialog.
     */
    private void closeTermsAndConditionsDialog() {
        FragmentManager fm = getFragmentManager();
        Fragment dialog = null;
        dialog = fm
                .findFragmentByTag("TermsAndConditionsConfirm");
        if (dialog == null) {
            dialog = fm
                    .findFragmentByTag("TermsAndConditions");
        }
        if (dialog != null) {
            if (dialog instanceof TermsAndConditionsDialog) {
                ((TermsAndConditionsDialog) dialog).onDismiss(((TermsAndConditionsDialog) dialog).getDialog());
            }
        }
    }

    /**
     * Records acceptance, starts analytics and, on M or later, asks for any missing permissions.
     * If all are already granted, nothing more happens here; the send is retried only from
     * onRequestPermissionsResult.
     */
    public void notifyAcceptTermsAndConditions() {
        Log.d(TAG, "---notifyAcceptTermsAndConditions");
        StickerCreatorGaGtmUtils.setIsAgreeTermsAndConditions(getApplicationContext(),true);
        initGaGtmSetting();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkPermissionsGranted()) {
                checkPermissions();
            }
        }
    }

    /**
     * An empty grantResults array is ignored. If any single result is denied, the dialog is built
     * from the names of the requested permissions; if all are granted, the send launch is retried.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Debug.v(TAG, "---onRequestPermissionsResult requestCode:" + requestCode);
        if (grantResults.length != 0) {
            boolean isDenied = false;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) { // is denied
                    isDenied = true;
                }
            }
            if (isDenied) {
                String description = PermissionUtils.buildSomcPermissionDialog2Description(this, permissions);
                showSomcPermissionDialog2(description);
            } else if (!isDenied) {
                launchActivityOnActionSend();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showSomcPermissionDialog2(String description) {
        Log.d(TAG, "---showSomcPermissionDialog2");
        FragmentManager fm = getFragmentManager();
        String dialogName = "SomcPermissionDialog2";
        // The tag check stops a second dialog from being shown over an existing one.
        if (fm.findFragmentByTag(dialogName) == null) {
            final SomcPermissionDialog2 dialog = SomcPermissionDialog2.getInstance(fm, description);
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            dialog.setBuilder(builder);
            dialog.setDialogController(mDialogController);
            // Positive opens this package's app-details settings. Negative dismisses the dialog
            // and finishes. Both clear the flag, and any other button does nothing.
            dialog.setOnClickListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface clickedDialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Navigate to app settings
                            mIsSomcPermissionDialog2Shown = false;
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:com.velnenor.androidapp.cameraaddon.stickercreator"));
                            startActivity(intent);
                            dialog.dismiss();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Close this activity
                            mIsSomcPermissionDialog2Shown = false;
                            dialog.dismiss();
                            // Calls finish() directly, so it is not gated by isFinishActivity.
                            ModeSelectorActivity.this.finish();
                            break;
                        default:
                            break;
                    }
                }
            });
            // Set before show so any checkPermissions call made after this point is skipped.
            mIsSomcPermissionDialog2Shown = true;
            dialog.show(fm, dialogName);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // When the user leaves the activity, for example by pressing Home, it finishes if
        // isFinishActivity allows.
        finishThisActivity();
    }

    private void finishThisActivity() {
        if (isFinishActivity) {
            finish();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        isForground = false;
        super.onPause();
        // Closing the selector on pause is what lets the next onResume open it again.
        showModeSelector(false);
        mOrientationEventListener.disable();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Closes any toast still shown, then releases the selector and drops the reference so it
        // is not used after destroy.
        mToastHelper.closeMessage();
        if (mCapturingModeSelector != null) {
            mCapturingModeSelector.release();
            mCapturingModeSelector = null;
        }

        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // The open selector is closed before the default back handling finishes the activity.
        if (mCapturingModeSelector != null && mCapturingModeSelector.isOpened()) {
            mCapturingModeSelector.close();
        }

        super.onBackPressed();
    }

    private void showModeSelector(boolean show) {
        if (mCapturingModeSelector != null) {
            if (show) {
                mCapturingModeSelector.open(MODE_NAME);
            } else {
                mCapturingModeSelector.close();
            }
        }
    }

    /**
     * Applies the orientation to each named dialog that currently exists and to the toast helper;
     * tags with no fragment are skipped.
     */
    private void setRotateDialog(int orientation) {
        FragmentManager fm = getFragmentManager();
        for (String dialogName : RotatableDialogNames) {
            AbsDialogFragment dialog = (AbsDialogFragment) fm.findFragmentByTag(dialogName);
            if (dialog != null) {
                dialog.setOrientation(orientation);
            }
        }
        mToastHelper.setSensorOrientation(orientation);
    }

    /**
     * Passes a snapshot of the three orientation fields to OrientationUtils, which works out the
     * layout.
     */
    private LayoutOrientation getLayoutOrientation() {
        OrientationInfo info = new OrientationInfo();
        info.mLastDetectedOrientation = mLastDetectedOrientation;
        info.mLastOrientationDegree = mLastOrientationDegree;
        info.mLastDeterminedOrientationDegree = mLastDeterminedOrientationDegree;
        return OrientationUtils.getLayoutOrientation(this, info);
    }

    private class ExtendedOrientationEventListener extends OrientationEventListener {
        public ExtendedOrientationEventListener(Context context) {
            super(context);
        }

        public ExtendedOrientationEventListener(Context context, int rate) {
            super(context, rate);
        }

        /**
         * Repeated degrees are ignored. The layout is computed before the determined degree is
         * updated, so OrientationUtils sees the previous known degree. Any ordinal above 2 is
         * mapped to Landscape before the Unknown check, and only a real change reaches the
         * selector and dialogs. For example, starting from Landscape, a first Portrait reading
         * switches everything to portrait, and a later Portrait reading at another degree changes
         * nothing.
         */
        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation != mLastOrientationDegree) {
                mLastOrientationDegree = orientation;
                LayoutOrientation newOrientation = getLayoutOrientation();
                if (mLastOrientationDegree != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    mLastDeterminedOrientationDegree = mLastOrientationDegree;
                }
                if (newOrientation.ordinal() > 2) {
                    newOrientation = LayoutOrientation.Landscape;
                }
                if (newOrientation != LayoutOrientation.Unknown
                 && newOrientation != mLastDetectedOrientation) {
                    mLastDetectedOrientation = newOrientation;

                    if (newOrientation == LayoutOrientation.Portrait) {
                        if (mCapturingModeSelector != null) {
                            mCapturingModeSelector.setUiOrientation(Configuration.ORIENTATION_PORTRAIT);
                        }
                        setRotateDialog(Configuration.ORIENTATION_PORTRAIT);
                    } else {
                        if (mCapturingModeSelector != null) {
                            mCapturingModeSelector.setUiOrientation(Configuration.ORIENTATION_LANDSCAPE);
                        }
                        setRotateDialog(Configuration.ORIENTATION_LANDSCAPE);
                    }
                }
            }
        }
    }

    /**
     * The flag is cleared just before it is tested, so initGaGtm runs on every call.
     * getCallingPackage returns null unless the activity was started for a result.
     */
    private void initGaGtmSetting() {
        getApp().setInitedGaGtmSetting(false);
        if (!getApp().isInitedGaGtmSetting()) {
            StickerCreatorGaGtmUtils.initGaGtm(this, this.getCallingPackage());
        }
    }

    /**
     * The selector closes on any selection, but the activity finishes only when this app's own
     * mode is chosen; for other modes it stays open.
     */
    private class StickerCreatorOnModeSelectListener implements CapturingModeSelector.OnModeSelectListener {
        @Override
        public void onModeSelect(String mode) {
            if (mCapturingModeSelector != null) {
                mCapturingModeSelector.close();
                Debug.v(TAG, "onModeSelect : " + mode);
                if (MODE_NAME.equals(mode)) {
                    ModeSelectorActivity.this.finish();
                }
            }
        }
    }

    /**
     * Closes the selector, sends the local broadcast finishActivityOnModeFinish to receivers in
     * this process, then finishes.
     */
    private class StickerCreatorOnModeFinishListener implements CapturingModeSelector.OnModeFinishListener {
        @Override
        public void onModeFinish() {
            Debug.v(TAG, "onModeFinish");
            if (mCapturingModeSelector != null) {
                mCapturingModeSelector.close();
            }
            Intent intentAddon = new Intent("finishActivityOnModeFinish");
            LocalBroadcastManager.getInstance(ModeSelectorActivity.this)
                    .sendBroadcast(intentAddon);
            ModeSelectorActivity.this.finish();
        }
    }

    private StickerCreatorApplication getApp() {
        // The cast works only while the manifest's application class is StickerCreatorApplication.
        return (StickerCreatorApplication) getApplication();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Debug.d(TAG, "onMultiWindowModeChanged() : " + isInMultiWindowMode);
        // Entering multi-window while this activity is not in the foreground, or leaving
        // multi-window, starts nothing.
        if (isForground && isInMultiWindowMode) { // launch multiwindow mode only visible
            launchMultiWindow();
        }
    }


    /**
     * Hands the current intent's data, action and extras to MultiWindowActivity. setFlags replaces
     * the flags with the saved application flags plus clear-top. These saved flags are the ones
     * stored by the last send launch. The activity then finishes if isFinishActivity allows.
     */
    private void launchMultiWindow() {
        Debug.d(TAG, "Launch multi window mode activity ");
        final Intent intent = new Intent();
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        intent.setData(getIntent().getData());
        intent.setAction(getIntent().getAction());
        Debug.v(TAG,
                "launchActivity...flag = " + getApp().getIntentFlagsValue());
        intent.setFlags(getApp().getIntentFlagsValue()
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(ModeSelectorActivity.this, MultiWindowActivity.class);
        intent.putExtra("isActivityFinished", true);
        startActivity(intent);

        finishThisActivity();
    }
}
