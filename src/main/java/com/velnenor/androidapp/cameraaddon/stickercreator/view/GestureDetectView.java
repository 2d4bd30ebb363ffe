package com.velnenor.androidapp.cameraaddon.stickercreator.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.velnenor.androidapp.cameraaddon.stickercreator.DragManager;
import com.velnenor.androidapp.cameraaddon.stickercreator.R;
import com.velnenor.androidapp.cameraaddon.stickercreator.StickerCreatorApplication;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * GestureDetectView.
 *
 */
public class GestureDetectView extends FrameLayout implements View.OnTouchListener {

    private static final String TAG = "GestureDetectView";
    private String mPath;
    private Point mScreenSize = new Point();
    private PointF mCurrentPosition = new PointF(0.0f, 0.0f);
    private float mOriginalViewWidth = 0.0f; // keep original width for calculate scale.
    private float mOriginalViewHeight = 0.0f; // keep original height.
    private float mCurrentViewWidth = 0.0f;
    private float mAngle;
    private DragManager mDragManager;
    private OnRequestFocusListener mFocusListener;
    private boolean mShowingFrame = false;

    /** Sticker bitmap, decoded lazily from the path. */
    private Bitmap mBitmap = null;
    private Bitmap mTranslucentBitmap = null;

    private StickerCreatorApplication mApplication;

    /**
     * Listener that called when request focus.
     */
    public interface OnRequestFocusListener {

        /**
         * Call when request focus.
         *
         * @param hashCode hashCode
         * @param isRequestFocus isRequestFocus
         */
        void onRequestFocused(Object hashCode, boolean isRequestFocus);
    }

    /**
     * Constructor.
     *
     * @param context
     *            context
     */
    public GestureDetectView(Context context) {
        super(context);
    }

    /**
     * Constructor.
     *
     * @param context
     *            context
     * @param attrs
     *            attrs
     */
    public GestureDetectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     *
     * @param context
     *            context
     * @param attrs
     *            attrs
     * @param defStyle
     *            defStyle
     */
    public GestureDetectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * init.
     *
     * @param context
     *            context
     * @param position
     *            position
     * @param screenSize
     *            screenSize
     * @param angle
     *            angle
     * @param path
     *            the path
     * @param requestFocusListener
     *            requestFocusListener
     * @param application
     *            application
     */
    @SuppressLint("clickableViewAccessibility")
    public void init(
            Context context, Point position, Point screenSize,
            float angle, String path, OnRequestFocusListener requestFocusListener,
            StickerCreatorApplication application) {
        setPath(path);
        // A new sticker starts with the unpressed frame, so isShowingFrame() is true right after
        // init.
        showFrame(false);
        this.setOnTouchListener(this);
        mCurrentPosition.x = position.x;
        mCurrentPosition.y = position.y;
        mScreenSize.x = screenSize.x;
        mScreenSize.y = screenSize.y;
        mAngle = angle;

        // Rotation is applied once here. Later position changes go through mCurrentPosition, not
        // through this rotation.
        this.setRotation(mAngle);

        mFocusListener = requestFocusListener;
        mApplication = application;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only the first layout with a non-zero size is recorded, so getScale() is always relative
        // to that first size. A 0x0 layout leaves both values at zero, and the next layout tries
        // again. The current width follows every layout.
        if (mOriginalViewWidth == 0.0f && mOriginalViewHeight == 0.0f) {
            mOriginalViewWidth = getWidth();
            mOriginalViewHeight = getHeight();
        }
        mCurrentViewWidth = getWidth();
        if (changed) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The view is laid out again at mCurrentPosition on every draw, keeping its current size.
        // This is how the stored position becomes visible.
        layout((int) mCurrentPosition.x,
                (int) mCurrentPosition.y,
                (int) mCurrentPosition.x + getWidth(),
                (int) mCurrentPosition.y + getHeight());
    }

    @Override
    public void setX(float value) {
        // Only the stored position changes here. The view moves when onDraw next calls layout().
        mCurrentPosition.x = value;
    }

    @Override
    public void setY(float value) {
        mCurrentPosition.y = value;
    }

    @Override
    public float getX() {
        // This returns the stored position, not a value derived from layout or translation.
        return mCurrentPosition.x;
    }

