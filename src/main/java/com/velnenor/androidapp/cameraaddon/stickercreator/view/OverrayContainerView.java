/*
 * Hosts the photo and trim-area child views and draws a freeform cut-out over them. While
 * interception is on, onInterceptTouchEvent watches every gesture without taking it from the
 * children. A one-finger gesture goes to onTouchEvent, which records clamped points into a Path. A
 * second finger switches to scaling the photo, and FinishTimerHandler ends scaling after a quiet
 * timeout or a short gesture. A finished stroke is closed to its first point and copied to
 * mSavedPath and mSavedPoints, so the handler can restore it after a pinch. dispatchDraw shows an
 * open stroke with a start marker, or shades everything outside a closed one.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.velnenor.androidapp.cameraaddon.stickercreator.R;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.SelfFinishTimerHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A helper class for freeform of trim area.
 */
public class OverrayContainerView extends FrameLayout {

    private static final String TAG = "OverrayContainerView";
    /**
     * Passed both to the helper at construction and to every startFinishTimer call, so each pinch
     * move pushes the end of scaling back by the same amount.
     */
    private static final int SELF_FINISH_TIMEOUT_TIME = 1500;
    private Handler mFinishTimerHandler;
    private SelfFinishTimerHelper mFinishTimerHelper;
    /**
     * Counts ACTION_MOVE events seen by interception in the current gesture, including moves
     * before a second finger lands; it is reset on up or cancel.
     */
    private int mMoveCount = 0;
    /**
     * Shared threshold: fewer moves than this makes a pinch end at once on lift, and fewer
     * recorded points than this makes a freeform stroke fail.
     */
    private static final int MIN_MOVE_COUNT = 5;
    private Paint mPaint;
    private PathDrawLilstener mPathDrawLilstener;
    private ScaleListener mScaleListener;
    private Path mPath;
    private ArrayList<Point> mPoints;
    /**
     * Copy of the last stroke that finished with enough points, kept apart from mPath so a pinch
     * can clear the visible stroke and the handler can put it back.
     */
    private Path mSavedPath;
    private ArrayList<Point> mSavedPoints;
    private boolean mIsPathDrawMode = false;
    /**
     * Chooses the dispatchDraw branch: true shades the area outside mPath, false draws the open
     * outline with its start marker.
     */
    private boolean mRectClose = false;
    /**
     * Set by clearCanvas; the next layout with a non-zero size re-centres the trim area and then
     * drops the flag.
     */
    private boolean mClear = false;
    private int mPathVisibility = VISIBLE;
    /**
     * Bounds for clamping touch points; null means the whole view, inset by one pixel.
     */
    private RectF mEnableDrawRectF = null;
    /**
     * True from the second finger going down until the finish handler runs; while set, events are
     * not fed to onTouchEvent, so a pinch draws nothing.
     */
    private boolean mIsIgnoring = false;
    private boolean mIsInterceptTouchEnabled = false;

