/*
 * Shows a cut-out sticker so the user can pick an edge texture and a line thickness, draw along
 * edges, preview any animation, and then save the result as a PNG or an animated GIF. The sticker
 * bitmap, shape, cutout pixels and animation frames come from StickerCreatorApplication. After the
 * first layout, a listener pads the sticker with a border margin and fixes mAdjustScale, which
 * every later texture redraw needs. Redraws run on the UI thread for user changes, and on a
 * HandlerThread through AnimationHandler for animation frames and for the still texture drawn
 * after a stop. The save handler checks for an empty cutout and for full storage, then runs
 * SaveImageTask or SaveAnimatedGifTask, which sets the activity result and finishes.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.androidapp.cameraaddon.stickercreator.BaseActivity.CameraState;
import com.velnenor.androidapp.cameraaddon.stickercreator.ShapeSelectorAdapter.Shape;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.AbsDialogFragment;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.DialogController;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.ErrorDialog;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.RotatableDialog;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.RotatableDialog.Builder;
import com.velnenor.androidapp.cameraaddon.stickercreator.multiwindow.MultiWindowActivity;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.CameraStorageManager;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.CameraStorageManager.DetailStorageState;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.OrientationUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.OrientationUtils.LayoutOrientation;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.OrientationUtils.OrientationInfo;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StickerCreatorGaGtmUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StorageUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StorageUtils.SavePictureErrorType;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.TextureUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.TextureUtils.TexturePattern;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.TrimUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.RotatableToast.ToastPosition;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.StickerEditView;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.StickerEditView.StickerEditListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The activity to draw along edges that need to be cut out.
 */
public class StickerEditActivity extends Activity {
    /**
     * The key to pass timestamp of time when cutting out has started.
     */
    public static final String KEY_SCISSORS_ICON_TAP_TIME = "scissors_icon_tap_time";

    /**
     * The key to pass CameraState.
     */
    public static final String KEY_CAMERA_TYPE = "camera_type";

    /**
     * The key to pass the package name of the application the photo was imported from.
     */
    public static final String KEY_IMPORT_PHOTO_PACKAGE = "import_photo_package";

    /**
     * Represents an action for editing a sticker.
     */
    public static final String ACTION_EDIT_STICKER = "action_edit_sticker";

    private static final String TAG = "StickerEditActivity";

    /**
     * Largest saved sticker size in pixels; both save paths pass these to TrimUtils.resizeBitmap,
     * and the GIF task also uses them to estimate the space to reserve.
     */
    private static final int STICKER_WIDTH_LIMIT = 520;
    private static final int STICKER_HEIGHT_LIMIT = 520;

    /**
     * Passed to NativeGiflib.init as the transparent colour argument for every GIF this screen
     * writes.
     */
    private static final int TRANSPARENT_COLOR = 0x00ff00ff;
    /**
     * Palette size passed to NativeGiflib.init.
     */
    private static final int NUM_COLORS = 256;

    /**
     * Read from the intent extra in onCreate and kept at 0 when the extra is absent; the save
     * handler subtracts it from the current time for the create-sticker event.
     */
    private long mTrimButtonTapTime = 0;
    /**
     * Loaded from resources in onCreate; it is the interval between animation frames on the
     * handler thread and, divided by 10, the GIF frame delay.
     */
    private int mAnimationDelayMS;

    /**
     * Stays NONE unless the intent extra exactly matches the name of PREVIEW_BACK or
     * PREVIEW_FRONT.
     */
    private CameraState mCameraType = CameraState.NONE;
    /**
     * Replaced in onCreate by the intent extra, which is null when the extra is missing; it is
     * only forwarded to the create-sticker event.
     */
    private String mPackageName = "";

    private float mIconAngle = 0f;

    /**
     * Started in onCreate and quit and joined in onDestroy; its looper drives AnimationHandler.
     */
    private HandlerThread mAnimationHandlerThread;
    /**
     * Kept so onDestroy can tell whether a GIF save is still using the still copy and the frames.
     */
    private AsyncTask<Integer, Void, SavePictureErrorType> mSaveAnimatedGifTask = null;
    private DialogController mDialogController;
    private OrientationEventListener mOrientationEventListener = null;

    private StickerEdgeTypeAdapter mEdgeTypeAdapter;
    private StickerEdgeThicknessAdapter mThicknessAdapter;
    /**
     * Null only when the animation thread had no looper in onCreate; every start and stop call
     * goes through it.
     */
    private AnimationHandler mAnimationHandler;

    /**
     * Mutable ARGB_8888 copy of the unpadded sticker, made only for shapes other than SMART_FORM;
     * texture redraws, the contour check and GIF frames draw from it.
     */
    private Bitmap mNoTextureBitmap = null;

    /**
     * Widest edge line in screen pixels, converted from dip once in onCreate.
     */
    private int mMaxEdgeLineSize = 0;
    /**
     * The smaller of the image matrix's X and Y scales, set by the one-shot layout listener; it is
     * 0 until that layout has run, and every texture draw divides by it.
     */
    private float mAdjustScale = 0.0f;

    /**
     * The orientation fields are copied into an OrientationInfo for each sensor change, so
     * OrientationUtils can decide against the last known state.
     */
    private LayoutOrientation mLastDetectedOrientation = LayoutOrientation.Landscape;
    private int mLastOrientationDegree = OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * Last degree that was not ORIENTATION_UNKNOWN, so an unknown reading does not lose the
     * previous angle.
     */
    private int mLastDeterminedOrientationDegree = OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * Current layout orientation; it decides the first orientation of new error dialogs and is
     * reported with the create-sticker event.
     */
    private LayoutOrientation mLayoutOrientation = LayoutOrientation.Landscape;

    /**
     * A frame count equal to this shows the progress bar and sends the multi-shot events before a
     * GIF save.
     */
    private static final int MULTI_SHOT_FRAME_COUNT = 8;

    private View mSettingsButton;

    /**
     * Tags of the dialogs that setRotateDialog turns when the device orientation changes; they
     * match the tags used by the save handler and restoreDialog.
     */
    private final String[] DIALOG_TAGS = {
            "UnknownError", "CreateStickerError",
            "StorageFullSaveError" };

    /**
     * Rotation passed to savePngFromBitmap; nothing in this class changes it from 0.
     */
    private float mRotate = 0L;
    /**
     * Set on any configuration change and never cleared here; once set, onResume rebuilds dialogs
     * and the failure paths stop requesting toasts.
     */
    private boolean needsDialogRestore = false;

    /**
     * True between onResume and onPause; onMultiWindowModeChanged launches the multi-window screen
     * only while it is set.
     */
    private boolean isForground = false;

