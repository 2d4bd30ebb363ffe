/*
 * Lets the user pinch, rotate and drag any GestureDetectView child of this RelativeLayout,
 * changing that child's size, angle and position. onInterceptTouchEvent hit-tests the children,
 * topmost first, and stores the hit in mTargetView. onTouchEvent then feeds each event to the
 * scale, rotate and move detectors. Their listeners only record per-event factors in shared
 * fields, and adjustView applies those factors with limits taken from the display size. Each event
 * is also forwarded to the child in the child's coordinates, and the target is cleared on up or
 * cancel so the next gesture is hit-tested again.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;

public class StickerContainerView extends RelativeLayout {

    private static final String TAG = StickerContainerView.class.getSimpleName();

    /**
     * Degrees within which the displayed angle snaps to the nearest multiple of 90.
     */
    private static final float ROTATE_THRESHOLD = 2.5f;

    private View mTargetView;

    private ScaleGestureDetector mScaleGestureDetector;
    private RotateGestureDetector mRotateGestureDetector;
    private MoveGestureDetector mMoveGestureDetector;
    private DisplayMetrics mDisplayMetrics;

    /**
     * Zero means no pinch is in progress, and adjustView skips scaling while either this or
     * mScaleAspect is zero.
     */
    private float mScaleFactor = 0.0f;
    private float mScaleAspect = 0.0f;
    /**
     * Rotation angle in degrees before snapping, accumulated from rotate factors; only adjustView
     * reads and updates it during a gesture.
     */
    private float mRotateFactor = 0.0f;
    private float mRawRotation = 0.0f;
    /**
     * A null value means no drag is in progress, so adjustView skips the move step.
     */
    private PointF mMoveFactor = null;

    public StickerContainerView(Context context) {
        super(context);
        init();
    }

    public StickerContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StickerContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called when a touch event is dispatched to a view. This method gives a
     * chance for ViewGroup to intercept the touch event before it's dispatched
     * to the view.
     *
     * @param event
     * @return intercept : Return true if you want to intercept the touch event.
     *         Return false if you want the event to be dispatched to the
     *         view's onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true makes the framework route this gesture's events to onTouchEvent, so the
        // child chosen here stays the target until up or cancel clears it.
        boolean ret = false;
        mTargetView = findTargetView(event);
        if (mTargetView != null) {
            ret = true;
            Debug.v(TAG, "Intercept touch");
        } else {
            Debug.v(TAG, "Not intercept touch");
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTargetView != null) {
            // Every detector sees every event; their callbacks only write fields, so the scale,
            // rotation and move from one event are all applied together in adjustView.
            mScaleGestureDetector.onTouchEvent(event);
            mRotateGestureDetector.onTouchEvent(event);
            mMoveGestureDetector.onTouchEvent(event);

            // Runs on every event, even when no factor is set; each transform block is skipped
            // then, but the layout params are still reapplied.
            adjustView(mTargetView);

            // Shifts the event from container coordinates to the child's by adding scroll and
            // subtracting the child's left and top, then undoes the shift so the caller's event is
            // left as it was; for example, x 300 with scrollX 0 and child left 100 reaches the
            // child as 200.
            float dx = getScrollX() - mTargetView.getLeft();
            float dy = getScrollY() - mTargetView.getTop();
            event.offsetLocation(dx, dy);
            mTargetView.dispatchTouchEvent(event);
            event.offsetLocation(-dx, -dy);

            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                mTargetView = null;
            }
        }
        // Consumes the event even when there is no target.
        return true;
    }

    private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListener
            = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (mTargetView != null) {
                // Taken once per pinch from the current size; adjustView always derives height
                // from width with it, so the proportions stay those at the start of the pinch.
                mScaleAspect = (float)mTargetView.getWidth() / (float)mTargetView.getHeight();
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // ScaleGestureDetector reports the ratio since the previous scale event, so adjustView
            // multiplies the current width by it on each step rather than by a total.
            mScaleFactor = detector.getScaleFactor();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mScaleFactor = 0.0f;
        }
    };

    private RotateGestureDetector.SimpleOnRotateGestureListener mRotateListener
            = new RotateGestureDetector.SimpleOnRotateGestureListener() {
        @Override
        public boolean onRotateBegin(RotateGestureDetector detector) {
            mRotateFactor = 0.0f;
            if (mTargetView != null) {
                // Baseline for the gesture; adjustView adds each rotate factor to it.
                mRawRotation = mTargetView.getRotation();
            }
            return true;
        }

        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            mRotateFactor = detector.getRotateFactor();
            return true;
        }

        @Override
        public void onRotateEnd(RotateGestureDetector detector) {
            mRotateFactor = 0.0f;
            // Clearing the baseline is harmless because the next onRotateBegin reloads it from the
            // view.
            mRawRotation = 0.0f;
        }
    };

    private MoveGestureDetector.SimpleOnMoveGestureListener mMoveListener
            = new MoveGestureDetector.SimpleOnMoveGestureListener() {
        @Override
        public boolean onMoveBegin(MoveGestureDetector detector) {
            mMoveFactor = null;
            return true;
        }

        @Override
        public boolean onMove(MoveGestureDetector detector) {
            // adjustView adds this offset's x and y to the view position on each event.
            mMoveFactor = detector.getMoveFactor();
            return true;
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
            mMoveFactor = null;
        }
    };

    public void init() {
        // Instance field initializers run right after super(...), so the three listener fields are
        // already assigned when any constructor calls this.
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), mScaleListener);
        mRotateGestureDetector = new RotateGestureDetector(mRotateListener);
        mMoveGestureDetector = new MoveGestureDetector(mMoveListener);
        // The display's pixel size bounds both the scale limits and the drag limits in adjustView.
        mDisplayMetrics = getResources().getDisplayMetrics();
    }

    private View findTargetView(MotionEvent event) {
        View target = null;
        // Children are walked from last to first, and the first hit wins, so the child drawn on
        // top is chosen.
        for (int i = getChildCount(); i > 0; i--) {
            View v = getChildAt(i - 1);
            if (!(v instanceof GestureDetectView)) {
                continue;
            }
            // The point is moved into the child's untransformed local space: subtract its left and
            // top, then apply the inverse of its matrix so rotation, scale and translation are
            // undone. For example, with no transform, left 100 and top 50, a touch at (150, 80)
            // maps to (50, 30), which lies inside a 200 by 100 child.
            float xy[] = new float[] {
                    event.getX() + getScrollX() - v.getLeft(),
                    event.getY() + getScrollY() - v.getTop()
            };
            Matrix matrixInv = new Matrix();
            v.getMatrix().invert(matrixInv);
            matrixInv.mapPoints(xy);
            float x = xy[0];
            float y = xy[1];
            if (x >= 0 && x < v.getRight() - v.getLeft()
                    && y >= 0 && y < v.getBottom() - v.getTop()) {
                target = v;
                break;
            }
        }
        return target;
    }

    private void adjustView(View target) {
        final int screenWidth = mDisplayMetrics.widthPixels;
        final int screenHeight = mDisplayMetrics.heightPixels;
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) target.getLayoutParams();

        // Scale
        if (mScaleFactor != 0.0f && mScaleAspect != 0.0f) {
            // Example with a 1080-pixel short display side, so the long side is kept between 270
            // and 1080: width 400, factor 1.1 and aspect 2 give 440 by 220, within bounds; a width
            // of 1200 gives a rate of 1200/1080, which brings it back to 1080 by 540; a width of
            // 200 gives a rate of 200/270, which raises it to 270 by 135.
            int afterWidth = Math.round((float)param.width * mScaleFactor);
            int afterHeight = Math.round((float)afterWidth / mScaleAspect);
            float changedLongSide = (afterWidth > afterHeight) ? (float)afterWidth
                    : (float)afterHeight;
            float dispShortSide = (screenWidth < screenHeight) ? (float)screenWidth
                    : (float)screenHeight;
            float minAfterLongSide = dispShortSide / 4.0f;
            float maxAfterLongSide = dispShortSide;
            if (changedLongSide < minAfterLongSide) {
                float rate = changedLongSide / minAfterLongSide;
                afterWidth = Math.round((float)afterWidth / rate);
                afterHeight = Math.round((float)afterWidth / mScaleAspect);
            } else if (changedLongSide > maxAfterLongSide) {
                float rate = changedLongSide / maxAfterLongSide;
                afterWidth = Math.round((float)afterWidth / rate);
                afterHeight = Math.round((float)afterWidth / mScaleAspect);
            }
            param.width = afterWidth;
            param.height = afterHeight;

            // Adjust position
            PointF center = new PointF();
            float translationOnDisplayX = target.getX();
            float translationOnDisplayY = target.getY();
            float viewW = target.getMeasuredWidth();
            float viewH = target.getMeasuredHeight();
            center.x = translationOnDisplayX + (viewW / 2.0f);
            center.y = translationOnDisplayY + (viewH / 2.0f);
            int tlX = Math.round(center.x - ((float)param.width / 2.0f));
            int tlY = Math.round(center.y - ((float)param.height / 2.0f));
            target.setX((float)tlX);
            target.setY((float)tlY);
        }

        // Rotate
        if (mRotateFactor != 0.0f) {
            // Only one 360 is removed per event, so 370 becomes 10.
            mRawRotation += mRotateFactor;
            // Adjust angle to within 360 degrees.
            if (Math.abs(mRawRotation) > 360.0f) {
                // Erase just 360 degree, not 0
                if (mRawRotation > 0.0f) {
                    mRawRotation -= 360.0f;
                } else {
                    mRawRotation += 360.0f;
                }
            }
            // Display image lay parallel to the screen if possible.
            float fixedAngle = mRawRotation;
            // Java % keeps the sign of the dividend: -92 % 90 is -2. Examples: 88.5 snaps to 90
            // and -1.8 snaps to 0. Only the view gets the snapped angle; mRawRotation keeps the
            // raw value so the user can rotate out of the snap.
            float residueDeg = mRawRotation % 90.0f;
            // Snap to a multiple of 90 degrees if within ROTATE_THRESHOLD of it
            if (residueDeg == 0.0f) {
                fixedAngle = mRawRotation;
            } else if (Math.abs(residueDeg) < ROTATE_THRESHOLD) { // near 0 degree side
                fixedAngle -= residueDeg;
            } else if (Math.abs(residueDeg) > 90.0f - ROTATE_THRESHOLD) { // near 90 degree side
                // For -88.5 the residue is -88.5, signum is -1 and diff is 1.5, so the view is set
                // to -90.
                float signum = Math.signum(residueDeg);
                float diff = 90.0f - Math.abs(residueDeg);
                fixedAngle += (diff * signum);
            }
            // The next onRotateBegin reads this snapped value back as its baseline.
            target.setRotation(fixedAngle);
        }

        // Move
        if (mMoveFactor != null) {
            float afterX = target.getX() + mMoveFactor.x;
            float afterY = target.getY() + mMoveFactor.y;
            if (afterX < (target.getWidth() / 2.0f) * (-1)) {
                afterX = (target.getWidth() / 2.0f) * (-1);
            } else if (afterX > screenWidth - (target.getWidth() / 2.0f)) {
                afterX = screenWidth - (target.getWidth() / 2.0f);
            }
            if (afterY < (target.getHeight() / 2.0f) * (-1)) {
                afterY = (target.getHeight() / 2.0f) * (-1);
            } else if (afterY > mDisplayMetrics.heightPixels - (target.getHeight() / 2.0f)) {
                afterY = screenHeight - (target.getHeight() / 2.0f);
            }
            target.setX(afterX);
            target.setY(afterY);
        }

        // Applies the new size from the scale step; it is set on every call, even when only
        // rotation or position changed.
        target.setLayoutParams(param);
        target.invalidate();
    }
}