    @Override
    public float getY() {
        return mCurrentPosition.y;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean isOK = false;
        int action = event.getActionMasked();
        if (mDragManager != null) {
            // The drag manager sees every event, including POINTER_UP, before this method decides
            // its return value.
            mDragManager.dispatchDragEvent(this, event);
        }
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // This also moves the sticker to the end of the application's sticker list.
            v.bringToFront();
            if (mFocusListener != null) {
                mFocusListener.onRequestFocused(v.hashCode(), true);
            }
            showFrame(true);
            isOK = true;
            break;
        case MotionEvent.ACTION_MOVE:
            isOK = true;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            showFrame(true);
            isOK = true;
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // Returning false here is the only case in which the touch is not reported as
            // consumed.
            isOK = false;
            break;
        // ACTION_UP, ACTION_CANCEL and any other action land here. They release focus and switch
        // back to the unpressed frame.
        default:
            isOK = true;
            if (mFocusListener != null) {
                mFocusListener.onRequestFocused(v.hashCode(), false);
            }
            showFrame(false);
            break;
        }
        return isOK;
    }

    /**
     * Set Drag Manager.
     *
     * @param dragManager
     *            dragManager
     */
    public void setDragManager(DragManager dragManager) {
        mDragManager = dragManager;
    }

    /**
     * Get scale.
     *
     * @return scale factor
     */
    public float getScale() {
        float scale = 1.0f;
        // The scale stays 1.0 until the first layout. For example, an original width of 200 and a
        // current width of 300 give 1.5.
        if (0.0f < mOriginalViewWidth) {
            scale = mCurrentViewWidth / mOriginalViewWidth;
        }
        return scale;
    }

    /**
     * get Bitmap.
     *
     * @return Bitmap.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        // The decoded bitmap is cached. If decoding fails, mBitmap stays null and the next call
        // tries again.
        if (mBitmap != null) {
            bitmap = mBitmap;
        } else {
            try {
                InputStream inputStream = getContext().getContentResolver().openInputStream(
                        Uri.fromFile(new File(mPath)));
                if (inputStream != null) {
                    mBitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                }
            } catch (FileNotFoundException e) {
                Debug.e(TAG, "Can not create bitmap. FileNotFoundException.");
            } catch (IOException e) {
                Debug.e(TAG, "Can not create bitmap. IOException.");
            }
            bitmap = mBitmap;
        }
        return bitmap;
    }

    /**
     * Get Translucent Bitmap. return Translucent Bitmap
     */
    public Bitmap getTranslucentBitmap() {
        return mTranslucentBitmap;
    }

    /**
     * Set Translucent Bitmap. set the Bitmap
     */
    public void setTranslucentBitmap(Bitmap bitmap) {
        mTranslucentBitmap = bitmap;
    }

    @Override
    public void bringToFront() {
        super.bringToFront();

        if (mApplication != null) {
            List<GestureDetectView> stickerList = mApplication.getStickerList();

            // The list is locked while being reordered, so others synchronizing on it never see
            // the sticker removed but not yet re-added. A sticker not in the list is never added.
            synchronized (stickerList) {
                if (stickerList.contains(this)) {
                    stickerList.remove(this);
                    stickerList.add(this);
                }
            }
        }
    }

    /**
     * setPath.
     *
     * @param path
     *            the sticker image path
     */
    private void setPath(String path) {
        mPath = path;
    }

    /**
     * Get the Path.
     * @return File path.
     */
    public String getPath() {
        return mPath;
    }

    /**
     * show Frame.
     *
     * @param isPressed
     *            whether the view is pressed
     */
    public void showFrame(boolean isPressed) {
        // The flag is set for both pressed and unpressed frames. Only clearFrame() resets it.
        mShowingFrame = true;
        if (isPressed) {
            this.setBackgroundResource(R.drawable.cam_sticker_creator_selected_sticker_frame_pressed);
        } else {
            this.setBackgroundResource(R.drawable.cam_sticker_creator_selected_sticker_frame);
        }
    }

    /**
     * clear show Frame. clear the frame
     */
    public void clearFrame() {
        mShowingFrame = false;
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Is Showing Frame.
     * @return true if showing the Frame, false if other
     */
    public boolean isShowingFrame() {
        return mShowingFrame;
    }
}