    /**
     * Constructor.
     *
     * @param context The activity context.
     */
    public OverrayContainerView(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor.
     *
     * @param context The activity context.
     * @param attrs The attribute set.
     */
    public OverrayContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Constructor.
     *
     * @param context The activity context.
     * @param attrs The attribute set.
     * @param defStyle The style difinition.
     */
    public OverrayContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Always returns false, so the children still get every event and this container only observes
     * the stream. Nothing happens unless setInterceptTouch(true) was called.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mIsInterceptTouchEnabled) {
            ScaleImageView photo = (ScaleImageView) findViewById(R.id.photo);
            TrimAreaView trimAreaView = (TrimAreaView) findViewById(R.id.trim_area_view);
            if (ev.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
                if (trimAreaView != null) {
                    // A trim area that is being resized keeps a second finger from starting a
                    // pinch; the event is then passed on untouched.
                    if (trimAreaView.isResizing()) {
                        return false;
                    }
                    trimAreaView.setEnabled(false);
                }
                photo.setEnabled(true);
                mIsIgnoring = true;
                if (mFinishTimerHelper != null) {
                    mFinishTimerHelper.startFinishTimer(SELF_FINISH_TIMEOUT_TIME);
                }
                // A pinch in freeform mode throws away the stroke in progress; the handler later
                // restores the last saved stroke or reports failure.
                if (mIsPathDrawMode) {
                    clearCanvas();
                }
                if (mScaleListener != null) {
                    mScaleListener.onStartScaling();
                }
                mRectClose = false;
                invalidate();
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                mMoveCount++;
                if (mIsIgnoring && mFinishTimerHelper != null) {
                    mFinishTimerHelper.startFinishTimer(SELF_FINISH_TIMEOUT_TIME);
                }
            } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                // A short pinch ends scaling now rather than after the timeout. The timer is
                // cancelled first so the finish does not run twice. A gesture with no second
                // finger started no scaling, so it has nothing to finish.
                if (mIsIgnoring && mMoveCount < MIN_MOVE_COUNT) {
                    mFinishTimerHelper.cancelFinishTimer();
                    mFinishTimerHandler.sendEmptyMessage(FinishTimerHandler.MESSAGE_FINISH_TIMER);
                }
                mMoveCount = 0;
            }
            // onTouchEvent is called directly because a child that handles the event would keep
            // the framework from delivering it here.
            if (!mIsIgnoring) {
                onTouchEvent(ev);
            }
            // The trim area gets events only while enabled; a pinch disables it until the finish
            // handler turns it back on.
            if (trimAreaView != null && trimAreaView.isEnabled()) {
                trimAreaView.touch(ev);
            }
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mIsPathDrawMode && isEnabled()) {
            // Coordinates are truncated to whole pixels so that they match the integer Points
            // stored in mPoints.
            float x = (int) event.getX();
            float y = (int) event.getY();
            float lcx = 1;
            float rcx = getWidth() - 1;
            float tcy = 1;
            float bcy = getHeight() - 1;
            // Example: with a 1080-pixel-wide view and no rect, x = -20 becomes 1 and x = 1100
            // becomes 1079. With a rect from left 100 to right 500, x = 50 becomes 101.
            if (mEnableDrawRectF != null) {
                lcx = mEnableDrawRectF.left + 1;
                tcy = mEnableDrawRectF.top + 1;
                rcx = mEnableDrawRectF.right - 1;
                bcy = mEnableDrawRectF.bottom - 1;
            }
            if (x < lcx) {
                x = lcx;
            } else if (x > rcx) {
                x = rcx;
            }
            if (y < tcy) {
                y = tcy;
            } else if (y > bcy) {
                y = bcy;
            }

            switch (event.getAction()) {
                // Each touch-down starts a new stroke and replaces the list that was handed out by
                // getList.
                case MotionEvent.ACTION_DOWN:
                    mRectClose = false;
                    mPath = new Path();
                    mPoints = new ArrayList<Point>();
                    mPoints.add(new Point((int) x, (int) y));
                    mPath.moveTo(x, y);
                    if (mPathDrawLilstener != null) {
                        mPathDrawLilstener.onStartPathDraw();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mRectClose = true;
                    if (mPoints != null) {
                        // Duplicate points are skipped on move, so this counts distinct positions
                        // including the down point. For example, a tap that adds three points
                        // clears both the stroke and the saved copy and reports failure.
                        if (mPoints.size() < MIN_MOVE_COUNT) {
                            mSavedPath.reset();
                            mSavedPoints.clear();
                            clearCanvas();
                            mPathDrawLilstener.onFinishPathDraw(false);
                        } else {
                            if (mPath != null && !mPath.isEmpty()) {
                                Point point = mPoints.get(0);
                                // Closing the path back to the first point gives clipPath in
                                // dispatchDraw a closed region. The saved copies are made after
                                // closing, so a restore also gives a closed shape.
                                mPath.lineTo(point.x, point.y);
                                mSavedPath.set(mPath);
                                mSavedPoints.clear();
                                mSavedPoints.addAll(mPoints);
                            }
                            mPathDrawLilstener.onFinishPathDraw(true);
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    mRectClose = false;
                    if (mPoints != null) {
                        // Only a repeat of the last integer position is dropped; the path still
                        // gets lineTo, so the points list can be shorter than the path.
                        if ((mPoints.size() > 0) && (mPoints.get(mPoints.size() - 1).equals(new Point((int) x, (int) y)))) {
                            Debug.v(TAG, "same coordinate");
                        } else {
                            mPoints.add(new Point((int) x, (int) y));
                        }
                    }
                    if (mPath != null) {
                        mPath.lineTo(x, y);
                    }
                    break;

                default:
                    break;
            }

            invalidate();
        }
        // Events are consumed only in freeform mode; otherwise they fall through to the views
        // behind.
        return mIsPathDrawMode;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Debug.v(TAG, "onLayout mClear:" + mClear);
        super.onLayout(changed, left, top, right, bottom);
        // Re-centring waits until the container has a size, so a clear made before the first
        // layout still takes effect later. Example: a 1080x1920 container with a 400x400 trim area
        // puts it at x 340, y 760, using integer division.
        if (mClear) {
            int width = getWidth();
            int height = getHeight();
            if (width > 0 && height > 0) {
                View trimAreaView = findViewById(R.id.trim_area_view);
                if (trimAreaView != null) {
                    int viewWidth = trimAreaView.getWidth();
                    int viewheight = trimAreaView.getHeight();
                    trimAreaView.setX(width / 2 - viewWidth / 2);
                    trimAreaView.setY(height / 2 - viewheight / 2);
                }
                mClear = false;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mPath != null && mPathVisibility == VISIBLE) {
            // A closed stroke is drawn by filling a full-size bitmap with the outside colour,
            // clipping it to the path and clearing inside. Drawing that bitmap over the children
            // leaves the area inside the path uncovered and shades the rest.
            if (mRectClose && getWidth() > 0 && getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvasTrans = new Canvas(bitmap);
                canvasTrans.drawColor(getResources().getColor(R.color.outside_cutout_area));
                canvasTrans.clipPath(mPath);
                canvasTrans.drawColor(android.R.color.transparent, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(bitmap, 0, 0, null);
                canvas.drawPath(mPath, mPaint);
                TrimAreaView trimAreaView = (TrimAreaView) findViewById(R.id.trim_area_view);
                if (trimAreaView != null) {
                    trimAreaView.drawPointImage(canvas);
                    trimAreaView.invalidate();
                }
                bitmap.recycle();
            } else {
                canvas.drawPath(mPath, mPaint);
                TrimAreaView trimAreaView = (TrimAreaView) findViewById(R.id.trim_area_view);
                if (trimAreaView != null) {
                    trimAreaView.drawPointImage(canvas);
                    trimAreaView.invalidate();
                }
                // The start-point icon is decoded on each draw and centred on the first recorded
                // point. It is skipped when the points list is empty, for example after
                // setGrayOutSideTrimArea.
                if (mPoints != null && mPoints.size() > 0) {
                    Bitmap circle = BitmapFactory.decodeResource(getResources(),
                            R.drawable.cam_sticker_creator_freeform_start_point_icn);
                    Point startPoint = mPoints.get(0);
                    canvas.drawBitmap(circle,
                            startPoint.x - circle.getWidth() / 2,
                            startPoint.y - circle.getHeight() / 2,
                            new Paint());
                    circle.recycle();
                }
            }
        }
    }

    /**
     * Set whether to intercept touch.
     *
     * @param enable true to intercept touch event.
     */
    public void setInterceptTouch(boolean enable) {
        mIsInterceptTouchEnabled = enable;
    }

    /**
     * Get status of whether touch interception is enabled.
     *
     * @return true intercept touch event.
     */
    public boolean isInterceptTouch() {
        return mIsInterceptTouchEnabled;
    }

    /**
     * Set freeform mode.
     *
     * @param enable true if use freeform.
     */
    public void setPathDrawMode(boolean enable) {
        // Leaving freeform mode drops the visible stroke and points but keeps mSavedPath, which
        // the handler only reads while freeform mode is on.
        mIsPathDrawMode = enable;
        if (!mIsPathDrawMode) {
            mPath = null;
            if (mPoints != null) {
                mPoints.clear();
            }
            invalidate();
        }
    }

    /**
     * Set path draw listener.
     *
     * @param pathDrawLilstener The listener.
     */
    public void setPathDrawListener(PathDrawLilstener pathDrawLilstener) {
        mPathDrawLilstener = pathDrawLilstener;
    }

    /**
     * Set scale listener.
     *
     * @param scaleListener The listener.
     */
    public void setScaleListener(ScaleListener scaleListener) {
        mScaleListener = scaleListener;
    }

    /**
     * set path visibility.
     *
     * @param visibility visible status.
     */
    public void setPathVisibility(int visibility) {
        mPathVisibility = visibility;
        invalidate();
    }

    /**
     * get free form mode point list.
     *
     * @return points list used in freeform mode.
     */
    public List<Point> getList() {
        // Returns the view's own list, not a copy; clearCanvas and setPathDrawMode(false) empty it
        // in place.
        return mPoints;
    }

    /**
     * Get path entity of freeform.
     *
     * @return The path.
     */
    public Path getPath() {
        return mPath;
    }

    /**
     * Clear path of free form.
     */
    public void clearCanvas() {
        // Besides removing the stroke, this marks the trim area for re-centring on the next
        // layout. Invalidation happens only if there was a path to remove.
        mClear = true;
        if (mPoints != null) {
            mPoints.clear();
        }
        if (mPath != null) {
            mPath.reset();
            mPath = null;
            invalidate();
        }
    }

    private void init() {
        mSavedPath = new Path();
        mSavedPoints = new ArrayList<Point>();
        Resources res = getResources();
        mPaint = new Paint();
        mPaint.setColor(res.getColor(R.color.cutout_line));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(res.getDimensionPixelSize(
                R.dimen.trim_area_line_width));
        // The handler and timer helper are created once per view; the helper is given this
        // handler, whose finish message ends a pinch.
        mFinishTimerHandler = new FinishTimerHandler(this);
        mFinishTimerHelper = new SelfFinishTimerHelper(mFinishTimerHandler, SELF_FINISH_TIMEOUT_TIME);
    }

    /**
     * Set path for gray out.
     *
     * @param path The path.
     * @param isRectClose Whether the path is rect or not.
     */
    public void setGrayOutSideTrimArea(Path path, boolean isRectClose) {
        // Clearing the points removes the start marker, so only the given path is drawn.
        // isRectClose decides whether the outside is shaded or only the outline is drawn.
        if (mPath != null) {
            mPath.reset();
        }
        if (mPoints != null) {
            mPoints.clear();
        }
        mPath = path;
        mRectClose = isRectClose;
        invalidate();
    }

    /**
     * set rect to indicate area to enable draw.
     *
     * @param rect Rectangle of enable draw.
     */
    public void setEnableDrawRectF(RectF rect) {
        // The rect is stored as given and used on each later touch; null restores clamping to the
        // view bounds.
        mEnableDrawRectF = rect;
    }

    /**
     * interface of path draw listener.
     */
    public interface PathDrawLilstener {
        /**
         * Callback of start path draw.
         */
        void onStartPathDraw();

        /**
         * Callback of finish path draw.
         *
         * @param isSucceeded Whether the draw has succeeded or not.
         */
        void onFinishPathDraw(boolean isSucceeded);
    }

    /**
     * interface of scale listener.
     */
    public interface ScaleListener {
        /**
         * Callback of start scale.
         */
        void onStartScaling();

        /**
         * Callback of finish scale.
         */
        void onFinishScaling();
    }

    /**
     * Handler to finish self timer.
     */
    private static class FinishTimerHandler extends Handler {

        /**
         * A weak reference lets a pending message run after the view is gone without keeping it
         * alive; such messages are dropped.
         */
        private final WeakReference<OverrayContainerView> mRef;
        private static final int MESSAGE_FINISH_TIMER = 2;

        FinishTimerHandler(OverrayContainerView overrayContainerView) {
            mRef = new WeakReference<OverrayContainerView>(overrayContainerView);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            OverrayContainerView overrayContainerView = mRef.get();
            if (overrayContainerView != null) {
                switch (msg.what) {
                    case MESSAGE_FINISH_TIMER:
                        // Ends scaling: the photo stops taking input, drawing resumes and the trim
                        // area is enabled again.
                        ScaleImageView photo = (ScaleImageView) overrayContainerView.findViewById(R.id.photo);
                        photo.setEnabled(false);
                        overrayContainerView.mIsIgnoring = false;
                        View trimAreaView = overrayContainerView.findViewById(R.id.trim_area_view);
                        if (trimAreaView != null) {
                            trimAreaView.setEnabled(true);
                        }
                        overrayContainerView.mRectClose = true;
                        if (overrayContainerView.mIsPathDrawMode) {
                            // A fresh copy of the saved stroke becomes the visible one, so later
                            // edits to mPath do not change the saved version. With nothing saved,
                            // the canvas is cleared and failure is reported.
                            if (overrayContainerView.mSavedPath != null && !overrayContainerView.mSavedPath.isEmpty()) {
                                overrayContainerView.mPath = new Path();
                                overrayContainerView.mPath.set(overrayContainerView.mSavedPath);
                                overrayContainerView.mPoints = new ArrayList<Point>();
                                overrayContainerView.mPoints.addAll(overrayContainerView.mSavedPoints);
                                overrayContainerView.mPathDrawLilstener.onFinishPathDraw(true);
                            } else {
                                overrayContainerView.clearCanvas();
                                overrayContainerView.mPathDrawLilstener.onFinishPathDraw(false);
                            }
                        }
                        if (overrayContainerView.mScaleListener != null) {
                            overrayContainerView.mScaleListener.onFinishScaling();
                        }
                        overrayContainerView.invalidate();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
