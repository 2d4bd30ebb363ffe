/*
 * Runs the sticker viewfinder mode: the user picks sticker images, places them over the live
 * camera preview, and takes a photo with the stickers composited in, after which the screen
 * switches to ReviewModeAction. Stickers live in the application's sticker list, so they outlive
 * this action; onCreate re-attaches them to the image_view layout and onDestroy detaches them. For
 * each sticker a CreateTranslucentStickerTask future is queued on mPool and kept in the static
 * sTranslucentTasks map. While translucent mode is on, GetTranslucentStickerTask instances on
 * mGetPool wait on those futures. A shutter press runs takePicture, whose camera callback starts
 * SavePictureTask; it composites, rotates and saves the photo in the background, then updates the
 * review UI on the main thread.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.velnenor.androidapp.cameraaddon.stickercreator.device.CameraDeviceHandler;

import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StickerCreatorGaGtmUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StorageUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.GestureDetectView;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.PressedImageButton;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.RotatableToast;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.StickerContainerView;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.TrashBoxView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Implements both the activity's action hooks and the drag listener; setupViews registers this
 * instance as a drop target beside the trash box, so the start and end of a drag toggle the
 * controls.
 */
public class PhotoShootingModeAction implements ApplicationAction, DragManager.DragEventListener {
    private static final String TAG = "PhotoShootingModeAction";
    private static final String EXTENTION_JPG = ".jpg";
    /**
     * Grid limit used by addGestureDetectViewFromList: up to this many new stickers share one row,
     * and more are split over two rows.
     */
    private static final int MAX_STICKERS_IN_ONE_ROW = 3;

    /**
     * True between onActionEnable and onActionDisable; SavePictureTask checks it before pruning
     * orphaned sticker views after a save.
     */
    private boolean mIsEnableAction = false;
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;
    /**
     * hashCode of the sticker whose frame was showing when the controls were hidden for a capture,
     * so updateVisibilityForTakePicture can show that frame again; null when there is none.
     */
    private Integer mShowFrameStickerHash = null;
    /**
     * Follows the translucent toggle. It decides which bitmap leftSideRightAllGestureDetectView
     * shows, whether new stickers fetch their translucent version, and how stickPictures blends
     * stickers into the photo.
     */
    private boolean mTranslucent = false;

    // ExecutorService for translucent background
    private ExecutorService mGetPool;
    /**
     * Runs the CreateTranslucentStickerTask futures. It is kept apart from mGetPool, so turning
     * translucent mode off can call shutdownNow on the waiting tasks without interrupting the
     * conversions themselves.
     */
    private ExecutorService mPool;
    /**
     * Static, so entries outlive this instance. It is keyed by sticker view, filled in onCreate
     * and addGestureDetectViewFromList, emptied per sticker in removeGestureDetectView and cleared
     * in onDestroy. GetTranslucentStickerTask and leftSideRightAllGestureDetectView read it.
     */
    private static HashMap<GestureDetectView, FutureTask<Bitmap>> sTranslucentTasks =
            new HashMap<GestureDetectView, FutureTask<Bitmap>>();
    // Uri to launch image (Thumbnail UI)
    private Uri mThumbnailUri = null;
    /**
     * URIs handed over by setupViews(Intent). They wait until onOrientationDetect sees landscape,
     * because the placement grid depends on the display size. Null once consumed or when none were
     * given.
     */
    private List<Uri> mAddViewDelayedList;

    /**
     * Display size and its half, filled by setCoodinateOfDisplayCenter.
     * addGestureDetectViewFromList uses them for grid cells and the default sticker size, so they
     * stay 0 until focus or action enable sets them.
     */
    private int mDisplayWidth = 0;
    private int mDisplayHeight = 0;
    private int mDisplayCenterX = 0;
    private int mDisplayCenterY = 0;

    /**
     * Intent extra carrying a list of sticker URIs; a single URI arrives as the intent data
     * instead, and that takes precedence.
     */
    public static final String KEY_STICKER_URI = "sticker_uri";

    protected StickerCreatorActivity mActivity;
    /**
     * Shared by every sticker view through setDragManager; its drop targets are added in
     * setupViews.
     */
    private final DragManager mDragManager = new DragManager();

    private int mThumbnailVisilityState = View.GONE;

    /**
     * Only stores the activity; the layout, pools and stickers are set up later in onCreate and
     * onActionEnable.
     */
    protected PhotoShootingModeAction(StickerCreatorActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Debug.v(TAG, "onCreate");
        // Set individual layout
        mActivity.setContentView(R.layout.activity_sticker_creator);
        // Create ExecutorService
        mPool = Executors.newCachedThreadPool();
        mGetPool = Executors.newCachedThreadPool();
        // Set up parts which must be initialized here
        mActivity.setupViews();
        // Register this action to activity
        mActivity.changeApplicationAction(PhotoShootingModeAction.class);

        // re-add stickers into view hierarchy
        RelativeLayout view = (RelativeLayout)mActivity.findViewById(R.id.image_view);

        // Stickers are held by the application object rather than by this action, so this list can
        // contain views that an earlier instance attached to an older layout.
        StickerCreatorApplication app = (StickerCreatorApplication) mActivity
                .getApplication();

        List<GestureDetectView> stickerList = app.getStickerList();
        for (GestureDetectView sticker : stickerList) {
            if (sticker != null) {
                // A view can have only one parent, so a sticker still attached elsewhere is
                // detached first; addView would otherwise throw IllegalStateException.
                final ViewGroup parent = (ViewGroup) sticker.getParent();
                if (parent != null) {
                    parent.removeView(sticker);
                }
                view.addView(sticker);
                // The last action's onDestroy dropped the sticker's translucent conversion, so it
                // is queued again for the translucent mode.
                FutureTask<Bitmap> futureTask = new FutureTask<Bitmap>(
                        new CreateTranslucentStickerTask(sticker));
                sTranslucentTasks.put(sticker, futureTask);
                // The future is stored in the map before it is submitted, so a
                // GetTranslucentStickerTask started afterwards always finds it.
                mPool.submit(futureTask);
            }
        }
    }

