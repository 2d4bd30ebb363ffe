/*
 * Runs the review screen shown after a picture is taken: it shows the captured image, offers edit,
 * share and delete buttons, and closes the activity on its own after a period with no touches.
 * onActionEnable sizes the review image to the camera surface, shows the review views, creates the
 * timer handler and helper, and starts the countdown; onActionDisable hides the views and drops
 * both timer objects. Touches, onResume and dialog messages restart the countdown, while onPause
 * and each button cancel it. Editing or sharing ends the activity, and deleting returns to
 * PhotoShootingModeAction. Every timer call checks for null because the helper exists only between
 * enable and disable.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.ConfirmDeleteDialog;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.ItemSelectDialog;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.RotatableDialog;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.SelfFinishTimerHelper;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StickerCreatorGaGtmUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StorageUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Class for ReviewMode action.
 */
public class ReviewModeAction implements ApplicationAction {

    private static final String TAG = "ReviewModeAction";

    /**
     * Timeout handed to SelfFinishTimerHelper when review mode is enabled; when it expires,
     * FinishTimerHandler finishes the activity.
     */
    private static final int SELF_FINISH_TIMEOUT_TIME = 5000;

    /**
     * Non-null only between onActionEnable and onActionDisable, so every caller checks it for null
     * first.
     */
    private SelfFinishTimerHelper mFinishTimerHelper;
    /**
     * Handler that both the helper and the share and delete dialogs post timer messages to;
     * cleared together with the helper.
     */
    private Handler mFinishTimerHandler;

    protected StickerCreatorActivity mActivity;

    /**
     * Tags the editor launch so onActivityResult can tell its result apart from any other.
     */
    private static final int REQUEST_CODE_EDIT = 100;

    /**
     * Constructor.
     *
     * @param activity The StickerCreatorActivity
     */
    protected ReviewModeAction(StickerCreatorActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
        Debug.v(TAG, "onResume");
        // Before onActionEnable or after onActionDisable the helper is null, so resuming outside
        // review mode starts no timer.
        if (mFinishTimerHelper != null) {
            // Starts self finishing timer.
            mFinishTimerHelper.startFinishTimer();
        }
    }