    /**
     * Sets up the views before the handler thread exists, which works because the listeners in
     * setupViews only reach mAnimationHandler when the user or onResume triggers them later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.enableStrictMode();

        setContentView(R.layout.activity_sticker_edit);

        mAnimationDelayMS = getResources().getInteger(R.integer.animation_delay_ms);
        mDialogController = new DialogController(this);
        // TextureUtils keeps the line size in shared state, so each screen starts it at 0; the
        // thickness list changes it and the create-sticker event reads it back.
        TextureUtils.changeLineSize(0);

        // This margin in pixels is later divided by mAdjustScale to pad every bitmap on each side.
        mMaxEdgeLineSize = TextureUtils.convDipToPixel(this, TexturePattern.getMaxEdgeLineSize());

        // setupViews may call finish() when the application holds no sticker; onCreate still runs
        // to the end, so the listener and the handler thread are created either way.
        setupViews();

        // Built on the application context; enabled here and disabled in onDestroy.
        mOrientationEventListener = new ExtendedOrientationEventListener(getApplicationContext());
        mOrientationEventListener.enable();
        mTrimButtonTapTime = getIntent().getLongExtra(KEY_SCISSORS_ICON_TAP_TIME, mTrimButtonTapTime);

        // A missing or unmatched extra fails both comparisons, leaving mCameraType at NONE.
        if (CameraState.PREVIEW_BACK.name().equals(getIntent().getStringExtra(KEY_CAMERA_TYPE))) {
            mCameraType = CameraState.PREVIEW_BACK;
        } else if (CameraState.PREVIEW_FRONT.name().equals(getIntent().getStringExtra(KEY_CAMERA_TYPE))) {
            mCameraType = CameraState.PREVIEW_FRONT;
        }

        mPackageName = getIntent().getStringExtra(KEY_IMPORT_PHOTO_PACKAGE);

        mAnimationHandlerThread = new HandlerThread("AnimationHandlerThread");
        mAnimationHandlerThread.start();
        // getLooper returns null only if the thread is not alive, in which case no handler is
        // created.
        Looper looper = mAnimationHandlerThread.getLooper();
        if (looper != null) {
            mAnimationHandler = new AnimationHandler(looper);
        }
    }

    /**
     * A configuration change can load different resources, so the hint text is set again, and
     * dialogs are marked for rebuilding on the next onResume.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String helpText = getString(R.string.edit_hint_text);

        // Goes through the findViewById override, so in portrait this is the portrait hint view.
        TextView textView = (TextView) findViewById(R.id.edit_help_text);
        textView.setText(helpText);
        needsDialogRestore = true;
    }

    /**
     * Records this screen with the application for a multi-window relaunch, and marks the screen
     * as in front before anything else runs.
     */
    @Override
    protected void onResume() {
        ((StickerCreatorApplication) getApplication()).setCurrentActivityToBeLaunchedFromMW(StickerEditActivity.class);
        isForground = true;
        super.onResume();

        // isInMultiWindowMode exists only from Android N, so older versions skip the relaunch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Debug.d(TAG, "onResume() isInMultiWindowMode: " + isInMultiWindowMode());
            if (isInMultiWindowMode()) {
                launchMultiWindow();
            }
        }

        if (needsDialogRestore) {
            restoreDialog();
        }