    @Override
    public void onResume() {
        Debug.v(TAG, "onResume");

        // Check not existing files for GestureDataView
        StickerCreatorApplication app = (StickerCreatorApplication) mActivity
                .getApplication();
        List<GestureDetectView> stickerList = app.getStickerList();
        List<GestureDetectView> removedList = new ArrayList<GestureDetectView>();
        // Stickers whose source file has been deleted are collected first and removed with
        // removeAll after the loop, because removing from the list while iterating it would throw
        // ConcurrentModificationException.
        for (GestureDetectView sticker : stickerList) {
            File file = new File(sticker.getPath());
            if (!file.exists()) {
                removedList.add(sticker);
                ViewGroup parent = (ViewGroup) sticker.getParent();
                parent.removeView(sticker);
            }
        }
        stickerList.removeAll(removedList);

        // A flag still set on resume means the save's onPostExecute has not cleared it; the
        // controls are shown again and the flag reset so the shutter works.
        if (mActivity.mIsCapturing) {
            updateVisibilityForTakePicture(View.VISIBLE);
            // Show effect parts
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

        // Removing all children detaches the sticker views, but they stay in the application's
        // list for the next onCreate to re-attach.
        RelativeLayout imageView = (RelativeLayout)mActivity.findViewById(R.id.image_view);
        imageView.removeAllViews();

        // shutdown ExecutorService to release thread
        if (mPool != null) {
            // shutdownNow interrupts running work; a GetTranslucentStickerTask waiting on a future
            // then cancels itself. The map is cleared after both pools stop because onCreate
            // queues fresh futures.
            mPool.shutdownNow();
            mPool = null;
        }
        if (mGetPool != null) {
            mGetPool.shutdownNow();
            mGetPool = null;
        }
        sTranslucentTasks.clear();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Debug.v(TAG, "onWindowFocusChanged hasFocus:" + hasFocus);

        // The display size and image_view height are recalculated each time the window regains
        // focus.
        if (hasFocus) {
            setCoodinateOfDisplayCenter();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Debug.v(TAG, "onActivityResult requestCode:" + requestCode);

        // Only the sticker picker result is handled; other request codes are ignored.
        switch (requestCode) {
            case BaseActivity.REQEST_CODE_SELECT_STICKER:
                if (resultCode == Activity.RESULT_OK) {
                    List<Uri> uriList = null;
                    // The picker returns either one URI as the intent data or, when that is null,
                    // a list under KEY_STICKER_URI; a null or empty list adds nothing.
                    if (data.getData() != null) {
                        uriList = new ArrayList<Uri>();
                        uriList.add(data.getData());
                    } else {
                        uriList = data.getParcelableArrayListExtra(KEY_STICKER_URI);
                    }
                    if (uriList != null && uriList.size() > 0) {
                        addGestureDetectViewFromList(uriList);
                        uriList.clear();
                        // Re-applies mirroring to every sticker, old and new, for the current
                        // camera; with isChangeCamera false, front-camera stickers are flipped
                        // horizontally.
                        leftSideRightAllGestureDetectView(false);
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Send GA event.
        StickerCreatorGaGtmUtils.pushBackPressedEvent("viewfinder_screen");
    }

    @Override
    public boolean onCameraKeyDown() {
        // Returns true only when the capture button is on screen and clickable; takePicture may
        // still decline because of a running capture, a mode change or full storage.
        boolean shouldTakePicActually = false;
        View cameraButton = mActivity.findViewById(R.id.capture);
        if (cameraButton.isShown() && cameraButton.isClickable()) {
            shouldTakePicActually = true;
            takePicture(true);
        }
        return shouldTakePicActually;
    }

    @Override
    public void setVisibilityForModeSelect(int visibility) {
        mActivity.findViewById(R.id.capture).setVisibility(visibility);
        mActivity.findViewById(R.id.image_view).setVisibility(visibility);
    }

    @Override
    public void setRotateImage(float degree) {
        mActivity.findViewById(R.id.capture).setRotation(degree);
        mActivity.findViewById(R.id.thumbnail_button).setRotation(degree);
        mActivity.findViewById(R.id.trash_box).setRotation(degree);
    }

    @Override
    public void onStorageStateChange() {
        // Full storage makes the capture button unclickable, which takePicture also checks before
        // capturing.
        mActivity.findViewById(R.id.capture).setClickable(!mActivity.mIsStorageFull);
    }

    @Override
    public void onActionEnable() {
        mActivity.startListenPhoneState();
        // Orientation is fixed to landscape; onOrientationDetect waits for a landscape
        // configuration before placing pending stickers.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        mIsEnableAction = true;
        // The camera restarts in its remembered state; the live preview starts only if a surface
        // texture already exists.
        mActivity.startCamera(mActivity.mCameraState);
        if (mActivity.mSurfaceTexture != null) {
            mActivity.mCameraDevice.startLiveViewFinder(mActivity.mSurfaceTexture);
        }

        // The in/out switch is shown only while the camera device is not released.
        if (mActivity.mCameraDevice.getCurrentDeviceState() != CameraDeviceHandler.STATUS_RELEASED) {
            mActivity.findViewById(R.id.change_in_out).setVisibility(View.VISIBLE);
        } else {
            mActivity.findViewById(R.id.change_in_out).setVisibility(View.GONE);
        }
        mActivity.findViewById(R.id.photo).setVisibility(View.GONE);
        // Show UI
        mActivity.findViewById(R.id.photo_shooting).setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.surface).setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.capture).setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.image_view).setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.sticker_select_button).setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.translucent_sticker_button).setVisibility(View.VISIBLE);

        // The display centre is set before setupViews, which wires every listener again each time
        // the action is enabled.
        setCoodinateOfDisplayCenter();
        setupViews();
    }

    @Override
    public void onActionDisable() {
        // Cleared first, so a SavePictureTask that finishes later skips pruning the sticker
        // layout.
        mIsEnableAction = false;
        // Hide UI
        mActivity.findViewById(R.id.photo_shooting).setVisibility(View.GONE);
        mActivity.findViewById(R.id.capture).setVisibility(View.GONE);
        mActivity.findViewById(R.id.image_view).setVisibility(View.GONE);
        mActivity.findViewById(R.id.trash_box).setVisibility(View.GONE);

        mActivity.findViewById(R.id.sticker_select_button).setVisibility(View.GONE);
        mActivity.findViewById(R.id.translucent_sticker_button).setVisibility(View.GONE);
        // Dropping the click listener stops a tap on the capture button from reaching takePicture
        // while the action is disabled.
        mActivity.findViewById(R.id.capture).setOnClickListener(null);
        mActivity.stopListenPhoneState();

    }

