/*
 * Runs the animation-sticker capture mode of the sticker creator: a live camera preview with a
 * movable circle or square trim area and an optional text overlay, from which four pictures are
 * taken, cropped and handed to the application before the sticker editor opens. onCreate and
 * setupViews build the screen, and onActionEnable starts the camera. Each capture goes from
 * takePicture through the camera callback into AddAnimationFrameTask, which composites the
 * overlay, trims and rotates the picture, then stores the frame and either re-enables capture or
 * launches the editor. mCount, mShape, mText, mStickerOrientation and mCameraRotation are shared
 * by all of these steps. mActivity becomes null after onDestroy, and late callbacks check for
 * that.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.stickercreator.BaseActivity.CameraState;
import com.velnenor.androidapp.cameraaddon.stickercreator.ShapeSelectorAdapter.Shape;
import com.velnenor.androidapp.cameraaddon.stickercreator.device.CameraDeviceHandler;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.CameraStorageManager;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.ProductConfig;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StickerCreatorGaGtmUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.TrimUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.OverrayContainerView;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.RotatablePopupWindow;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.TrimAreaView;

import java.util.Arrays;

/**
 *
 * Animation mode to show initial UI and controls
 *
 */
public class AnimationCreationModeAction implements ApplicationAction {
    private static final String TAG = "AnimationCreationModeAction";

    /**
     * Host activity, set to null in onDestroy; the picture callback and the frame task test it for
     * null so results that arrive after destruction are dropped.
     */
    protected StickerCreatorActivity mActivity;

    /**
     * Copy of the most recent picture bytes, written by the AddAnimationFrameTask constructor and
     * decoded in its background step.
     */
    private byte[] mData = null;
    /**
     * Frames completed so far, from 0 to FRAME_COUNT. It is incremented in the task's background
     * step and reset to 0 after the last frame. While it is 0, the shape and camera-switch
     * controls are shown and orientation changes are followed.
     */
    private int mCount = 0;
    /**
     * Current trim shape, loaded from preferences in setupViews; it is assigned only inside
     * updateTrimView.
     */
    private Shape mShape = ShapeSelectorAdapter.Shape.SQUARE;
    /**
     * Camera rotation read when the first frame is made and reused for the later frames, so all
     * frames of one sticker are rotated alike.
     */
    private float mCameraRotation = 0;
    /**
     * Overlay text; the empty string means no text is drawn.
     */
    private String mText = "";
    /**
     * Configuration orientation constant from onOrientationDetect. In portrait the text area's
     * sides are swapped and the thumbnail slots are filled in reverse.
     */
    private int mStickerOrientation = 0;
    /**
     * Set when an existing trim view is kept and locked against touch, so that
     * onConfigurationChanged does not rebuild it; cleared when the trim view is replaced.
     */
    private boolean isTrimViewRotationFixed = false;

    /**
     * Frames per sticker; it indexes mImageViewIds, so it must not exceed that array's four
     * entries.
     */
    private static final int FRAME_COUNT = 4;
    private static final String PREF_KEY_ANIMATION_STICKER_SHAPE = "pref_key_animation_sticker_shape";
    /**
     * Written as true whenever a shape is picked from the popup.
     */
    private static final String PREF_KEY_ANIMATION_STICKER_SHAPE_SELECTED = "pref_key_animation_sticker_shape_selected";

    private RotatablePopupWindow mShapeSelectPopup;
    /**
     * Thumbnail slots in landscape order; portrait fills them from the end.
     */
    private int[] mImageViewIds = {R.id.animation_creation_image1, R.id.animation_creation_image2, R.id.animation_creation_image3, R.id.animation_creation_image4};

    protected AnimationCreationModeAction(StickerCreatorActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Debug.v(TAG, "onCreate");
        // The layout must be set before setupViews and the findViewById calls below can find their
        // views.
        mActivity.setContentView(R.layout.activity_sticker_creator);
        mActivity.setupViews();

        // The overlay bitmap is as large as the device screen, so text positions can be taken
        // directly from view coordinates.
        ImageView textCanvas = (ImageView)mActivity.findViewById(R.id.text_canvas);
        // start with a transparent, screen-sized text overlay
        Point dispSize = ProductConfig.getDeviceSize(mActivity);
        int surface_width = dispSize.x;
        int surface_height = dispSize.y;
        Bitmap b = Bitmap.createBitmap(surface_width, surface_height, Bitmap.Config.ARGB_8888);
        Canvas work = new Canvas(b);
        work.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        textCanvas.setImageBitmap(b);

        // Called after the views exist and before the trim area view is added.
        mActivity.changeApplicationAction(AnimationCreationModeAction.class);
        // replace true removes any trim view already in the container and builds a new one for
        // mShape.
        addTrimAreaView(true);
    }

    @Override
    public void onResume() {
        Debug.v(TAG, "onResume");
        // mIsCapturing still being set means a capture was interrupted by leaving the screen, so
        // the hidden controls are restored and the flag is cleared.
        if (mActivity.mIsCapturing) {
            updateVisibilityForTakePicture(View.VISIBLE);
            mActivity.mIsCapturing = false;
        }

        // With no frames taken (for example, after the counter was reset for the editor), the
        // shape and camera-switch controls come back and every thumbnail slot is emptied.
        if (mCount == 0) {
            mActivity.findViewById(R.id.animation_creation_shape_select_button).setVisibility(View.VISIBLE);
            mActivity.findViewById(R.id.animation_creation_change_in_out).setVisibility(View.VISIBLE);
            for (int i=0; i<FRAME_COUNT; i++) {
                ImageView image = (ImageView)mActivity.findViewById(mImageViewIds[i]);
                image.setImageBitmap(null);
            }
        }
    }