        StickerCreatorApplication app = (StickerCreatorApplication) getApplication();
        // Animates when the selected pattern has frames or when the application holds frames.
        // startAnimation itself checks getFrameCount() again. It is started from the sticker
        // view's queue, so the first frame comes after the layout that sets mAdjustScale.
        if (TextureUtils.getTexturePattern(mEdgeTypeAdapter.getSelectedEdgeType()).getFrameCount(
                getApplicationContext()) > 0 || app.getAnimationFrameCount() > 0) {
            findViewById(R.id.sticker_image).post(new Runnable() {
                @Override
                public void run() {
                    mAnimationHandler.startAnimation();
                }
            });
        }
    }

    /**
     * Clears the foreground flag first, then stops the animation; the stop message also draws a
     * still texture for the selected edge type.
     */
    @Override
    protected void onPause() {
        isForground = false;
        super.onPause();
        mAnimationHandler.stopAnimation();
    }

    @Override
    protected void onDestroy() {
        // Quitting the looper drops any frame messages still pending, and joining waits for a
        // frame still drawing, so no texture work runs after destruction.
        mAnimationHandlerThread.quit();
        try {
            mAnimationHandlerThread.join();
        } catch (InterruptedException e) {
        }
        mAnimationHandlerThread = null;

        super.onDestroy();

        // The listener was created in onCreate, so it is non-null here.
        mOrientationEventListener.disable();
        mOrientationEventListener = null;

        // A GIF save still running draws from the still copy and the frames, so it releases them
        // itself when it ends.
        if (mSaveAnimatedGifTask == null || mSaveAnimatedGifTask.getStatus() == AsyncTask.Status.FINISHED) {
            releaseStillCopyAndFrames();
        }
    }

    /**
     * Recycles the still copy and clears the frames held by the application, which are released
     * together with this screen.
     */
    private void releaseStillCopyAndFrames() {
        // The null check lets this run safely from onDestroy, from the GIF task, and after
        // SaveImageTask has already recycled the copy.
        if (mNoTextureBitmap != null) {
            mNoTextureBitmap.recycle();
            mNoTextureBitmap = null;
        }

        StickerCreatorApplication app = (StickerCreatorApplication) getApplication();
        app.clearAnimationFrames();
    }

    /**
     * A setup of views of the activity.
     */
    private void setupViews() {
        final StickerCreatorApplication app = (StickerCreatorApplication) getApplication();
        final Bitmap sticker = app.getStickerBitmap();
        // This value locks the requested orientation, is handed to the edge type adapter, and
        // decides in findViewById whether portrait view ids are used.
        int orientation = app.getScreenOrientation();
        setRequestedOrientation(orientation);

        Shape shape = app.getShape();

        // The drawing hint is shown only for SMART_FORM stickers.
        if (shape == Shape.SMART_FORM) {
            findViewById(R.id.edit_help_text).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.edit_help_text).setVisibility(View.GONE);
        }

        final StickerEditView stickerEditView = (StickerEditView) findViewById(R.id.edit_area_freeform);
        stickerEditView.setApplication(app);
        // While a path is drawn, the button that starts the save and the edge type list are
        // disabled and the animation stops; finishing re-enables them and redraws the texture.
        stickerEditView.setStickerEditListener(new StickerEditListener() {
            @Override
            public void onStartPathDraw() {
                findViewById(R.id.fix_button).setEnabled(false);
                findViewById(R.id.edge_type_list).setEnabled(false);
                mAnimationHandler.stopAnimation();
            }

            @Override
            public void onStartEdit() {
            }

            @Override
            public void onFinishEdit() {
                findViewById(R.id.fix_button).setEnabled(true);
                findViewById(R.id.edge_type_list).setEnabled(true);
                StickerCreatorApplication app = (StickerCreatorApplication) getApplication();
                Shape shape = app.getShape();

                updateTexture(shape, mEdgeTypeAdapter.getSelectedEdgeType());

                // Unlike onResume, this restarts the animation only when the selected pattern has
                // frames, not when only the application holds frames.
                if (TextureUtils.getTexturePattern(mEdgeTypeAdapter.getSelectedEdgeType()).getFrameCount(
                        getApplicationContext()) > 0) {
                    mAnimationHandler.startAnimation();
                }
            }
        });

        // Without a sticker the screen cannot show anything, so the else branch finishes it.
        if (sticker != null) {
            final ImageView stickerImageView = (ImageView) findViewById(R.id.sticker_image);
            final int stickerWidth = sticker.getWidth();
            final int stickerHeight = sticker.getHeight();

            // Hidden until the layout listener has swapped in the padded bitmap, so the unpadded
            // sticker is never shown.
            stickerImageView.setVisibility(ImageView.INVISIBLE);
            // Runs once after the first layout, when the image matrix holds the fit scale, to
            // compute mAdjustScale and pad the sticker by the scaled border margin.
            stickerImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                        int oldRight, int oldBottom) {
                    if (v instanceof ImageView) {
                        float[] f = new float[9];
                        ImageView view = (ImageView) v;

                        // Removed first because setting the padded bitmap below triggers another
                        // layout, which must not pad the image again.
                        view.removeOnLayoutChangeListener(this);
                        view.getImageMatrix().getValues(f);
                        // The smaller scale is the one the whole image is fitted by; for scales
                        // 0.8 and 0.5, mAdjustScale is 0.5.
                        if (f[Matrix.MSCALE_X] > f[Matrix.MSCALE_Y]) {
                            mAdjustScale = f[Matrix.MSCALE_Y];
                        } else {
                            mAdjustScale = f[Matrix.MSCALE_X];
                        }
                        stickerEditView.setAdjustScale(mAdjustScale);

                        // Turns the margin from screen pixels into bitmap pixels: a 20 px margin
                        // at scale 0.5 gives 40, so a 400x300 sticker becomes a 480x380 bitmap.
                        final int linePixel = Math.round(
                                mMaxEdgeLineSize / mAdjustScale);
                        final Bitmap bitmap = Bitmap.createBitmap(
                                stickerWidth + linePixel * 2,
                                stickerHeight + linePixel * 2,
                                Bitmap.Config.ARGB_8888);
                        final Canvas canvas = new Canvas(bitmap);
                        // Draws the sticker set below at an offset of linePixel, leaving an equal
                        // transparent border on all four sides.
                        canvas.drawBitmap(((BitmapDrawable) view.getDrawable()).getBitmap(),
                                linePixel, linePixel, null);

                        view.setImageDrawable(null);
                        view.setImageBitmap(bitmap);

                        // The sticker was already drawn into the padded bitmap and, for other
                        // shapes, copied at setup, so the application's original is recycled and
                        // dropped here.
                        app.getStickerBitmap().recycle();
                        app.setStickerBitmap(null);

                        view.setVisibility(ImageView.VISIBLE);
                    }
                }
            });
            // Set after the listener is added, so the first layout that the listener sees is the
            // one for this bitmap.
            stickerImageView.setImageBitmap(sticker);
            if (app.getShape() != Shape.SMART_FORM) {
                // Copied synchronously during setup, before the layout listener recycles the
                // application's sticker; SMART_FORM stickers are redrawn from the cutout pixels
                // instead.
                mNoTextureBitmap = sticker.copy(Bitmap.Config.ARGB_8888, true);
            }
        } else {
            Debug.v(TAG, "sticker bitmap is null.");
            // finish() does not return, so the rest of the view setup still runs.
            finish();
        }

        final GridView edgeTypeList = (GridView) findViewById(R.id.edge_type_list);
        mEdgeTypeAdapter = new StickerEdgeTypeAdapter(getApplicationContext(), edgeTypeList, orientation);
        edgeTypeList.setAdapter(mEdgeTypeAdapter);
        edgeTypeList.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        edgeTypeList.setVisibility(View.VISIBLE);

        final RelativeLayout thicknessListLayout = (RelativeLayout) findViewById(R.id.thickness_list_layout);
        final ListView thicknessList = (ListView) findViewById(R.id.thickness_list);
        final int[] thickness = getResources().getIntArray(R.array.sticker_edge_thickness);
        mThicknessAdapter = new StickerEdgeThicknessAdapter(getApplicationContext());
        // Marks the third entry as selected in the list; TextureUtils' line size changes only when
        // an entry is tapped.
        mThicknessAdapter.updateSelectedEdgeThickness(2);
        thicknessList.setAdapter(mThicknessAdapter);
        // The thickness panel stays hidden until an edge type with a line size is chosen.
        thicknessListLayout.setVisibility(View.GONE);

        // A stop also redraws the still texture on the animation thread, so picking a pattern
        // without frames still updates the image.
        edgeTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((StickerEdgeTypeAdapter) parent.getAdapter()).updateSelectedEdgeType(position);

                if (TextureUtils.getTexturePattern(mEdgeTypeAdapter.getSelectedEdgeType()).getFrameCount(
                        getApplicationContext()) > 0 || app.getAnimationFrameCount() > 0) {
                    mAnimationHandler.startAnimation();
                } else {
                    mAnimationHandler.stopAnimation();
                }

                // Looks the pattern up by the tapped position, which is the index that
                // updateSelectedEdgeType has just stored.
                TexturePattern pattern = TextureUtils.getTexturePattern(position);
                if (pattern.getLineSize() > 0) {
                    thicknessListLayout.setVisibility(View.VISIBLE);
                } else {
                    thicknessListLayout.setVisibility(View.GONE);
                }
            }
        });

        // Changes the shared line size before redrawing, because updateTexture reads it through
        // the pattern; this redraw runs on the UI thread.
        thicknessList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((StickerEdgeThicknessAdapter) parent.getAdapter()).updateSelectedEdgeThickness(position);
                TextureUtils.changeLineSize(thickness[position]);

                StickerCreatorApplication app = (StickerCreatorApplication) getApplication();
                Shape shape = app.getShape();
                updateTexture(shape, mEdgeTypeAdapter.getSelectedEdgeType());
            }
        });

        // A tap on the panel outside the list closes it.
        thicknessListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                thicknessListLayout.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.fix_button).setVisibility(View.VISIBLE);
        // Disables further input, records the event, releases the original image, checks that the
        // cutout is not empty and that storage is not full, then starts the matching save task.
        findViewById(R.id.fix_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                thicknessList.setEnabled(false);

                StickerEditView stickerEditView = (StickerEditView) findViewById(R.id.edit_area_freeform);
                stickerEditView.setEditable(false);

                // The event is pushed only once the application reports the
                // StickerCreatorGaGtmUtils setup as done; diffTime is the time in milliseconds
                // since mTrimButtonTapTime.
                if (((StickerCreatorApplication) getApplication()).isInitedGaGtmSetting()) {
                    int selectedEdgeIndex = mEdgeTypeAdapter.getSelectedEdgeType();
                    TexturePattern pattern = TextureUtils.getTexturePattern(selectedEdgeIndex);
                    long diffTime = System.currentTimeMillis() - mTrimButtonTapTime;
                    StickerCreatorGaGtmUtils.pushCreateStickerEvent(pattern, mPackageName, mCameraType,
                            mLayoutOrientation, diffTime, TextureUtils.getChangedLineSize());
                }

                // The drawable currently shown, which is the padded bitmap, possibly already
                // textured; the PNG save and the contour check read it.
                BitmapDrawable drawable = (BitmapDrawable) ((ImageView) findViewById(R.id.sticker_image)).getDrawable();

                final StickerCreatorApplication app = (StickerCreatorApplication) getApplication();
                Shape shape = app.getShape();

                // Released before any check, so the early returns below still leave the original
                // image released.
                Bitmap bitmap = app.getOrgImage();
                if (bitmap != null) {
                    bitmap.recycle();
                    app.setOrgImage(null);
                }

                // check cutting out image
                if (shape == Shape.SMART_FORM) {
                    if (app.isCutoutByLib()) {
                        // One-element array used as an out parameter for the library's result.
                        boolean[] isEmpty = new boolean[1];

                        CutoutlibWrapper cutout = CutoutlibWrapper.getInstance();
                        boolean ret = cutout.isEmpty(isEmpty);
                        // The native side is finalized right after the query, whether or not the
                        // query succeeded.
                        cutout.finalizeNative();
                        // A false return means the query itself failed: the edit is marked failed,
                        // StickerCreatorActivity is asked to show the toast, and this screen
                        // closes.
                        if (!ret) {
                            app.setFailedStickerEdit(true);
                            if (!needsDialogRestore) {
                                app.requestShowToast(StickerCreatorActivity.class.getSimpleName(),
                                        R.string.error_save_title, Toast.LENGTH_SHORT, ToastPosition.BOTTOM);
                            }
                            finish();
                            return;
                        } else {
                            if (isEmpty[0]) {
                                final FragmentManager fm = getFragmentManager();

                                // Checking the tag first keeps repeated taps from stacking a
                                // second copy of the same dialog.
                                if (fm.findFragmentByTag("CreateStickerError") == null) {
                                    final ErrorDialog dialog = ErrorDialog.getInstance(fm,
                                            "CreateStickerError");
                                    Builder builder = new RotatableDialog.Builder(StickerEditActivity.this);
                                    dialog.setBuilder(builder);
                                    dialog.setResources(R.string.title_no_data_for_cutting_out,
                                            R.string.message_no_data_for_cutting_out,
                                            android.R.drawable.ic_dialog_alert,
                                            R.string.error_dialog_ok);
                                    // Runs when the dialog is shown and takes its first
                                    // orientation from the current layout orientation.
                                    dialog.setShowAction(new Runnable() {
                                        public void run() {
                                            if (mLayoutOrientation == LayoutOrientation.Portrait) {
                                                dialog.setFirstOrientation(Configuration.ORIENTATION_PORTRAIT);
                                            } else {
                                                dialog.setFirstOrientation(Configuration.ORIENTATION_LANDSCAPE);
                                            }
                                        }
                                    });
                                    dialog.setDialogController(mDialogController);
                                    dialog.show(fm, "CreateStickerError");
                                }
                                return;
                            }
                        }
                    } else if (TrimUtils.getContourSize(drawable.getBitmap()) == 0) {
                        final FragmentManager fm = getFragmentManager();

                        if (fm.findFragmentByTag("CreateStickerError") == null) {
                            final ErrorDialog dialog = ErrorDialog.getInstance(fm,
                                    "CreateStickerError");
                            Builder builder = new RotatableDialog.Builder(StickerEditActivity.this);
                            dialog.setBuilder(builder);
                            dialog.setResources(R.string.title_no_data_for_cutting_out,
                                    R.string.message_no_data_for_cutting_out, android.R.drawable.ic_dialog_alert,
                                    R.string.error_dialog_ok);
                            dialog.setShowAction(new Runnable() {
                                public void run() {
                                    if (mLayoutOrientation == LayoutOrientation.Portrait) {
                                        dialog.setFirstOrientation(Configuration.ORIENTATION_PORTRAIT);
                                    } else {
                                        dialog.setFirstOrientation(Configuration.ORIENTATION_LANDSCAPE);
                                    }
                                }
                            });
                            dialog.setDialogController(mDialogController);
                            dialog.show(fm, "CreateStickerError");
                        }
                        return;
                    }
                } else if (TrimUtils.getContourSize(mNoTextureBitmap) == 0) {
                    final FragmentManager fm = getFragmentManager();

                    if (fm.findFragmentByTag("CreateStickerError") == null) {
                        final ErrorDialog dialog = ErrorDialog.getInstance(fm,
                                "CreateStickerError");
                        Builder builder = new RotatableDialog.Builder(StickerEditActivity.this);
                        dialog.setBuilder(builder);
                        dialog.setResources(R.string.title_no_data_for_cutting_out,
                                R.string.message_no_data_for_cutting_out, android.R.drawable.ic_dialog_alert,
                                R.string.error_dialog_ok);
                        dialog.setShowAction(new Runnable() {
                            public void run() {
                                if (mLayoutOrientation == LayoutOrientation.Portrait) {
                                    dialog.setFirstOrientation(Configuration.ORIENTATION_PORTRAIT);
                                } else {
                                    dialog.setFirstOrientation(Configuration.ORIENTATION_LANDSCAPE);
                                }
                            }
                        });
                        dialog.setDialogController(mDialogController);
                        dialog.show(fm, "CreateStickerError");
                    }
                    return;
                }

                // Refreshes the storage state of the picture path before saving; a full memory
                // shows the storage dialog and nothing is saved.
                DetailStorageState state = CameraStorageManager.getInstance().updateStorageState(
                        StorageUtils.PICTURE_PATH,
                        getApplicationContext());
                if (state == DetailStorageState.MEMORY_ERR_FULL) {
                    final FragmentManager fm = getFragmentManager();

                    if (fm.findFragmentByTag("StorageFullSaveError") == null) {
                        final ErrorDialog dialog = ErrorDialog.getInstance(fm,
                                "StorageFullSaveError", true);
                        Builder builder = new RotatableDialog.Builder(StickerEditActivity.this);
                        dialog.setBuilder(builder);
                        dialog.setResources(R.string.error_memory_full_title, R.string.error_memory_full_text,
                                android.R.drawable.ic_dialog_alert, R.string.error_dialog_ok);
                        dialog.setShowAction(new Runnable() {
                            public void run() {
                                if (mLayoutOrientation == LayoutOrientation.Portrait) {
                                    dialog.setFirstOrientation(Configuration.ORIENTATION_PORTRAIT);
                                } else {
                                    dialog.setFirstOrientation(Configuration.ORIENTATION_LANDSCAPE);
                                }
                            }
                        });
                        dialog.setDialogController(mDialogController);
                        dialog.show(fm, "StorageFullSaveError");
                    }
                } else {
                    // getFrameCount prefers the application's frames, then the pattern's frames;
                    // any frames mean a GIF save, otherwise a PNG is saved from the drawable.
                    if (getFrameCount() > 0) {
                        if (MULTI_SHOT_FRAME_COUNT == getFrameCount()) {
                            findViewById(R.id.cutout_progress_bar).setVisibility(View.VISIBLE);
                            StickerCreatorGaGtmUtils.pushSaveMultiShotEvent();
                            if (StickerCreatorGaGtmUtils.isTextAdded()) {
                                StickerCreatorGaGtmUtils.pushSaveMultiShotTextEvent();
                            }
                        }
                        // The reference lets onDestroy leave the still copy and the frames to a
                        // save that is still running.
                        mSaveAnimatedGifTask = new SaveAnimatedGifTask().execute(mEdgeTypeAdapter.getSelectedEdgeType());
                    } else {
                        new SaveImageTask().execute(drawable);
                    }

                    // For a plain launch the selector is opened at once with CLEAR_TOP while the
                    // save runs in the background; edit and capture launches wait for the task to
                    // set a result and finish.
                    if (!ACTION_EDIT_STICKER.equals(getIntent().getAction())
                            && !MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent().getAction())) {
                        Intent intent = new Intent(StickerEditActivity.this, StickerSelectorActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Update texture for sticker.
     *
     * @param shape     Shape of sticker.
     * @param indexType Index of type.
     */
    private void updateTexture(Shape shape, final int indexType) {
        // Shape NONE leaves the image as it is.
        if (shape != Shape.NONE) {
            TexturePattern pattern = TextureUtils.getTexturePattern(indexType);
            StickerCreatorApplication app = (StickerCreatorApplication) getApplication();
            // Same padding rule as the layout listener, so the texture lines up with the padded
            // display bitmap.
            final int linePixel = Math.round(mMaxEdgeLineSize / mAdjustScale);
            final Bitmap bitmap = Bitmap.createBitmap(
                    app.getPictureWidth() + linePixel * 2,
                    app.getPictureHeight() + linePixel * 2,
                    Bitmap.Config.ARGB_8888);
            if (shape == Shape.SMART_FORM) {
                int[] cutoutMemory = app.getCutoutMemory();
                // Without cutout pixels or with a zero picture size there is nothing to draw, so
                // the scratch bitmap is released and the image is left unchanged.
                if (cutoutMemory == null || app.getPictureWidth() == 0 || app.getPictureHeight() == 0) {
                    bitmap.recycle();
                    return;
                }
                // Copies the picture-sized cutout, with the picture width as stride, into the
                // padded bitmap at an offset of linePixel.
                bitmap.setPixels(cutoutMemory, 0, app.getPictureWidth(), linePixel, linePixel,
                        app.getPictureWidth(), app.getPictureHeight());
            } else {
                if (mNoTextureBitmap == null) {
                    bitmap.recycle();
                    return;
                }
                final Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(mNoTextureBitmap,
                        linePixel, linePixel, null);
            }
            // Drawn on the calling thread, which is the UI thread for listener calls and the
            // animation thread for a stop message; the result is always applied on the UI thread.
            final Bitmap texture = pattern.drawTexure(getApplicationContext(), bitmap, mAdjustScale);
            // The padded input is only scratch space and is released once the texture exists.
            bitmap.recycle();
            if (texture != null) {
                final ImageView imageView = (ImageView) findViewById(R.id.sticker_image);
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageDrawable(null);
                        imageView.setImageBitmap(texture);
                    }
                });
            }
        }
    }

    /**
     * Saves the animated sticker as a GIF file.
     */
    private class SaveAnimatedGifTask extends AsyncTask<Integer, Void, SavePictureErrorType> {
        /**
         * Filled in doInBackground and read in onPostExecute; it stays null when the reservation
         * fails, which only the error branches see.
         */
        private Uri.Builder mResultUri = null;

        @Override
        protected SavePictureErrorType doInBackground(Integer... params) {
            SavePictureErrorType ret;
            Shape shape = ((StickerCreatorApplication) getApplication()).getShape();
            TexturePattern pattern = TextureUtils.getTexturePattern(params[0]);

            long frameCount = getFrameCount();
            // Reserves space for the maximum frame size times the frames written. For example,
            // 520 * 520 * 8 = 2,163,200.
            long dataSize = STICKER_WIDTH_LIMIT * STICKER_HEIGHT_LIMIT * frameCount;
            // The GIF is built only when the space could be reserved; any other result is passed
            // on to onPostExecute.
            ret = StorageUtils.reserve(getApplicationContext(), dataSize);

            if (ret == SavePictureErrorType.ERROR_TYPE_NONE) {
                mResultUri = new Uri.Builder();
                String path = applyAnimatedTexture(shape, pattern);

                mResultUri.scheme(ContentResolver.SCHEME_FILE);
                mResultUri.path(path);
                ret = SavePictureErrorType.ERROR_TYPE_NONE;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(SavePictureErrorType result) {
            // While the screen lives, the animation thread still draws from the still copy, and
            // onDestroy releases it once that thread has stopped. A screen destroyed during the
            // save left the still copy and the frames to this task.
            if (isDestroyed()) {
                releaseStillCopyAndFrames();
            }

            // Both failure types mark the edit as failed and ask StickerCreatorActivity for a
            // toast, unless dialogs are being restored.
            switch (result) {
                case ERROR_TYPE_CAPACITY_SHORTAGE:
                case ERROR_TYPE_SAVE_ERROR:
                    ((StickerCreatorApplication) getApplication()).setFailedStickerEdit(true);
                    if (!needsDialogRestore) {
                        ((StickerCreatorApplication) getApplication()).requestShowToast(StickerCreatorActivity.class
                                .getSimpleName(), R.string.error_save_title, Toast.LENGTH_SHORT,
                                ToastPosition.BOTTOM);
                    }
                    break;
                case ERROR_TYPE_NONE:
                    // A successful save returns the GIF's file URI only to edit and capture
                    // callers; a plain launch has already opened the selector.
                    if (ACTION_EDIT_STICKER.equals(getIntent().getAction())) {
                        Intent resultIntent = new Intent();
                        resultIntent.setData(mResultUri.build());
                        setResult(RESULT_OK, resultIntent);
                    } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent().getAction())) {
                        Intent resultIntent = new Intent();
                        resultIntent.setData(mResultUri.build());
                        setResult(RESULT_OK, resultIntent);
                    }
                    break;
                default:
                    break;
            }

            // The sticker folder is scanned and the screen closes whatever the result was.
            StorageUtils.scanStickers(getApplicationContext());

            finish();
        }
    }

    /**
     * Saves the sticker as a PNG file.
     */
    private class SaveImageTask extends AsyncTask<BitmapDrawable, Void, SavePictureErrorType> {
        private Uri.Builder mResultUri = null;

        @Override
        protected SavePictureErrorType doInBackground(BitmapDrawable... params) {
            // The displayed padded bitmap, with its texture if one was applied.
            Bitmap sticker = params[0].getBitmap();
            SavePictureErrorType ret;

            Shape shape = ((StickerCreatorApplication) getApplication()).getShape();

            // Scales the sticker to fit within 520x520; the last flag is true only for CIRCLE
            // stickers.
            Bitmap resizedSticker = TrimUtils.resizeBitmap(sticker, STICKER_WIDTH_LIMIT, STICKER_HEIGHT_LIMIT, true,
                    shape == Shape.CIRCLE);
            // A failed resize is reported as a save error without reserving space.
            if (resizedSticker == null) {
                ret = SavePictureErrorType.ERROR_TYPE_SAVE_ERROR;

            } else {
                mResultUri = new Uri.Builder();

                // Casting to long before multiplying keeps large sizes from overflowing int; a
                // 520x520 sticker needs 270,400.
                long dataSize = (long) resizedSticker.getWidth() * resizedSticker.getHeight();

                ret = StorageUtils.reserve(getApplicationContext(), dataSize);
                if (ret == SavePictureErrorType.ERROR_TYPE_NONE) {
                    // Writes the PNG and puts its location into mResultUri.
                    ret = StorageUtils.savePngFromBitmap(getApplicationContext(), resizedSticker, mRotate, mResultUri);
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(SavePictureErrorType result) {
            ImageView imageView = (ImageView) findViewById(R.id.sticker_image);
            // Clears the drawable before the still copy is recycled, so the view no longer shows
            // the padded bitmap.
            imageView.setImageDrawable(null);

            if (mNoTextureBitmap != null) {
                mNoTextureBitmap.recycle();
                mNoTextureBitmap = null;
            }

            switch (result) {
                case ERROR_TYPE_CAPACITY_SHORTAGE:
                case ERROR_TYPE_SAVE_ERROR:
                    ((StickerCreatorApplication) getApplication()).setFailedStickerEdit(true);
                    if (!needsDialogRestore) {
                        ((StickerCreatorApplication) getApplication()).requestShowToast(StickerCreatorActivity.class
                                .getSimpleName(), R.string.error_save_title, Toast.LENGTH_SHORT,
                                ToastPosition.BOTTOM);
                    }
                    break;
                case ERROR_TYPE_NONE:
                    if (ACTION_EDIT_STICKER.equals(getIntent().getAction())) {
                        Intent resultIntent = new Intent();
                        resultIntent.setData(mResultUri.build());
                        setResult(RESULT_OK, resultIntent);
                    } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent().getAction())) {
                        Intent resultIntent = new Intent();
                        resultIntent.setData(mResultUri.build());
                        setResult(RESULT_OK, resultIntent);
                    }
                    break;
                default:
                    break;
            }

            // Only edit and capture launches close here; a plain launch has already moved to the
            // selector.
            if (ACTION_EDIT_STICKER.equals(getIntent().getAction())) {
                finish();
            } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent().getAction())) {
                finish();
            }
        }
    }

    /**
     * Apply texture for sticker, if texturer is animated.
     *
     * @param shape     Shape of sticker.
     * @param pattern   Pattern of texture.
     * @return Path for animated sticker.
     */
    private String applyAnimatedTexture(Shape shape, TexturePattern pattern) {
        String path = null;

        // Shape NONE writes nothing and returns a null path.
        if (shape != Shape.NONE) {
            path = StorageUtils.STICKER_PATH + "/" + StorageUtils.getAnimationFileName();

            // The encoder is started lazily, because its size comes from the first frame that
            // resizes successfully.
            boolean initialized = false;
            // Builds each frame on a new padded bitmap in the same way as
            // AnimationHandler.updateTexture, then resizes it and adds its pixels to the GIF.
            for (int i = 0; i < getFrameCount(); i++) {
                StickerCreatorApplication app = (StickerCreatorApplication) getApplication();
                final int linePixel = Math.round(mMaxEdgeLineSize / mAdjustScale);
                final Bitmap bitmap = Bitmap.createBitmap(
                        app.getPictureWidth() + linePixel * 2,
                        app.getPictureHeight() + linePixel * 2,
                        Bitmap.Config.ARGB_8888);
                // SMART_FORM uses the same cutout for every frame, so the frames differ only in
                // the pattern phase.
                if (shape == Shape.SMART_FORM) {
                    if (app.getCutoutMemory() == null || app.getPictureWidth() == 0 || app.getPictureHeight() == 0) {
                        bitmap.recycle();
                        // The encoder is released before the early null return, so no native state
                        // is left behind.
                        NativeGiflib.release();
                        return null;
                    }
                    bitmap.setPixels(app.getCutoutMemory(), 0, app.getPictureWidth(), linePixel, linePixel,
                            app.getPictureWidth(), app.getPictureHeight());
                } else {
                    // Application frames take priority; getFrameCount then equals their count, so
                    // index i stays in range.
                    if (app.getAnimationFrameCount() > 0) {
                        Bitmap frame = app.getAnimationFrame(i);
                        final Canvas canvas = new Canvas(bitmap);
                        canvas.drawBitmap(frame, linePixel, linePixel, null);
                    } else {
                        if (mNoTextureBitmap == null) {
                            bitmap.recycle();
                            NativeGiflib.release();
                            return null;
                        }
                        final Canvas canvas = new Canvas(bitmap);
                        canvas.drawBitmap(mNoTextureBitmap,
                                linePixel, linePixel, null);
                    }
                }

                // The pattern phase cycles through 0 to 3; frame 5 is drawn with phase 1.
                Bitmap texture = pattern.drawTexure(getApplicationContext(), bitmap, mAdjustScale, i % 4);
                Bitmap resizedSticker = TrimUtils.resizeBitmap(texture, STICKER_WIDTH_LIMIT, STICKER_HEIGHT_LIMIT,
                        true,
                        shape == Shape.CIRCLE);
                texture.recycle();

                if (resizedSticker != null) {
                    int width = resizedSticker.getWidth();
                    int height = resizedSticker.getHeight();
                    // One ARGB int per pixel, read row by row with the width as stride.
                    int[] temp = new int[width * height];
                    resizedSticker.getPixels(temp, 0, width, 0, 0, width, height);
                    if (!initialized) {
                        initialized = true;
                        // mAnimationDelayMS / 10 turns milliseconds into the GIF delay unit of
                        // hundredths of a second; for example, 150 ms becomes 15.
                        NativeGiflib.init(width, height, NUM_COLORS, 100, mAnimationDelayMS / 10,
                                TRANSPARENT_COLOR);
                    }
                    // Frames whose resize fails are skipped, so the GIF can hold fewer frames than
                    // getFrameCount.
                    NativeGiflib.addFrame(temp);
                    resizedSticker.recycle();
                }
            }

            Debug.v(TAG, "Gif file path : " + path);
            NativeGiflib.save(path);
            NativeGiflib.release();
        }

        return path;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Long presses of the camera key are consumed here; every other key event goes on to the
        // default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_CAMERA) {
            if (event.isLongPress()) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Turns raw sensor degrees into a layout orientation through OrientationUtils, and pushes each
     * portrait or landscape result to the open dialogs and to the edit view.
     */
    private class ExtendedOrientationEventListener extends OrientationEventListener {

        private Context mContext = null;

        public ExtendedOrientationEventListener(Context context) {
            super(context);
            mContext = context;
        }

        public ExtendedOrientationEventListener(Context context, int rate) {
            super(context, rate);
            mContext = context;
        }

        @Override
        public void onOrientationChanged(int orientation) {

            // Reacts only when the reported degree changes. The last known degree is kept
            // separately in mLastDeterminedOrientationDegree.
            if (orientation != mLastOrientationDegree) {
                mLastOrientationDegree = orientation;

                // ORIENTATION_UNKNOWN is stored as the last degree but never replaces the last
                // determined degree.
                if (mLastOrientationDegree != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    mLastDeterminedOrientationDegree = mLastOrientationDegree;
                }

                LayoutOrientation layoutOrientation;

                // Takes a snapshot of the tracked state so OrientationUtils can compare the new
                // reading with the previous decision.
                OrientationInfo orientationInfo = new OrientationInfo();
                orientationInfo.mLastDetectedOrientation = mLastDetectedOrientation;
                orientationInfo.mLastOrientationDegree = mLastOrientationDegree;
                orientationInfo.mLastDeterminedOrientationDegree = mLastDeterminedOrientationDegree;

                layoutOrientation = OrientationUtils.getLayoutOrientation(mContext, orientationInfo);

                // An Unknown result changes nothing, so the last portrait or landscape decision
                // stays in force.
                if (layoutOrientation != LayoutOrientation.Unknown) {

                    mLastDetectedOrientation = layoutOrientation;

                    if (layoutOrientation == LayoutOrientation.Portrait) {
                        setRotateDialog(Configuration.ORIENTATION_PORTRAIT);
                        mLayoutOrientation = LayoutOrientation.Portrait;
                        StickerEditView editArea = ((StickerEditView) findViewById(R.id.edit_area_freeform));
                        editArea.setLayoutOrientation(Configuration.ORIENTATION_PORTRAIT);
                    } else {
                        setRotateDialog(Configuration.ORIENTATION_LANDSCAPE);
                        mLayoutOrientation = LayoutOrientation.Landscape;
                        StickerEditView editArea = ((StickerEditView) findViewById(R.id.edit_area_freeform));
                        editArea.setLayoutOrientation(Configuration.ORIENTATION_LANDSCAPE);
                    }

                }

            }
        }
    }

    /**
     * Replaces each open error dialog with a freshly built one under the same tag; the removals
     * allow state loss because this runs from onResume after a configuration change.
     */
    private void restoreDialog() {
        final FragmentManager fm = getFragmentManager();

        Fragment dialogFragment = fm.findFragmentByTag("StorageFullSaveError");
        if (dialogFragment != null) {
            final FragmentTransaction ft = fm.beginTransaction();
            ft.remove(dialogFragment);
            ft.commitAllowingStateLoss();
            final ErrorDialog dialog = ErrorDialog.getInstance(fm,
                    "StorageFullSaveError", false);
            Builder builder = new RotatableDialog.Builder(this);
            dialog.setBuilder(builder);
            dialog.setResources(R.string.error_memory_full_title, R.string.error_memory_full_text,
                    android.R.drawable.ic_dialog_alert,
                    R.string.error_dialog_ok);
            dialog.setDialogController(mDialogController);
            dialog.show(fm, "StorageFullSaveError");
        }

        dialogFragment = fm.findFragmentByTag("CreateStickerError");
        if (dialogFragment != null) {
            final FragmentTransaction ft = fm.beginTransaction();
            ft.remove(dialogFragment);
            ft.commitAllowingStateLoss();
            final ErrorDialog dialog = ErrorDialog.getInstance(fm,
                    "CreateStickerError");
            Builder builder = new RotatableDialog.Builder(this);
            dialog.setBuilder(builder);
            dialog.setResources(R.string.title_no_data_for_cutting_out, R.string.message_no_data_for_cutting_out,
                    android.R.drawable.ic_dialog_alert,
                    R.string.error_dialog_ok);
            dialog.setDialogController(mDialogController);
            dialog.show(fm, "CreateStickerError");
        }

        dialogFragment = fm.findFragmentByTag("UnknownError");
        if (dialogFragment != null) {
            final FragmentTransaction ft = fm.beginTransaction();
            ft.remove(dialogFragment);
            ft.commitAllowingStateLoss();
            final ErrorDialog dialog = ErrorDialog.getInstance(fm,
                    "UnknownError");
            Builder builder = new RotatableDialog.Builder(this);
            dialog.setBuilder(builder);
            // Passes the new instance's own arguments back to it before showing it.
            Bundle args = dialog.getArguments();
            dialog.setArguments(args);
            dialog.setDialogController(mDialogController);
            dialog.show(fm, "UnknownError");
        }
    }

    /**
     * Only dialogs that are currently attached are rotated; missing tags are skipped.
     */
    private void setRotateDialog(int orientation) {
        final FragmentManager fm = getFragmentManager();

        for (final String tag : DIALOG_TAGS) {
            AbsDialogFragment fragment = (AbsDialogFragment) fm.findFragmentByTag(tag);
            if (fragment != null) {
                fragment.setOrientation(orientation);
            }
        }
    }

    /**
     * Every view lookup in this class, including those in listeners and tasks, goes through here;
     * in portrait the five landscape ids are mapped to their portrait versions, for example
     * fix_button to fix_button_port.
     */
    @Override
    public View findViewById(int id) {
        if (((StickerCreatorApplication) getApplication()).getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            switch (id) {
                case R.id.thickness_list_layout:
                    id = R.id.thickness_list_layout_port;
                    break;
                case R.id.thickness_list:
                    id = R.id.thickness_list_port;
                    break;
                case R.id.edge_type_list:
                    id = R.id.edge_type_list_port;
                    break;
                case R.id.fix_button:
                    id = R.id.fix_button_port;
                    break;
                case R.id.edit_help_text:
                    id = R.id.edit_help_text_port;
                    break;
                default:
                    break;
            }
        }

        // Ids not in the switch, such as sticker_image and edit_area_freeform, are looked up
        // unchanged in both orientations.
        return super.findViewById(id);
    }

    /**
     * The application's frames win: with 8 held frames the count is 8 whatever pattern is
     * selected, and only with none held is the pattern's own frame count used.
     */
    private int getFrameCount() {
        StickerCreatorApplication app = (StickerCreatorApplication) getApplication();
        int count = app.getAnimationFrameCount();
        if (count == 0) {
            count = TextureUtils.getTexturePattern(mEdgeTypeAdapter.getSelectedEdgeType()).getFrameCount(
                    getApplicationContext());
        }
        return count;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);

        Debug.d(TAG, "onMultiWindowModeChanged() : " + isInMultiWindowMode);

        // Ignores changes while the screen is not in front; onResume checks the mode again on
        // return.
        if (isForground && isInMultiWindowMode) {
            launchMultiWindow();
        }
    }

    /**
     * Starts MultiWindowActivity with this screen's extras, data and action, plus
     * isActivityFinished set to false; this screen is not finished here.
     */
    private void launchMultiWindow() {
        Debug.d(TAG, "Launch multi window mode activity ");
        Intent launchIntent = new Intent();

        if (getIntent().getExtras() != null) {
            launchIntent.putExtras(getIntent().getExtras());
        }

        launchIntent.setData(getIntent().getData());
        launchIntent.setAction(getIntent().getAction());
        launchIntent.setClass(this, MultiWindowActivity.class);
        launchIntent.putExtra("isActivityFinished", false);
        startActivity(launchIntent);
    }

    /**
     * Runs on the animation thread: each start message draws one frame and queues the next after
     * mAnimationDelayMS, and a stop message clears the queue and draws the still texture.
     */
    private final class AnimationHandler extends Handler {
        private static final int MSG_START_ANIMATION = 1;
        private static final int MSG_STOP_ANIMATION = 2;

        /**
         * Set from the UI thread by stopAnimation; a frame that finishes drawing after a stop
         * consumes the flag and drops its bitmap, so it cannot replace the still texture.
         */
        private AtomicBoolean mIsCanceled = new AtomicBoolean(false);

        public AnimationHandler(Looper looper) {
            super(looper);
        }

        /**
         * Always restarts from frame 0, and does nothing when there are no frames.
         */
        public void startAnimation() {
            if (getFrameCount() > 0) {
                Message sendMsg = Message.obtain(this, MSG_START_ANIMATION);
                sendMsg.arg1 = 0;
                sendMessage(sendMsg);
            }
        }

        /**
         * The flag is set before pending frames are removed, so a frame already drawing sees it;
         * the stop message then runs after that frame.
         */
        public void stopAnimation() {
            mIsCanceled.set(true);
            removeMessages(MSG_START_ANIMATION);
            Message sendMsg = Message.obtain(this, MSG_STOP_ANIMATION);
            sendMessage(sendMsg);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_START_ANIMATION) {
                int i = msg.arg1;
                // Clearing pending frames first keeps a second startAnimation from running two
                // frame loops at once.
                removeMessages(MSG_START_ANIMATION);
                Message sendMsg = Message.obtain(this, MSG_START_ANIMATION);

                // Wraps after the last frame: with 4 frames, index 3 is followed by 0.
                if (i < getFrameCount() - 1) {
                    sendMsg.arg1 = i + 1;
                } else {
                    sendMsg.arg1 = 0;
                }

                // The next frame is queued before this one is drawn; on this single thread it runs
                // once drawing ends and the delay has passed.
                sendMessageDelayed(sendMsg, mAnimationDelayMS);
                StickerCreatorApplication app = (StickerCreatorApplication) getApplication();
                Shape shape = app.getShape();

                updateTexture(shape, mEdgeTypeAdapter.getSelectedEdgeType(), i);
            } else if (msg.what == MSG_STOP_ANIMATION) {
                removeMessages(MSG_START_ANIMATION);
                removeMessages(MSG_STOP_ANIMATION);
                // No frame renders while this message runs, so a flag no frame consumed is reset.
                mIsCanceled.set(false);

                StickerCreatorApplication app = (StickerCreatorApplication) getApplication();
                Shape shape = app.getShape();

                // Calls the activity's version, so the still image is redrawn without a frame
                // index, here on the animation thread.
                StickerEditActivity.this.updateTexture(shape, mEdgeTypeAdapter.getSelectedEdgeType());
            }

        }

        /**
         * Frame variant of the activity's updateTexture: it draws application frame i when frames
         * are held and uses pattern phase i % 4, and it skips posting when a stop has come in.
         */
        private void updateTexture(Shape shape, final int indexType, int i) {
            if (shape != Shape.NONE) {
                TexturePattern pattern = TextureUtils.getTexturePattern(indexType);
                StickerCreatorApplication app = (StickerCreatorApplication) getApplication();
                final int linePixel = Math.round(mMaxEdgeLineSize / mAdjustScale);
                final Bitmap bitmap = Bitmap.createBitmap(
                        app.getPictureWidth() + linePixel * 2,
                        app.getPictureHeight() + linePixel * 2,
                        Bitmap.Config.ARGB_8888);
                if (shape == Shape.SMART_FORM) {
                    int[] cutoutMemory = app.getCutoutMemory();
                    if (cutoutMemory == null || app.getPictureWidth() == 0 || app.getPictureHeight() == 0) {
                        bitmap.recycle();
                        return;
                    }
                    bitmap.setPixels(cutoutMemory, 0, app.getPictureWidth(), linePixel, linePixel,
                            app.getPictureWidth(), app.getPictureHeight());
                } else {
                    if (app.getAnimationFrameCount() > 0) {
                        Bitmap frame = app.getAnimationFrame(i);
                        final Canvas canvas = new Canvas(bitmap);
                        canvas.drawBitmap(frame, linePixel, linePixel, null);
                    } else {
                        if (mNoTextureBitmap == null) {
                            bitmap.recycle();
                            return;
                        }
                        final Canvas canvas = new Canvas(bitmap);
                        canvas.drawBitmap(mNoTextureBitmap,
                                linePixel, linePixel, null);
                    }
                }
                final Bitmap texture = pattern.drawTexure(getApplicationContext(), bitmap, mAdjustScale, i % 4);
                bitmap.recycle();

                if (texture != null) {
                    // compareAndSet both tests and clears the flag, so exactly one finished frame
                    // is dropped per stop that frames saw.
                    if (!mIsCanceled.compareAndSet(true, false)) {
                        final ImageView imageView = (ImageView) findViewById(R.id.sticker_image);
                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageDrawable(null);
                                imageView.setImageBitmap(texture);
                            }
                        });
                    }
                }

            }
        }
    }
}