    /**
     * Take Picture. Called when shutter key is down.
     *
     * @param isCameraKey
     *            if true, called by cameraKey.
     */
    private void takePicture(final boolean isCameraKey) {
        // The button must be visible, clickable and enabled. Together with the activity flags this
        // blocks a second capture while one is saving, a capture during a mode change and a
        // capture with full storage.
        View cameraButton = mActivity.findViewById(R.id.capture);
        // If camera is idle and not changing shoot mode and mode
        // and the storage have enough space..
        boolean isCaptureClickable = true;
        if (cameraButton.getVisibility() != View.VISIBLE
            || !cameraButton.isClickable()
            || !cameraButton.isEnabled()) {
            isCaptureClickable = false;
        }

        if (!mActivity.mIsCapturing && !mActivity.mIsModeChanging && !mActivity.mIsStorageFull && isCaptureClickable
                && !mActivity.mIsChanging) {
            // Start taking picture.
            mActivity.mIsCapturing = true;
            // Controls are hidden and sticker touch is disabled until onPostExecute or onResume
            // shows them again.
            updateVisibilityForTakePicture(View.INVISIBLE);
            final View screen = mActivity.findViewById(R.id.surface);
            // The rotation is read at shutter time and passed to SavePictureTask, so the saved
            // photo is turned by the rotation in effect when the user pressed.
            final float cameraRotation = mActivity.mCameraDevice.getCameraRotation();
            // Take picture.
            Handler handler = new Handler();
            // The capture call is posted to the handler of the calling thread's looper, so it runs
            // after the current event has been handled.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mActivity.mCameraDevice.takePicture(new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            // Phone-state listening stops once the picture data arrives;
                            // onActionEnable starts it again.
                            mActivity.stopListenPhoneState();

                            // The surface's width and height go in as the two execute parameters;
                            // doInBackground uses them to map sticker positions from screen to
                            // photo.
                            SavePictureTask task = new SavePictureTask(mActivity, data, cameraRotation);
                            task.execute(screen.getWidth(), screen.getHeight());


                            // Send GA event.
                            StickerCreatorApplication app = (StickerCreatorApplication) mActivity
                                    .getApplication();
                            // The sticker count and the translucent flag are sent with the capture
                            // event.
                            final int stickerCount = app.getStickerList().size();
                            StickerCreatorGaGtmUtils.pushTakePictureEvent(
                                    mActivity.getApplicationContext(),
                                    mActivity.mCameraState, mActivity.getLayoutOrientation(),
                                    isCameraKey, stickerCount, mTranslucent);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void setupViews() {
        // Setup select sticker button.
        mActivity.findViewById(R.id.sticker_select_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens the sticker selector for a single sticker; its result returns to
                        // onActivityResult under REQEST_CODE_SELECT_STICKER.
                        Intent intent = new Intent(
                                mActivity.getApplicationContext(), StickerSelectorActivity.class);
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.putExtra("is_multiple", false);
                        mActivity.startActivityForResult(intent, BaseActivity.REQEST_CODE_SELECT_STICKER);
                    }
                });

        // Setup capture button.
        mActivity.findViewById(R.id.capture).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                takePicture(false);
            }
        });

        final PressedImageButton thumbnailButton = (PressedImageButton) mActivity
                .findViewById(R.id.thumbnail_button);
        thumbnailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored while the activity is pausing. After a successful save, mThumbnailUri
                // points at the new photo, and it opens in a viewer only if some activity handles
                // the intent; otherwise the button's color filter is cleared.
                if (!mActivity.mIsPausing) {
                    // Avoid start starting Intent while already starting other
                    // Intent.
                    if (null != mThumbnailUri) {
                        // Intent for view picture.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(android.provider.MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
                        intent.setDataAndType(mThumbnailUri, "image/*");
                        PackageManager packageManager = mActivity.getPackageManager();
                        if (null != packageManager) {
                            List<ResolveInfo> list = packageManager.queryIntentActivities(
                                    intent, PackageManager.MATCH_DEFAULT_ONLY);

                            if (list.size() > 0) {
                                mActivity.startActivity(intent);
                                return;
                            }
                        }
                    }
                    thumbnailButton.clearColorFilter();
                }
            }
        });

        mActivity.findViewById(R.id.image_view).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch down on the layout clears every sticker's frame; returning false leaves
                // the event unconsumed.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        clearStickerFocus();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        TrashBoxView trashBox = (TrashBoxView)mActivity.findViewById(R.id.trash_box);
        trashBox.setPhotoShootingModeAction(this);

        // Both the trash box and this action become drop targets; the trash box is also given this
        // action so it can reach it.
        mDragManager.addDropTarget(trashBox);
        mDragManager.addDropTarget(this);

        mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning translucent on starts one GetTranslucentStickerTask per sticker on
                // mGetPool, recreating the pool if the off branch shut it. Turning it off shuts
                // that pool down, interrupting any task still waiting, and shows each sticker's
                // normal bitmap mirrored for the current camera.
                if (buttonView.getId() == R.id.translucent_sticker_button) {
                    mTranslucent = isChecked;
                    StickerCreatorApplication app = (StickerCreatorApplication) mActivity
                            .getApplication();
                    List<GestureDetectView> stickerList = app.getStickerList();
                    // Locked on the list, as the save's doInBackground and the other sticker loops
                    // are.
                    synchronized (stickerList) {
                        for (GestureDetectView image : stickerList) {
                            if (isChecked) {
                                // change background to translucent
                                GetTranslucentStickerTask task = new GetTranslucentStickerTask(mActivity);
                                if (mGetPool == null) {
                                    mGetPool = Executors.newCachedThreadPool();
                                }
                                task.executeOnExecutor(mGetPool, image);

                            } else {
                                if (mGetPool != null) {
                                    mGetPool.shutdownNow();
                                    mGetPool = null;
                                }

                                Bitmap work = image.getBitmap();
                                work = leftSideRight(work, mActivity, false);
                                ((ImageView) image.findViewById(R.id.sticker_image))
                                        .setImageBitmap(work);
                            }
                        }// for
                    }
                } // if
            }
        };

        ToggleButton translucentChkBox = (ToggleButton) mActivity.findViewById(R.id.translucent_sticker_button);
        translucentChkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
        // The listener fires only on later changes, so the flag is read from the toggle's current
        // state here.
        mTranslucent = ((ToggleButton)mActivity.findViewById(R.id.translucent_sticker_button)).isChecked();
    }


    /**
     * Returning false lets every touch event continue through normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // do not intercept ACTION_UP event and ACTION_DOWN event
        return false;
    }

    @Override
    public boolean isNeedStartCamera() {
        return true;
    }

    @Override
    public void onOrientationDetect(int orientation) {
        // Places the pending stickers once, on the first landscape configuration seen. The display
        // centre is refreshed first because the grid and sticker size derive from it; the list is
        // then cleared and nulled so it is not placed again.
        if (mAddViewDelayedList != null
                && mAddViewDelayedList.size() > 0
                && Configuration.ORIENTATION_LANDSCAPE == mActivity.getResources()
                        .getConfiguration().orientation) {

            setCoodinateOfDisplayCenter();
            addGestureDetectViewFromList(mAddViewDelayedList);
            mAddViewDelayedList.clear();
            mAddViewDelayedList = null;
        }
    }

    /**
     * Hides the controls while a sticker is dragged and shows them again afterwards.
     *
     * @param view
     *            dragged view, unused.
     * @param event
     *            drag event
     */
    @Override
    public boolean onDragEvent(View view, DragManager.DragEvent event) {

        // A drag's start hides the controls and its end shows them again; other actions change
        // nothing.
        if (event.getAction() == DragManager.DragEvent.ACTION_DRAG_STARTED) {

            setVisibilityForDrag(View.INVISIBLE);
        } else if (event.getAction() == DragManager.DragEvent.ACTION_DRAG_ENDED) {
            setVisibilityForDrag(View.VISIBLE);
        }
        // Returns false in every case.
        return false;
    }

    /**
     * This action never reports being hovered and returns no bounds; onDragEvent handles only the
     * start and end of a drag.
     */
    @Override
    public boolean isHoverable(View view) {
        return false;
    }

    @Override
    public RectF getRectF() {
        return null;
    }

    /**
     * Only records the launch intent's sticker URIs for onOrientationDetect to place later; with
     * no data and no extra the list is null, and nothing is placed.
     */
    public void setupViews(Intent intent) {
        Debug.v(TAG, "setupViews...intent.getData; "
                + intent.getData());
        if (intent.getData() != null) {
            mAddViewDelayedList = new ArrayList<Uri>();
            mAddViewDelayedList.add(intent.getData());
        } else {
            mAddViewDelayedList = intent
                    .getParcelableArrayListExtra(PhotoShootingModeAction.KEY_STICKER_URI);
        }

    }

    /**
     * Removes the sticker from the application list, drops its future so no task waits on it, and
     * then detaches the view from the layout.
     */
    public void removeGestureDetectView(GestureDetectView gestureDetectView) {
        StickerCreatorApplication app = (StickerCreatorApplication) mActivity
                .getApplication();
        List<GestureDetectView> stickerList = app.getStickerList();
        stickerList.remove(gestureDetectView);
        sTranslucentTasks.remove(gestureDetectView);
        RelativeLayout imageView = (RelativeLayout)mActivity.findViewById(R.id.image_view);
        imageView.removeView(gestureDetectView);
    }

    /**
     * @param isChangeCamera close/apart camera or in/out camera
     */
    public void leftSideRightAllGestureDetectView(boolean isChangeCamera) {
        StickerCreatorApplication app = (StickerCreatorApplication) mActivity
                .getApplication();
        List<GestureDetectView> stickerList = app.getStickerList();
        // For each sticker, takes the finished translucent result or the normal bitmap and then
        // mirrors it; isChangeCamera true mirrors for the camera opposite to mCameraState.
        for (GestureDetectView sticker : stickerList) {
            Bitmap work = null;
            if (mTranslucent) {
                // This runs on the main thread, so only a finished conversion is used. While it is
                // still running, or if it failed or was interrupted, work stays null and the
                // sticker keeps its current image until its GetTranslucentStickerTask sets it.
                FutureTask<Bitmap> future = sTranslucentTasks.get(sticker);
                if (future != null && future.isDone()) {
                    try {
                        work = future.get();
                    } catch (InterruptedException e) {
                    } catch (ExecutionException e) {
                    }
                }
            } else {
                work = sticker.getBitmap();
            }

            if (work == null) {
                continue;
            }
            // leftSideRight returns a new bordered bitmap, so the ImageView keeps the bordered
            // size it was created with.
            Bitmap result = leftSideRight(work, mActivity, isChangeCamera);
            ImageView imageView = (ImageView) sticker.findViewById(R.id.sticker_image);
            imageView.setImageBitmap(result);
        }
    }

    /**
     * @param bitmap Bitmap to be modified
     * @param activity activity
     * @param isChangeCamera close/apart camera or in/out camera
     * @return bitmap to be modified
     */
    private static Bitmap leftSideRight(Bitmap bitmap, StickerCreatorActivity activity,
            boolean isChangeCamera) {
        Bitmap result = null;
        Matrix matrix = new Matrix();
        // Mirrors when the preview is front with isChangeCamera false, or back with it true; for
        // example front with false gives scale (-1, 1). Otherwise the identity scale leaves the
        // image as it is.
        if ((isChangeCamera && activity.mCameraState == BaseActivity.CameraState.PREVIEW_BACK)
            || (!isChangeCamera && activity.mCameraState == BaseActivity.CameraState.PREVIEW_FRONT)) {
            // mirror horizontally
            matrix.preScale(-1.0f, 1.0f);
        } else {
            matrix.preScale(1.0f, 1.0f);
        }

        // The input is never modified: a bordered copy is made, transformed into result and then
        // recycled, so the caller keeps ownership of its bitmap.
        Bitmap bitmapWithMargin = addInnerMergin(bitmap, activity);
        result = Bitmap.createBitmap(bitmapWithMargin, 0, 0,
                bitmapWithMargin.getWidth(), bitmapWithMargin.getHeight(), matrix, false);
        bitmapWithMargin.recycle();

        return result;
    }

    /*
     * @param synthesizedImageList synthesized image list
     */
    private Bitmap stickPictures(List<StorageUtils.SynthesizedImage> synthesizedImageList,
            byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // data is the JPEG copied in the SavePictureTask constructor. inSampleSize 1 decodes at
        // full resolution, so stickers are composited onto the full-size photo.
        Bitmap baseBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // Drawing into a new ARGB_8888 bitmap gives a mutable canvas target; the decoded base is
        // recycled right after being copied.
        Bitmap resultBitmap = Bitmap.createBitmap(baseBitmap.getWidth(),
                baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(baseBitmap, 0, 0, null);
        baseBitmap.recycle();

        // A null or empty list yields just the photo.
        if (synthesizedImageList != null && synthesizedImageList.size() > 0) {
            for (StorageUtils.SynthesizedImage image : synthesizedImageList) {

                // Each sticker is first scaled to its on-screen view size.
                int width = image.mViewWidth;
                int height = image.mViewHeight;

                // for translucent background.
                // set background WHITE for multiple image
                Bitmap scaledBitmap;
                // In translucent mode the sticker is laid on white before blending. Under MULTIPLY
                // below, white areas leave the photo unchanged, while darker sticker pixels darken
                // it.
                if (mTranslucent) {
                    Bitmap temp = Bitmap.createScaledBitmap(
                            image.mBitmap, width, height, true);
                    scaledBitmap = fillBackground(temp, Color.WHITE);
                    temp.recycle();
                } else {
                    scaledBitmap = Bitmap.createScaledBitmap(
                            image.mBitmap, width, height, true);
                }

                // Order matters: scale to photo coordinates, rotate about the scaled bitmap's
                // centre, then translate to the sticker's photo position. For example, a 200x100
                // bitmap with scale (2, 2) rotates about (200, 100).
                Matrix mat = new Matrix();
                // Scale before rotation
                mat.postScale(image.mScale.first, image.mScale.second);

                // Set rotation
                float rotation = image.mAngle;
                // For the front camera the angle is negated to match the mirrored preview.
                if (mActivity.mCameraState == BaseActivity.CameraState.PREVIEW_FRONT) {
                    rotation = (-1) * image.mAngle;
                }
                mat.postRotate(rotation,
                        scaledBitmap.getWidth()
                        * image.mScale.first / 2,
                        scaledBitmap.getHeight()
                        * image.mScale.second / 2);

                // Build together
                Point realPoint = image.mRealPoint;
                mat.postTranslate(realPoint.x, realPoint.y);

                // Outside translucent mode the paint stays null and the sticker is drawn with
                // normal alpha blending.
                Paint paint = null;


                if (mTranslucent) {
                    paint = new Paint();
                    // Pixel colors are "darkened"
                    PorterDuff.Mode mode = PorterDuff.Mode.MULTIPLY;
                    paint.setXfermode(new PorterDuffXfermode(mode));
                }
                canvas.drawBitmap(scaledBitmap, mat, paint);
                scaledBitmap.recycle();
            }
        }
        return resultBitmap;
    }

    /**
     * Returns a new bitmap of the same size filled with color, with the source drawn over it by
     * SRC_OVER; the source is not recycled here.
     */
    private Bitmap fillBackground(Bitmap srcBitmap, int color) {
        Bitmap newBmp = Bitmap.createBitmap(srcBitmap.getWidth(),
                srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        newBmp.eraseColor(color);

        Canvas canvas = new Canvas(newBmp);
        Paint paint = new Paint();

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        canvas.drawBitmap(srcBitmap, 0, 0, paint);
        return newBmp;
    }

    /*
     * Rotate the synthesized bitmap by the camera rotation.
     */
    private Bitmap rotateBitmap(Bitmap srcBitmap, float cameraRotation) {

        Matrix m = new Matrix();
        // The back camera rotates by +cameraRotation and the front by its negative, e.g. 90
        // becomes -90 for the front camera. The rotation pivots on the bitmap centre.
        float sign = mActivity.mCameraState == BaseActivity.CameraState.PREVIEW_BACK ? 1 : -1;
        m.postRotate(cameraRotation * sign,
                srcBitmap.getWidth() / 2F,
                srcBitmap.getHeight() / 2F);
        // Filtering smooths the rotated result; a new bitmap is returned and the source is left to
        // the caller.
        return Bitmap.createBitmap(srcBitmap, 0, 0,
                srcBitmap.getWidth(), srcBitmap.getHeight(), m, true);
    }

    /**
     * Also pins image_view's height to the display height. For example, a 1920x1080 display gives
     * the centre (960, 540).
     */
    private void setCoodinateOfDisplayCenter() {
        //mDisplayWidth=mDisplayCenterX*2,mDisplayHeight=mDisplayCenterY*2
        DisplayMetrics displaysMetrics = mActivity.getResources().getDisplayMetrics();
        mDisplayWidth = displaysMetrics.widthPixels;
        mDisplayHeight = displaysMetrics.heightPixels;
        RelativeLayout effectsView = (RelativeLayout) mActivity.findViewById(R.id.image_view);
        effectsView.getLayoutParams().height = mDisplayHeight;

        mDisplayCenterX = mDisplayWidth / 2;
        mDisplayCenterY = mDisplayHeight / 2;
    }

    /**
     * Callers pass a non-empty list. For example, 5 URIs on 1920x1080 give rowSize 2, columnSize
     * ceil(2.5) = 3 and cells of 640x540.
     */
    private void addGestureDetectViewFromList(List<Uri> uriList) {
        // up to three stickers are arranged side by side in one row,
        // more are arranged in two rows

        int rowSize;
        int columnSize;
        int thumbnailNum = uriList.size();
        if (thumbnailNum <= MAX_STICKERS_IN_ONE_ROW) {
            rowSize = 1;
            columnSize = thumbnailNum;
        } else {
            rowSize = 2;
            columnSize = (int) Math.ceil(thumbnailNum / 2.0f);
        }
        int gridWidth = mDisplayWidth / columnSize;
        int gridHeight = mDisplayHeight / rowSize;

        StickerCreatorApplication app = (StickerCreatorApplication) mActivity.getApplication();
        RelativeLayout effectsView = (RelativeLayout) mActivity.findViewById(R.id.image_view);
        List<GestureDetectView> stickerList = app.getStickerList();
        // Reset because every existing frame is cleared below when new stickers arrive.
        mShowFrameStickerHash = null;

        for (int arrangeIndex = 0; arrangeIndex < thumbnailNum; arrangeIndex++) {
            Uri uri = uriList.get(arrangeIndex);

            // Create GestureDetectView
            if (uri != null) {
                Debug.v(TAG, "addGestureDetectViewList uri:" + uri.toString());
                try {
                    InputStream is = mActivity.getContentResolver().openInputStream(uri);
                    Bitmap bitmapWithMargin = null;
                    // A null stream leaves bitmapWithMargin null, and the URI is skipped without
                    // an error; data that is not an image throws IOException, which shows an error
                    // before moving to the next URI.
                    if (is != null) {
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        if (bitmap == null) {
                            throw new IOException("not an image: " + uri);
                        }

                        bitmapWithMargin = addInnerMergin(bitmap, mActivity);
                        bitmap.recycle();
                    }

                    if (bitmapWithMargin != null) {
                        // calculate imageSize
                        int defaultSize = mDisplayCenterX > mDisplayCenterY ? mDisplayCenterY : mDisplayCenterX;
                        // resize
                        int imageWidth = 0;
                        int imageHeight = 0;

                        if (bitmapWithMargin.getWidth() > bitmapWithMargin.getHeight()) {
                            imageWidth = defaultSize;
                            imageHeight = (defaultSize * bitmapWithMargin.getHeight()) / bitmapWithMargin.getWidth();
                        } else {
                            imageHeight = defaultSize;
                            imageWidth = (defaultSize * bitmapWithMargin.getWidth()) / bitmapWithMargin.getHeight();

                        }

                        int columnIdx;
                        // With two rows, indices from columnSize onward wrap to the second row.
                        // For example, index 4 of 5 with columnSize 3 gives column 1 and row 4/3 =
                        // 1.
                        if (arrangeIndex < columnSize) {
                            columnIdx = arrangeIndex;
                        } else {
                            columnIdx = arrangeIndex - columnSize;
                        }
                        int rowIdx = (arrangeIndex / columnSize);

                        Point point = new Point();
                        // The sticker is centred in its cell. For that example, x = 640 + 320 -
                        // 270 = 690 and y = 540 + 270 - 180 = 630.
                        point.x = (columnIdx * gridWidth) + (gridWidth / 2) - (imageWidth / 2);
                        point.y = (rowIdx * gridHeight) + (gridHeight / 2) - (imageHeight / 2);

                        Point screenPoint = new Point();
                        screenPoint.x = mDisplayWidth;
                        screenPoint.y = mDisplayHeight;

                        //create GestureDetectView
                        GestureDetectView gestureDetectView
                                =
                                (GestureDetectView) mActivity.getLayoutInflater()
                                        .inflate(R.layout.sticker_frame_layout,
                                                new GestureDetectView(mActivity), false);
                        // The focus listener compares the tag with each view's hashCode, so only
                        // the matching sticker keeps its frame. All stickers get alpha 0.75 while
                        // one has focus and 1 otherwise.
                        gestureDetectView.init(mActivity.getApplicationContext(), point, screenPoint, mActivity.getAngle(),
                                uri.getPath(), new GestureDetectView.OnRequestFocusListener() {
                                    @Override
                                    public void onRequestFocused(Object tag, boolean hasFocus) {
                                        StickerCreatorApplication app = (StickerCreatorApplication) mActivity
                                                .getApplication();
                                        List<GestureDetectView> stickerList = app.getStickerList();

                                        float alpha = hasFocus ? 0.75f : 1f;
                                        synchronized (stickerList) {
                                            for (GestureDetectView image : stickerList) {
                                                if (!tag.equals(image.hashCode())) {
                                                    image.clearFrame();
                                                }
                                                image.setAlpha(alpha);
                                            }
                                        }
                                    }
                                }, app);

                        // Start translucent sticker creating thread
                        FutureTask<Bitmap> futureTask
                                =
                                new FutureTask<Bitmap>(new CreateTranslucentStickerTask(gestureDetectView));
                        // As in onCreate, the future is registered and then submitted; in
                        // translucent mode a GetTranslucentStickerTask waits for it and swaps the
                        // image.
                        sTranslucentTasks.put(gestureDetectView, futureTask);
                        mPool.submit(futureTask);

                        ImageView imageView = (ImageView) gestureDetectView
                                .findViewById(R.id.sticker_image);

                        // The bordered bitmap is shown unmirrored here; onActivityResult mirrors
                        // all stickers after adding them.
                        imageView.setImageBitmap(bitmapWithMargin);

                        // case of for translucent background
                        if (mTranslucent) {
                            GetTranslucentStickerTask task =
                                    new GetTranslucentStickerTask(mActivity);
                            if (mGetPool == null) {
                                mGetPool = Executors.newCachedThreadPool();
                            }
                            task.executeOnExecutor(mGetPool, gestureDetectView);
                        }

                        gestureDetectView.setDragManager(mDragManager);

                        // Existing frames are cleared before the new sticker joins the list and is
                        // added at its computed size.
                        synchronized (stickerList) {
                            for (GestureDetectView view : stickerList) {
                                view.clearFrame();
                            }
                        }
                        stickerList.add(gestureDetectView);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
                        effectsView.addView(gestureDetectView, params);
                        gestureDetectView.setFocusable(true);
                    }
                } catch (FileNotFoundException e) {
                    // A failed URI shows an error, and the loop continues with the next one.
                    mActivity.showUnknownError(false);
                    Debug.v(TAG, e, "set bitmap failure: FileNotFoundException");
                } catch (IOException e) {
                    mActivity.showUnknownError(false);
                    Debug.v(TAG, e, "set bitmap failure: IOException");
                }
            }
        }
    }

    private void setVisibilityForDrag(int visibility) {

        // change_in_out follows the requested visibility only while the camera device is not
        // released; otherwise it stays gone.
        mActivity.findViewById(R.id.capture).setVisibility(visibility);
        mActivity.findViewById(R.id.sticker_select_button).setVisibility(visibility);

        mActivity.findViewById(R.id.translucent_sticker_button).setVisibility(visibility);

        if (mActivity.mCameraDevice.getCurrentDeviceState() != CameraDeviceHandler.STATUS_RELEASED) {
            mActivity.findViewById(R.id.change_in_out).setVisibility(visibility);
        } else {
            mActivity.findViewById(R.id.change_in_out).setVisibility(View.GONE);
        }

        // The storage-low icon is changed only when hiding the controls, or when showing them
        // while the icon is flagged. A released camera device always hides it.
        if (visibility != View.VISIBLE || mActivity.mIsShowingStorageLowIcon) {
            if (mActivity.mCameraDevice.getCurrentDeviceState() == CameraDeviceHandler.STATUS_RELEASED) {
                mActivity.findViewById(R.id.storage_low_icon).setVisibility(View.GONE);
            } else {
                mActivity.findViewById(R.id.storage_low_icon).setVisibility(visibility);
            }
        }
    }

    /*
     * return bitmap including boarder
     */
    private static Bitmap addInnerMergin(Bitmap bitmap, StickerCreatorActivity activity) {
        // Each side grows by the margin. For example, a 200x100 bitmap with margin 8 becomes
        // 216x116, drawn at (8, 8), with the border left undrawn; the input is not recycled.
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.sticker_frame_padding_size);

        Bitmap destBitmap = Bitmap.createBitmap(bitmap.getWidth() + margin * 2,
                bitmap.getHeight() + margin * 2,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(destBitmap);

        canvas.drawBitmap(bitmap, margin, margin, null);
        return destBitmap;
    }

    /**
     * SavePictureTask.
     */
    public class SavePictureTask extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Weak, so a pending save does not keep a finished activity alive. It shadows the outer
         * mActivity: inside this task the name means the weak reference, while outer methods such
         * as stickPictures still use the outer activity.
         */
        private final WeakReference<StickerCreatorActivity> mActivity;
        /**
         * The task's own copy of the picture and the rotation at the shutter press, so a later
         * capture cannot change what this save reads.
         */
        private final byte[] mData;
        private final float mCameraRotation;
        /**
         * The composited, unrotated picture shown in the review image; it stays null if
         * doInBackground returns early.
         */
        Bitmap mReviewBitmap;
        // Error Type
        StorageUtils.SavePictureErrorType mSavePictureErrorType = StorageUtils.SavePictureErrorType.ERROR_TYPE_NONE;

        /**
         * Constructor
         *
         * @param activity Activity
         * @param data Image data
         * @param cameraRotation camera rotation
         */
        public SavePictureTask(StickerCreatorActivity activity, byte[] data,
                               float cameraRotation) {
            mActivity = new WeakReference<StickerCreatorActivity>(activity);
            mData = Arrays.copyOf(data, data.length);
            mCameraRotation = cameraRotation;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            StickerCreatorActivity activity = mActivity.get();
            // If the activity is gone, nothing is saved, and onPostExecute does nothing because
            // mReviewBitmap stays null.
            if (activity == null || mData == null) {
                return null;
            }

            List<StorageUtils.SynthesizedImage> synthesizedImageList = new ArrayList<StorageUtils.SynthesizedImage>();
            // add Data for stick picture
            StickerCreatorApplication app = (StickerCreatorApplication) activity.getApplication();
            List<GestureDetectView> stickerList = app.getStickerList();
            // Holding the list lock keeps the main-thread sticker loops that also synchronize on
            // it from running at the same time.
            synchronized (stickerList) {
                // skip the stickers if the captured data cannot be decoded
                Bitmap capture = BitmapFactory.decodeByteArray(mData, 0, mData.length);
                if(capture != null){
                for (GestureDetectView image : stickerList) {

                    StorageUtils.SynthesizedImage data = new StorageUtils.SynthesizedImage();

                    // add rotation and scale information for synthesizedImage
                    data.mViewWidth = image.findViewById(R.id.sticker_image).getWidth();
                    data.mViewHeight = image.findViewById(R.id.sticker_image).getHeight();
                    data.mAngle = image.getRotation();

                    Bitmap bitmap = image.getBitmap();
                    if (bitmap != null) {
                        // create bitmap for synchronizing
                        data.mBitmap = addInnerMergin(bitmap, activity);

                        // params hold the surface width and height from takePicture; the decoded
                        // capture supplies the photo size for the scale and position.
                        data.mScale = StickerCreatorActivity.calcRealScale(
                                capture, params[0], params[1]);
                        data.mRealPoint = activity.calcRealPoint(capture, image, params[0], params[1]);
                        synthesizedImageList.add(data);
                    }
                }
                // The capture is decoded only for measuring, so it is recycled once every position
                // is computed.
                capture.recycle();
                }
            }
            // create synthesized image
            mReviewBitmap = stickPictures(synthesizedImageList, mData);
            // create rotated image
            Bitmap rotatedBitmap = rotateBitmap(mReviewBitmap, mCameraRotation);
            // Store using bitmap for synthesized image
            mSavePictureErrorType = StorageUtils.savePicture(
                    rotatedBitmap,
                    mData.length,
                    EXTENTION_JPG, activity.getApplicationContext(), activity.getUriBuilder());

            // The bordered sticker copies are recycled after saving; mReviewBitmap is kept for the
            // review view.
            for (StorageUtils.SynthesizedImage data : synthesizedImageList) {
                if (data.mBitmap != null) {
                    data.mBitmap.recycle();
                    data.mBitmap = null;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mReviewBitmap != null) {
                StickerCreatorActivity activity = mActivity.get();
                if (activity != null && !activity.isFinishing()) {
                    // Show the picture on review ImageView.
                    ImageView reviewImage = (ImageView) activity.findViewById(R.id.review_image);

                    // The review view may still carry the 180 degree rotation from an earlier
                    // front-camera save, so it is reset before the new picture; it is set again
                    // below when needed.
                    if (reviewImage.getRotation() == 180f) {
                        reviewImage.setRotation(0f);
                    }
                    reviewImage.setImageBitmap(mReviewBitmap);

                    // Show effect parts
                    updateVisibilityForTakePicture(View.VISIBLE);

                    activity.mIsCapturing = false;
                    // On success, the thumbnail button targets the saved photo's URI from the
                    // activity's builder.
                    if (mSavePictureErrorType == StorageUtils.SavePictureErrorType.ERROR_TYPE_NONE) {
                        // The thumbnail button opens the photo just saved.
                        mThumbnailUri = activity.getUriBuilder().build();
                    }
                    if (mSavePictureErrorType == StorageUtils.SavePictureErrorType.ERROR_TYPE_CAPACITY_SHORTAGE) {
                        activity.showStorageFullSaveError();
                    } else if (mSavePictureErrorType == StorageUtils.SavePictureErrorType.ERROR_TYPE_SAVE_ERROR) {
                        activity.mToastHelper.showRotatableToastMessageByAngle(R.string.error_save_title,
                                Toast.LENGTH_SHORT, RotatableToast.ToastPosition.BOTTOM,
                                (int)activity.getAngle());
                    }

                    // When the activity was started to capture an image, it returns the saved URI
                    // with RESULT_OK, or RESULT_CANCELED on any save error, and finishes.
                    if (activity.isActionImageCapture()) {
                        if (mSavePictureErrorType == StorageUtils.SavePictureErrorType.ERROR_TYPE_NONE &&
                                activity.getUriBuilder() != null) {
                            Intent intent = new Intent();
                            intent.setData(activity.getUriBuilder().build());
                            activity.setResult(Activity.RESULT_OK, intent);
                        } else {
                            activity.setResult(Activity.RESULT_CANCELED);
                        }
                        activity.finish();
                    }

                    // synchronizing object with imageView if came back
                    if (mIsEnableAction) {
                        RelativeLayout effectsView = (RelativeLayout) activity
                                .findViewById(R.id.image_view);

                        // find deleted StickerView while creating next imageView
                        StickerCreatorApplication app = (StickerCreatorApplication) activity
                                .getApplication();
                        List<GestureDetectView> stickerList = app.getStickerList();
                        List<GestureDetectView> removeList = new ArrayList<GestureDetectView>();

                        // isMissing stays true when no sticker in the list has this child's path,
                        // and only those children are removed. Every child of image_view is cast
                        // to GestureDetectView.
                        synchronized (stickerList) {
                            for (int i = 0; i < effectsView.getChildCount(); i++) {
                                GestureDetectView view = (GestureDetectView) effectsView.getChildAt(i);
                                boolean isMissing = true;
                                for (int j = 0; j < stickerList.size(); j++) {
                                    GestureDetectView sticker = stickerList.get(j);
                                    if (view.getPath().equals(sticker
                                            .getPath())) {
                                        isMissing = false;
                                        break;
                                    }

                                }
                                if (isMissing) {
                                    removeList.add(view);
                                }
                            }
                        }

                        // remove GestureDetectView
                        for (View view : removeList) {
                            // Removal happens after the scan, because removing during the index
                            // loop would shift later children and skip one.
                            effectsView.removeView(view);
                        }
                        removeList.clear();
                    }

                    // A front-camera capture at rotation 90 or 270 turns the review view by 180
                    // degrees; every path that reaches this point then switches to
                    // ReviewModeAction.
                    if (activity.mCameraState == BaseActivity.CameraState.PREVIEW_FRONT
                            && (mCameraRotation == 90 || mCameraRotation == 270)) {
                        reviewImage.setRotation(180f);
                    }
                    activity.changeApplicationAction(ReviewModeAction.class);
                }
            }
        }
    }

    /**
     * GetTranslucentStickerTask.
     */
    public static class GetTranslucentStickerTask extends
            AsyncTask<GestureDetectView, Void, Bitmap> {

        /**
         * Set in doInBackground and read by onPostExecute.
         */
        GestureDetectView mView;
        private final WeakReference<StickerCreatorActivity> mActivity;

        /**
         * Constructor
         *
         * @param activity Activity
         */
        public GetTranslucentStickerTask(StickerCreatorActivity activity) {
            mActivity = new WeakReference<StickerCreatorActivity>(activity);
        }

        @Override
        protected Bitmap doInBackground(GestureDetectView... params) {
            mView = params[0];
            // Blocks this worker thread until the conversion future finishes; with no future in
            // the map, null is returned and nothing changes.
            FutureTask<Bitmap> future = sTranslucentTasks.get(mView);

            if (future != null) {
                try {
                    return future.get();
                } catch (ExecutionException e1) {
                    // On failure or interruption, for example mGetPool being shut down when
                    // translucent mode is turned off, the task cancels itself, so onPostExecute is
                    // not called.
                    cancel(true);
                } catch (InterruptedException e2) {
                    cancel(true);
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            StickerCreatorActivity activity = mActivity.get();
            if (activity != null) {
                // Stores the translucent bitmap on the view, so a later
                // CreateTranslucentStickerTask for it returns it directly, then shows a mirrored,
                // bordered copy.
                if (result != null) {
                    // set semitransparent bitmap to the view
                    mView.setTranslucentBitmap(result);

                    Bitmap work = leftSideRight(result, activity, false);
                    ((ImageView) mView.findViewById(R.id.sticker_image))
                            .setImageBitmap(work);
                }
            }
        }
    }

    /**
     * CreateTranslucentTask.
     */
    public static class CreateTranslucentStickerTask implements Callable<Bitmap> {
        GestureDetectView mView;
        Bitmap mBitmap;
        Bitmap mTranslucentBitmap;

        /**
         * Constructor
         *
         * @param view View
         */
        public CreateTranslucentStickerTask(GestureDetectView view) {
            // The bitmaps are read in the constructor on the submitting thread; call works only on
            // these references.
            mView = view;
            mBitmap = mView.getBitmap();
            mTranslucentBitmap = mView.getTranslucentBitmap();
        }

        @Override
        public Bitmap call() throws Exception {
            // A view that already has a translucent bitmap reuses it, and no pixels are processed.
            if (mTranslucentBitmap != null) {
                return mTranslucentBitmap;
            }
            int w = mBitmap.getWidth();
            int h = mBitmap.getHeight();

            mTranslucentBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            for (int i = 0; i < w; ++i) {
                for (int j = 0; j < h; ++j) {
                    int color = mBitmap.getPixel(i, j);
                    // Alpha stays in its shifted top byte; red, green and blue are extracted as 0
                    // to 255.
                    int a = color & 0xFF000000;
                    int r = (color & 0x00FF0000) >> 16;
                    int g = (color & 0x0000FF00) >> 8;
                    int b = (color & 0x000000FF);

                    float[] hsv = new float[3];
                    Color.RGBToHSV(r, g, b, hsv);

                    // operation for translucent background
                    hsv[1] *= 1.0f;
                    // Saturation is kept and brightness is halved.
                    hsv[2] *= 0.5f;

                    // alpha derived from luminance: brighter pixels become more transparent
                    if (a != 0) {
                        // Luminance is weighted 0.3R + 0.6G + 0.1B, squared and rescaled, and
                        // alpha is 255 minus that. White gives y = 255, y2 = 255 and alpha 0; mid
                        // grey 128 gives y2 = 64 and alpha 191; black gives alpha 255. Fully
                        // transparent pixels keep alpha 0.
                        int y = (r * 3 + g * 6 + b) / 10;
                        int y2 = y * y / 255;
                        a = (255 - y2) << 24;
                    }
                    // The new alpha is combined with the RGB of the darkened HSV colour.
                    int pixel = a + (Color.HSVToColor(hsv) & 0x00FFFFFF);
                    mTranslucentBitmap.setPixel(i, j, pixel);
                }
            }
            return mTranslucentBitmap;
        }
    }

    /**
     * Clears the frame of every sticker.
     */
    public void clearStickerFocus() {
        StickerCreatorApplication app = (StickerCreatorApplication) mActivity
                .getApplication();
        List<GestureDetectView> stickerList = app.getStickerList();

        synchronized (stickerList) {
            for (GestureDetectView image : stickerList) {
                image.clearFrame();
            }
        }

    }

    private void updateVisibilityForTakePicture(int visibility) {

        // The activity updates its own parts first; this method then handles the capture button
        // and the stickers.
        mActivity.updateVisibilityForTakePicture(visibility);

        // capture button
        mActivity.findViewById(R.id.capture).setVisibility(visibility);

        // StickerView
        StickerCreatorApplication app = (StickerCreatorApplication) mActivity
                .getApplication();
        List<GestureDetectView> stickerList = app.getStickerList();
        if (visibility == View.VISIBLE) {
            // if it was framed before showing capture UI,show again.
            synchronized (stickerList) {
                for (GestureDetectView image : stickerList) {
                    // if had framed before, show frame
                    if (mShowFrameStickerHash != null
                            && image.hashCode() == mShowFrameStickerHash) {
                        image.showFrame(false);
                    }
                    // Each sticker becomes its own touch listener again, restoring the touch
                    // handling removed for the capture.
                    image.setOnTouchListener(image);
                }
            }
        } else {
            // if has showingFrame., clear frame because frame will be
            // interrupt with synthesizing picture.
            mShowFrameStickerHash = null;
            synchronized (stickerList) {
                for (GestureDetectView image : stickerList) {
                    // for show again
                    if (image.isShowingFrame()) {
                        // If several stickers are framed, the last one in the list is remembered.
                        mShowFrameStickerHash = image.hashCode();
                    }
                    image.clearFrame();

                    // disable touch while capturing
                    image.setOnTouchListener(null);

                }
            }
        }
    }

    /**
     * Calling when deviceConfig changed.
     *
     * @param newConfig new Config
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // The sticker container is re-initialised after every configuration change.
        StickerContainerView view = (StickerContainerView) mActivity.findViewById(R.id.image_view);
        view.init();
    }
}