    @Override
    public void onPause() {
        Debug.v(TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        Debug.v(TAG, "onDestroy");

        // Views placed in the image_view layout are dropped together with this action.
        RelativeLayout relativeLayout = (RelativeLayout)mActivity.findViewById(R.id.image_view);
        relativeLayout.removeAllViews();

        // The popup is dismissed while mActivity is still set, because its dismiss listener uses
        // the activity.
        if (mShapeSelectPopup != null && mShapeSelectPopup.isShowing()) mShapeSelectPopup.dismiss();

        // From here on, the pending camera callback and frame task see null and stop.
        mActivity = null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Debug.v(TAG, "onWindowFocusChanged hasFocus:" + hasFocus);
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        Debug.v(TAG, "AnimationCreationModeAction onActivityResult requestCode:" + requestCode + " resultCode:" + result + " data:" + data);
        // Empty or missing text from text input resets the hint to "add". From the sticker editor,
        // only a successful result is passed on before finishing.
        if (requestCode == StickerCreatorApplication.REQUEST_CODE_ACTION_INPUT_TEXT) {
            TextView hint = (TextView)mActivity.findViewById(R.id.animation_text_hint);
            // With no hint view or no result data, neither the text nor the overlay changes.
            if (hint != null && (data != null)) {
                String inputText = data.getStringExtra("text");
                if ((inputText != null) && (inputText.length() > 0)) {
                    hint.setText(R.string.animation_creation_edit_text);
                    mText = inputText;
                } else {
                    hint.setText(R.string.animation_creation_add_text);
                    mText = "";
                }

                // Redraws the overlay for the new text, or clears it when the text is empty.
                updateTextImage(mText);
            }
        } else {
            // Non-OK results and unlisted request codes are ignored.
            if (result == Activity.RESULT_OK) {
                switch (requestCode) {
                case StickerCreatorApplication.REQUEST_CODE_ACTION_EDIT_STICKER:
                    mActivity.setResult(Activity.RESULT_OK, data);
                    mActivity.finish();
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        //do nothing
    }

    @Override
    public boolean onCameraKeyDown() {
        // The hardware key captures only when the on-screen button is showing and clickable;
        // returning false leaves the key to the activity.
        View v = mActivity.findViewById(R.id.animation_creation_capture);
        if (v.isShown() && v.isClickable()) {
            takePicture();
            return true;
        }

        return false;
    }

    @Override
    public void setVisibilityForModeSelect(int visibility) {
        //nothing to do
    }

    @Override
    public void setRotateImage(float degree) {
        // The capture button follows the device rotation only before the first frame; the
        // storage-low icon always follows it.
        if (mCount == 0) mActivity.findViewById(R.id.animation_creation_capture).setRotation(degree);
        mActivity.findViewById(R.id.anim_mode_storage_low_icon).setRotation(degree);
    }

    @Override
    public void onStorageStateChange() {
        // Capture is blocked while storage is full, because takePicture also requires the button
        // to be clickable.
        mActivity.findViewById(R.id.animation_creation_capture).setClickable(!mActivity.mIsStorageFull);
    }

    @Override
    public void onActionEnable() {
        // Runs when the mode is entered and again after every non-final frame, restarting the
        // camera for the next shot.
        Debug.v(TAG, "onActionEnable");
        mActivity.startListenPhoneState();
        // The screen is held in landscape; device orientation arrives separately through
        // onOrientationDetect.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mActivity.startCamera(mActivity.mCameraState);
        // The viewfinder starts here only if the preview surface texture already exists.
        if (mActivity.mSurfaceTexture != null) {
            mActivity.mCameraDevice.startLiveViewFinder(mActivity.mSurfaceTexture);
        }
        mActivity.findViewById(R.id.animation_creation).setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.surface).setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.animation_creation_capture).setVisibility(View.VISIBLE);
        if (mCount == 0) {
            // The camera-switch control is shown only while a camera device is not released,
            // and only before the first frame.
            if(mActivity.mCameraDevice.getCurrentDeviceState() != CameraDeviceHandler.STATUS_RELEASED) {
                mActivity.findViewById(R.id.animation_creation_change_in_out).setVisibility(View.VISIBLE);
            } else {
                mActivity.findViewById(R.id.animation_creation_change_in_out).setVisibility(View.GONE);
            }

            mActivity.findViewById(R.id.animation_creation_shape_select_button).setVisibility(View.VISIBLE);
        }
        // With replace false, an existing trim view is kept but stops taking touches and is no
        // longer rebuilt on configuration changes; a new view is added only when none exists.
        addTrimAreaView(false);
    }

    @Override
    public void onActionDisable() {
        Debug.v(TAG, "onActionDisable");
        mActivity.findViewById(R.id.animation_creation).setVisibility(View.GONE);
        mActivity.findViewById(R.id.animation_creation_capture).setVisibility(View.GONE);
        // A shape popup must not stay open once the mode is disabled.
        if (mShapeSelectPopup != null && mShapeSelectPopup.isShowing()) mShapeSelectPopup.dismiss();
        mActivity.stopListenPhoneState();
    }

    private void takePicture() {
        Debug.v(TAG, "takePicture");
        // Capture needs the button to be visible, clickable and enabled; the storage-full check
        // clears clickable.
        boolean isCaptureButtonEnable = false;
        // On the first shot, shape and camera switching are hidden as soon as capture is
        // requested, even if the gates below then refuse it.
        if (mCount == 0) {
            mActivity.findViewById(R.id.animation_creation_shape_select_button).setVisibility(View.GONE);
            mActivity.findViewById(R.id.animation_creation_change_in_out).setVisibility(View.GONE);
        }
        View captureButton = mActivity.findViewById(R.id.animation_creation_capture);
        if (captureButton.getVisibility() == View.VISIBLE
                && captureButton.isClickable()
                && captureButton.isEnabled()) {
            isCaptureButtonEnable = true;
        }
        // Every activity flag must be clear. mIsCapturing is set at once, so a second tap or key
        // press is refused until the frame has been handled.
        if (!mActivity.mIsCapturing && !mActivity.mIsModeChanging && !mActivity.mIsStorageFull
                && isCaptureButtonEnable
                && !mActivity.mIsChanging) {
            mActivity.mIsCapturing = true;
            // Controls stay hidden during capture; they return through onActionEnable, or through
            // onResume if the screen is left meanwhile.
            updateVisibilityForTakePicture(View.INVISIBLE);
            // The preview surface's size is handed to the frame task as its execute parameters.
            final View screen = mActivity.findViewById(R.id.surface);
            // Posting delays the camera call until the current click or key handling has returned.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mActivity.mCameraDevice.takePicture(new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            // The picture may arrive after onDestroy; it is then discarded.
                            if (mActivity != null)
                            {
                                // mCount still holds the previous total here, so this is true
                                // while the last frame is being processed.
                                if (mCount == FRAME_COUNT-1) {
                                    mActivity.stopListenPhoneState();
                                }

                                // The task copies the bytes, so the camera's array is not held.
                                new AddAnimationFrameTask(data).execute(screen.getWidth(), screen.getHeight());
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void setupViews() {
        mActivity.findViewById(R.id.animation_creation_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePicture();
            }
        });

        mActivity.findViewById(R.id.animation_creation_shape_select_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShapeSelectPopup();
            }
        });

        // A touch-down on the hint opens text input prefilled with the current text. Returning
        // true consumes every touch event on the hint.
        mActivity.findViewById(R.id.animation_text_hint).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //launch text add
                    Intent intent = new Intent(mActivity.getApplicationContext(), TextInputActivity.class);
                    intent.putExtra("text", mText);
                    mActivity.startActivityForResult(intent, StickerCreatorApplication.REQUEST_CODE_ACTION_INPUT_TEXT);
                }
                return true;
            }
        });

        // The shape is restored from the sticker_creator preferences, with SQUARE as the default.
        // Enum.valueOf throws if the stored string is not a Shape name.
        SharedPreferences pref = mActivity.getSharedPreferences("sticker_creator", Context.MODE_PRIVATE);

        String shapeString = pref.getString(PREF_KEY_ANIMATION_STICKER_SHAPE, ShapeSelectorAdapter.Shape.SQUARE.toString());
        mShape = ShapeSelectorAdapter.Shape.valueOf(shapeString);
        // Assigns mShape again and applies the shape's button icon and slot placeholders.
        updateTrimView(mShape);
    }

    /**
     * Rebuilds the overlay. The text is drawn into a bitmap the size of the trim area, rotated in
     * portrait and mirrored for the front camera, then placed at the trim area's position on a
     * screen-sized bitmap that becomes the text_canvas image.
     */
    private void updateTextImage(String text) {
        if (text.length() > 0) {
            Debug.v(TAG, text);
            // Analytics records the text only when it is non-empty.
            StickerCreatorGaGtmUtils.setTextAdded(true);
        }

        ImageView textCanvas = (ImageView)mActivity.findViewById(R.id.text_canvas);
        View trimAreaView = mActivity.findViewById(R.id.trim_area_view);

        // reset the text overlay to a transparent, screen-sized bitmap
        Point dispSize = ProductConfig.getDeviceSize(mActivity);
        int surface_width = dispSize.x;
        int surface_height = dispSize.y;
        Bitmap textBitmap = Bitmap.createBitmap(surface_width, surface_height, Bitmap.Config.ARGB_8888);
        Canvas cvs = new Canvas(textBitmap);
        cvs.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        textCanvas.setImageBitmap(textBitmap);

        // The trim shape's screen position is mapped onto the screen-sized bitmap just set on
        // text_canvas.
        Rect trimArea = calcViewRectOnPhoto(((BitmapDrawable)textCanvas.getDrawable()).getBitmap(), trimAreaView);

        // A zero-sized area leaves the overlay as the transparent bitmap set above.
        if (trimArea.width() > 0 && trimArea.height() > 0) {
            int trimAreaWidth = trimArea.width();
            int trimAreaHeight = trimArea.height();
            // Portrait lays the text out on swapped sides: a 300x200 area gives a 200x300 work
            // bitmap, which is later rotated back to 300x200.
            if (mStickerOrientation == Configuration.ORIENTATION_PORTRAIT) {
                trimAreaWidth = trimAreaHeight;
                trimAreaHeight = trimArea.width();
            }
            Bitmap work = Bitmap.createBitmap(trimAreaWidth, trimAreaHeight,   Bitmap.Config.ARGB_8888);
            Canvas workCanvas = new Canvas(work);

            Bitmap trimBitmap = Bitmap.createBitmap(surface_width, surface_height, Bitmap.Config.ARGB_8888);
            Canvas trimCanvas = new Canvas(trimBitmap);

            DisplayMetrics metrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Integer division gives 160/5 = 32, scaled by density: at density 2 the text is 64
            // px, and the same value insets the circle's radius.
            float size = DisplayMetrics.DENSITY_DEFAULT / 5 * metrics.density;

            if (mShape == Shape.CIRCLE) {
                Path path = new Path();
                // The radius keeps one text height inside the circle's edge.
                path.addCircle(workCanvas.getWidth()/2f, workCanvas.getHeight()/2f, workCanvas.getWidth()/2f - size, Path.Direction.CW);

                Paint textPaint = new Paint();
                textPaint.setAntiAlias(true);
                textPaint.setStrokeWidth(5.0f);
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setColor(Color.BLACK);
                textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                textPaint.setTextSize(size);

                // Half the text's width in pixels, which sets how far the start of the text must
                // be turned back.
                float textOffset = textPaint.measureText(text) / 2f;
                // rotate so that the text is centered at the top of the circle
                float degree = 270f - (float)(360f * textOffset / ((workCanvas.getWidth()-2f*size) * StrictMath.PI));
                workCanvas.rotate(degree, workCanvas.getWidth()/2f, workCanvas.getHeight()/2f);
                // A black stroke is drawn first, then a white fill on the same path, giving
                // outlined text.
                workCanvas.drawTextOnPath(text, path, 0, 0, textPaint);

                textPaint = new Paint();
                textPaint.setAntiAlias(true);
                textPaint.setStrokeWidth(0.0f);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(Color.WHITE);
                textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                textPaint.setTextSize(size);
                workCanvas.drawTextOnPath(text, path, 0, 0, textPaint);
            } else {
                Paint textPaint = new Paint();
                textPaint.setAntiAlias(true);
                textPaint.setStrokeWidth(5.0f);
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setColor(Color.BLACK);
                textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                textPaint.setTextSize(size);

                Paint.FontMetrics fm = textPaint.getFontMetrics();
                float w = textPaint.measureText(text);
                // h = |top| + bottom is the full line height, used as the baseline, so the text
                // hangs just below the top edge; w_pos centers it horizontally.
                float h = Math.abs(fm.top)+fm.bottom;
                float w_pos = (workCanvas.getWidth() - w) / 2f;
                float h_pos = h;
                workCanvas.drawText(text, w_pos, h_pos, textPaint);

                textPaint = new Paint();
                textPaint.setAntiAlias(true);
                textPaint.setStrokeWidth(0.0f);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(Color.WHITE);
                textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                textPaint.setTextSize(size);
                workCanvas.drawText(text, w_pos, h_pos, textPaint);
            }

            Bitmap tempWork = null;
            // Translate, rotate 270 and translate back turn work around its center into a bitmap
            // with swapped sides.
            if (mStickerOrientation == Configuration.ORIENTATION_PORTRAIT) {
                float rotate = 270;
                tempWork = Bitmap.createBitmap(work.getHeight(), work.getWidth(), work.getConfig());
                Canvas tempWorkCanvas = new Canvas(tempWork);
                tempWorkCanvas.translate(tempWorkCanvas.getWidth()/2f, tempWorkCanvas.getHeight()/2f);
                tempWorkCanvas.rotate(rotate);
                tempWorkCanvas.translate(-work.getWidth()/2f, -work.getHeight()/2f);
                tempWorkCanvas.drawBitmap(work, 0, 0, null);
            }

            // The front preview is mirrored, so the overlay is flipped too: vertically when it was
            // rotated for portrait, horizontally in landscape. The mirror copy is recycled once it
            // has been drawn.
            if (mActivity.mCameraState == CameraState.PREVIEW_FRONT) {
                Matrix matrix = new Matrix();
                Bitmap mirror = null;
                if (mStickerOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    matrix.preScale(1f, -1f);
                    mirror = Bitmap.createBitmap(tempWork, 0, 0, tempWork.getWidth(), tempWork.getHeight(), matrix, true);
                } else {
                    matrix.preScale(-1f, 1f);
                    mirror = Bitmap.createBitmap(work, 0, 0, work.getWidth(), work.getHeight(), matrix, true);
                }
                trimCanvas.drawBitmap(mirror, trimArea.left, trimArea.top, null);
                mirror.recycle();
            } else {
                if (mStickerOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    trimCanvas.drawBitmap(tempWork, trimArea.left, trimArea.top, null);
                } else {
                    trimCanvas.drawBitmap(work, trimArea.left, trimArea.top, null);
                }
                // In this branch the work bitmap has been drawn and is recycled.
                work.recycle();
            }

            ((ImageView)mActivity.findViewById(R.id.text_canvas)).setImageBitmap(trimBitmap);
        }
    }

    protected void showShapeSelectPopup() {

        // The button stays selected until the dismiss listener clears it.
        mActivity.findViewById(R.id.animation_creation_shape_select_button).setSelected(true);

        // A showing popup is left as it is; a hidden one is discarded and rebuilt below.
        if (mShapeSelectPopup != null) {
            if (mShapeSelectPopup.isShowing()) {
                return;
            }
            // A popup that is not being shown is recreated.
            mShapeSelectPopup = null;
        }

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        LinearLayout root = new LinearLayout(mActivity);
        View contentView = inflater.inflate(R.layout.shape_select_popup, root, true);
        Resources res = mActivity.getResources();

        mShapeSelectPopup = new RotatablePopupWindow(contentView);
        mShapeSelectPopup.setFinishTimerHandler(mActivity.mFinishTimerHandler);
        mShapeSelectPopup.setBackgroundDrawable(res.getDrawable(R.drawable.popup_background));
        // The popup is square: the row width plus padding on both sides.
        int size = res.getDimensionPixelSize(R.dimen.popup_menu_row_width) + res.getDimensionPixelSize(R.dimen.popup_menu_padding_size) * 2;
        mShapeSelectPopup.setWidth(size);
        mShapeSelectPopup.setHeight(size);
        mShapeSelectPopup.setFocusable(true);

        ListView list = (ListView)contentView.findViewById(R.id.function_list);
        final ShapeSelectorAdapter adapter = new ShapeSelectorAdapter(mActivity,
                R.array.function_item_icons_animation, R.array.function_item_texts_animation, mShape);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Each adapter item pairs a Shape with its display data; only the shape is used.
                Shape shape = adapter.getItem(position).first;

                // updateTrimView sets mShape first, so the preference below saves the new shape,
                // and the trim view is rebuilt in that shape.
                updateTrimView(shape);
                addTrimAreaView(true);
                SharedPreferences pref = mActivity.getSharedPreferences("sticker_creator", Context.MODE_PRIVATE);
                pref.edit().putString(PREF_KEY_ANIMATION_STICKER_SHAPE, mShape.toString()).apply();
                pref.edit().putBoolean(PREF_KEY_ANIMATION_STICKER_SHAPE_SELECTED, true).apply();

                mShapeSelectPopup.dismiss();
            }
        });

        mShapeSelectPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mActivity.findViewById(R.id.animation_creation_shape_select_button).setSelected(false);
                // Storage status is checked again when the popup closes.
                mActivity.checkStorageStatus(true);
            }
        });

        // Opens at the left, vertically centered over the overlay container, shifted right past
        // the shape button.
        Pair<Integer, Integer> xy = getPopupXY();
        mShapeSelectPopup.showAtLocation(
                (View) mActivity.findViewById(R.id.ovarray_container), getPopupGravity(), xy.first, xy.second);
    }

    /**
     * Only CIRCLE and SQUARE change mShape and the slot placeholders; any other value leaves them
     * as they are but still hands mShape to the application.
     */
    private void updateTrimView(Shape shape) {
        ((OverrayContainerView) mActivity.findViewById(R.id.ovarray_container)).setPathDrawMode(false);

        // update trim view
        StickerCreatorApplication application = (StickerCreatorApplication) mActivity.getApplication();

        switch (shape) {
            case CIRCLE:
                mShape = Shape.CIRCLE;
                mActivity.findViewById(R.id.trim).setEnabled(true);
                ((ImageView) mActivity.findViewById(R.id.animation_creation_shape_select_button))
                .setImageResource(R.drawable.cam_sticker_creator_sticker_circle);
                mActivity.findViewById(R.id.animation_creation_image1).setBackgroundResource(R.drawable.multishot_placeholder_circle);
                mActivity.findViewById(R.id.animation_creation_image2).setBackgroundResource(R.drawable.multishot_placeholder_circle);
                mActivity.findViewById(R.id.animation_creation_image3).setBackgroundResource(R.drawable.multishot_placeholder_circle);
                mActivity.findViewById(R.id.animation_creation_image4).setBackgroundResource(R.drawable.multishot_placeholder_circle);
                break;
            case SQUARE:
                mShape = Shape.SQUARE;
                mActivity.findViewById(R.id.trim).setEnabled(true);
                ((ImageView) mActivity.findViewById(R.id.animation_creation_shape_select_button))
                .setImageResource(R.drawable.cam_sticker_creator_sticker_square);
                mActivity.findViewById(R.id.animation_creation_image1).setBackgroundResource(R.drawable.multishot_placeholder_rectangle);
                mActivity.findViewById(R.id.animation_creation_image2).setBackgroundResource(R.drawable.multishot_placeholder_rectangle);
                mActivity.findViewById(R.id.animation_creation_image3).setBackgroundResource(R.drawable.multishot_placeholder_rectangle);
                mActivity.findViewById(R.id.animation_creation_image4).setBackgroundResource(R.drawable.multishot_placeholder_rectangle);
                break;
            default:
                break;
        }
        application.setShape(mShape);
    }

    /**
     * Adds a trim area view for the current shape to the overlay container, or reuses the existing
     * one when replace is false.
     */
    private void addTrimAreaView(boolean replace) {
        Debug.v(TAG, "addTrimAreaView");

        OverrayContainerView container = (OverrayContainerView) mActivity.findViewById(R.id.ovarray_container);
        container.setPathVisibility(View.VISIBLE);

        TrimAreaView old = (TrimAreaView) container.findViewById(R.id.trim_area_view);
        if (old != null) {
            if (!replace) {
                isTrimViewRotationFixed = true;
                old.setIgnoreTouch(true);
                old.requestLayout();
                return;
            }
            isTrimViewRotationFixed = false;

            old.setTrimAreaEventListener(null);
            container.removeView(old);
        }

        // Only the circle and square shapes get a trim view.
        if (mShape == Shape.CIRCLE || mShape == Shape.SQUARE) {

            // The throwaway parent supplies layout parameters for inflation without attaching the
            // view.
            TrimAreaView trimArea = (TrimAreaView)mActivity.getLayoutInflater().inflate(R.layout.trim_area_view, new TrimAreaView(mActivity), false);
            trimArea.setVisibility(View.VISIBLE);
            trimArea.setTrimAreaEventListener(mTrimAreaEventListener);

            int defaultSize = mActivity.getResources().getDimensionPixelSize(R.dimen.trim_area_default_size);
            int shapeMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.trim_area_shape_margin_size);
            // Square view of default size plus a margin on each side: a default of 300 and a
            // margin of 20 give 340.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(defaultSize + shapeMargin*2, defaultSize + shapeMargin*2);

            Point dispSize = ProductConfig.getDeviceSize(mActivity);
            int displayHeight = dispSize.y;
            int displayWidth = dispSize.x;

            // The container is forced to the full display size so the trim view's coordinates
            // match screen coordinates.
            container.getLayoutParams().width = displayWidth;
            container.getLayoutParams().height = displayHeight;

            float leftIconWidth = mActivity.getResources().getDimension(R.dimen.animation_trim_area_left_icon_width);
            float enableRectWidth = mActivity.getResources().getDimension(R.dimen.animation_trim_area_enable_rect_width);
            // Allowed area: a band starting after the left icon column, enableRectWidth wide and
            // the full display height.
            RectF enableDrawRectF = new RectF(leftIconWidth, 0, leftIconWidth + enableRectWidth, displayHeight);
            trimArea.setEnableDrawRectF(enableDrawRectF);

            trimArea.setType(mShape);
            // Centers the view in that band: a left icon of 100, a band of 800 and a width of 340
            // give 400 + 100 - 170 = 330.
            float x = enableRectWidth/2 + leftIconWidth - params.width/2f;
            // In right-to-left layouts x is shifted by the display width. The container's own
            // direction tells, not the locale's.
            if (container.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                // With a default size of 300, x = 330 and a display 1920 wide, x becomes 300 + 330
                // - 1920 = -1290.
                x = defaultSize + x - displayWidth;
            }
            trimArea.setX(x);
            // Vertically centered on the display.
            trimArea.setY(displayHeight/2f - params.height/2f);
            trimArea.setLayoutParams(params);

            container.addView(trimArea);
            // measure right away so the first layout uses the new size
            trimArea.measure(0, 0);
            trimArea.requestLayout();
        }
    }

    @Override
    public boolean isNeedStartCamera() {
        // This mode always needs the camera running.
        return true;
    }

    @Override
    public void onOrientationDetect(int orientation) {
        // Orientation is followed only before the first frame, so all frames share one layout.
        if (mCount == 0) {
            // The overlay is redrawn only when the orientation actually changes.
            if (mStickerOrientation != orientation) {
                mStickerOrientation = orientation;
                updateTextImage(mText);
            }

            float rotate = 0;
            // Portrait turns the thumbnails and the text input by 270 degrees; any other value
            // resets them to 0.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) rotate = 270;

            for (int i=0; i<FRAME_COUNT; i++) {
                View v = mActivity.findViewById(mImageViewIds[i]);
                v.setRotation(rotate);
            }

            View v = mActivity.findViewById(R.id.animation_text_input);
            v.setRotation(rotate);
        }

        if (mShapeSelectPopup != null) {
            // The popup follows the rotation even after frames have been taken.
            mShapeSelectPopup.updateRotate(orientation);
        }
    }

    private void updateVisibilityForTakePicture(int visibility) {
        // The activity's own controls and this mode's capture button share one visibility.
        mActivity.updateVisibilityForTakePicture(visibility);
        mActivity.findViewById(R.id.animation_creation_capture).setVisibility(visibility);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touch events are never consumed here.
        return false;
    }

    /**
     * Turns one captured picture into a frame. onPreExecute snapshots the overlay on the UI
     * thread, doInBackground composites, trims and rotates, and onPostExecute stores the frame and
     * moves on.
     */
    public class AddAnimationFrameTask extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Rotated sticker frame produced in the background step and stored in onPostExecute.
         */
        Bitmap mOutput = null;
        Bitmap mThumbnail = null;
        /**
         * Overlay snapshot, replaced by a scaled copy for the back camera.
         */
        Bitmap mTextBitmap = null;

        public AddAnimationFrameTask(byte[] data) {
            Debug.v(TAG, "AddAnimationFrameTask");
            mData = Arrays.copyOf(data, data.length);
        }

        @Override
        protected void onPreExecute() {
            // The overlay is copied unscaled at the surface's size; it is scaled to the picture
            // later.
            ImageView textCanvas = (ImageView)mActivity.findViewById(R.id.text_canvas);
            Bitmap textBitmap = ((BitmapDrawable)textCanvas.getDrawable()).getBitmap();
            View surface = mActivity.findViewById(R.id.surface);
            mTextBitmap = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas cvs = new Canvas(mTextBitmap);
            cvs.drawBitmap(textBitmap, 0, 0, null);
        }

        @Override
        protected Integer doInBackground(Integer... pararams) {
            int resultCode = 0;
            Debug.v(TAG, "doInBackground");
            // mActivity is null once the action is destroyed; the frame is then dropped.
            if (mData != null && mActivity != null) {
                View trimAreaView = mActivity.findViewById(R.id.trim_area_view);
                // A decode failure leaves capture null and is reported as -1.
                Bitmap capture = BitmapFactory.decodeByteArray(mData, 0, mData.length);
                if (capture != null) {
                    Bitmap work = capture.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(work);
                    // For the front camera the snapshot is mirrored horizontally before being
                    // scaled to the picture's size.
                    if (mActivity.mCameraState == CameraState.PREVIEW_FRONT) {
                        Matrix m = new Matrix();
                        m.preScale(-1f, 1f);
                        Bitmap mirroredText = Bitmap.createBitmap(mTextBitmap, 0, 0, mTextBitmap.getWidth(), mTextBitmap.getHeight(), m, true);
                        Bitmap scaledText = Bitmap.createScaledBitmap(mirroredText, capture.getWidth(), capture.getHeight(), true);
                        canvas.drawBitmap(scaledText, 0, 0, null);
                    } else {
                        // The scaled copy replaces the snapshot, which is recycled.
                        Bitmap scaledText = Bitmap.createScaledBitmap(mTextBitmap, capture.getWidth(), capture.getHeight(), true);
                        mTextBitmap.recycle();
                        mTextBitmap = scaledText;
                        canvas.drawBitmap(mTextBitmap, 0, 0, null);
                    }
                    capture.recycle();

                    StickerCreatorApplication application = (StickerCreatorApplication) mActivity.getApplication();

                    // The first frame reads the camera rotation and clears frames left from an
                    // earlier sticker.
                    if (mCount == 0) {
                        mCameraRotation = mActivity.mCameraDevice.getCameraRotation();
                        application.clearAnimationFrames();
                    }
                    // At 90 or 270 degrees the sides are swapped: a 4000x3000 picture is recorded
                    // as 3000x4000.
                    if ((mCameraRotation == 90f) || (mCameraRotation == 270f)) {
                        application.setOriginalPictureSize(work.getHeight(), work.getWidth());
                    } else {
                        application.setOriginalPictureSize(work.getWidth(), work.getHeight());
                    }
                    // The activity maps the trim area onto the picture's coordinates.
                    Rect area = mActivity.calcViewRectOnPicture(work, trimAreaView);
                    Bitmap sticker = null;
                    if (mShape == Shape.CIRCLE) {
                        Bitmap thumbnail = TrimUtils.trimOvalThumbnail(work, area, true);
                        mThumbnail = rotateBitmap(thumbnail);
                        sticker = TrimUtils.trimToOvalBitmap(work, area, true);
                    } else {
                        Bitmap thumbnail = TrimUtils.trimToRectangleThumbnail(work, area);
                        mThumbnail  = rotateBitmap(thumbnail);
                        sticker = TrimUtils.trimToRectangleBitmap(work, area);
                    }
                    // mCount is incremented here, before onPostExecute reads it to choose a slot.
                    mOutput = rotateBitmap(sticker);
                    mCount++;

                    sticker.recycle();

                    work.recycle();
                } else {
                    // The picture could not be decoded, so no frame was made.
                    resultCode = -1;
                }
            }
            // 0 means a frame was made or the task was skipped because mActivity was null; -1
            // means decoding failed.
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Debug.v(TAG, "onPostExecute");
            // Destroyed while the frame was made: there is no screen left to show it on.
            if (mActivity == null) {
                return;
            }
            // On failure an error is shown and capture is re-enabled for a retry; mCount is
            // unchanged.
            if(result != 0) {
                mActivity.showUnknownError(false);
                mActivity.mIsCapturing = false;
                onActionEnable();
            } else {
                StickerCreatorApplication application = (StickerCreatorApplication) mActivity.getApplication();
                // Each frame is added twice, as two separate copies.
                application.addAnimationFrame(mOutput.copy(Bitmap.Config.ARGB_8888, true));
                application.addAnimationFrame(mOutput.copy(Bitmap.Config.ARGB_8888, true));

                int id;
                // Portrait fills slots from the end: the first frame (mCount 1) goes to index 3
                // and the fourth to index 0; landscape uses index mCount - 1.
                if (mStickerOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    id = mImageViewIds[FRAME_COUNT - mCount];
                } else {
                    id = mImageViewIds[mCount-1];
                }
                ImageView image = (ImageView)mActivity.findViewById(id);
                image.setImageBitmap(mThumbnail);
                mThumbnail = null;

                // The last frame's output becomes the sticker bitmap, and the counter is reset
                // before the editor is launched.
                if (mCount == FRAME_COUNT) {
                    // The editor's result returns through onActivityResult, which passes an OK
                    // result on and finishes.
                    application.setStickerBitmap(mOutput);
                    application.setShape(mShape);
                    application.setScreenOrientation(mStickerOrientation);

                    mCount = 0;

                    Intent intent = new Intent(mActivity.getApplicationContext(), StickerEditActivity.class);
                    intent.setAction("action_edit_sticker");
                    intent.putExtra("scissors_icon_tap_time", 0L);
                    intent.putExtra("camera_type", mActivity.mCameraState.name());
                    intent.putExtra("import_photo_package", "");
                    mActivity.startActivityForResult(intent, StickerCreatorApplication.REQUEST_CODE_ACTION_EDIT_STICKER);
                } else {
                    // Not the last frame: clear the flag and restart the preview for the next
                    // shot.
                    mActivity.mIsCapturing = false;
                    onActionEnable();
                }
            }
        }
    }

    /**
     * Rotates about the center by mCameraRotation, with the sign reversed when not on the back
     * camera: a rotation of 90 turns a back-camera frame by 90 and a front-camera frame by -90.
     */
    private Bitmap rotateBitmap(Bitmap bitmap) {
        Matrix m = new Matrix();
        float dir = mActivity.mCameraState == CameraState.PREVIEW_BACK ? 1f : -1f;
        m.postRotate(mCameraRotation * dir, bitmap.getWidth()/2f, bitmap.getHeight()/2f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }


    private int getPopupGravity() {
        return Gravity.CENTER_VERTICAL | Gravity.LEFT;
    }

    private Pair<Integer, Integer> getPopupXY() {
        View showAs = mActivity.findViewById(R.id.animation_creation_shape_select_button);
        // The x offset clears the shape button's width plus a fixed gap.
        int margin = showAs.getWidth() + (int)mActivity.getResources().getDimension(R.dimen.shape_select_popup_offset);
        return Pair.create(margin, 0);
    }

    /**
     * Maps a view's trim shape from screen coordinates into a bitmap's pixels. Example: if the
     * bitmap is 1920 wide and the displayed image rect is 960 wide starting at 0, a shape at
     * screen x 100 maps to pixel 200, and its width doubles too.
     */
    private Rect calcViewRectOnPhoto(Bitmap picture, View view) {

        float pictureWidth = picture.getWidth();
        float pictureHeight = picture.getHeight();

        RectF actualRect = TrimUtils.getDisplayImageSameSizeRect(mActivity, picture);
        float widthScale = pictureWidth / actualRect.width();
        float heightScale = pictureHeight / actualRect.height();

        View shapeView = view.findViewById(R.id.trim_area_shape_view);

        // Position is the trim view's offset plus the shape view's offset inside it, taken
        // relative to the displayed image rect.
        int left = (int) ((view.getX() + shapeView.getX() - actualRect.left) * widthScale);
        int top = (int) ((view.getY() + shapeView.getY() - actualRect.top) * heightScale);
        int right = left + (int)(shapeView.getWidth() * widthScale);
        int bottom = top + (int)(shapeView.getHeight() * heightScale);

        return new Rect(left, top, right, bottom);
    }


    /**
     * Hides the text overlay while the trim area is being touched and redraws it whenever the trim
     * area lays out.
     */
    private TrimAreaView.TrimAreaEventListener mTrimAreaEventListener = new TrimAreaView.TrimAreaEventListener() {

        @Override
        public void onTouch(int action) {
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                mActivity.findViewById(R.id.text_canvas).setVisibility(View.GONE);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mActivity.findViewById(R.id.text_canvas).setVisibility(View.VISIBLE);
                break;
            default:
                break;
            }
        }

        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
           // Each layout pass redraws the overlay, so the text follows the trim area's new
           // position.
           updateTextImage(mText);
        }
    };

    public void onCameraStateChanged() {
        Debug.v(TAG, "onCameraStateChanged");
        // Mirroring depends on mCameraState, so switching cameras redraws the overlay.
        updateTextImage(mText);
    }

    void checkStorageStatus() {
        // Skipped once the action is destroyed.
        if (mActivity != null) {
            CameraStorageManager csm = CameraStorageManager.getInstance();
            CameraStorageManager.DetailStorageState dss = csm.updateStorageState(Environment.getExternalStorageDirectory().getAbsolutePath(),
                    mActivity.getApplicationContext());
            switch (dss) {
                // Only MEMORY_READY hides the storage-low icon; every other state shows it.
                case MEMORY_READY:
                    mActivity.findViewById(R.id.anim_mode_storage_low_icon).setVisibility(View.GONE);
                    break;
                default:
                    mActivity.findViewById(R.id.anim_mode_storage_low_icon).setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    void setStorageLowIconVisibility(int visibility) {
        // Hiding is always applied; showing happens only when the activity's storage-low flag is
        // set.
        if (visibility != View.VISIBLE || mActivity.mIsShowingStorageLowIcon) {
            mActivity.findViewById(R.id.anim_mode_storage_low_icon).setVisibility(visibility);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // The trim view is rebuilt on configuration changes unless a kept view has been locked in
        // place.
        if (!isTrimViewRotationFixed) addTrimAreaView(true);
    }
}
