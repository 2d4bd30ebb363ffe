/*
 * Renders a movable, resizable trim frame, either square or circle, inside an
 * OverrayContainerView, and keeps the container's gray-out mask in step with it. Each layout pass
 * runs init. On its first run, init reads dimensions, finds the shape and handle child views,
 * sizes and places the handles, and may install a drag listener; later passes only reposition the
 * handles. Dragging goes through that listener or through the public touch(), and resizing goes
 * through a ResizeTouchListener on each handle. Every touch path changes position or size and then
 * requests layout, so onLayout refreshes the mask path and notifies TrimAreaEventListener.
 * mShowGrayOutSide, mIsResizing and mIgnoreTouch are shared by these paths.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velnenor.androidapp.cameraaddon.stickercreator.R;
import com.velnenor.androidapp.cameraaddon.stickercreator.ShapeSelectorAdapter;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.TrimUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.TrimUtils.TrimAreaPointType;

import java.util.HashMap;
import java.util.Map;

import org.opencv.core.Point;

public class TrimAreaView extends RelativeLayout {

    private static final String TAG = "TrimAreaView";

    /**
     * Parent view, obtained by casting getParent() in init. It receives the mask path, and its
     * isInterceptTouch decides whether this view installs its own drag listener. It is null until
     * the first layout.
     */
    private OverrayContainerView mContainerView;

    /**
     * Child with id trim_area_shape_view. Its position and size define the circle or rectangle
     * used for the mask and the handle positions computed by TrimUtils.
     */
    private View mTrimShapeView;

    /**
     * Set at the end of the first init run; after that, init only moves the existing handles
     * instead of creating them.
     */
    private boolean mIsInited = false;

    /**
     * Handle views currently shown, keyed by position. Only the create methods fill it, and
     * onLayout empties it when touch is ignored. drawPointImage and movePointImage iterate it, so
     * a missing key means that handle is neither drawn nor moved.
     */
    private Map<TrimAreaPointType, View> mPointImageMap = new HashMap<>();

    /**
     * Pixel size of the big handle drawable, read once in init without decoding the pixels;
     * applied to corner handles.
     */
    private int mBigPointWidth = 0;
    private int mBigPointHeight = 0;

    /**
     * Pixel size of the small handle drawable, applied to the edge-center handles of a square.
     */
    private int mSmallPointWidth = 0;
    private int mSmallPointHeight = 0;

    /**
     * Current shape. init switches on it, so it must be set through setType before the first
     * layout, because a switch on a null enum throws NullPointerException.
     */
    private ShapeSelectorAdapter.Shape mShape;

    /**
     * Passed to the container as the second argument of setGrayOutSideTrimArea on every layout.
     * Cleared on touch down and move; set again on up or cancel and by setEnabled.
     */
    private boolean mShowGrayOutSide = true;

    /**
     * Optional bounds, in the same coordinates as getX and getY, that limit dragging and resizing;
     * when null, the parent's width and height are used. The first init also uses it to decide
     * which handles are created, so later changes only affect movement limits.
     */
    private RectF mEnableDrawRectF = null;

    /**
     * True from a handle's down event until its up or cancel. While it is set, touch() does not
     * drag, so a resize and a move never run together.
     */
    private boolean mIsResizing = false;

    /**
     * When true, every touch path does nothing and onLayout removes the handles.
     */
    private boolean mIgnoreTouch = false;

    /**
     * Distance the frame may overhang the allowed area on each side, read from resources in init.
     * It also raises the maximum resize size by twice this value.
     */
    private int mShapeMargin;

    /**
     * Callbacks fired after every layout pass and on each event handled by the drag listener or a
     * resize handle; touch() does not call onTouch.
     */
    public interface TrimAreaEventListener {
        void onLayout(boolean changed, int left, int top, int right, int bottom);

        void onTouch(int action);
    }

    /**
     * Optional; while null, no notifications are sent.
     */
    private TrimAreaEventListener mTrimAreaEventListener;

    public void setTrimAreaEventListener(TrimAreaEventListener trimAreaEventListener) {
        mTrimAreaEventListener = trimAreaEventListener;
    }

    public TrimAreaView(Context context) {
        super(context);
    }

    public TrimAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrimAreaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Paints the handle bitmaps onto the given canvas. It adds this view's own X and Y to each
     * handle's X and Y, so positions are in this view's parent's coordinates. Circles use the big
     * bitmap for every handle; squares use the big one for corners and the small one for edge
     * centers. The bitmaps are decoded anew on each call and recycled once drawing is done.
     */
    public void drawPointImage(Canvas canvas) {
        Debug.v(TAG, "drawPointImage");

        Bitmap largePoint;
        float pointX;
        float pointY;
        largePoint = BitmapFactory.decodeResource(getResources(),
                R.drawable.cam_sticker_creator_square_shape_big_point);
        if (mShape == ShapeSelectorAdapter.Shape.CIRCLE) {
            for (Map.Entry<TrimAreaPointType, View> entry : mPointImageMap.entrySet()) {
                pointX = getX() + entry.getValue().getX();
                pointY = getY() + entry.getValue().getY();
                canvas.drawBitmap(largePoint, pointX, pointY, null);
            }
        } else {
            Bitmap smallPoint = BitmapFactory.decodeResource(getResources(),
                    R.drawable.cam_sticker_creator_square_shape_small_point);
            for (HashMap.Entry<TrimAreaPointType, View> entry : mPointImageMap.entrySet()) {
                switch (entry.getKey()) {
                    case LEFT_UP:
                    case LEFT_DOWN:
                    case RIGHT_UP:
                    case RIGHT_DOWN:
                        pointX = getX() + entry.getValue().getX();
                        pointY = getY() + entry.getValue().getY();
                        canvas.drawBitmap(largePoint, pointX, pointY, null);
                        break;
                    case CENTER_UP:
                    case CENTER_DOWN:
                    case LEFT_CENTER:
                    case RIGHT_CENTER:
                        pointX = getX() + entry.getValue().getX();
                        pointY = getY() + entry.getValue().getY();
                        canvas.drawBitmap(smallPoint, pointX, pointY, null);
                        break;
                }
            }
            smallPoint.recycle();
        }
        largePoint.recycle();
    }

    /**
     * Builds the mask hole in parent coordinates from the shape view's bounds: either a circle
     * centred in the shape view with radius half its width, or the shape view's rectangle. Does
     * nothing until init has set mContainerView. Example: this view at (100, 50) and the shape
     * view at (20, 20), sized 200×200, give a circle centred at (220, 170) with radius 100.
     */
    private void setGlayColorOuterTrimArea(boolean rectClose) {
        Debug.v(TAG, "setGlayColorOuterTrimArea");
        if (mContainerView != null) {
            Path clipPath = new Path();
            float x, y;
            if (mShape == ShapeSelectorAdapter.Shape.CIRCLE) {
                x = getX() + mTrimShapeView.getX() + mTrimShapeView.getWidth() / 2f;
                y = getY() + mTrimShapeView.getY() + mTrimShapeView.getHeight() / 2f;
                clipPath.addCircle(x,
                        y,
                        mTrimShapeView.getWidth() / 2f,
                        Path.Direction.CW);
            } else {
                x = getX() + mTrimShapeView.getX();
                y = getY() + mTrimShapeView.getY();
                clipPath.addRect(x, y,
                        x + mTrimShapeView.getWidth(),
                        y + mTrimShapeView.getHeight(), Path.Direction.CW);
            }
            mContainerView.setGrayOutSideTrimArea(clipPath,rectClose);
        }
    }

    /**
     * super.onLayout runs first so the shape view has its final size when init reads it. init runs
     * before the mask update because init assigns mContainerView and mTrimShapeView. When touch is
     * ignored, the handles are removed from the hierarchy; init creates handles only on its first
     * run, so they do not come back when touch is allowed again.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Debug.v(TAG, "onLayout");
        super.onLayout(changed, left, top, right, bottom);
        init();
        setGlayColorOuterTrimArea(mShowGrayOutSide);
        if(mIgnoreTouch) {
            if(mPointImageMap.size() > 0) {
                for (Map.Entry<TrimAreaPointType, View> entry : mPointImageMap
                        .entrySet()) {
                    removeView(entry.getValue());
                }
            }
            mPointImageMap.clear();
        }

        // The listener is notified last, after the handles and mask reflect the new layout.
        if(mTrimAreaEventListener != null) {
            mTrimAreaEventListener.onLayout(changed, left, top, right, bottom);
        }
    }

    /**
     * Besides the usual enabled state, this sets whether the mask is shown closed on the next
     * layout. While disabled, every touch path does nothing, through its isEnabled check.
     */
    @Override
    public void setEnabled(boolean enabled) {
        Debug.v(TAG, "setEnabled");
        super.setEnabled(enabled);
        mShowGrayOutSide = enabled;
    }

    /**
     * Set shape.
     *
     * @param shape SQUARE or CIRCLE.
     */
    public void setType(ShapeSelectorAdapter.Shape shape) {
        Debug.v(TAG, "setType");
        if (shape != ShapeSelectorAdapter.Shape.CIRCLE
                && shape != ShapeSelectorAdapter.Shape.SQUARE) {
        }
        // Stored as given and read only by init, whose first run decides between circle handles
        // and square handles.
        mShape = shape;
    }

    /**
     * First run: reads the margin and minimum size, finds the shape view, takes the parent as the
     * container, measures both handle drawables, creates the handles for mShape and, unless the
     * container intercepts touches, installs a drag listener on this view. Later runs move the
     * existing handles to the positions TrimUtils computes from the shape view's current size.
     * Requires the parent to be an OverrayContainerView and the layout to contain the shape and
     * handle ids.
     */
    private void init() {
        Debug.v(TAG, "init");
        if (mIsInited) {
            switch (mShape) {
                case CIRCLE:
                    movePointImage(TrimUtils.calcCirclePoint(mTrimShapeView.getWidth(),
                            mTrimShapeView.getHeight()));
                    break;
                case SQUARE:
                    movePointImage(TrimUtils.calcSquarePoint(mTrimShapeView.getWidth(),
                            mTrimShapeView.getHeight()));
                    break;
                default:
                    Debug.v(TAG, "Invalid ShapeType:" + mShape.name());
                    break;
            }
        } else {
            mShapeMargin = getResources().getDimensionPixelSize(R.dimen.trim_area_shape_margin_size);
            mMinAreaSize = getResources().getDimensionPixelSize(R.dimen.trim_area_min_size);
            mTrimShapeView = findViewById(R.id.trim_area_shape_view);
            mContainerView = (OverrayContainerView) getParent();

            // inJustDecodeBounds fills outWidth and outHeight without allocating a bitmap, so only
            // the drawable sizes are kept.
            BitmapFactory.Options bigOptions = new BitmapFactory.Options();
            bigOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(),
                    R.drawable.cam_sticker_creator_square_shape_big_point, bigOptions);
            mBigPointWidth = bigOptions.outWidth;
            mBigPointHeight = bigOptions.outHeight;
            BitmapFactory.Options smallOptions = new BitmapFactory.Options();
            smallOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(),
                    R.drawable.cam_sticker_creator_square_shape_small_point, smallOptions);
            mSmallPointWidth = smallOptions.outWidth;
            mSmallPointHeight = smallOptions.outHeight;
            switch (mShape) {
                case CIRCLE:
                    createCirclePointImage(TrimUtils.calcCirclePoint(mTrimShapeView.getWidth(),
                            mTrimShapeView.getHeight()));
                    break;
                case SQUARE:
                    createSquarePointImage(TrimUtils.calcSquarePoint(mTrimShapeView.getWidth(),
                            mTrimShapeView.getHeight()));
                    break;
                default:
                    Debug.v(TAG, "Invalid ShapeType:" + mShape.name());
                    break;
            }
            // When the container intercepts touches, this listener is not installed and dragging
            // goes through touch() instead.
            if (!mContainerView.isInterceptTouch()) {
                setOnTouchListener(new OnTouchListener() {
                    // Per-gesture state of this listener: the view position and the finger
                    // position recorded at down.
                    private float viewStartX;
                    private float viewStartY;
                    private float touchStartX;
                    private float touchStartY;

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // The listener is told about every accepted event before it is handled.
                        if (isEnabled() && !mIgnoreTouch) {
                            if(mTrimAreaEventListener != null) {
                                mTrimAreaEventListener.onTouch(motionEvent.getAction());
                            }

                            switch (motionEvent.getAction()) {
                                // Down hides the closed mask and records the start positions for
                                // the moves that follow.
                                case MotionEvent.ACTION_DOWN:
                                    mShowGrayOutSide = false;
                                    viewStartX = getX();
                                    viewStartY = getY();
                                    touchStartX = motionEvent.getX();
                                    touchStartY = motionEvent.getY();
                                    break;

                                case MotionEvent.ACTION_MOVE:
                                    mShowGrayOutSide = false;

                                    // touchStartX stays at the down point for the whole gesture,
                                    // while viewStartX follows the view after each step.
                                    float distanceX = motionEvent.getX() - touchStartX;
                                    float distanceY = motionEvent.getY() - touchStartY;
                                    float newX = 0;
                                    float newY = 0;

                                    final float startX = 0;
                                    final float startY = 0;

                                    // These bounds let the frame overhang the parent, or
                                    // mEnableDrawRectF when it is set, by mShapeMargin on each
                                    // side. Example: a parent 1000 wide, a view 300 wide and a
                                    // margin of 20 give minX -20 and maxX 720.
                                    View parentView = (View) getParent();
                                    float minX = startX - mShapeMargin;
                                    float minY = startY - mShapeMargin;
                                    float maxX = parentView.getWidth() - getWidth() + mShapeMargin;
                                    float maxY = parentView.getHeight() - getHeight()
                                            + mShapeMargin;

                                    if (mEnableDrawRectF != null) {

                                        minX = mEnableDrawRectF.left - mShapeMargin;
                                        minY = mEnableDrawRectF.top - mShapeMargin;
                                        maxX = mEnableDrawRectF.right - getWidth() + mShapeMargin;
                                        maxY = mEnableDrawRectF.bottom - getHeight() + mShapeMargin;

                                    }

                                    // Half of the finger's offset is added to the current
                                    // position. Example: down at x=100, finger now at x=140 and
                                    // view at 300 give 300 + 20 = 320 before clamping.
                                    distanceX /= 2;
                                    distanceY /= 2;

                                    newX = viewStartX + distanceX;
                                    newY = viewStartY + distanceY;

                                    // Each axis is clamped on its own, so reaching one bound still
                                    // lets the frame slide along the other axis.
                                    if (newX < minX) {
                                        setX(minX);
                                    } else if (maxX < newX) {
                                        setX(maxX);
                                    } else {
                                        setX(newX);
                                    }

                                    if (newY < minY) {
                                        setY(minY);
                                    } else if (maxY < newY) {
                                        setY(maxY);
                                    } else {
                                        setY(newY);
                                    }

                                    viewStartX = getX();
                                    viewStartY = getY();
                                    break;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    // Up or cancel restores the closed mask; the requestLayout
                                    // below lets onLayout redraw it.
                                    mShowGrayOutSide = true;
                                    break;
                                default:
                                    break;
                            }
                            // Every accepted event requests layout, which is how the mask and the
                            // listener catch up with the new position.
                            requestLayout();
                        }
                        // Every event is consumed, including ones ignored because the view is
                        // disabled or touch is ignored, so the whole gesture keeps arriving here.
                        return true;
                    }
                });
            }
            mIsInited = true;
        }
    }

    /**
     * State for touch(): whether a drag started with a down it accepted, and the view and finger
     * positions from the latest step.
     */
    private boolean mIsMoving = false;

    private float mViewStartX;

    private float mViewStartY;

    private float mTouchStartX;

    private float mTouchStartY;

    /**
     * True while a resize handle is being dragged.
     */
    public boolean isResizing() {
        return mIsResizing;
    }

    /**
     * Drag handler for events passed in from outside; their coordinates are compared directly with
     * getX and getY, so they are expected in this view's parent's coordinates. Returns true only
     * when the event is taken as a drag event. It returns false when the view is disabled, touch
     * is ignored, the event lies outside the frame with an intercepting container, or a resize is
     * in progress.
     */
    public boolean touch(MotionEvent motionEvent) {
        Debug.v(TAG, "touch");

        boolean result = false;
        if (isEnabled() && !mIgnoreTouch
                ) {
            // An intercepted event outside the frame ends any drag, so later moves are dropped
            // until a down lands inside. Points exactly on the edges count as inside.
            if (mContainerView.isInterceptTouch() &&
                    (motionEvent.getX() < getX()
                    || getX() + getWidth() < motionEvent.getX()
                    || motionEvent.getY() < getY()
                    || getY() + getHeight() < motionEvent.getY())) {
                Debug.d(TAG, "touch mIsMoving = false");
                mIsMoving = false;
            } else if (mIsResizing) {
                Debug.d(TAG, "touch mIsResizing");
            } else {
                float distanceX = 0;
                float distanceY = 0;
                float newX = 0;
                float newY = 0;

                final float startX = 0;
                final float startY = 0;


                float minX;
                float minY;
                float maxX;
                float maxY;

                View parentView;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mShowGrayOutSide = false;
                        mIsMoving = true;
                        mViewStartX = getX();
                        mViewStartY = getY();
                        mTouchStartX = motionEvent.getX();
                        mTouchStartY = motionEvent.getY();

                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (mIsMoving) {
                            mShowGrayOutSide = false;

                            // Unlike the listener, this applies the full offset since the previous
                            // event and refreshes both start positions after each step, so
                            // movement is incremental. Example: view at 300 and the finger moving
                            // from 400 to 430 move the view to 330 before clamping.
                            distanceX = motionEvent.getX() - mTouchStartX;
                            distanceY = motionEvent.getY() - mTouchStartY;

                            parentView = (View) getParent();
                            minX = startX - mShapeMargin;
                            minY = startY - mShapeMargin;
                            maxX = parentView.getWidth() - getWidth() + mShapeMargin;
                            maxY = parentView.getHeight() - getHeight() + mShapeMargin;
                            if (mEnableDrawRectF != null) {
                                minX = mEnableDrawRectF.left - mShapeMargin;
                                minY = mEnableDrawRectF.top - mShapeMargin;
                                maxX = mEnableDrawRectF.right - getWidth() + mShapeMargin;
                                maxY = mEnableDrawRectF.bottom - getHeight() + mShapeMargin;
                            }

                            newX = mViewStartX + distanceX;
                            newY = mViewStartY + distanceY;

                            if (newX < minX) {
                                setX(minX);
                            } else if (maxX < newX) {
                                setX(maxX); }
                            else {
                                setX(newX);
                            }

                            if (newY < minY) {
                                setY(minY);
                            } else if (maxY < newY) {
                                setY(maxY);
                            } else {
                                setY(newY);
                            }

                            // The base comes from the clamped position, so after reaching a bound,
                            // further movement starts from that edge.
                            mViewStartX = getX();
                            mViewStartY = getY();
                            mTouchStartX = motionEvent.getX();
                            mTouchStartY = motionEvent.getY();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mShowGrayOutSide = true;
                        break;
                    default:
                        break;
                }
                // Requested for down and up as well, so onLayout picks up the changed mask flag.
                requestLayout();
                result = true;
            }
        } else {
            Debug.d(TAG, "touch !isEnabled()");
        }
        return result;
    }

    /**
     * Shows only the four corner handles for a circle, each sized to the big drawable and placed
     * at the point given in map; any other key in map is skipped. Existing handles are first
     * removed and forgotten. If mEnableDrawRectF is no larger than the threshold in either
     * direction, no handles are created at all, and the circle can then only be moved.
     */
    private void createCirclePointImage(Map<TrimAreaPointType, Point> map) {
        Debug.v(TAG, "createCirclePointImage");
        View child = null;
        if(mPointImageMap.size() > 0) {
            for (Map.Entry<TrimAreaPointType, View> entry : mPointImageMap
                    .entrySet()) {
                removeView(entry.getValue());
            }
        }
        mPointImageMap.clear();

        if (mEnableDrawRectF != null) {
            // The threshold is the minimum area minus both margins. Example: a minimum size of 200
            // and a margin of 20 give 160, so an allowed area 150 wide gets no handles.
            int minShapeViewSize = mMinAreaSize - mShapeMargin * 2;
            if (mEnableDrawRectF.width() <= minShapeViewSize
                    || mEnableDrawRectF.height() <= minShapeViewSize) {
                return;
            }
        }

        for (Map.Entry<TrimAreaPointType, Point> entry : map.entrySet()) {
            TrimAreaPointType type = entry.getKey();
            Point point = entry.getValue();
            switch (type) {
                case LEFT_UP:
                    child = findViewById(R.id.point_left_top);
                    break;
                case LEFT_DOWN:
                    child = findViewById(R.id.point_left_bottom);
                    break;
                case RIGHT_UP:
                    child = findViewById(R.id.point_right_top);
                    break;
                case RIGHT_DOWN:
                    child = findViewById(R.id.point_right_bottom);
                    break;
                default:
                    continue;
            }
            // The handle's layout size is set to the drawable's size, matching the bitmap
            // drawPointImage draws at the same spot.
            ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
            layoutParams.height = mBigPointHeight;
            layoutParams.width = mBigPointWidth;
            child.setLayoutParams(layoutParams);
            child.setX((float) point.x);
            child.setY((float) point.y);
            child.setVisibility(View.VISIBLE);
            // Each handle gets its own listener, bound to its position type, which decides how a
            // drag changes width, height and position.
            child.setOnTouchListener(new ResizeTouchListener(type));
            mPointImageMap.put(type, child);
        }
    }

    /**
     * Square counterpart: corners use the big drawable and edge centers the small one. A narrow
     * allowed area hides the left and right center handles, a short one hides the top and bottom
     * center handles, and either one hides all corners, which change both width and height.
     */
    private void createSquarePointImage(Map<TrimAreaPointType, Point> map) {
        Debug.v(TAG, "createSquarePointImage");
        View child = null;

        if(mPointImageMap.size() > 0) {
            for (Map.Entry<TrimAreaPointType, View> entry : mPointImageMap
                    .entrySet()) {
                removeView(entry.getValue());
            }
        }
        mPointImageMap.clear();

        boolean hideHorizontalPoint = false;
        boolean hideVerticalPoint = false;
        if (mEnableDrawRectF != null) {
            int minShapeViewSize = mMinAreaSize - mShapeMargin * 2;
            if (mEnableDrawRectF.width() <= minShapeViewSize){
                hideHorizontalPoint = true;
            }
            if(mEnableDrawRectF.height() <= minShapeViewSize){
                hideVerticalPoint = true;
            }
        }

        for (Map.Entry<TrimAreaPointType, Point> entry : map.entrySet()) {
            TrimAreaPointType type = entry.getKey();
            Point point = entry.getValue();
            switch (type) {
                case LEFT_UP:
                    if(!hideHorizontalPoint && !hideVerticalPoint) {
                        child = findViewById(R.id.point_left_top);
                        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                        layoutParams.height = mBigPointHeight;
                        layoutParams.width = mBigPointWidth;
                        child.setLayoutParams(layoutParams);
                    }else {
                        continue;
                    }
                    break;
                case LEFT_DOWN:
                    if(!hideHorizontalPoint && !hideVerticalPoint) {
                        child = findViewById(R.id.point_left_bottom);
                        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                        layoutParams.height = mBigPointHeight;
                        layoutParams.width = mBigPointWidth;
                        child.setLayoutParams(layoutParams);
                    }else {
                        continue;
                    }
                    break;
                case RIGHT_UP:
                    if(!hideHorizontalPoint && !hideVerticalPoint) {
                        child = findViewById(R.id.point_right_top);
                        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                        layoutParams.height = mBigPointHeight;
                        layoutParams.width = mBigPointWidth;
                        child.setLayoutParams(layoutParams);
                    }else {
                        continue;
                    }
                    break;
                case RIGHT_DOWN:
                    if(!hideHorizontalPoint && !hideVerticalPoint) {
                        child = findViewById(R.id.point_right_bottom);
                        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                        layoutParams.height = mBigPointHeight;
                        layoutParams.width = mBigPointWidth;
                        child.setLayoutParams(layoutParams);
                    }else {
                        continue;
                    }
                    break;
                case CENTER_UP:
                    if(!hideVerticalPoint) {
                        child = findViewById(R.id.point_top_center);
                        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                        layoutParams.height = mSmallPointHeight;
                        layoutParams.width = mSmallPointWidth;
                        child.setLayoutParams(layoutParams);
                    }else {
                        continue;
                    }
                    break;
                case CENTER_DOWN:
                    if(!hideVerticalPoint) {
                        child = findViewById(R.id.point_bottom_center);
                        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                        layoutParams.height = mSmallPointHeight;
                        layoutParams.width = mSmallPointWidth;
                        child.setLayoutParams(layoutParams);
                    }else {
                        continue;
                    }
                    break;
                case LEFT_CENTER:
                    if(!hideHorizontalPoint) {
                        child = findViewById(R.id.point_left_center);
                        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                        layoutParams.height = mSmallPointHeight;
                        layoutParams.width = mSmallPointWidth;
                        child.setLayoutParams(layoutParams);
                    }else {
                        continue;
                    }
                    break;
                case RIGHT_CENTER:
                    if(!hideHorizontalPoint) {
                        child = findViewById(R.id.point_right_center);
                        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                        layoutParams.height = mSmallPointHeight;
                        layoutParams.width = mSmallPointWidth;
                        child.setLayoutParams(layoutParams);
                    }else {
                        continue;
                    }
                    break;
                default:
                    continue;
            }
            // Common tail for every handle kept above; skipped types never reach it because of
            // continue.
            child.setX((float) point.x);
            child.setY((float) point.y);
            child.setVisibility(View.VISIBLE);
            child.setOnTouchListener(new ResizeTouchListener(type));
            mPointImageMap.put(type, child);
        }
    }

    /**
     * Repositions each handle currently in mPointImageMap. map must hold a point for each of those
     * types, because a missing entry gives null and reading point.x then throws. Types without a
     * created handle are not added here.
     */
    private void movePointImage(Map<TrimAreaPointType, Point> map) {
        Debug.v(TAG, "movePointImage");
        View child;
        for (Map.Entry<TrimAreaPointType, View> entry : mPointImageMap.entrySet()) {
            TrimAreaPointType type = entry.getKey();
            child = entry.getValue();
            Point point = map.get(type);
            child.setX((float) point.x);
            child.setY((float) point.y);
        }
    }

    /**
     * Smallest width and height a resize may produce, read from resources in init. It is also the
     * basis of the handle-hiding threshold.
     */
    private int mMinAreaSize;

    /**
     * Read on every drag and resize step, but only the first init uses it to choose which handles
     * exist. Passing null falls back to the parent's bounds.
     */
    public void setEnableDrawRectF(RectF rectF) {
        Debug.v(TAG, "setEnableDrawRectF");
        mEnableDrawRectF = rectF;
    }

    /**
     * Resizes the frame from one handle. It uses raw screen coordinates, which do not shift when
     * the handle and frame move during the gesture.
     */
    private class ResizeTouchListener implements View.OnTouchListener {

        private TrimAreaPointType mPointType;
        private float prevRawX;
        private float prevRawY;

        public ResizeTouchListener(TrimAreaPointType type) {
            mPointType = type;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            Debug.v(TAG, "ResizeTouchListener onTouch");
            if (isEnabled() && !mIgnoreTouch) {
                if(mTrimAreaEventListener != null) {
                    mTrimAreaEventListener.onTouch(motionEvent.getAction());
                }

                switch (motionEvent.getAction()) {
                    // Down marks resizing, which stops touch() from dragging, and records the
                    // start point.
                    case MotionEvent.ACTION_DOWN:
                        mShowGrayOutSide = false;
                        mIsResizing = true;
                        prevRawX = motionEvent.getRawX();
                        prevRawY = motionEvent.getRawY();
                        requestLayout();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mShowGrayOutSide = false;
                        // The maximum size is the allowed area plus a margin on both sides.
                        // Example: an allowed width of 600 and a margin of 20 give 640.
                        ViewGroup.LayoutParams params = getLayoutParams();
                        View parentView = (View) getParent();
                        int parentMaxWidth;
                        int parentMaxHeight;
                        if(mEnableDrawRectF != null) {
                            parentMaxWidth = (int) (mEnableDrawRectF.width() + mShapeMargin * 2f);
                            parentMaxHeight = (int) (mEnableDrawRectF.height() + mShapeMargin * 2f);
                        } else {
                            parentMaxWidth =  parentView.getWidth() + (int)(mShapeMargin * 2f);
                            parentMaxHeight = parentView.getHeight() + (int)(mShapeMargin * 2f);
                        }

                        // Deltas are truncated to whole pixels. The previous position advances at
                        // once, so it refers to this event even if the step is rejected below.
                        int distanceX = (int) (motionEvent.getRawX() - prevRawX);
                        int distanceY = (int) (motionEvent.getRawY() - prevRawY);

                        prevRawX = motionEvent.getRawX();
                        prevRawY = motionEvent.getRawY();

                        // For corners, both sizes come from the same dominant delta, so a corner
                        // drag changes width and height by the same amount.
                        int newWidth = updateWidth(mPointType, distanceX, distanceY);
                        int newHeight = updateHeight(mPointType, distanceX, distanceY);

                        switch (mPointType) {
                            case LEFT_UP:
                            case LEFT_DOWN:
                            case RIGHT_UP:
                            case RIGHT_DOWN:
                                // A corner step that leaves the size range in either direction is
                                // dropped and the current size kept. Edge handles instead clamp
                                // their single dimension to the range.
                                if (newWidth > parentMaxWidth
                                        || newWidth < mMinAreaSize
                                        || newHeight > parentMaxHeight
                                        || newHeight < mMinAreaSize) {
                                    newWidth = params.width;
                                    newHeight = params.height;
                                }
                                break;
                            case CENTER_UP:
                            case CENTER_DOWN:
                                if (newHeight < mMinAreaSize) {
                                    newHeight = mMinAreaSize;
                                } else if (parentMaxHeight < newHeight) {
                                    newHeight = parentMaxHeight;
                                }
                                break;
                            case LEFT_CENTER:
                            case RIGHT_CENTER:
                                if (newWidth < mMinAreaSize) {
                                    newWidth = mMinAreaSize;
                                } else if (parentMaxWidth < newWidth) {
                                    newWidth = parentMaxWidth;
                                }
                                break;
                            default:
                                break;
                        }

                        // The position shifts by the size change on the side being dragged, so the
                        // opposite edge stays put. Example: LEFT_UP with delta (-10, -4) turns
                        // 300×300 into 310×310, and in left-to-right layout X and Y both drop by
                        // 10.
                        float newX = updateX(newWidth - getWidth());
                        float newY = updateY(newHeight - getHeight());

                        final int startX = 0;
                        final int startY = 0;
                        // Unlike the drag limits, these limits bound the frame's far edge, X plus
                        // width, rather than X alone.
                        float minX = startX - mShapeMargin;
                        float minY = startY - mShapeMargin;
                        float maxX = parentView.getWidth() + mShapeMargin;
                        float maxY = parentView.getHeight() + mShapeMargin;

                        if (mEnableDrawRectF != null) {
                            minX = mEnableDrawRectF.left - mShapeMargin;
                            minY = mEnableDrawRectF.top - mShapeMargin;
                            maxX = mEnableDrawRectF.right + mShapeMargin;
                            maxY = mEnableDrawRectF.bottom + mShapeMargin;
                        }

                        // A step that would push the frame outside the bounds is consumed but not
                        // applied. prevRawX and prevRawY have already advanced, so that finger
                        // movement is lost rather than carried over.
                        if (newX < minX || newY < minY
                                || maxX < newWidth + newX
                                || maxY < newHeight + newY) {
                            return true;
                        }

                        // Position and size are applied together. setLayoutParams requests a new
                        // layout, which moves the handles and refreshes the mask.
                        setX(newX);
                        setY(newY);
                        params.width = newWidth;
                        params.height = newHeight;
                        setLayoutParams(params);
                        break;
                    // Up or cancel ends resizing and restores the closed mask on the next layout.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mShowGrayOutSide = true;
                        mIsResizing = false;
                        requestLayout();
                        break;
                    default:
                        break;
                }
                // Events are consumed while the view is enabled and touch is not ignored;
                // otherwise false lets them pass on.
                return true;
            }
            return false;
        }

        /**
         * Computes the new width from the current layout width. Corners use whichever delta is
         * larger, with ties going to diffY. LEFT_DOWN and RIGHT_UP choose the sign by which axis
         * won, so dragging outward always grows the frame. Example: RIGHT_UP with (3, -8) uses -8
         * and grows by 8. When diffX equals diffY, the diffX branch runs. Other handle types keep
         * the width.
         */
        private int updateWidth(TrimAreaPointType pointType, int diffX, int diffY) {
            ViewGroup.LayoutParams params = getLayoutParams();
            int newWidth = params.width;
            int actionDist = diffX;
            if (Math.abs(diffX) > Math.abs(diffY)) {
                actionDist = diffX;
            } else {
                actionDist = diffY;
            }
            switch (pointType) {
                case LEFT_UP:
                    newWidth = params.width - actionDist;
                    break;
                case LEFT_DOWN:
                    if (actionDist == diffX) {
                        newWidth = params.width - actionDist;
                    } else {
                        newWidth = params.width + actionDist;
                    }
                    break;
                case RIGHT_UP:
                    if (actionDist == diffX) {
                        newWidth = params.width + actionDist;
                    } else {
                        newWidth = params.width - actionDist;
                    }
                    break;
                case RIGHT_DOWN:
                    newWidth = params.width + actionDist;
                    break;
                case LEFT_CENTER:
                    newWidth = params.width - diffX;
                    break;
                case RIGHT_CENTER:
                    newWidth = params.width + diffX;
                    break;
                default:
                    break;
            }

            return newWidth;
        }

        /**
         * Mirrors updateWidth, so a corner always yields the same change in height as in width.
         * The top and bottom center handles use diffY only; the other handle types keep the
         * height.
         */
        private int updateHeight(TrimAreaPointType pointType, int diffX, int diffY) {
            ViewGroup.LayoutParams params = getLayoutParams();
            int newHeight = params.height;
            int actionDist = diffX;
            if (Math.abs(diffX) > Math.abs(diffY)) {
                actionDist = diffX;
            } else {
                actionDist = diffY;
            }
            switch (pointType) {
                case LEFT_UP:
                    newHeight = params.height - actionDist;
                    break;
                case LEFT_DOWN:
                    if (actionDist == diffX) {
                        newHeight = params.height - actionDist;
                    } else {
                        newHeight = params.height + actionDist;
                    }
                    break;
                case RIGHT_UP:
                    if (actionDist == diffX) {
                        newHeight = params.height + actionDist;
                    } else {
                        newHeight = params.height - actionDist;
                    }
                    break;
                case RIGHT_DOWN:
                    newHeight = params.height + actionDist;
                    break;
                case CENTER_UP:
                    newHeight = params.height - diffY;
                    break;
                case CENTER_DOWN:
                    newHeight = params.height + diffY;
                    break;
                default:
                    break;
            }

            return newHeight;
        }

        /**
         * distance is the width change. In left-to-right layout, left-side handles move X left by
         * the growth. In right-to-left layout, only right-side handles change X, adding the
         * growth. All other handles keep X.
         */
        private float updateX(int distance) {
            float newX = getX();
            if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                switch (mPointType) {
                    case RIGHT_UP:
                    case RIGHT_DOWN:
                    case RIGHT_CENTER:
                        newX = getX() + distance;
                        break;
                    default:
                        break;
                }
            } else {
                switch (mPointType) {
                    case LEFT_UP:
                    case LEFT_DOWN:
                    case LEFT_CENTER:
                        newX = getX() - distance;
                        break;
                    default:
                        break;
                }
            }
            return newX;
        }

        /**
         * Top handles move Y up by the height growth so the bottom edge stays fixed; other handles
         * keep Y.
         */
        private float updateY(int distance) {
            float newY = getY();
            switch (mPointType) {
                case LEFT_UP:
                case RIGHT_UP:
                case CENTER_UP:
                    newY = getY() - distance;
                    break;
                default:
                    break;
            }
            return newY;
        }

    }

    /**
     * Requesting layout makes onLayout remove the handles right away when ignore is true.
     */
    public void setIgnoreTouch(boolean ignore) {
        mIgnoreTouch = ignore;
        requestLayout();
    }
}
