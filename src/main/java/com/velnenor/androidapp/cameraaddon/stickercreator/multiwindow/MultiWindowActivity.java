/*
 * Acts as a pass-through screen. While in multi-window mode it shows a message naming the app.
 * Once the window is full screen, or on systems before API 24, it forwards its incoming intent to
 * one of three activities chosen by action and then finishes. The chosen class is stored on the
 * application object, so a launch with an unmatched action reuses whatever class an earlier launch
 * stored. If starting the target throws SecurityException on API 23 and up, it first asks for
 * terms acceptance and then for camera, phone-state and storage permissions. Acceptance and a full
 * grant each call launchActivity again, while a refusal shows a dialog offering app settings or
 * exit.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.multiwindow;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.stickercreator.ModeSelectorActivity;
import com.velnenor.androidapp.cameraaddon.stickercreator.R;
import com.velnenor.androidapp.cameraaddon.stickercreator.StickerCreatorActivity;
import com.velnenor.androidapp.cameraaddon.stickercreator.StickerCreatorApplication;
import com.velnenor.androidapp.cameraaddon.stickercreator.StickerSelectorActivity;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.CustomDialog;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.DialogController;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.SomcPermissionDialog2;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.TermsAndConditionsDialog;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.PermissionUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StickerCreatorGaGtmUtils;

public class MultiWindowActivity extends Activity {

    private static final String TAG = MultiWindowActivity.class.getName();
    /**
     * True between onResume and onPause; onMultiWindowModeChanged forwards only while it holds.
     */
    private boolean isForground = false;
    private static final int PERMISSIONS_REQUEST = 1;
    /**
     * Set when the permission-refusal dialog is shown and cleared by either of its buttons. While
     * it is set, checkPermissions requests nothing.
     */
    private boolean mIsSomcPermissionDialog2Shown = false;

    private DialogController mDialogController;

    /**
     * This is the default constructor
     */
    public MultiWindowActivity() {
    }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_window_mode);
        // The app name comes from the label resource id, so the manifest label must be a string
        // resource.
        String appName = getResources().getString(getApplicationInfo().labelRes);
        TextView multiWindowMessage = (TextView)findViewById(R.id.multi_window_message);
        // The message string is a format with one slot, filled by the app name.
        multiWindowMessage.setText(String.format(getResources().getString(R.string.cam_strings_multi_window_txt), appName));
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        isForground = true;
        super.onResume();
        // isInMultiWindowMode exists only from API 24 (N), so earlier systems always forward at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Debug.v(TAG, "onResume...isInMultiWindow = " + isInMultiWindowMode());
            if (!isInMultiWindowMode()) {
                launchActivity();
            }
        } else {
            launchActivity();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        isForground = false;
        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        Debug.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode){
        Debug.d(TAG, "onMultiWindowModeChanged...isInMultiWindowMode : " + isInMultiWindowMode);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Debug.d(TAG, "onMultiWindowModeChanged...isInMultiWindowMode() : " + isInMultiWindowMode());
        }
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Leaving multi-window while in the foreground forwards at once. While paused, the next
        // onResume does it instead.
        if(isForground && !isInMultiWindowMode) {
            // Copies this activity's current orientation into the application resources'
            // configuration before forwarding.
            getApp().getResources().getConfiguration().orientation= getResources().getConfiguration().orientation;
            launchActivity();
        }
    }

    private void launchActivity() {
        Intent launchIntent = new Intent();
        String action = getIntent().getAction();
        Debug.d(TAG, "launchActivity...action = " + action);
        // A missing extra defaults to true. Only an explicit false makes this screen close without
        // forwarding.
        boolean isLastActivityFinished = getIntent().getBooleanExtra("isActivityFinished", true);
        if(!isLastActivityFinished){
            finish();
        } else {
            // The incoming flags are stored on the application object and added back onto the
            // forwarded intent below.
            getApp().setIntentFlagsValue(getIntent().getFlags());
            // EDIT goes to StickerCreatorActivity and GET_CONTENT to StickerSelectorActivity.
            // SEND, MAIN or a launch from recents goes to ModeSelectorActivity. For any other
            // action the stored class is left unchanged.
            if ("android.intent.action.EDIT".equals(action)) {
                getApp().setCurrentActivityToBeLaunchedFromMW(StickerCreatorActivity.class);
            } else if ("android.intent.action.GET_CONTENT".equals(action)) {
                getApp().setCurrentActivityToBeLaunchedFromMW(StickerSelectorActivity.class);
            } else if ("android.intent.action.SEND".equals(action)
                    || "android.intent.action.MAIN".equals(action)
                    || (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                getApp().setCurrentActivityToBeLaunchedFromMW(ModeSelectorActivity.class);
            }
            try {
                @SuppressWarnings("rawtypes")
                Class classActivityToBeLaunched = getApp().getCurrentActivityToBeLaunchedFromMW();
                Debug.d(TAG, "launchActivity...classActivityToBeLaunched = " + classActivityToBeLaunched);
                // With no class stored yet, nothing is started, but the screen still finishes.
                if (classActivityToBeLaunched != null) {
                    launchIntent.setClass(getApplicationContext(), classActivityToBeLaunched);

                    // Extras, data and action are copied so the target sees the same request this
                    // screen received.
                    if (getIntent().getExtras() != null) {
                        launchIntent.putExtras(getIntent().getExtras());
                    }
                    launchIntent.setData(getIntent().getData());
                    launchIntent.setAction(getIntent().getAction());
                    // NO_ANIMATION suppresses the transition. PREVIOUS_IS_TOP keeps this finishing
                    // screen from counting as the top for the new launch. FORWARD_RESULT passes
                    // any result the target sets back to this screen's caller.
                    launchIntent.addFlags(getApp().getIntentFlagsValue()
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION
                            | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                            | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(launchIntent);
                }
                // Reached after a start, or when there was nothing to start. It is skipped when
                // startActivity throws, so the catch path keeps this screen alive for its dialogs.
                finish();
            } catch (SecurityException se) {
                Log.e(TAG, "launchActivity..." + se);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Terms come first: until they are accepted, only the confirm dialog is shown.
                    // Its agree button leads back here through notifyAcceptTermsAndConditions.
                    if (!StickerCreatorGaGtmUtils.isAgreeTermsAndConditions(getApplicationContext())) {
                        showTermsAndConditionsDialog(true);
                    } else {
                        // Clears any leftover terms dialog before the permission step.
                        closeTermsAndConditionsDialog();
                        if (!checkPermissionsGranted()) {
                            checkPermissions();
                        }
                    }
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkPermissionsGranted() {
        final int permissionGranted = PackageManager.PERMISSION_GRANTED;
        // All three must be granted; any one missing makes this false.
        return checkSelfPermission(Manifest.permission.CAMERA) == permissionGranted &&
                checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == permissionGranted &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == permissionGranted;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions() {
        Log.d(TAG, "---checkPermissions...mIsSomcPermissionDialog2Shown: " + mIsSomcPermissionDialog2Shown);
        if (!mIsSomcPermissionDialog2Shown) {
            PermissionUtils.checkAndRequestPermissions(this,PERMISSIONS_REQUEST,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void showTermsAndConditionsDialog(boolean isShowConfirm) {
        FragmentManager fm = getFragmentManager();
        String dialogTag = "TermsAndConditions";
        if(isShowConfirm) {
            dialogTag = "TermsAndConditionsConfirm";
        }
        // Showing is skipped when a dialog with the same tag is already registered, so repeated
        // failures do not stack copies.
        Fragment f = fm.findFragmentByTag(dialogTag);
        if (f == null) {
            TermsAndConditionsDialog dialog = TermsAndConditionsDialog.getInstance(fm, isShowConfirm);

            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            dialog.setBuilder(builder);
            dialog.setDialogController(mDialogController);
            dialog.show(fm, dialogTag);
        }
    }

    private void closeTermsAndConditionsDialog() {
        FragmentManager fm = getFragmentManager();
        Fragment dialog = fm.findFragmentByTag("TermsAndConditionsConfirm");
        if(dialog == null) {
            dialog = fm.findFragmentByTag("TermsAndConditions");
        }
        // Calling onDismiss directly, rather than dismiss(), runs the dialog's dismiss handling:
        // the listener callback and, for the confirm variant without a prior agree, finishing this
        // activity.
        if(dialog != null && dialog instanceof TermsAndConditionsDialog) {
            ((TermsAndConditionsDialog)dialog).onDismiss(((TermsAndConditionsDialog)dialog).getDialog());
        }
    }

    /**
     * Called from the dialog's agree button. It records agreement and, on API 23 and up, requests
     * any missing permissions. The forward is retried once all of them are granted, at once when
     * they already are.
     */
    public void notifyAcceptTermsAndConditions() {
        Log.d(TAG, "---notifyAcceptTermsAndConditions");
        StickerCreatorGaGtmUtils.setIsAgreeTermsAndConditions(getApplicationContext(), true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!checkPermissionsGranted()) {
                checkPermissions();
            } else {
                launchActivity();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Debug.v(TAG, "---onRequestPermissionsResult requestCode:" + requestCode);
        // An empty result array, as when the request is interrupted, is ignored.
        if(grantResults.length != 0) {
            boolean isDenied = false;
            // Any single refusal counts as denial. For example, results {granted, denied, granted}
            // show the refusal dialog.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    isDenied = true;
                }
            }
            if (isDenied) {
                String description = PermissionUtils.buildSomcPermissionDialog2Description(this, permissions);
                showSomcPermissionDialog2(description);
            } else {
                // A full grant retries the forward.
                launchActivity();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showSomcPermissionDialog2(String description) {
        Log.d(TAG, "---showSomcPermissionDialog2");
        FragmentManager fm = getFragmentManager();
        String dialogTag = "SomcPermissionDialog2";
        Fragment f = fm.findFragmentByTag(dialogTag);
        if (f == null) {
            final SomcPermissionDialog2 dialog = SomcPermissionDialog2.getInstance(fm, description);

            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            dialog.setBuilder(builder);
            dialog.setDialogController(mDialogController);
            dialog.setOnClickListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Positive opens this package's app-details settings page and negative exits
                    // this screen. Both clear the shown flag, so a later check can request again.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            mIsSomcPermissionDialog2Shown = false;
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.setData(Uri.parse("package:com.velnenor.androidapp.cameraaddon.stickercreator"));
                            MultiWindowActivity.this.startActivity(intent);
                            dialog.dismiss();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            mIsSomcPermissionDialog2Shown = false;
                            dialog.dismiss();
                            MultiWindowActivity.this.finish();
                            break;
                        default:
                            break;
                    }
                }
            });
            // Marked before show(), so a checkPermissions call arriving while the dialog is up
            // does nothing.
            mIsSomcPermissionDialog2Shown = true;
            dialog.show(fm, dialogTag);
        }
    }

    private StickerCreatorApplication getApp() {
        return (StickerCreatorApplication)getApplication();
    }

    @Override
    public void onBackPressed() {
        // Closes this activity and every activity immediately below it in the task that shares its
        // affinity, then runs the default back handling.
        finishAffinity();
        super.onBackPressed();

    }}
