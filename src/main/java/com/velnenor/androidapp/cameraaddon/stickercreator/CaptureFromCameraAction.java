/*
 * Drives the camera viewfinder screen. Enabling the mode starts the camera and live preview and
 * wires the capture button, and pressing that button or the camera key calls takePicture.
 * takePicture checks the activity's shared flags (mIsCapturing, mIsModeChanging, mIsStorageFull,
 * mIsChanging), marks a capture in progress, hides the button and asks the camera device for a
 * picture. The picture callback hands the bytes to SavePhotoTask, which decodes, rotates and saves
 * them off the main thread. It then shows the review image, clears mIsCapturing and, when the
 * activity serves an image-capture request, returns the saved URI and finishes.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.velnenor.androidapp.cameraaddon.stickercreator.device.CameraDeviceHandler;

import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StickerCreatorGaGtmUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StorageUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Action class for capture from camera.
 */
public class CaptureFromCameraAction implements ApplicationAction {

    private static final String TAG = "CaptureFromCameraAction";

    private static final String EXTENTION_JPG = ".jpg";

    /**
     * Last orientation passed to onOrientationDetect, starting at 0 until the first report;
     * SavePhotoTask hands it to the application once a picture has been decoded.
     */
    private int mStickerOrientation = 0;

    protected StickerCreatorActivity mActivity;

    protected CaptureFromCameraAction(StickerCreatorActivity activity) {
        mActivity = activity;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Debug.v(TAG, "onCreate");
        // The layout must be set first, because every findViewById call here and in the later
        // callbacks expects the views of this layout.
        mActivity.setContentView(R.layout.activity_sticker_creator);
        mActivity.setupViews();
        mActivity.changeApplicationAction(CaptureFromCameraAction.class);
    }

    @Override
    public void onResume() {
        Debug.v(TAG, "onResume");
        // If the activity paused while a capture was in flight, bring the capture button back and
        // clear the flag; otherwise the guard in takePicture would refuse every later press.
        if (mActivity.mIsCapturing) {
            updateVisibilityForTakePicture(View.VISIBLE);
            mActivity.mIsCapturing = false;
        }
    }

    @Override
    public void onPause() {
        Debug.v(TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        Debug.v(TAG, "onDestroy");
        // Drops the children of the image_view layout; the cast requires that view to be a
        // RelativeLayout.
        RelativeLayout layout = ((RelativeLayout)mActivity.findViewById(R.id.image_view));
        layout.removeAllViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Debug.v(TAG, "onWindowFocusChanged hasFocus:" + hasFocus);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onBackPressed() {
        StickerCreatorGaGtmUtils.pushBackPressedEvent("viewfinder_screen");
    }

    @Override
    public boolean onCameraKeyDown() {
        // Returns true only when the capture button is shown and clickable, so a false result lets
        // the caller handle the key another way. takePicture still applies its own checks, so true
        // does not mean a picture was taken.
        boolean isCameraKeyHandled = false;
        View view = mActivity.findViewById(R.id.capture);
        if (view.isShown() && view.isClickable()) {
            takePicture(true);
            isCameraKeyHandled = true;
        }

        return isCameraKeyHandled;
    }

    @Override
    public void setVisibilityForModeSelect(int visibility) {
        // Mode selection toggles only the capture button and the image area; the other viewfinder
        // views keep their state.
        mActivity.findViewById(R.id.capture).setVisibility(visibility);
        mActivity.findViewById(R.id.image_view).setVisibility(visibility);
    }

    @Override
    public void setRotateImage(float degree) {
        mActivity.findViewById(R.id.capture).setRotation(degree);
    }

    @Override
    public void onStorageStateChange() {
        // Capture is disabled while storage is full; takePicture checks both this clickable state
        // and mIsStorageFull.
        mActivity.findViewById(R.id.capture).setClickable(!mActivity.mIsStorageFull);
    }

    @Override
    public void onActionEnable(){
        // Order matters: the camera is started with the activity's current front/back state before
        // the live preview is attached, and the preview starts only if the surface texture already
        // exists.
        mActivity.startListenPhoneState();
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mActivity.startCamera(mActivity.mCameraState);
        if (mActivity.mSurfaceTexture != null) {
            mActivity.mCameraDevice.startLiveViewFinder(mActivity.mSurfaceTexture);
        }

        // Show the in/out switch only while a camera device is available
        if (mActivity.mCameraDevice.getCurrentDeviceState() != CameraDeviceHandler.STATUS_RELEASED) {
            mActivity.findViewById(R.id.change_in_out).setVisibility(View.VISIBLE);
        } else {
            mActivity.findViewById(R.id.change_in_out).setVisibility(View.GONE);
        }

        // Hide the review screen's views and show the shooting views, then reattach the click
        // listeners that onActionDisable removed.
        mActivity.findViewById(R.id.sticker_select_button).setVisibility(View.GONE);
        mActivity.findViewById(R.id.translucent_sticker_button).setVisibility(View.GONE);
        mActivity.findViewById(R.id.review_image).setVisibility(View.GONE);
        mActivity.findViewById(R.id.photo).setVisibility(View.GONE);
        mActivity.findViewById(R.id.photo_shooting).setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.surface).setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.capture).setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.image_view).setVisibility(View.VISIBLE);

