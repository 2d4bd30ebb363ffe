/*
 * Turns a photo picked by another app into a sticker cutout. setPhotoFromIntent starts
 * LoadPhotoTask, which reads the photo's EXIF orientation and bounds to choose a screen
 * orientation, then decodes the photo scaled to the display and rotated upright. The user picks a
 * shape: circle and square use a movable frame view, while smart and free form use a path traced
 * on the overlay container. trimPicture then runs TrimPhotoStickerTask, which crops the shown
 * region, cuts the sticker and passes it through the application object to StickerEditActivity.
 * Every view lookup goes through the private findViewById, which swaps three ids for their
 * portrait variants once mScreenOrientation is portrait.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.drm.DrmManagerClient;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velnenor.androidapp.cameraaddon.stickercreator.ShapeSelectorAdapter.Shape;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.OrientationUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.RotatableToastHelper;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StickerCreatorGaGtmUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StorageUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.TrimUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.OverrayContainerView;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.RotatablePopupWindow;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.RotatableToast;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.ScaleImageView;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.TrimAreaView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Implement the action for sticker creation mode.
 */
public class StickerCreationModeAction implements ApplicationAction {

    private static final String TAG = "StickerCreationMode";
    /**
     * Holds the chosen shape's string; setupViews turns it back into a constant with
     * Shape.valueOf, so it must hold a constant's exact name.
     */
    private static final String PREF_KEY_STICKER_SHAPE = "pref_key_sticker_shape";
    /**
     * Set once the user has picked a shape from the popup. While it is false, every finished photo
     * load opens the shape popup on its own.
     */
    private static final String PREF_KEY_STICKER_SHAPE_SELECTED = "pref_key_sticker_shape_selected";

    /**
     * Owning activity; the shared flags (mIsTriming, mIsPausing, mIsStorageFull and the rest) are
     * read and written on it.
     */
    protected StickerCreatorActivity mActivity;
    /**
     * Current shape. setupViews replaces this starting value with the stored preference, whose
     * default is SMART_FORM.
     */
    private ShapeSelectorAdapter.Shape mShape = ShapeSelectorAdapter.Shape.FREE_FORM;
    /**
     * Bounds of the image as drawn inside the photo view, in view pixels. It stays null until the
     * photo view's first layout after a load, and addTrimAreaView reads it without a null check.
     */
    private RectF mPhotoActualRect;
    /**
     * The running trim task, kept so that onPause can cancel it.
     */
    private TrimPhotoStickerTask mTrimPhotoStickerTask;
    private RotatablePopupWindow mShapeSelectPopup;
    /**
     * Wall-clock milliseconds of the last accepted trim tap, sent to the edit screen as the
     * "scissors_icon_tap_time" extra.
     */
    private long mTrimButtonTapTime = 0L;

    /**
     * File path resolved from the photo's Uri. It is used to read EXIF orientation, and when it is
     * empty getRotateBtimap leaves the bitmap unrotated.
     */
    private String mPhotoPath = "";
    /**
     * Orientation chosen from the photo by LoadPhotoTask. Only PORTRAIT changes behaviour: it
     * remaps view ids in findViewById and moves the popup, while UNSPECIFIED and LANDSCAPE take
     * the other branch.
     */
    private int mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Result of the last DRM check. LoadPhotoTask uses it to choose between the DRM error and the
     * generic error when decoding fails.
     */
    private boolean mIsDRMProtected = false;

    /**
     * Constructor.
     * @param activity The sticker creator activity.
     */
    protected StickerCreationModeAction(StickerCreatorActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Debug.v(TAG, "onCreate.");
        // The layout is set before the activity's view setup runs, so the view lookups made after
        // it resolve against this layout.
        mActivity.setContentView(R.layout.activity_sticker_creator);
        mActivity.setupViews();
        mActivity.changeApplicationAction(StickerCreationModeAction.class);
    }

    @Override
    public void onResume() {
        Debug.v(TAG, "onResume.");
        // onPause cleared the photo drawable, so the photo is decoded again from the Uri kept in
        // the view's tag. False keeps the existing trim frame instead of rebuilding it.
        restorePhotoBitmap(false);
        // A trim that onPause cancelled leaves mIsTriming set. It is cleared here and the hidden
        // controls come back, or trimPicture would refuse every later tap.
        if (mActivity.mIsTriming) {
            mActivity.mIsTriming = false;
            updateVisibilityForTakePicture(View.VISIBLE);
        }
        // For path shapes, the traced path is cleared on each resume and trim is disabled until a
        // new path is drawn.
        if (mShape == ShapeSelectorAdapter.Shape.SMART_FORM
                 || mShape == ShapeSelectorAdapter.Shape.FREE_FORM) {
            OverrayContainerView container = (OverrayContainerView) findViewById(
                    R.id.ovarray_container);
            if (container != null) {
                container.clearCanvas();
            }
            findViewById(R.id.trim).setEnabled(false);
        }
        StickerCreatorApplication app= (StickerCreatorApplication) mActivity.getApplication();
        //clear the picture memory
        app.setOrgImage(null);
        // A failed-edit flag left on the application is reported once as a toast at the current
        // angle, then reset so the toast does not repeat.
        if (app.isFailedStickerEdit()) {
            mActivity.mToastHelper.showRotatableToastMessageByAngle(R.string.error_save_title,
                    Toast.LENGTH_SHORT,
                    RotatableToast.ToastPosition.BOTTOM, (int) mActivity.getAngle());
            app.setFailedStickerEdit(false);
        }
    }

    @Override
    public void onPause() {
        Debug.v(TAG, "onPause.");

        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a trim
        // finishing after the pause never opens the edit screen.
        if (mTrimPhotoStickerTask != null) {
            mTrimPhotoStickerTask.cancel(true);
            mTrimPhotoStickerTask = null;
        }

        // Drops the photo bitmap while paused. The Uri tag stays on the view so restorePhotoBitmap
        // can reload it in onResume.
        ImageView photoView = (ImageView) findViewById(R.id.photo);
        photoView.setImageDrawable(null);
    }

