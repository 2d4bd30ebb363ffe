/*
 * Shows an image that the user can zoom with two fingers, pan, and reset with a double tap, all by
 * changing one focus rectangle. setImageBitmap centers the bitmap on a display-sized canvas and
 * records where it lies. setFrame builds the focus rectangle from that area and the view bounds.
 * Each gesture changes the rectangle and maps it onto the view with setRectToRect, so the image
 * matrix follows from that rectangle alone, and getRegion exposes its rounded bounds.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velnenor.androidapp.cameraaddon.stickercreator.utility.FocusRectF;

public class ScaleImageView extends ImageView implements View.OnTouchListener {
    private GestureDetector mDetector;
    private FocusRectF mFocusRectF;
    private Context mContext;
    private Matrix mMatrix;
    private int mWidth;
    private int mHeight;
    private RectF mViewRectF;
    private RectF mSrcRectF;
    /**
     * Pinch distance of the previous sample, compared with the current one to get each zoom step.
     */
    private float mPrevDistance;
    /**
     * Anchor in view pixels, either the finger or the two-finger midpoint, from which each pan
     * step is measured.
     */
    private int mPrevMoveX;
    private int mPrevMoveY;
    /**
     * Counts the up to five move events that only refresh the anchor before zoom or pan applies.
     */
    private int mSkipMoveEventCount = 0;

    public ScaleImageView(Context context) {
        super(context);
        mContext = context;
        initialize();
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initialize();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        DisplayMetrics disp = new DisplayMetrics();
        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(disp);
        // For example, a 1080x1920 display and a 400x300 bitmap give a source rectangle from (340,
        // 810) to (740, 1110); a bitmap larger than the display gets negative starts and is
        // cropped by the canvas.
        Bitmap srcBitmap = Bitmap.createBitmap(disp.widthPixels, disp.heightPixels,
                Bitmap.Config.ARGB_8888);
        float startX = (srcBitmap.getWidth() - bitmap.getWidth()) / 2.0f;
        float startY = (srcBitmap.getHeight() - bitmap.getHeight()) / 2.0f;
        float endX = startX + bitmap.getWidth();
        float endY = startY + bitmap.getHeight();
        mSrcRectF = new RectF(startX, startY, endX, endY);
        Canvas canvas = new Canvas(srcBitmap);
        canvas.drawBitmap(bitmap, startX, startY, null);
        super.setImageBitmap(srcBitmap);
        // Runs again so that the touch listener is set now that a drawable exists; the matrix and
        // gesture detector are replaced.
        initialize();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        initialize();
    }

    public Rect getRegion() {
        // Null until setFrame has built the focus rectangle.
        return mFocusRectF != null ? mFocusRectF.getRoundRect() : null;
    }

    private void initialize() {
        setScaleType(ScaleType.MATRIX);
        mMatrix = new Matrix();
        Drawable d = getDrawable();
        if (d != null) {
            // When onTouch returns true, the platform skips onTouchEvent for that event.
            setOnTouchListener(this);
        }
        mDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @SuppressWarnings("synthetic-access")
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                mFocusRectF.init();
                // The rectangle is refitted right after init so the view shows its new bounds.
                mMatrix.setRectToRect(mFocusRectF, mViewRectF, Matrix.ScaleToFit.CENTER);
                setImageMatrix(mMatrix);
                return super.onDoubleTap(event);
            }
        });
    }

    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        mWidth = right - left;
        mHeight = bottom - top;
        mViewRectF = new RectF(0, 0, mWidth, mHeight);

        mMatrix.reset();
        // Rebuilt on every frame change from the area recorded by setImageBitmap, discarding the
        // previous rectangle and any zoom or pan held in it.
        mFocusRectF = new FocusRectF(mSrcRectF, mViewRectF);
        // CENTER scales uniformly by the smaller ratio and centers the result; a 400x300 rectangle
        // in a 1080x1920 view is scaled by min(2.7, 6.4) = 2.7.
        mMatrix.setRectToRect(mFocusRectF, mViewRectF, Matrix.ScaleToFit.CENTER);
        setImageMatrix(mMatrix);
        return super.setFrame(left, top, right, bottom);
    }

    private float distance(float x0, float x1, float y0, float y1) {
        float x = x0 - x1;
        float y = y0 - y1;
        return (float)Math.sqrt(x * x + y * y);
    }

    private float dispDistance() {
        // Diagonal of the view in pixels, which makes the zoom step relative to the view size.
        return (float)Math.sqrt(mWidth * mWidth + mHeight * mHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view, or an event that the gesture detector consumes, stops here and is
        // reported as handled.
        if (!isEnabled() || mDetector.onTouchEvent(event)) {
            return true;
        }

        int touchCount = event.getPointerCount();
        // getAction keeps the pointer index bits, so the legacy constants match a finger going
        // down only at pointer index 0 or 1.
        if (event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_POINTER_1_DOWN
                || event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
            if (touchCount >= 2) {
                mPrevDistance = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
                // Only this branch and a pointer lift reset the skip count; a single-finger
                // ACTION_DOWN does not, so later one-finger drags pan at once.
                mSkipMoveEventCount = 0;
            } else {
                mPrevMoveX = (int)event.getX();
                mPrevMoveY = (int)event.getY();
            }

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (touchCount >= 2) {
                if (mSkipMoveEventCount < 5) {
                    mPrevMoveX = (int)((event.getX(0) + event.getX(1)) / 2.0f);
                    mPrevMoveY = (int)((event.getY(0) + event.getY(1)) / 2.0f);
                    mSkipMoveEventCount++;
                } else {
                    float distance = distance(event.getX(0), event.getX(1), event.getY(0),
                            event.getY(1));
                    float rate = (distance - mPrevDistance) / dispDistance();
                    mPrevDistance = distance;
                    rate += 1.0f;
                    // In a 1080x1920 view (diagonal about 2203), fingers spreading 110 px give
                    // 110/2203 ≈ 0.05, so rate = 1.05² ≈ 1.10; pinching in gives a rate below 1.
                    rate = rate * rate;

                    mFocusRectF.scale(rate);
                    mMatrix.setRectToRect(mFocusRectF, mViewRectF, Matrix.ScaleToFit.CENTER);
                    setImageMatrix(mMatrix);

                    // Offset is previous midpoint minus current, so a 20 px drag to the right
                    // passes -20 as x; coordinates are truncated to whole pixels.
                    int x = mPrevMoveX - (int)((event.getX(0) + event.getX(1)) / 2.0f);
                    int y = mPrevMoveY - (int)((event.getY(0) + event.getY(1)) / 2.0f);
                    mPrevMoveX = (int)((event.getX(0) + event.getX(1)) / 2.0f);
                    mPrevMoveY = (int)((event.getY(0) + event.getY(1)) / 2.0f);
                    mFocusRectF.offset(x, y);
                    mMatrix.setRectToRect(mFocusRectF, mViewRectF, Matrix.ScaleToFit.CENTER);
                    setImageMatrix(mMatrix);
                }
            } else {
                if (mSkipMoveEventCount < 5) {
                    mPrevMoveX = (int)event.getX();
                    mPrevMoveY = (int)event.getY();
                    mSkipMoveEventCount++;
                } else {
                    int x = mPrevMoveX - (int)event.getX();
                    int y = mPrevMoveY - (int)event.getY();
                    mPrevMoveX = (int)event.getX();
                    mPrevMoveY = (int)event.getY();
                    mFocusRectF.offset(x, y);
                    mMatrix.setRectToRect(mFocusRectF, mViewRectF, Matrix.ScaleToFit.CENTER);
                    setImageMatrix(mMatrix);
                }
            }

        } else if (event.getAction() == MotionEvent.ACTION_POINTER_1_UP) {
            mSkipMoveEventCount = 0;
        } else if (event.getAction() == MotionEvent.ACTION_POINTER_2_UP) {
            mSkipMoveEventCount = 0;
        }
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Passes the event to ImageView's own handling, whose result decides whether this class's
        // onTouchEvent also runs.
        return super.onTouchEvent(event);
    }

}