        setupViews();
    }

    @Override
    public void onActionDisable(){
        // Hides the shooting views and detaches the listeners so that clicks no longer reach this
        // action while another one is current.
        mActivity.findViewById(R.id.photo_shooting).setVisibility(View.GONE);
        mActivity.findViewById(R.id.capture).setVisibility(View.GONE);
        mActivity.findViewById(R.id.image_view).setVisibility(View.GONE);
        mActivity.findViewById(R.id.trash_box).setVisibility(View.GONE);
        mActivity.findViewById(R.id.sticker_select_button).setOnClickListener(null);
        mActivity.findViewById(R.id.capture).setOnClickListener(null);

        mActivity.stopListenPhoneState();
    }

    private void takePicture(final boolean isCameraKey) {
        View view = mActivity.findViewById(R.id.capture);
        // A press is accepted only when the button is visible, clickable and enabled, no capture,
        // mode change or other change is in progress, and storage is not full. Setting
        // mIsCapturing first blocks any second press until onPostExecute or onResume clears it.
        final boolean isCaptureClickable = view.getVisibility() == View.VISIBLE
                && view.isClickable() && view.isEnabled();
        if (!mActivity.mIsCapturing && !mActivity.mIsModeChanging
                && !mActivity.mIsStorageFull && isCaptureClickable && !mActivity.mIsChanging) {
            mActivity.mIsCapturing = true;
            updateVisibilityForTakePicture(View.INVISIBLE);
            final View screen = mActivity.findViewById(R.id.surface);

            // The rotation is read at the press, so the save uses the orientation of this shot
            // even if it changes before the callback runs.
            final float cameraRotation = mActivity.mCameraDevice.getCameraRotation();

            // The camera call is posted to run later on this thread's Looper rather than inside
            // the click or key handler.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mActivity.mCameraDevice.takePicture(new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            // Phone-state listening stops while the picture is saved;
                            // onActionEnable starts it again.
                            mActivity.stopListenPhoneState();
                            SavePhotoTask savePictureTask = new SavePhotoTask(mActivity,
                                    data, cameraRotation);
                            savePictureTask.execute(screen.getWidth(), screen.getHeight());
                        }
                    });
                }
            });
        }
    }

    @Override
    public void setupViews() {
        mActivity.findViewById(R.id.sticker_select_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Touch presses pass false, while the camera key path passes true.
        mActivity.findViewById(R.id.capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture(false);
            }
        });
    }

    @Override
    public boolean isNeedStartCamera() {
        // This mode always needs the camera running.
        return true;
    }

    @Override
    public void onOrientationDetect(int orientation) {
        if(mStickerOrientation != orientation){
            mStickerOrientation = orientation;
        }
    }

    /**
     * Saves one captured picture off the main thread and then updates the review screen. The
     * activity is read through a WeakReference, and the task does nothing when get() returns null.
     */
    public class SavePhotoTask extends AsyncTask<Integer, Integer, Integer> {
        private final WeakReference<StickerCreatorActivity> mActivity;
        /**
         * The task's own capture and rotation, so a later capture cannot change what this save
         * reads.
         */
        private final byte[] mData;
        private final float mCameraRotation;
        /**
         * Decoded picture, left unrotated, and shown as the review image. It is null if decoding
         * failed or the activity was gone, and in that case onPostExecute does nothing.
         */
        Bitmap mReviewBitmap;
        /**
         * Result of savePicture. It stays ERROR_TYPE_NONE unless a save ran, and it is read only
         * when mReviewBitmap is set, which means a save was attempted.
         */
        StorageUtils.SavePictureErrorType mSavePictureErrorType = StorageUtils.SavePictureErrorType.ERROR_TYPE_NONE;
        public SavePhotoTask(StickerCreatorActivity activity, byte[] data, float cameraRotation) {
            mActivity = new WeakReference<>(activity);
            mData = Arrays.copyOf(data, data.length);
            mCameraRotation = cameraRotation;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            StickerCreatorActivity activity = mActivity.get();
            if (activity != null && mData != null) {
                mReviewBitmap = BitmapFactory.decodeByteArray(mData, 0, mData.length);
                if (mReviewBitmap != null) {
                    // Only the saved copy is rotated; mReviewBitmap keeps the decoded orientation
                    // for the review view.
                    Bitmap saveBitmap = rotateBitmap(mReviewBitmap, mCameraRotation);
                    mSavePictureErrorType = StorageUtils.savePicture(
                            saveBitmap, mData.length, EXTENTION_JPG,
                            activity.getApplicationContext(),
                            activity.getUriBuilder());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mReviewBitmap != null) {
                StickerCreatorActivity activity = mActivity.get();
                if (activity != null) {
                    ImageView reviewView = (ImageView) activity.findViewById(R.id.review_image);
                    // Reset a 180 rotation left over from an earlier front-camera review, then set
                    // it again only for a front-camera shot taken at 90 or 270 degrees. Example:
                    // front camera at 270 gives a rotation of 180; back camera at 90 gives 0.
                    if (reviewView.getRotation() == 180.0f) {
                        reviewView.setRotation(0.0f);
                    }
                    reviewView.setImageBitmap(mReviewBitmap);
                    if (activity.mCameraState == BaseActivity.CameraState.PREVIEW_FRONT &&
                            (mCameraRotation == 90.0f || mCameraRotation == 270.0f)) {
                        reviewView.setRotation(180.0f);
                    }
                    StickerCreatorApplication app =
                            (StickerCreatorApplication)activity.getApplication();
                    app.setScreenOrientation(mStickerOrientation);

                    // Clearing the flag here allows the next capture.
                    activity.mIsCapturing = false;

                    // When serving an image-capture request, return RESULT_OK with the saved URI
                    // only if saving reported no error and a URI builder exists. Otherwise return
                    // RESULT_CANCELED, and finish in both cases.
                    if (activity.isActionImageCapture()) {
                        if (mSavePictureErrorType == StorageUtils.SavePictureErrorType
                                .ERROR_TYPE_NONE
                                && activity.getUriBuilder() != null) {
                            Intent intent = new Intent();
                            intent.setData(activity.getUriBuilder().build());
                            activity.setResult(Activity.RESULT_OK, intent);
                        } else {
                            activity.setResult(Activity.RESULT_CANCELED);
                        }
                        activity.finish();
                    }
                }
            }
        }
    }

    public void setupViews(Intent intent){
    }

    /**
     * Rotates about the bitmap center: the back camera turns by +cameraRotation and any other
     * state by -cameraRotation. Example: 90 becomes +90 for the back camera and -90 for the front
     * camera. The final true requests filtering.
     */
    private Bitmap rotateBitmap(Bitmap srcBitmap, float cameraRotation) {
        Matrix m = new Matrix();
        float sign = mActivity.mCameraState == BaseActivity.CameraState.PREVIEW_BACK ? 1.0f : -1.0f;
        m.postRotate(cameraRotation * sign, srcBitmap.getWidth() / 2.0f, srcBitmap.getHeight() / 2.0f);
        return Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(),
                m, true);
    }

    private void updateVisibilityForTakePicture(int visibility) {
        // The sticker select button is hidden whatever visibility is passed; only the capture
        // button follows the argument.
        mActivity.updateVisibilityForTakePicture(visibility);
        mActivity.findViewById(R.id.sticker_select_button).setVisibility(View.INVISIBLE);
        mActivity.findViewById(R.id.capture).setVisibility(visibility);
    }
}