    @Override
    public void onPause() {
        if (mFinishTimerHelper != null) {
            // Cancels self finishing timer.
            mFinishTimerHelper.cancelFinishTimer();
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Debug.v(TAG, "onWindowFocusChanged hasFocus:" + hasFocus);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Debug.v(TAG, "onActivityResult requestCode:" + requestCode);
        switch (requestCode) {
            // The activity finishes whatever resultCode the editor returns, including a cancel.
            case REQUEST_CODE_EDIT:
                // Finishes the activity once editing has returned.
                mActivity.finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves review mode for shooting mode instead of closing the activity.
        mActivity.changeApplicationAction(PhotoShootingModeAction.class);
    }

    @Override
    public boolean onCameraKeyDown() {
        return false;
    }

    @Override
    public void setVisibilityForModeSelect(int visibility) {
    }

    @Override
    public void setRotateImage(float angle) {
    }

    @Override
    public void onStorageStateChange() {
    }

    @Override
    public void onActionEnable() {
        // Shows all the view objects for review mode.
        View surface = mActivity.findViewById(R.id.surface);
        ImageView review_image = (ImageView) mActivity.findViewById(R.id.review_image);

        // The cast requires review_image's layout params to be MarginLayoutParams, and the size is
        // copied from the surface at the moment of enabling; a surface not yet laid out gives zero
        // width and height.
        android.view.ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) review_image
                .getLayoutParams();
        params.height = surface.getHeight();
        params.width = surface.getWidth();
        review_image.setLayoutParams(params);

        mActivity.findViewById(R.id.review).setVisibility(View.VISIBLE);
        review_image.setVisibility(View.VISIBLE);

        // The handler is built first because the helper takes it, and its reference is later
        // handed to the dialogs.
        mFinishTimerHandler = new FinishTimerHandler(this);
        mFinishTimerHelper = new SelfFinishTimerHelper(mFinishTimerHandler, SELF_FINISH_TIMEOUT_TIME);
        mFinishTimerHelper.startFinishTimer();
    }

    @Override
    public void onActionDisable() {
        mActivity.findViewById(R.id.review).setVisibility(View.GONE);
        mActivity.findViewById(R.id.review_image).setVisibility(View.GONE);

        // Helper and handler are dropped together so that a later resume or touch finds a null
        // helper and starts nothing.
        if (mFinishTimerHelper != null) {
            mFinishTimerHelper.cancelFinishTimer();
            mFinishTimerHandler = null;
            mFinishTimerHelper = null;
        }
    }

    @Override
    public void setupViews() {
        // The listeners read mFinishTimerHelper and mFinishTimerHandler at click time, so they use
        // whatever objects the latest onActionEnable created.
        mActivity.findViewById(R.id.edit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StickerCreatorGaGtmUtils.pushEditCapturedImageEvent();

                // The countdown is cancelled before the editor opens so the timeout cannot finish
                // the activity while the user is editing.
                if (mFinishTimerHelper != null) {
                    mFinishTimerHelper.cancelFinishTimer();
                }

                // Builds the intent to edit the captured picture.
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setDataAndType(mActivity.getUriBuilder().build(),
                        "image/jpg");
                // The read grant lets the editing app open the content URI from getUriBuilder.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mActivity.startActivityForResult(intent, REQUEST_CODE_EDIT);
            }
        });
        mActivity.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFinishTimerHelper != null) {
                    mFinishTimerHelper.cancelFinishTimer();
                }

                PackageManager packageManager = mActivity.getPackageManager();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpg");
                // Lists every activity that accepts ACTION_SEND for image/jpg; ShareListAdapter
                // below trims this same list in place.
                final List<ResolveInfo> appInfo = packageManager.queryIntentActivities(intent, 0);
                FragmentManager fm = mActivity.getFragmentManager();
                ItemSelectDialog fragment = ItemSelectDialog.getInstance(fm,
                        "ActionChooserShare",
                        mActivity.getString(R.string.cam_strings_file_share_title_txt),
                        null,
                        new ShareListAdapter(mActivity, android.R.layout.simple_list_item_1,
                                appInfo),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // which is a position in the adapter, and the adapter shows the
                                // trimmed appInfo itself, so the index picks the same entry the
                                // user saw.
                                ResolveInfo info = appInfo.get(which);

                                StickerCreatorGaGtmUtils.pushShareCapturedImageEvent(info.activityInfo.packageName);

                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("image/jpg");
                                // Targets the chosen activity directly, so no second system
                                // chooser appears; the activity then finishes.
                                share.setPackage(info.activityInfo.packageName);
                                share.setClassName(info.activityInfo.packageName,
                                        info.activityInfo.name);
                                share.putExtra(Intent.EXTRA_STREAM, mActivity.getUriBuilder()
                                        .build());
                                mActivity.startActivity(share);

                                mActivity.finish();
                            }
                        });

                // An already-added fragment means the chooser is on screen, so a second tap only
                // leaves the timer cancelled and returns.
                if (fragment.isAdded()) {
                    return;
                }

                // Sets builder for the fragment.
                RotatableDialog.Builder builder = new RotatableDialog.Builder(mActivity);
                fragment.setBuilder(builder);
                // Sets rotation for the fragment.
                fragment.setOrientation(mActivity.getCurrentDeviceOrientation());
                // Sets the handler to reset the self-finish timer for the dialog.
                fragment.setFinishTimerHandler(mFinishTimerHandler);
                fragment.show(fm, "ActionChooserShare");
            }
        });
        mActivity.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mFinishTimerHelper != null) {
                    mFinishTimerHelper.cancelFinishTimer();
                }

                // Shows up a dialog to confirm deleting the picture.
                final FragmentManager fm = mActivity.getFragmentManager();
                // The tag lookup keeps repeated taps from stacking a second confirmation dialog.
                if (fm.findFragmentByTag("DeletePhoto") == null) {
                    ConfirmDeleteDialog dialog = ConfirmDeleteDialog.getInstance(null);
                    // Sets builder for the fragment.
                    RotatableDialog.Builder builder = new RotatableDialog.Builder(mActivity);
                    dialog.setBuilder(builder);
                    // Sets rotation for the fragment.
                    dialog.setOrientation(mActivity.getCurrentDeviceOrientation());
                    // Sets the handler to reset the self-finish timer for the dialog.
                    dialog.setFinishTimerHandler(mFinishTimerHandler);
                    dialog.setDialogController(null);
                    dialog.setTitle(R.string.cam_strings_file_delete_confirm_txt);
                    dialog.setOnClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            StickerCreatorGaGtmUtils.pushDeleteCapturedImageEvent();

                            // Deletes the captured picture.
                            StorageUtils.deletePhoto(mActivity, mActivity.getUriBuilder().build());
                            // After deletion there is nothing to review, so control goes back to
                            // shooting mode.
                            mActivity.changeApplicationAction(PhotoShootingModeAction.class);
                        }
                    });
                    dialog.show(fm, "DeletePhoto");
                }
            }
        });
    }

    @Override
    public boolean isNeedStartCamera() {
        return true;
    }

    @Override
    public void onOrientationDetect(int screenOrientation) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch restarts the countdown, so the timeout counts idle time rather than total
        // time on the screen; false is returned for every event.
        if (mFinishTimerHelper != null) {
            mFinishTimerHelper.startFinishTimer();
        }
        return false;
    }

    /**
     * Private handler class for self finishing timer.
     */
    private static class FinishTimerHandler extends Handler {

        /**
         * Held weakly so queued messages do not keep the action reachable; handleMessage drops the
         * message once it has been collected.
         */
        private final WeakReference<ReviewModeAction> mRef;

        FinishTimerHandler(ReviewModeAction action) {
            // The handler is associated with main thread's message queue.
            super(action.mActivity.getMainLooper());
            mRef = new WeakReference<ReviewModeAction>(action);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ReviewModeAction action = mRef.get();
            if (action == null) {
                return;
            }

            // Codes come from SelfFinishTimerHelper; START and CANCEL act on the current helper,
            // which may already be null after onActionDisable.
            switch (msg.what) {
                case SelfFinishTimerHelper.FINISH_TIMER_MSG_START:
                    // Restarts the timer.
                    if (action.mFinishTimerHelper != null) {
                        action.mFinishTimerHelper.startFinishTimer();
                    }
                    break;
                case SelfFinishTimerHelper.FINISH_TIMER_MSG_CANCEL:
                    // Cancels the timer.
                    if (action.mFinishTimerHelper != null) {
                        action.mFinishTimerHelper.cancelFinishTimer();
                    }
                    break;
                case SelfFinishTimerHelper.FINISH_TIMER_MSG_TIME_OUT:
                    // Timer expired.
                    action.mActivity.finish();
                    break;

                default:
                    break;
            }

        }
    }
}