    @Override
    public void onDestroy() {
        // Dismisses a visible shape popup when the activity is destroyed.
        if (mShapeSelectPopup != null && mShapeSelectPopup.isShowing()) {
            mShapeSelectPopup.dismiss();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Debug.d(TAG, "onWindowFocusChanged...hasFocus: " + hasFocus);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Debug.v(TAG, "StickerCreationModeAction onActivityResult requestCode:" + requestCode
                + " resultCode:" + resultCode + " data:" + data);
        // Only RESULT_OK is handled; any other result leaves this screen open.
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
            // A finished edit from startStickerEditActivity is passed back to the caller, and this
            // screen closes.
            case StickerCreatorApplication.REQUEST_CODE_ACTION_EDIT_STICKER:
                mActivity.setResult(Activity.RESULT_OK, data);
                mActivity.finish();
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only records an analytics event; nothing here finishes the activity or changes
        // navigation.
        StickerCreatorGaGtmUtils.pushBackPressedEvent("cutout_screen");
    }

    @Override
    public void onActionEnable() {
        // Shows the mode's controls and lets the overlay container intercept touches for drawing
        // or frame dragging.
        findViewById(R.id.sticker_creation).setVisibility(View.VISIBLE);
        ((OverrayContainerView) findViewById(R.id.ovarray_container)).setInterceptTouch(true);
    }

    @Override
    public void onActionDisable() {
        // Hides every control of this mode and clears the photo drawable. Path drawing and touch
        // interception are turned off, the trim frame is hidden and an open popup is dismissed.
        findViewById(R.id.sticker_creation).setVisibility(View.GONE);
        findViewById(R.id.trim).setVisibility(View.GONE);
        findViewById(R.id.shape_select_button).setVisibility(View.GONE);
        findViewById(R.id.help_area).setVisibility(View.GONE);
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the photo view's place in the layout.
        findViewById(R.id.photo).setVisibility(View.INVISIBLE);
        ((ImageView) findViewById(R.id.photo)).setImageDrawable(null);
        OverrayContainerView container = (OverrayContainerView) findViewById(
                R.id.ovarray_container);
        container.setInterceptTouch(false);
        container.setPathDrawMode(false);
        View trimArea = container.findViewById(R.id.trim_area_view);
        if (trimArea != null) {
            trimArea.setVisibility(View.GONE);
        }
        if (mShapeSelectPopup != null && mShapeSelectPopup.isShowing()) {
            mShapeSelectPopup.dismiss();
        }
    }

    @Override
    public void setVisibilityForModeSelect(int visibility) {
        findViewById(R.id.trim).setVisibility(visibility);
        findViewById(R.id.shape_select_button).setVisibility(visibility);
        // On show, the help area appears only if showHelpAreaIfNeed finds a path shape with no
        // path drawn yet; on hide it is hidden directly.
        if (visibility == View.VISIBLE) {
            showHelpAreaIfNeed();
        } else {
            findViewById(R.id.help_area).setVisibility(visibility);
        }
        OverrayContainerView container = (OverrayContainerView) findViewById(
                R.id.ovarray_container);
        // The traced path and the trim frame follow the same visibility as the buttons.
        container.setPathVisibility(visibility);
        View trimArea = container.findViewById(R.id.trim_area_view);
        if (trimArea != null) {
            trimArea.setVisibility(visibility);
        }
    }

    @Override
    public void setupViews() {
        // Orientation is left free until LoadPhotoTask sets one from the photo's shape.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        Intent from = mActivity.getIntent();
        Debug.v(TAG, "setupViews from:%s", from);
        setPhotoFromIntent(from);
        // The landscape and portrait trim buttons share the same behaviour. Taps are ignored while
        // pausing or trimming, and trimPicture checks further conditions itself.
        findViewById(R.id.trim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mActivity.mIsPausing && !mActivity.mIsTriming) {
                    trimPicture();
                }
            }
        });

        findViewById(R.id.trim_port).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mActivity.mIsPausing && !mActivity.mIsTriming) {
                    trimPicture();
                }
            }
        });
        final OverrayContainerView overrayContainerView = (OverrayContainerView) findViewById(
                R.id.ovarray_container);

        // While a path is being drawn, the trim and shape buttons and the help text are hidden.
        overrayContainerView.setPathDrawListener(new OverrayContainerView.PathDrawLilstener() {

            @Override
            public void onStartPathDraw() {
                setVisiblityForPathDraw(View.INVISIBLE);
                findViewById(R.id.help_area).setVisibility(View.GONE);
            }

            @Override
            public void onFinishPathDraw(boolean successTrim) {
                // When drawing ends, trim is enabled only if the drawn path gave a usable area.
                // The buttons and help stay hidden while an error dialog is showing.
                findViewById(R.id.trim).setEnabled(successTrim);
                if (!mActivity.isErrorDialogShowing()) {
                    setVisiblityForPathDraw(View.VISIBLE);
                    showHelpAreaIfNeed();
                }
            }

        });

        // During a pinch-scale the buttons, frame and path are hidden. They are restored when
        // scaling ends, and the frame and path only if a frame view exists.
        overrayContainerView.setScaleListener(new OverrayContainerView.ScaleListener() {
            @Override
            public void onStartScaling() {
                findViewById(R.id.trim).setVisibility(View.GONE);
                findViewById(R.id.shape_select_button).setVisibility(View.GONE);
                View areaView = overrayContainerView.findViewById(R.id.trim_area_view);
                if (areaView != null) {
                    areaView.setVisibility(View.GONE);
                    overrayContainerView.setPathVisibility(View.GONE);
                }
            }

            @Override
            public void onFinishScaling() {
                findViewById(R.id.trim).setVisibility(View.VISIBLE);
                findViewById(R.id.shape_select_button).setVisibility(View.VISIBLE);
                View areaView = overrayContainerView.findViewById(R.id.trim_area_view);
                if (areaView != null) {
                    areaView.setVisibility(View.VISIBLE);
                    overrayContainerView.setPathVisibility(View.VISIBLE);
                }
            }
        });

        // Restores the last chosen shape from the private "sticker_creator" preferences, with
        // SMART_FORM when none is stored.
        SharedPreferences pref = mActivity.getSharedPreferences(
                "sticker_creator", Context.MODE_PRIVATE);
        String shapeString = pref.getString(PREF_KEY_STICKER_SHAPE,
                ShapeSelectorAdapter.Shape.SMART_FORM.toString());

        // valueOf throws IllegalArgumentException for a string that is not a constant name. The
        // popup writes mShape.toString(), so the two agree only while Shape's toString returns the
        // name.
        mShape = ShapeSelectorAdapter.Shape.valueOf(shapeString);

        findViewById(R.id.shape_select_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showShapeSelectPopup();
            }
        });
        findViewById(R.id.shape_select_button_port).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showShapeSelectPopup();
            }
        });
        // Trim stays disabled until LoadPhotoTask finishes decoding and enables it.
        findViewById(R.id.trim).setEnabled(false);

    }

    protected boolean isShapeSlectPopupShowing() {
        return (mShapeSelectPopup != null) && (mShapeSelectPopup.isShowing());
    }

    protected void showShapeSelectPopup() {
        // Marks the button as pressed; the popup's dismiss listener clears this mark.
        findViewById(R.id.shape_select_button).setSelected(true);

        // A popup that is already showing is kept and the method returns. A dismissed one is
        // discarded and built again.
        if (mShapeSelectPopup != null) {
            if (mShapeSelectPopup.isShowing()) {
                return;
            }
            mShapeSelectPopup = null;
        }

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        LinearLayout root = new LinearLayout(mActivity);
        // With attachToRoot true, inflate returns the LinearLayout root, so the popup content is
        // that wrapper around the inflated layout.
        View contentView = inflater.inflate(R.layout.shape_select_popup, root, true);

        Resources res = mActivity.getResources();
        mShapeSelectPopup = new RotatablePopupWindow(contentView);
        mShapeSelectPopup.setFinishTimerHandler(mActivity.mFinishTimerHandler);

        Drawable background=res.getDrawable(R.drawable.popup_background);
        mShapeSelectPopup.setBackgroundDrawable(background);

        // The popup is square: one row width plus padding on both sides. For example, a 200px row
        // with 8px padding gives a 216x216 popup.
        int shapeSelectListSize = res.getDimensionPixelSize(R.dimen.popup_menu_row_width)
                + res.getDimensionPixelSize(R.dimen.popup_menu_padding_size) * 2;

        mShapeSelectPopup.setWidth(shapeSelectListSize);
        mShapeSelectPopup.setHeight(shapeSelectListSize);
        mShapeSelectPopup.setFocusable(true);

        ListView list = (ListView) contentView.findViewById(R.id.function_list);
        final ShapeSelectorAdapter adapter = new ShapeSelectorAdapter(mActivity, mShape);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // updateTrimView must run first. It sets mShape, which addTrimAreaView reads to
                // decide whether to build a frame and which the preference then stores.
                Shape shape = adapter.getItem(position).first;
                updateTrimView(shape);
                addTrimAreaView();
                SharedPreferences pref = mActivity.getSharedPreferences(
                        "sticker_creator",
                        Context.MODE_PRIVATE);
                pref.edit().putString(PREF_KEY_STICKER_SHAPE, mShape.toString()).apply();
                // Recording that a shape was chosen stops LoadPhotoTask from opening the popup on
                // its own after later loads.
                pref.edit().putBoolean(PREF_KEY_STICKER_SHAPE_SELECTED, true).apply();
                mShapeSelectPopup.dismiss();
            }
        });

        mShapeSelectPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                findViewById(R.id.shape_select_button).setSelected(false);
                //once choose item in shape menu, need to check to show storage full rotatabletoast
                mActivity.checkStorageStatus(true);
            }
        });
        // Placement depends on mScreenOrientation: below the button in portrait, to its right
        // otherwise.
        Pair<Integer, Integer> xy = getPopupXY();
        mShapeSelectPopup.showAtLocation(findViewById(R.id.ovarray_container),
                getPopupGravity(), xy.first, xy.second);
    }

    private void updateTrimView(Shape shape) {
        OverrayContainerView container =
                (OverrayContainerView) findViewById(R.id.ovarray_container);
        // Path drawing is switched off first; only the two path shapes switch it back on.
        container.setPathDrawMode(false);
        StickerCreatorApplication application =
                 (StickerCreatorApplication) mActivity.getApplication();
        // Circle and square enable trim at once because their frame always gives an area. Smart
        // and free form disable trim and show help until a path is drawn.
        switch (shape) {
        case CIRCLE:
            mShape = ShapeSelectorAdapter.Shape.CIRCLE;
            findViewById(R.id.trim).setEnabled(true);
            findViewById(R.id.help_area).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.shape_select_button))
                    .setImageResource(R.drawable.cam_sticker_creator_sticker_circle);
            break;
        case SQUARE:
            mShape = ShapeSelectorAdapter.Shape.SQUARE;
            findViewById(R.id.trim).setEnabled(true);
            findViewById(R.id.help_area).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.shape_select_button))
                    .setImageResource(R.drawable.cam_sticker_creator_sticker_square);
            break;
        case SMART_FORM:
            mShape = ShapeSelectorAdapter.Shape.SMART_FORM;
            container.setPathDrawMode(true);
            findViewById(R.id.trim).setEnabled(false);
            findViewById(R.id.help_area).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.shape_select_button))
                    .setImageResource(R.drawable.cam_sticker_creator_sticker_smartform);
            break;
        case FREE_FORM:
            mShape = ShapeSelectorAdapter.Shape.FREE_FORM;
            container.setPathDrawMode(true);
            findViewById(R.id.trim).setEnabled(false);
            findViewById(R.id.help_area).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.shape_select_button))
                    .setImageResource(R.drawable.cam_sticker_creator_sticker_freeform);
            break;
        default:
            break;
        }
        // The application is given the shape even for an unmatched value, which leaves mShape
        // unchanged.
        application.setShape(mShape);
    }

    private void trimPicture() {
        View trimButton = findViewById(R.id.trim);
        // The button counts as usable only if it is visible, clickable and enabled together.
        boolean isTrimButtonEnable = (trimButton.getVisibility() == View.VISIBLE &&
                    trimButton.isClickable() &&
                    trimButton.isEnabled() ? true : false);

        // Trimming starts only when no trim is running, storage is not full and no mode or state
        // change is underway.
        if (!mActivity.mIsTriming && !mActivity.mIsStorageFull && isTrimButtonEnable &&
                    !mActivity.mIsChanging && !mActivity.mIsModeChanging) {
            mTrimButtonTapTime = System.currentTimeMillis();
            // The flag is set before the task is posted, so a second tap arriving first is
            // rejected both here and in the click listeners.
            mActivity.mIsTriming = true;
            updateVisibilityForTakePicture(View.INVISIBLE);
            // The task is built and started from a posted runnable, so it begins only after the
            // current click handling has returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ScaleImageView photo = (ScaleImageView) findViewById(R.id.photo);
                    mTrimPhotoStickerTask = new TrimPhotoStickerTask(photo);
                    mTrimPhotoStickerTask.execute();
                }
            });
        }
    }

    private void setVisiblityForPathDraw(int visibility) {
        findViewById(R.id.trim).setVisibility(visibility);
        findViewById(R.id.shape_select_button).setVisibility(visibility);
    }

    private void addTrimAreaView() {
        OverrayContainerView container = (OverrayContainerView) findViewById(
                R.id.ovarray_container);
        // Removes any earlier frame so the container holds at most one.
        View oldView = container.findViewById(R.id.trim_area_view);
        if (oldView != null) {
            container.removeView(oldView);
        }

        // Only circle and square get a frame; for path shapes the old frame is removed and nothing
        // replaces it.
        if (mShape == Shape.CIRCLE || mShape == Shape.SQUARE) {
            final TrimAreaView trimArea = (TrimAreaView) mActivity.getLayoutInflater().inflate(
                    R.layout.trim_area_view, new TrimAreaView(mActivity), false);

            // The frame is the default shape size plus the margin on both sides.
            final int defaultSize = mActivity.getResources().getDimensionPixelSize(
                    R.dimen.trim_area_default_size);
            final int shapeMargin = 2 * mActivity.getResources().getDimensionPixelSize(
                    R.dimen.trim_area_shape_margin_size);
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    defaultSize + shapeMargin, defaultSize + shapeMargin);
            ImageView photoView = (ImageView) findViewById(R.id.photo);
            // The frame's movement is limited to the photo view's bounds.
            trimArea.setEnableDrawRectF(
                    new RectF(0.0f, 0.0f, photoView.getWidth(), photoView.getHeight()));
            // A circle frame stays square, shrinking to the drawn image's shorter side when the
            // default is too big in either direction. For example, default 600, margin 2x10=20 and
            // an image drawn at 1000x400 give 420x420.
            if (mShape == Shape.CIRCLE) {
                //Change it to new size
                if (defaultSize > mPhotoActualRect.width()
                        || defaultSize > mPhotoActualRect.height()) {
                    if (mPhotoActualRect.width() > mPhotoActualRect.height()) {
                        params.width = Math.round(mPhotoActualRect.height() + shapeMargin);
                        params.height = Math.round(mPhotoActualRect.height() + shapeMargin);
                    } else {
                        params.width = Math.round(mPhotoActualRect.width() + shapeMargin);
                        params.height = Math.round(mPhotoActualRect.width() + shapeMargin);
                    }
                }
            } else {
                // A square frame shrinks each side on its own. The same 1000x400 image gives width
                // 620, since 600 fits, and height 420.
                if (defaultSize > mPhotoActualRect.width()) {
                    params.width = Math.round(mPhotoActualRect.width() + shapeMargin);
                }
                if (defaultSize > mPhotoActualRect.height()) {
                    params.height = Math.round(mPhotoActualRect.height() + shapeMargin);
                }
            }
            trimArea.setType(mShape);
            //center the trim area on the screen
            float x = mActivity.getResources().getDisplayMetrics().widthPixels / 2.0f
                    - params.width / 2.0f;
            // A right-to-left container lays the frame out from its right edge, so the offset
            // goes leftwards; the container's own direction tells, not the locale's.
            if (container.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                x *= -1;
            }
            trimArea.setX(x);
            // Centers vertically the same way. For example, a 1920px-high display and a 620px
            // frame give y = 960 - 310 = 650.
            trimArea.setY(mActivity.getResources().getDisplayMetrics().heightPixels / 2.0f
                    - params.height / 2.0f);

            trimArea.setLayoutParams(params);
            container.addView(trimArea);
            // Measures with unspecified specs, then asks for a layout pass so the new frame is
            // placed at once.
            trimArea.measure(0, 0);
            trimArea.requestLayout();
        }
    }

    /**
     * Cuts the bitmap along a closed polygon with the native cutout library. It returns null if
     * any library step fails or the result has no contour; on success it stores the pixel buffer
     * on the application. isPhoto picks how points map to pixels: from the photo view's drawn
     * image, or from the full display with front-camera mirroring.
     */
    private Bitmap clipFreeForm(Bitmap bitmap, List<Point> list, boolean isPhoto) {
        Bitmap outBitmap = null;
        if (bitmap == null) {
            return outBitmap;
        }
        StickerCreatorApplication application =
                (StickerCreatorApplication) mActivity.getApplication();

        CutoutlibWrapper cutout = CutoutlibWrapper.getInstance();
        // Releases any earlier native state before setting it up again, so each call starts fresh.
        cutout.finalizeNative();
        boolean ret = cutout.initializeNative();

        if (!ret) {
            Debug.v(TAG, "can not create object.");
            return outBitmap;
        }

        ret = cutout.setVariant(0);
        if (!ret) {
            Debug.v(TAG, "can not set variant.");
            return outBitmap;
        }

        // The buffers use the application's picture size, not the bitmap's own. getPixels throws
        // IllegalArgumentException if that size is larger than the bitmap.
        int height = application.getPictureHeight();
        int width = application.getPictureWidth();

        int[] orgBuffer = new int[width * height];
        bitmap.getPixels(orgBuffer, 0, width, 0, 0, width, height);

        ret = cutout.initBuffer(orgBuffer, width, height);
        if (!ret) {
            Debug.v(TAG, "can not initial buffer.");
            return outBitmap;
        }
        // Holds an x,y pair for each point plus one extra pair to close the shape. For example, 3
        // points take 8 ints.
        int[] sxsymxmy = new int[list.size() * 2 + 2];

        int i = 0;
        int j = 0;
        float x = 0;
        float y = 0;
        if (isPhoto) {
            RectF actualRect = TrimUtils.getDisplayImageActualRect(mActivity,
                    (ImageView) findViewById(R.id.photo), bitmap);
            // These ratios turn drawn-image pixels into picture pixels. For example, a 2000px-wide
            // picture drawn 1000px wide gives calcWidth 2.0.
            float calcHeight = height / actualRect.height();
            float calcWidth = width / actualRect.width();
            for (j = 0; j < list.size(); j++) {
                // Points are made relative to the drawn image's top-left and clamped to [1,
                // size-1]. For example, x=5 with left=10 gives -5, which is clamped to 1 and
                // becomes round(1*2.0)=2.
                x = list.get(j).x - actualRect.left;
                if (x < 1.0f) {
                    x = 1.0f;
                } else if (x > (actualRect.width() -1.0f) ) {
                    x = actualRect.width() -1.0f;
                }
                y = list.get(j).y -actualRect.top;
                if (y < 1.0f) {
                    y = 1.0f;
                } else if (y > (actualRect.height() - 1.0f) ){
                    y = actualRect.height() -1.0f;
                }
                sxsymxmy[i] = Math.round(x * calcWidth);
                sxsymxmy[i + 1] = Math.round(y * calcHeight);
                i += 2;
            }
        } else {
            WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
            Point outSize = new Point();
            wm.getDefaultDisplay().getSize(outSize);
            // Without a photo view, the whole display maps to the picture.
            float calcHeight = (float) height / outSize.y;
            float calcWidth = (float) width / outSize.x;
            float startX = 0;
            float startY = 0;
            float mirrorX = 1.0f;
            float mirrorY = 1.0f;
            // The front-camera preview is mirrored: the x axis in landscape, the y axis in
            // portrait. For example, on a 1080px-wide display, point x=100 becomes 1080-100=980
            // before scaling.
            if (mActivity.mCameraState == BaseActivity.CameraState.PREVIEW_FRONT) {
                if (OrientationUtils.LayoutOrientation.Portrait.equals(
                        mActivity.getLayoutOrientation())) {
                    startY = outSize.y;
                    mirrorY = -1.0f;
                } else {
                    startX = outSize.x;
                    mirrorX = -1.0f;
                }
            }

            for (j = 0; j < list.size(); j++) {
                // Unlike the photo branch, these values are truncated by the int cast rather than
                // rounded, and they are not clamped.
                sxsymxmy[i] = (int)((list.get(j).x * mirrorX + startX) * calcWidth);
                sxsymxmy[i + 1] = (int)((list.get(j).y * mirrorY + startY) * calcHeight);
                i += 2;
            }
        }
        // make the list of points closed from open.
        sxsymxmy[i++] = sxsymxmy[0];
        sxsymxmy[i++] = sxsymxmy[1];
        ret = cutout.drawBrushList(sxsymxmy);

        if (!ret) {
            Debug.v(TAG, "can not set list of drawing brash.");
            return outBitmap;
        }

        // doCutout fills four values that are passed unchanged to updateBitmap.
        int[] cutoutParam = new int[4];
        ret = cutout.doCutout(cutoutParam);

        if (!ret) {
            Debug.v(TAG, "can not cutout.");
            return outBitmap;
        }

        // Runs after doCutout, using the same native state.
        ret = cutout.removeOutsideFgSegmens();
        if (!ret) {
            Debug.v(TAG, "can not remove outside.");
            return outBitmap;
        }

        int[] outBuffer = new int[width * height];

        ret = cutout.updateBitmap(outBuffer, cutoutParam[0], cutoutParam[1],
                cutoutParam[2], cutoutParam[3]);

        if (!ret) {
            Debug.v(TAG, "can not get data from lib.");
            return outBitmap;
        }
        outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        outBitmap.setPixels(outBuffer, 0, width, 0, 0, width, height);
        // A result with a contour size of zero counts as a failure. The bitmap is recycled and
        // null is returned, which makes the SMART_FORM trim fall back to cutting along the path.
        int contourSize = TrimUtils.getContourSize(outBitmap);
        if (contourSize == 0) {
            outBitmap.recycle();
            outBitmap = null;
        } else {
            // set the sticker to application memory.
            application.setCutoutMemory(outBuffer);
        }
        return outBitmap;
    }

    private void startStickerEditActivity(Bitmap bitmap) {
        String packageName = "";

        final StickerCreatorApplication application =
                (StickerCreatorApplication) mActivity.getApplication();
        // The sticker bitmap goes to the edit screen through the application object, not through
        // the intent.
        application.setStickerBitmap(bitmap);
        // Registers a toast callback under this activity's simple class name. When called, it
        // shows the toast at the current angle and clears the failed-edit flag.
        application.addToastCallback(mActivity.getClass().getSimpleName(),
                new RotatableToastHelper.RotatableToastCallback() {
                    @Override
                    public void requestShowToast(CharSequence text, int duration,
                            RotatableToast.ToastPosition position) {
                        mActivity.mToastHelper.showRotatableToastMessageByAngle(text, duration,
                                position, (int)mActivity.getAngle());
                        application.setFailedStickerEdit(false);
                    }
                });

        Intent intent = new Intent(mActivity.getApplicationContext(), StickerEditActivity.class);
        intent.setAction("action_edit_sticker");
        intent.putExtra("scissors_icon_tap_time", mTrimButtonTapTime);
        intent.putExtra("camera_type", mActivity.mCameraState.name());
        intent.putExtra("import_photo_package", packageName);
        StickerCreatorGaGtmUtils.pushClipStickerEvent(mActivity.getApplicationContext(),
                packageName, mActivity.mCameraState, mShape);
        // The edit screen's RESULT_OK comes back to onActivityResult, which passes the data on and
        // closes this screen.
        mActivity.startActivityForResult(intent, StickerCreatorApplication.REQUEST_CODE_ACTION_EDIT_STICKER);
    }

    @Override
    public boolean onCameraKeyDown() {
        // Returns true whenever trimPicture is called, even if its own checks then skip the trim.
        if (findViewById(R.id.trim).isEnabled()) {
            if (!mActivity.mIsPausing && !mActivity.mIsTriming) {
                trimPicture();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isNeedStartCamera() {
        // Returns false for this action in every case.
        return false;
    }

    @Override
    public void setRotateImage(float degree) {
    }

    @Override
    public void onOrientationDetect(int rotation) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returns false for every event.
        return false;
    }

    @Override
    public void onStorageStateChange() {
        // Uses the activity's lookup directly, so both the landscape and portrait trim buttons are
        // updated whatever the orientation. Nothing changes if either button is missing.
        ImageView trim = ((ImageView)mActivity.findViewById(R.id.trim));
        ImageView trim_port = ((ImageView)mActivity.findViewById(R.id.trim_port));
        if (trim != null && trim_port != null) {
            if (mActivity.mIsStorageFull) {
                trim.setImageResource(
                        R.drawable.cam_sticker_creator_invalid_clipping_icon);
                trim_port.setImageResource(
                        R.drawable.cam_sticker_creator_invalid_clipping_icon);
            } else {
                trim.setImageResource(
                        R.drawable.cam_sticker_creator_clipping_icon_selector);
                trim_port.setImageResource(
                        R.drawable.cam_sticker_creator_clipping_icon_selector);
            }
        }
    }
    /*************************************************************************************
     *                            Utility Methods                                       *
     *************************************************************************************/
    private void showHelpAreaIfNeed() {
        OverrayContainerView container =
                (OverrayContainerView) findViewById(R.id.ovarray_container);
        // Help is shown, and trim disabled, only for a path shape with no path drawn. Otherwise
        // help is hidden and trim's enabled state is left alone.
        if ((mShape == Shape.SMART_FORM || mShape == Shape.FREE_FORM)  &&
                container.getPath() == null) {
            findViewById(R.id.help_area).setVisibility(View.VISIBLE);
            findViewById(R.id.trim).setEnabled(false);
        } else {
            findViewById(R.id.help_area).setVisibility(View.GONE);
        }
    }

    /**
     * Hides or shows the controls around a trim and disables or enables the overlay and the frame,
     * so they ignore input while a sticker is being cut.
     */
    private void updateVisibilityForTakePicture(int visibility) {
        mActivity.updateVisibilityForTakePicture(visibility);
        findViewById(R.id.trim).setVisibility(visibility);
        findViewById(R.id.shape_select_button).setVisibility(visibility);
        View trimAreaView = findViewById(R.id.trim_area_view);
        if (visibility == View.VISIBLE) {
            findViewById(R.id.ovarray_container).setEnabled(true);
            if (trimAreaView != null) {
                trimAreaView.setEnabled(true);
            }
        } else {
            findViewById(R.id.ovarray_container).setEnabled(false);
            if (trimAreaView != null) {
                trimAreaView.setEnabled(false);
            }
        }
    }

    /**
     * Reads only the image header to fill outWidth and outHeight. Returns null on a
     * SecurityException or a null stream; an IOException from close is thrown to the caller.
     */
    private Options decodeBounds(Uri uri) throws IOException {
        InputStream in;
        try {
            in = mActivity.getContentResolver().openInputStream(uri);
        } catch (SecurityException e) {
            Debug.v(TAG, e, "openInputStream failure: SecurityException");
            return null;
        }

        Options options = new Options();
        options.inJustDecodeBounds = true;

        if (in == null) {
            options = null;
        } else {
            // If the data cannot be decoded, BitmapFactory sets outWidth and outHeight to -1.
            BitmapFactory.decodeStream(in, null, options);
            in.close();
        }

        return options;
    }

    private Bitmap createBitmapForStickerCreation(Uri uri) throws IOException {
        Debug.v(TAG, "createBitmapForStickerCreation uri:%s", uri);

        // DRM Check
        final String mime_type = "image/*";
        // canHandle's answer becomes the DRM flag. An IllegalArgumentException leaves the flag as
        // it was.
        DrmManagerClient client = new DrmManagerClient(mActivity);
        try {
            mIsDRMProtected = client.canHandle(uri, mime_type);
        } catch (IllegalArgumentException e) {
            Debug.w(TAG, "IllegalArgumentException : " + e);
        }
        Debug.d(TAG, "mIsDRMProtected : " + mIsDRMProtected);

        client.release();

        Options options = decodeBounds(uri);
        if (options == null) {
            return null;
        }

        // Loads in steps: bounds, then display-based limits, then sample size, decode, exact scale
        // and EXIF rotation. For example, with a 1080x1920 display and a 4000x3000 photo, the
        // limits are 1920x1080 and the sample size is max(3,3)=3, which the decoder rounds down to
        // 2, giving 2000x1500. Scaling by min(0.96, 0.72)=0.72 then gives 1440x1080.
        int widthLimit = getWidthLimit(options.outWidth, options.outHeight);
        int heightLimit = getHeightLimit(options.outWidth, options.outHeight);
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;

        Bitmap tmpBitmap, bitmap = null;
        InputStream in;
        // The stream is opened again because the bounds pass used up the first one.
        try {
            in = mActivity.getContentResolver().openInputStream(uri);
        } catch (SecurityException e) {
            Debug.v(TAG, e, "openInputStream failure: SecurityException");
            return null;
        }

        if (in != null) {
            tmpBitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();

            if (tmpBitmap == null) {
                return null;
            }

            // The scale factor can also exceed 1: a 500x500 photo with limits 1080x1920 is scaled
            // by 2.16, up to 1080x1080.
            float scaleSize = getScaleSize(tmpBitmap, widthLimit, heightLimit);
            bitmap = scaleBitmap(tmpBitmap, scaleSize);
        }

        if (bitmap == null) {
            return null;
        }

        // The path is resolved after decoding and used for EXIF rotation; it is also stored in
        // mPhotoPath.
        mPhotoPath = StorageUtils.getFilePath(mActivity, uri);
        bitmap = getRotateBtimap(bitmap, mPhotoPath);

        return bitmap;
    }

    /**
     * Turns the bitmap upright by its EXIF orientation, using one matrix per case. Quarter turns
     * swap the output's width and height, and a translate moves the rotated image back into
     * positive coordinates. When a matrix is applied, the input bitmap is recycled and a new one
     * returned.
     */
    private Bitmap getRotateBtimap(Bitmap bitmap, String photoPath) {
        Bitmap ret = bitmap;

        if (!TextUtils.isEmpty(photoPath)) {
            int orientation = StorageUtils.getExifOrientation(photoPath);
            int rotatedWidth = bitmap.getWidth();
            int rotatedHeight = bitmap.getHeight();
            float baseCenterX = bitmap.getWidth() / 2f;
            float baseCenterY = bitmap.getHeight() / 2f;
            Matrix matrix = null;

            if (orientation != ExifInterface.ORIENTATION_UNDEFINED &&
                    orientation != ExifInterface.ORIENTATION_NORMAL) {
                matrix = new Matrix();

                switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    Debug.v(TAG, "exif rotate : ORIENTATION_FLIP_HORIZONTAL");
                    matrix.postScale(-1, 1, baseCenterX, baseCenterY);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    Debug.v(TAG, "exif rotate : ORIENTATION_ROTATE_180");
                    // A 180 turn about the origin sends (x,y) to (-x,-y); translating by the full
                    // size brings the image back into view.
                    matrix.postRotate(180);
                    matrix.postTranslate(rotatedWidth, rotatedHeight);
                    break;

                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    Debug.v(TAG, "exif rotate : ORIENTATION_FLIP_VERTICAL");
                    matrix.postScale(1, -1, baseCenterX, baseCenterY);
                    break;

                case ExifInterface.ORIENTATION_TRANSPOSE:
                    Debug.v(TAG, "exif rotate : ORIENTATION_TRANSPOSE");
                    // Transpose and transverse first mirror about the center, then rotate like the
                    // matching quarter-turn case.
                    matrix.postScale(1, -1, baseCenterX, baseCenterY);
                    matrix.postRotate(90);
                    rotatedWidth = bitmap.getHeight();
                    rotatedHeight = bitmap.getWidth();
                    matrix.postTranslate(rotatedWidth, 0);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_90:
                    Debug.v(TAG, "exif rotate : ORIENTATION_ROTATE_90");
                    // Rotating 90 sends (x,y) to (-y,x). For a 400x300 bitmap, x then spans
                    // [-300,0], so it shifts right by the new width of 300.
                    matrix.postRotate(90);
                    rotatedWidth = bitmap.getHeight();
                    rotatedHeight = bitmap.getWidth();
                    matrix.postTranslate(rotatedWidth, 0);
                    break;

                case ExifInterface.ORIENTATION_TRANSVERSE:
                    Debug.v(TAG, "exif rotate : ORIENTATION_TRANSVERSE");
                    matrix.postScale(1, -1, baseCenterX, baseCenterY);
                    matrix.postRotate(270);
                    rotatedWidth = bitmap.getHeight();
                    rotatedHeight = bitmap.getWidth();
                    matrix.postTranslate(0, rotatedHeight);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    Debug.v(TAG, "exif rotate : ORIENTATION_ROTATE_270");
                    // Rotating 270 sends (x,y) to (y,-x). For a 400x300 bitmap, y then spans
                    // [-400,0], so it shifts down by the new height of 400.
                    matrix.postRotate(270);
                    rotatedWidth = bitmap.getHeight();
                    rotatedHeight = bitmap.getWidth();
                    matrix.postTranslate(0, rotatedHeight);
                    break;

                default:
                    Debug.v(TAG, "ignore case / orientation : " + orientation);
                    matrix = null;
                    break;
                }
            }

            if (matrix != null) {
                Bitmap rotateBitmap = Bitmap.createBitmap(
                        rotatedWidth, rotatedHeight, Bitmap.Config.ARGB_8888);
                new Canvas(rotateBitmap).drawBitmap(bitmap, matrix, null);

                bitmap.recycle();

                // Returns a mutable ARGB_8888 copy and recycles the intermediate bitmap.
                ret = rotateBitmap.copy(Bitmap.Config.ARGB_8888, true);
                rotateBitmap.recycle();
            }
        }

        return ret;
    }

    /**
     * The smallest whole sample size that brings both sides within the limits. For example,
     * 4000x3000 with limits 1920x1080 gives max(ceil(2.08)=3, ceil(2.78)=3)=3.
     */
    private int calculateSampleSize(int width, int height) {
        int widthSampleSize, heightSampleSize;
        int widthLimit = getWidthLimit(width, height);
        int heightLimit = getHeightLimit(width, height);

        widthSampleSize = (int) Math.ceil((float) width / (float) widthLimit);
        heightSampleSize = (int) Math.ceil((float) height / (float) heightLimit);

        return Math.max(widthSampleSize, heightSampleSize);
    }

    /**
     * A square or tall photo gets the display's short side as its width limit, and a wide photo
     * gets the long side. This matches the photo's orientation to the display's whatever way the
     * device is held.
     */
    private int getWidthLimit(int width, int height) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        int longSideLimit, shortSideLimit;
        if (metrics.widthPixels < metrics.heightPixels) {
            longSideLimit = metrics.heightPixels;
            shortSideLimit = metrics.widthPixels;
        } else {
            longSideLimit = metrics.widthPixels;
            shortSideLimit = metrics.heightPixels;
        }

        return (width <= height ? shortSideLimit : longSideLimit);
    }

    /**
     * The counterpart of getWidthLimit: a square or tall photo gets the long side as its height
     * limit, and a wide photo gets the short side.
     */
    private int getHeightLimit(int width, int height) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        int longSideLimit, shortSideLimit;
        if (metrics.widthPixels < metrics.heightPixels) {
            longSideLimit = metrics.heightPixels;
            shortSideLimit = metrics.widthPixels;
        } else {
            longSideLimit = metrics.widthPixels;
            shortSideLimit = metrics.heightPixels;
        }

        return (width <= height ? longSideLimit : shortSideLimit);
    }

    /**
     * A scale of exactly 1.0 returns the same bitmap. Any other scale makes a filtered copy and
     * recycles the source.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, float scaleSize) {
        Bitmap ret = bitmap;
        if (scaleSize != 1.0f) {
            Matrix m = new Matrix();
            m.preScale(scaleSize, scaleSize);

            ret = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), m, true);
            bitmap.recycle();
        }

        return ret;
    }

    /**
     * The smaller ratio, so both sides fit their limits. For example, 2000x1500 with limits
     * 1920x1080 gives min(0.96, 0.72)=0.72.
     */
    private float getScaleSize(Bitmap bitmap, int widthLimit, int heightLimit) {
        float widthScale = (float) widthLimit / (float) bitmap.getWidth();
        float heightScale = (float) heightLimit / (float) bitmap.getHeight();
        return Math.min(widthScale, heightScale);
    }

    /**
     * Decodes the photo off the UI thread, choosing and applying a screen orientation first, then
     * shows it. After the photo view's first layout it computes the drawn-image bounds and may
     * rebuild the trim frame.
     */
    private class LoadPhotoTask extends AsyncTask<Void, Void, Bitmap> {

        private Uri mUri;
        /**
         * True for a photo from the intent, which rebuilds the frame; false when onResume reloads
         * it.
         */
        private boolean isUpdateTrimViewArea;

        public LoadPhotoTask(Uri uri, boolean updateView) {
            mUri = uri;
            this.isUpdateTrimViewArea = updateView;
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.trim).setVisibility(View.GONE);
            findViewById(R.id.help_area).setVisibility(View.GONE);
            findViewById(R.id.shape_select_button).setVisibility(View.GONE);
        }

        @Override
        protected Bitmap doInBackground(Void... arg0) {
            mPhotoPath = StorageUtils.getFilePath(mActivity, mUri);

            int orientation = StorageUtils.getExifOrientation(mPhotoPath);
            // A 90 or 270 EXIF turn means the stored image lies sideways, so portrait is used
            // without reading the bounds.
            if(orientation == ExifInterface.ORIENTATION_ROTATE_90
                    || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else {
                try {
                    Options opts = decodeBounds(mUri);
                    if (opts!=null) {
                        // Square and tall photos give portrait, wide photos give landscape. If the
                        // bounds cannot be read, the previous orientation is kept.
                        if (opts.outWidth == opts.outHeight) {
                            mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        } else if (opts.outWidth < opts.outHeight) {
                            mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        } else if (opts.outWidth > opts.outHeight) {
                            mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        }
                    }
                } catch (FileNotFoundException e) {
                    Debug.v(TAG, e, "decodeBounds failure: FileNotFoundException");
                } catch (IOException e) {
                    Debug.v(TAG, e, "decodeBounds failure: IOException");
                }
            }
            StickerCreatorApplication app =
                    (StickerCreatorApplication) mActivity.getApplication();
            // The chosen orientation is applied to the activity and stored on the application
            // before decoding begins.
            mActivity.setRequestedOrientation(mScreenOrientation);
            app.setScreenOrientation(mScreenOrientation);

            Bitmap bitmap = null;
            try {
                bitmap = createBitmapForStickerCreation(mUri);
            } catch (FileNotFoundException e) {
                Debug.v(TAG, e, "set photo failure: FileNotFoundException");
            } catch (IOException e) {
                Debug.v(TAG, e, "set photo failure: IOException");
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result == null) {
                // On failure the progress bar stays up and an error is shown, the DRM one if the
                // DRM check said the Uri was protected.
                if (mIsDRMProtected) {
                    mActivity.showDRMError(true);
                } else {
                    mActivity.showUnknownError(true);
                }
            } else {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                findViewById(R.id.trim).setVisibility(View.VISIBLE);
                findViewById(R.id.trim).setEnabled(true);
                findViewById(R.id.shape_select_button).setVisibility(View.VISIBLE);
                showHelpAreaIfNeed();
                final ImageView photoView = (ImageView) findViewById(R.id.photo);
                // The Uri is kept as the view's tag so restorePhotoBitmap can reload after a
                // pause, and the task's own reference is dropped.
                photoView.setTag(mUri);
                mUri = null;
                photoView.setImageBitmap(result);
                // Runs once: the listener removes itself on the first layout, when the photo
                // view's size and the drawn-image bounds are known.
                photoView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                            int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        photoView.removeOnLayoutChangeListener(this);
                        if (photoView.getDrawable() != null) {
                            ((OverrayContainerView)findViewById(R.id.ovarray_container))
                                    .setEnableDrawRectF(new RectF(0.0f, 0.0f,
                                            photoView.getWidth(), photoView.getHeight()));
                        }
                        BitmapDrawable drawable = (BitmapDrawable) photoView.getDrawable();
                        if (drawable != null) {
                            // mPhotoActualRect must be set before addTrimAreaView, which sizes the
                            // frame from it.
                            mPhotoActualRect = TrimUtils.getDisplayImageActualRect(mActivity,
                                    photoView, drawable.getBitmap());
                            if (LoadPhotoTask.this.isUpdateTrimViewArea) {
                                addTrimAreaView();
                                // Here the frame is built before updateTrimView, using the mShape
                                // already restored from preferences.
                                updateTrimView(mShape);
                            }
                            SharedPreferences pref = mActivity.getSharedPreferences(
                                    "sticker_creator",
                                    Context.MODE_PRIVATE);
                            if (!pref.getBoolean(PREF_KEY_STICKER_SHAPE_SELECTED, false)) {
                                final View viewShowShapeSelect = findViewById(
                                        R.id.shape_select_button);
                                if (viewShowShapeSelect != null) {
                                    // The popup is posted so it opens after the current layout
                                    // pass, anchored to the shape button.
                                    viewShowShapeSelect.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.showShapeSelectPopup();
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Cuts the sticker off the UI thread. onPreExecute captures the view state on the UI thread;
     * doInBackground crops the shown region and cuts it by shape; onPostExecute opens the edit
     * screen or shows an error.
     */
    private class TrimPhotoStickerTask extends AsyncTask<Void, Void, Bitmap> {

        BitmapDrawable mDrawable;
        Rect mRect;
        List<Point> mPointList;
        Path mPath;
        ScaleImageView mPhoto;

        public TrimPhotoStickerTask(ScaleImageView photo) {
            mPhoto = photo;
        }

        @Override
        protected void onPreExecute() {
            // The drawable, the region from getRegion and, for path shapes, the point list and
            // path are captured here on the UI thread before the background work.
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            if (mPhoto != null) {
                mDrawable = (BitmapDrawable) mPhoto.getDrawable();
                mRect = mPhoto.getRegion();
            }
            switch(mShape){
            case SMART_FORM:
            case FREE_FORM:
                OverrayContainerView container =
                        (OverrayContainerView) findViewById(R.id.ovarray_container);
                mPointList = container.getList();
                mPath = container.getPath();
                break;
            default:
                break;
            }
        }

        @Override
        protected Bitmap doInBackground(Void... arg0) {
            StickerCreatorApplication app =
                    (StickerCreatorApplication) mActivity.getApplication();
            Bitmap sticker = null;
            if ((mDrawable == null) ||(mRect == null)) {
                return sticker;
            }
            // Works on a mutable copy of the shown bitmap, cropped to the captured region. Its
            // size is stored on the application before any cutting.
            Bitmap picture = Bitmap.createBitmap(mDrawable.getBitmap()
                    .copy(Bitmap.Config.ARGB_8888, true), mRect.left, mRect.top, mRect.width(),
                    mRect.height());
            if (picture == null) {
                return sticker;
            }
            app.setOriginalPictureSize(picture.getWidth(), picture.getHeight());
            View trimAreaView = findViewById(R.id.trim_area_view);
            switch (mShape) {
            case CIRCLE:
                sticker = TrimUtils.trimToOvalBitmap(picture,
                        calcViewRectOnPhoto(picture, trimAreaView), true);
                break;
            case SQUARE:
                sticker = TrimUtils.trimToRectangleBitmap(picture,
                        calcViewRectOnPhoto(picture, trimAreaView));
                break;
            case SMART_FORM:
                // Smart form tries the native library first. Only if it returns null does the
                // cutout-by-lib flag go false and the path-based cut run.
                app.setCutoutByLib(true);
                if (mPointList == null || mPointList.size() == 0) {
                    return sticker;
                }
                sticker = clipFreeForm(picture, mPointList, true);
                if (sticker == null) {
                    app.setCutoutByLib(false);
                    RectF actualImageRect = TrimUtils.getDisplayImageActualRect(mActivity,
                            mPhoto, picture);
                    Point screen = new Point((int)actualImageRect.width(),
                            (int)actualImageRect.height());
                    Point bitmapSize = new Point(picture.getWidth(), picture.getHeight());
                    if (mPath == null) {
                        picture.recycle();
                        return sticker;
                    }
                    Path tmpPath = new Path(mPath);
                    // The path is moved so the drawn image's top-left is the origin, then rescaled
                    // from drawn size to bitmap size.
                    tmpPath.offset(-1.0f * actualImageRect.left, -1.0f * actualImageRect.top);
                    Path path = TrimUtils.changePathToBitmapSize(screen, bitmapSize, tmpPath);
                    sticker = TrimUtils.trimToFreeBitmap(picture,
                            path, mActivity.getApplicationContext());

                    if (sticker != null) {
                        // set the sticker to application memory.
                        int[] outBuffer = new int [app.getPictureWidth()
                                                 * app.getPictureHeight()];
                        // Copies the sticker's pixels into a buffer of the application's picture
                        // size for the later edit step.
                        sticker.getPixels(outBuffer, 0, app.getPictureWidth(), 0, 0,
                                app.getPictureWidth(), app.getPictureHeight());
                        app.setCutoutMemory(outBuffer);
                    }
                    // Only the path-based cut stores the original picture on the application; a
                    // library success leaves it unset.
                    app.setOrgImage(picture);
                }
                break;
            case FREE_FORM:
                if (mPointList == null || mPointList.size() == 0) {
                    return sticker;
                }
                app.setCutoutByLib(false);
                RectF actualImageRect = TrimUtils.getDisplayImageActualRect(mActivity,
                        mPhoto, picture);
                Point screen = new Point((int)actualImageRect.width(), (int)actualImageRect.height());
                Point bitmapSize = new Point(picture.getWidth(), picture.getHeight());
                if (mPath == null) {
                    picture.recycle();
                    return sticker;
                }
                Path tmpPath = new Path(mPath);
                tmpPath.offset(-1.0f * actualImageRect.left, -1.0f * actualImageRect.top);
                Path path = TrimUtils.changePathToBitmapSize(screen, bitmapSize, tmpPath);
                sticker = TrimUtils.trimToFreeBitmap(picture,
                        path, mActivity.getApplicationContext());

                if (sticker != null) {
                    // set the sticker to application memory.
                    int[] outBuffer = new int [app.getPictureWidth() * app.getPictureHeight()];
                    sticker.getPixels(outBuffer, 0, app.getPictureWidth(), 0, 0,
                            app.getPictureWidth(), app.getPictureHeight());
                    app.setCutoutMemory(outBuffer);
                }
                app.setOrgImage(picture);
                break;
            default:
                break;
            }
            return sticker;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // On success the progress bar is hidden, trim is re-enabled, the edit screen is
            // started, the controls return and the trimming flag is cleared, in that order.
            if (result == null) {
                mActivity.showUnknownError(true);
            } else {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                findViewById(R.id.trim).setEnabled(true);
                startStickerEditActivity(result);
                updateVisibilityForTakePicture(View.VISIBLE);
                mActivity.mIsTriming = false;
            }
        }

        @Override
        protected void onCancelled() {
            // Reapplies the current shape, so path shapes go back to needing a path before trim is
            // enabled again.
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            updateTrimView(mShape);
        }

    }

    /**
     * Maps the frame's inner shape view from screen pixels to picture pixels. For example,
     * left=40, a drawn width of 1000 and a 2000px picture give a scale of 2. With the frame at
     * x=230 and the shape at 10 inside it, left is (240-40)*2=400, and a 300px shape gives right
     * 400+600=1000.
     */
    private Rect calcViewRectOnPhoto(Bitmap picture, View view) {
        ImageView preview = (ImageView) mActivity.findViewById(R.id.photo);
        float pictureWidth = picture.getWidth();
        float pictureHeight = picture.getHeight();
        RectF actualRect = TrimUtils.getDisplayImageActualRect(mActivity, preview, picture);
        float widthScale = pictureWidth / actualRect.width();
        float heightScale = pictureHeight / actualRect.height();
        View shapeView = view.findViewById(R.id.trim_area_shape_view);
        int left = (int) ((view.getX() + shapeView.getX() - actualRect.left) * widthScale);
        int top = (int) ((view.getY() + shapeView.getY() - actualRect.top) * heightScale);
        int right = left + (int) (shapeView.getWidth() * widthScale);
        int bottom = top + (int) (shapeView.getHeight() * heightScale);
        return new Rect(left, top, right, bottom);
    }

    private void restorePhotoBitmap(boolean isUpdateTrimViewArea) {
        ImageView photoView = (ImageView) findViewById(R.id.photo);
        Object tag = photoView.getTag();
        // A Uri tag means a photo was loaded before, so it is decoded again. A null tag means
        // nothing was loaded yet and nothing happens.
        if (tag instanceof Uri) {
            Uri dataUri = (Uri) tag;
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.trim).setEnabled(false);
            if (!mActivity.isFinishing()) {
                new LoadPhotoTask(dataUri, isUpdateTrimViewArea).execute();
            }
        } else if (tag != null) {
            mActivity.showUnknownError(true);
            Debug.v(TAG, "restore photo failure: Unknown tag.");
        }
    }

    public void setPhotoFromIntent(Intent from) {
        if (from != null) {
            Uri uri = null;
            // GET_CONTENT and SEND carry the photo in EXTRA_STREAM, and EDIT carries it as the
            // intent data. Any other action loads nothing.
            if (Intent.ACTION_GET_CONTENT.equals(from.getAction())
                    || Intent.ACTION_SEND.equals(from.getAction())) {
                Bundle extras = from.getExtras();
                if (extras != null) {
                    try {
                        // A non-Uri parcelable in EXTRA_STREAM throws ClassCastException, which is
                        // reported as an unknown error.
                        uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                    } catch (ClassCastException e) {
                        mActivity.showUnknownError(true);
                        Debug.v(TAG, e, "ClassCastException " + from.getAction());
                    }

                } else {
                    mActivity.showUnknownError(true);
                    Debug.v(TAG, "extras is null");
                }
            } else if (Intent.ACTION_EDIT.equals(from.getAction())) {
                uri = from.getData();
            }

            if (uri != null) {
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                findViewById(R.id.trim).setEnabled(false);
                if (!mActivity.isFinishing()) {
                    // Loads with the frame rebuild on, since this is the first load for the
                    // intent.
                    new LoadPhotoTask(uri, true).execute();
                }
            }
        }
    }

    private int getPopupGravity() {
        // Portrait places the popup at the top center; any other value, including UNSPECIFIED
        // before a load, places it at the left center.
        return (mScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                ? Gravity.TOP | Gravity.CENTER_HORIZONTAL
                : Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    private Pair<Integer, Integer> getPopupXY() {
        View showAs = findViewById(R.id.shape_select_button);
        // Pair of x,y value
        Pair<Integer, Integer> xy = null;
        // Portrait offsets the popup below the shape button's height, while otherwise it is offset
        // past the button's width. The same dimension resource is added in both cases.
        if (mScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            final int off = (int) mActivity.getResources()
                    .getDimension(R.dimen.license_and_terms_menu_offset_x);
            xy = Pair.create(0, showAs.getHeight() + off);
        } else {
            final int off = (int) mActivity.getResources()
                    .getDimension(R.dimen.license_and_terms_menu_offset_x);
            xy = Pair.create(showAs.getWidth() + off, 0);
        }
        return xy;
    }
    /**
     * In portrait the shape button, trim button and help area are swapped for their portrait
     * variants; every other id passes through unchanged.
     */
    private View findViewById(int id) {
        if (mScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            switch (id) {
            case R.id.shape_select_button:
                id = R.id.shape_select_button_port;
                break;
            case R.id.trim:
                id = R.id.trim_port;
                break;
            case R.id.help_area:
                id = R.id.help_area_port;
                break;
            default:
                break;
            }
        }
        return mActivity.findViewById(id);
    }
}
