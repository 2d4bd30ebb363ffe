/*
 * Lets the user trace finger strokes over a sticker image to erase or restore parts of its cutout,
 * and shows the result. onTouchEvent passes each event to editSticker, which collects points
 * relative to the sticker area, and to drawPath, which builds the guide line that dispatchDraw
 * paints along with a fading start icon. On touch-down, SetVariantTask picks the edit type on the
 * worker thread; during the stroke a timer posts DoCutoutTask batches every 750 ms, and release
 * posts the last batch. DoCutoutTask either drives CutoutlibWrapper and shows its output through
 * updateViewFreeFormByLib, or paints into the cutout memory through updateViewFreeFormByOrg. Both
 * post the new bitmap to the UI handler, and the last batch calls finishStickerEdit, which clears
 * the trace and accepts touches again. setApplication and setAdjustScale must be called before the
 * first touch, since editSticker reads the application and divides by the scale.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velnenor.androidapp.cameraaddon.stickercreator.CutoutlibWrapper;
import com.velnenor.androidapp.cameraaddon.stickercreator.R;
import com.velnenor.androidapp.cameraaddon.stickercreator.ShapeSelectorAdapter;
import com.velnenor.androidapp.cameraaddon.stickercreator.StickerCreatorApplication;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.TextureUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.TrimUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.WorkerTheard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * RelativeLayout that holds the child ImageView with id sticker_image, draws the stroke guide and
 * start icon over its children, and owns a worker thread for the cutout work. Touches are taken
 * only while it is editable and no edit is pending.
 */
public class StickerEditView extends RelativeLayout {

    /**
     * Log tag passed to Debug.v.
     */
    private static final String TAG = "StickerEditView";

    /** Edit mode of the traced stroke */
    private enum EditType {
        /** erase the traced area. */
        REDUCE,
        /** restore the traced area. */
        ADD
    }

    /** Submitted interval [ms] */
    private static final int EDIT_TIMER = 750;

    /**
     * Stride through the collected points: a batch is sent only when it holds more than this many
     * points, and DoCutoutTask draws one brush segment per stride.
     */
    private static final int SKIP_POINT_VALUE = 5;

    /**
     * Delay in ms before the start icon begins to fade, counted from the first move that goes
     * beyond mIconHiddenDistance.
     */
    private static final int ICON_HIDDEN_DELAY = 1000;
    /**
     * Period in ms between fade ticks; each tick takes 0.1 off the alpha, so from 1.0 the icon is
     * gone after roughly ten ticks, about 200 ms after the delay.
     */
    private static final int ICON_HIDDEN_PELIOD = 20;

    /** Alpha mask of a pixel */
    private static final int ALPHA_MASK = 0xFF000000;

    /** Worker thread */
    private WorkerTheard mWorkerTheard;

    /** Point cloud of movement track */
    private List<Point> mPoints;

    /** Path line */
    private Path mPath;

    /**
     * Distance in pixels from the touch-down point that the finger must pass before the icon fade
     * is scheduled; read from resources in init.
     */
    private int mIconHiddenDistance = 0;

    /**
     * Divisor that turns mMaxEdgeLineSize into picture pixels; it stays zero until setAdjustScale
     * is called, so it must be set before any stroke or redraw divides by it.
     */
    private float mAdjustScale = 0f;
    /**
     * Edge line width in pixels, from init; the picture is shown with padding of this size (in
     * picture pixels) on every side, which is why touch coordinates are taken inside that padding.
     */
    private float mMaxEdgeLineSize = 0.0f;

    /**
     * Source of the shape, picture size, cutout memory and original image; set through
     * setApplication.
     */
    private StickerCreatorApplication mApplication;

    /**
     * Only LANDSCAPE draws the start icon as is, above the point; any other value draws a copy
     * rotated 270 degrees, to the left of the point.
     */
    private int mLayoutOrientation = Configuration.ORIENTATION_LANDSCAPE;

    /**
     * Edit type of the current stroke; null means dispatchDraw draws no guide or icon. Set by
     * SetVariantTask on the worker thread or directly for a touch-down outside the sticker, and
     * cleared by clearCanvas.
     */
    private EditType mEditType = null;
    /**
     * True from touch-up until finishStickerEdit runs; while true, onTouchEvent ignores input so a
     * new stroke can't start before the last one is processed.
     */
    private boolean mIsEditing = false;
    /**
     * Repeating batch timer of the current stroke; replaced on each touch-down and cancelled on up
     * or cancel.
     */
    private Timer mTimer = null;

    /**
     * Receives the start and finish callbacks; may be null, and every call site checks.
     */
    private StickerEditListener mStickerEditListener;

    /**
     * Fade timer of the start icon; null while none is scheduled, which is how ACTION_MOVE
     * schedules at most one per stroke.
     */
    private Timer mHiddenStartIconTimer = null;
    /**
     * Touch-down point in view coordinates, clamped to the view, where the icon is anchored; the
     * fade sets it to null when the alpha reaches zero.
     */
    private Point mStartPoint;

    /**
     * Makes onStartPathDraw and showNoTextureSticker run only on the first move of a stroke; reset
     * on up or cancel.
     */
    private boolean mIsDrawingPath = false;
    /**
     * Icon opacity from 0 to 1; dispatchDraw multiplies it by 255 for the paint alpha.
     */
    private float mStartIconAlpha = 0.0f;

    /**
     * When false, onTouchEvent returns false and no stroke starts.
     */
    private boolean mIsEditable = true;

    public StickerEditView(final Context context,
            final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Every constructor runs init, so the worker thread exists before any touch can post to
        // it.
        init();
    }

    public StickerEditView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StickerEditView(final Context context) {
        super(context);
        init();
    }

    /**
     * onStartPathDraw fires on the first move of a stroke, onStartEdit on release before the last
     * batch is posted, and onFinishEdit from finishStickerEdit on the UI thread.
     */
    public interface StickerEditListener {
        public void onStartEdit();
        public void onFinishEdit();
        public void onStartPathDraw();
    }

    //==============================================================================================
    // Method override
    //==============================================================================================
    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // Returning true on ACTION_DOWN is what makes Android deliver the later move and up
        // events; returning false while disabled or editing lets the event go elsewhere.
        boolean ret = false;

        if (mIsEditable && !mIsEditing) {
            ret = true;
        }

        if (ret) {
            // editSticker handles the cutout and drawPath the guide; drawPath sets mStartPoint on
            // touch-down, which editSticker reads on later moves to measure the distance.
            editSticker(event);
            drawPath(event);
        }

        return ret;
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // Children are drawn first so the guide and icon sit on top of the sticker image.
        super.dispatchDraw(canvas);

        // For a touch-down inside the sticker, mEditType is only set once SetVariantTask has run
        // on the worker thread, so nothing is overlaid before then.
        if (mEditType != null) {
            if (mPath != null) {
                if (EditType.ADD == mEditType) {
                    // The wide outer stroke goes first and the inner one over it, giving a
                    // bordered line; the outer width is the inner width plus twice the outer-width
                    // dimension.
                    canvas.drawPath(mPath, getAddLineOuterPaint());
                    canvas.drawPath(mPath, getAddLineInnerPaint());
                } else if (EditType.REDUCE == mEditType) {
                    canvas.drawPath(mPath, getReduceLineOuterPaint());
                    canvas.drawPath(mPath, getReduceLineInnerPaint());
                }
            }

            if (mStartPoint != null) {
                Point startPoint = mStartPoint;
                int resId = 0;

                if (EditType.ADD == mEditType) {
                    resId = R.drawable.cam_sticker_creator_restore_guide_icn;
                } else if (EditType.REDUCE == mEditType) {
                    resId = R.drawable.cam_sticker_creator_erase_guide_icn;
                }

                if (resId > 0) {
                    // The icon drawable is fetched on every draw while a start point exists.
                    BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(resId);

                    if (drawable != null && drawable.getBitmap() != null) {
                        Bitmap bitmap;
                        float pointX;
                        float pointY;
                        // The icon's bottom centre sits on the start point: a 40x60 icon at (100,
                        // 200) is drawn at (80, 140).
                        if (mLayoutOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                            bitmap = drawable.getBitmap();

	                        pointX = startPoint.x
	                                        - (bitmap.getWidth() / 2f);
	                        pointY = startPoint.y -
	                                bitmap.getHeight();
                        } else {
                            // A bitmap with width and height swapped takes the icon rotated 270
                            // degrees; the rotation alone would put it at negative y, so the
                            // translate by the source width moves it back into the bitmap.
                            bitmap = Bitmap.createBitmap(
                                            drawable.getBitmap().getHeight(),
                                            drawable.getBitmap().getWidth(),
                                            Config.ARGB_8888);

                            Canvas rotateCanvas = new Canvas(bitmap);

                            Matrix matrix = new Matrix();
                            matrix.postRotate(270f);
                            matrix.postTranslate(0f, drawable.getBitmap().getWidth());

                            rotateCanvas.drawBitmap(drawable.getBitmap(), matrix, null);

            				// The rotated icon's right-edge centre sits on the start point: a
            				// 40x60 source, rotated to 60x40, at (100, 200) is drawn at (40, 180).
            				pointX = startPoint.x - bitmap.getWidth();
            				pointY = startPoint.y - (bitmap.getHeight() / 2f);
                        }

                        Paint paint = new Paint();
                        // Alpha 1.0 gives 255 and 0.5 gives 128, after rounding.
                        paint.setAlpha(Math.round(255 * mStartIconAlpha));

                        canvas.drawBitmap(bitmap, pointX, pointY, paint);
                    }
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Asks the worker thread started in init to quit when the view leaves the window.
        mWorkerTheard.quit();
        super.onDetachedFromWindow();
    }

    public void setStickerEditListener(final StickerEditListener stickerEditListener) {
        mStickerEditListener = stickerEditListener;
    }

    public void setApplication(final StickerCreatorApplication application) {
        mApplication = application;
    }

    /**
     * Called by finishStickerEdit and also public; it invalidates only when a path existed, since
     * the other fields alone do not trigger a redraw.
     */
    public void clearCanvas() {
        mEditType = null;

        if (mHiddenStartIconTimer != null) {
            mHiddenStartIconTimer.cancel();
            mHiddenStartIconTimer = null;
        }

        if (mStartPoint != null) {
            mStartPoint = null;
        }

        if (mPoints != null) {
            mPoints.clear();
        }

        if (mPath != null) {
            mPath.reset();
            mPath = null;
            invalidate();
        }
    }

    public void setEditable(boolean isEditable) {
        mIsEditable = isEditable;
    }

    /**
     * The worker thread is started and its handler made here, before any touch can post tasks to
     * it; the icon distance and edge line size are also read once here.
     */
    private void init() {

        mWorkerTheard = new WorkerTheard("StickerEdit");
        mWorkerTheard.start();
        mWorkerTheard.initHandler();

        mIconHiddenDistance = getResources().
                getDimensionPixelSize(R.dimen.edit_type_icon_hidden_distance);

        // maximum edge line size in pixels
        mMaxEdgeLineSize = TextureUtils.convDipToPixel(getContext(),
                TextureUtils.TexturePattern.getMaxEdgeLineSize());
    }

    /**
     * Paints are built afresh on each draw from colour and dimension resources; unlike the reduce
     * pair, the add pair does not turn on anti-aliasing.
     */
    private Paint getAddLineInnerPaint() {
        Resources res = getResources();
        Paint paint = new Paint();
        paint.setColor(res.getColor(R.color.sticker_edit_line_add_inner));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(res.getDimension(R.dimen.sticker_edit_line_inner_width));

        return paint;
    }

    /**
     * Outer width is the inner width plus the outer-width dimension on both sides, e.g. 6 + 2 * 3
     * = 12 pixels.
     */
    private Paint getAddLineOuterPaint() {
        Resources res = getResources();
        Paint paint = new Paint();
        paint.setColor(res.getColor(R.color.sticker_edit_line_add_outer));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        float width = res.getDimension(R.dimen.sticker_edit_line_inner_width)
                + (res.getDimension(R.dimen.sticker_edit_line_outer_width) * 2);
        paint.setStrokeWidth(width);

        return paint;
    }

    private Paint getReduceLineInnerPaint() {
        Resources res = getResources();
        Paint paint = new Paint();
        paint.setColor(res.getColor(R.color.sticker_edit_line_reduce_inner));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(res.getDimension(R.dimen.sticker_edit_line_inner_width));

        return paint;
    }

    private Paint getReduceLineOuterPaint() {
        Resources res = getResources();
        Paint paint = new Paint();
        paint.setColor(res.getColor(R.color.sticker_edit_line_reduce_outer));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        float width = res.getDimension(R.dimen.sticker_edit_line_inner_width)
                + (res.getDimension(R.dimen.sticker_edit_line_outer_width) * 2);
        paint.setStrokeWidth(width);

        return paint;
    }

    /**
     * Erasing paint for the cutout bitmap: SRC_IN keeps the source colour only where the bitmap
     * already has alpha, and the source is transparent, so pixels under the stroke become clear.
     */
    private Paint getReduceFreeFormByOrg(float canvasScale) {

        Resources res = getResources();
        Paint paint = new Paint();
        paint.setColor(res.getColor(android.R.color.transparent));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        paint.setAntiAlias(true);

        float width = res.getDimension(R.dimen.sticker_edit_line_inner_width)
                + (res.getDimension(R.dimen.sticker_edit_line_outer_width) * 2);
        // Dividing by the image scale turns the on-screen width into picture pixels: a 12-pixel
        // line on an image shown at scale 0.5 becomes 24 pixels in the picture.
        paint.setStrokeWidth(width / canvasScale);

        return paint;
    }

    /**
     * Clamps the touch to the view, e.g. x = -5 becomes 0 and x = width + 3 becomes width - 1,
     * then extends the guide path; up and cancel leave the path for clearCanvas to remove.
     */
    private void drawPath(final MotionEvent event) {
        int x = (int) event.getX();
        int limitX = getWidth() - 1;
        if (x < 0) {
            x = 0;
        } else if (x > limitX) {
            x = limitX;
        }

        int y = (int) event.getY();
        int limitY = getHeight() - 1;

        if (y < 0) {
            y = 0;
        } else if (y > limitY) {
            y = limitY;
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mPath = new Path();
            mPath.moveTo((float) x, (float) y);
            mStartPoint = new Point(x, y);
            break;
        case MotionEvent.ACTION_MOVE:
            if (mPath != null) {
                mPath.lineTo((float) x, (float) y);
            } else {
                mPath = new Path();
                mPath.moveTo((float) x, (float) y);
            }
            break;
        default:
            break;
        }

        invalidate();
    }

    /**
     * Gives the touch position relative to the top-left of the unpadded sticker area, rounded:
     * (150.6, 80.2) with left 20 and top 30 gives (131, 50); the result is negative or past the
     * area when the finger is outside it.
     */
    private Point makePoint(final MotionEvent event, final RectF origActualStickerRect) {
    	return new Point(Math.round(event.getX() - origActualStickerRect.left),
                 		       Math.round(event.getY() - origActualStickerRect.top));
    }

    /** Finger tracing event */
    private void editSticker(final MotionEvent event) {
        // Only SMART_FORM is edited; for any other shape the touch still builds mPath, but with
        // mEditType null nothing is drawn.
        final ShapeSelectorAdapter.Shape shape = mApplication.getShape();

        if (shape == ShapeSelectorAdapter.Shape.SMART_FORM) {

            // view size's image
            final ImageView stickerImage = (ImageView) findViewById(R.id.sticker_image);
            Bitmap stickerBmp = ((BitmapDrawable) stickerImage.getDrawable()).getBitmap();
            // The rectangle corresponding to the drawing area of the actual image.
            final RectF dispActualStickerRect =
            		TrimUtils.getDisplayImageActualRect(getContext(),
            				stickerImage, ((BitmapDrawable) stickerImage.getDrawable()).getBitmap());

            // ratio between screen and actual image
            final float dispScaleX = stickerBmp.getWidth() / dispActualStickerRect.width();
            // Screen-to-bitmap factors of the shown image, e.g. a 1200-pixel-wide bitmap shown 600
            // pixels wide gives 2.
            final float dispScaleY = stickerBmp.getHeight() / dispActualStickerRect.height();

            // Scale of the image matrix
            final float[] matrixValues = new float[9];
            stickerImage.getImageMatrix().getValues(matrixValues);
            // Padding in screen pixels: picture padding mMaxEdgeLineSize / mAdjustScale times the
            // image's x scale, e.g. 20 / 2 = 10 picture pixels at scale 0.5 gives 5.
            final int linePixel = Math.round((mMaxEdgeLineSize / mAdjustScale) * matrixValues[Matrix.MSCALE_X]);

            // The area corresponding to the scaled image
            final RectF origActualStickerRect = new RectF(dispActualStickerRect.left + linePixel,
            		dispActualStickerRect.top + linePixel,
            		dispActualStickerRect.right - linePixel,
            		dispActualStickerRect.bottom - linePixel);

            // Picture size in pixels, without the padding.
            final int picWidth = mApplication.getPictureWidth();
            final int picHeight = mApplication.getPictureHeight();

            // ratio between the original image and the actual sticker
            final float origScaleX = picWidth / origActualStickerRect.width();
            // Screen-to-picture factors over the unpadded area: a 2000-pixel-wide picture in a
            // 500-pixel area gives 4, so a touch 125 pixels in maps to picture x 500.
            final float origScaleY = picHeight / origActualStickerRect.height();

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	// A touch-down outside the unpadded area always starts an erase stroke, setting
            	// the library variant here on the UI thread; inside it, SetVariantTask decides on
            	// the worker thread from the pixel under the finger.
            	if (event.getX() < origActualStickerRect.left
            			|| event.getX() > origActualStickerRect.right
            			|| event.getY() < origActualStickerRect.top
            			|| event.getY() > origActualStickerRect.bottom) {
            		mEditType = EditType.REDUCE;
            		if (mApplication.isCutoutByLib()) {
            			CutoutlibWrapper.getInstance().setVariant(0);
                    }
                } else {
                	if (mApplication.isCutoutByLib()) {
                	    // The library takes picture coordinates, so the offset is taken from the
                	    // unpadded area and scaled by origScale.
                	    int startX = (int) ((event.getX() - origActualStickerRect.left) * origScaleX);
                		int startY = (int) ((event.getY() - origActualStickerRect.top) * origScaleY);
                		final SetVariantTask task = new SetVariantTask(startX, startY);
                		mWorkerTheard.post(task);
                	} else {
                        // Without the library, SetVariantTask reads the shown bitmap, which
                        // includes the padding, so the offset is taken from the whole displayed
                        // rectangle and scaled by dispScale.
                        int startX = (int) ((event.getX() - dispActualStickerRect.left)
                                * dispScaleX);
                        int startY = (int) ((event.getY() - dispActualStickerRect.top)
                                * dispScaleY);
                        final SetVariantTask task = new SetVariantTask(startX, startY);
                        mWorkerTheard.post(task);
                	}
                }

                // A new list starts each stroke, and its first point is the touch-down position.
                // The batch timer below takes points from it on its own thread.
                mPoints = Collections.synchronizedList(new ArrayList<Point>());
                mPoints.add(makePoint(event, origActualStickerRect));

                // A timer left from an earlier stroke is stopped before a new one starts.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }

                // A daemon timer fires first after 750 ms and then every 750 ms until up or
                // cancel.
                mTimer = new Timer(true);
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // A synchronized list uses itself as its lock, so holding it here keeps
                        // the UI thread's add from slipping between post, get, clear and add.
                        synchronized (mPoints) {
                            // Only batches of more than five points are sent; the last point is
                            // kept, so 12 points are posted and the list becomes just the twelfth,
                            // and the next batch continues without a gap.
                            if (mPoints.size() > SKIP_POINT_VALUE) {
                                // DoCutoutTask copies the points in its constructor, so clearing
                                // the list right after does not change the posted batch.
                                mWorkerTheard.post(new DoCutoutTask(mPoints, origScaleX, origScaleY, false));

                                Point lastPoint = mPoints.get(mPoints.size() - 1);
                                mPoints.clear();
                                mPoints.add(lastPoint);
                            }
                        }
                    }
                }, EDIT_TIMER, EDIT_TIMER);

                // A fade from the previous stroke is cancelled and the new icon starts fully
                // opaque.
                if (mHiddenStartIconTimer != null) {
                    mHiddenStartIconTimer.cancel();
                    mHiddenStartIconTimer = null;
                }

                mStartIconAlpha = 1.0f;
                break;

            case MotionEvent.ACTION_MOVE:
                mPoints.add(makePoint(event, origActualStickerRect));

                if (!mIsDrawingPath) {
                    mIsDrawingPath = true;

                    if (mStickerEditListener != null) {
                        mStickerEditListener.onStartPathDraw();
                        // Runs only when a listener is set; it posts a redraw of the sticker
                        // straight from the cutout memory.
                        showNoTextureSticker();
                    }
                }

                // The distance runs from the clamped start point to the raw touch: start (100,
                // 100) and finger (130, 140) give 50 pixels.
                if (mHiddenStartIconTimer == null && mStartPoint != null) {
                    double moveDistance = Math.sqrt(Math.pow(mStartPoint.x - event.getX(), 2)
                                                    + Math.pow(mStartPoint.y - event.getY(), 2));

                    if (moveDistance > mIconHiddenDistance) {

                        mHiddenStartIconTimer = new Timer(true);
                        mHiddenStartIconTimer.schedule(new TimerTask() {
                            // clearCanvas or the next stroke may clear or replace the field
                            // while a tick runs, so the tick ends its own timer.
                            private final Timer mOwnTimer = mHiddenStartIconTimer;

                            @Override
                            public void run() {
                                // Runs on the timer thread every 20 ms once the delay has passed.
                                mStartIconAlpha -= 0.1f;

                                if (mStartIconAlpha <= 0) {
                                    if (mStartIconAlpha < 0) {
                                        mStartIconAlpha = 0f;
                                    }
                                    mOwnTimer.cancel();
                                    if (mHiddenStartIconTimer == mOwnTimer) {
                                        mHiddenStartIconTimer = null;
                                    }
                                    mStartPoint = null;
                                }

                                // invalidate must run on the UI thread, so each tick posts it to
                                // the view's handler.
                                postUiHandler(new Runnable() {
                                    @Override
                                    public void run() {
                                        invalidate();
                                    }
                                });
                            }
                        }, ICON_HIDDEN_DELAY, ICON_HIDDEN_PELIOD);
                    }
                }

                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsDrawingPath = false;

                // Stopping the timer ends the periodic batches; whatever points remain go into the
                // last batch below.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }

                mPoints.add(makePoint(event, origActualStickerRect));
                // Blocks new touches until finishStickerEdit clears it.
                mIsEditing = true;

                if (mStickerEditListener != null) {
                    mStickerEditListener.onStartEdit();
                }

                // With five or fewer points no last batch is posted: a tap gives only the down and
                // up points, so nothing is cut out and the runnable below ends the edit.
                if (mPoints.size() > SKIP_POINT_VALUE) {
                	mWorkerTheard.post(new DoCutoutTask(mPoints, origScaleX, origScaleY, true));
                }

                // A fallback that ends the edit through the UI handler; the mIsEditing check keeps
                // it from running finishStickerEdit again once a last batch has done so.
                mWorkerTheard.post(new Runnable() {
                    @Override
                    public void run() {
                        postUiHandler(new Runnable() {
                            @Override
                            public void run() {
                                if (mIsEditing) {
                                    finishStickerEdit();
                                }
                            }
                        });
                    }
                });

                // Safe to clear because the last DoCutoutTask has already copied the points.
                mPoints.clear();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Runs on the worker thread after doCutout: the library updates the cutout memory within the
     * reported rectangle, the memory is stored back and shown with padding, e.g. a 1000x800
     * picture with linePixel 10 becomes 1020x820 with the picture at (10, 10).
     */
    private void updateViewFreeFormByLib(int x, int y, int width, int height, boolean isLastBatch) {

            int[] cutoutMem = mApplication.getCutoutMemory();
            if (cutoutMem == null) {
                Debug.v(TAG, "cutoutMem is null.");
                // isLastBatch marks the final batch of a stroke. Only that batch may end the edit,
                // so every early exit still calls finishStickerEdit when it is set.
                if (isLastBatch) {
                    postUiHandler(new Runnable() {
                        @Override
                        public void run() {
                            finishStickerEdit();
                        }
                    });
                }
                return;
            }

            boolean ret = CutoutlibWrapper.getInstance().updateBitmap(cutoutMem, x, y, width, height);
            if (!ret) {
                Debug.v(TAG, "update View error.");
                if (isLastBatch) {
                    postUiHandler(new Runnable() {
                        @Override
                        public void run() {
                            finishStickerEdit();
                        }
                    });
                }
                return;
            }

            // The updated array is stored back so later batches and redraws start from this
            // result.
            mApplication.setCutoutMemory(cutoutMem);

            int linePixel = Math.round(mMaxEdgeLineSize / mAdjustScale);
            final Bitmap bitmap = Bitmap.createBitmap(mApplication.getPictureWidth() + linePixel * 2,
                    mApplication.getPictureHeight() + linePixel * 2, Config.ARGB_8888);
            // The stride is the picture width, and the pixels go in at the padding offset on both
            // axes.
            bitmap.setPixels(cutoutMem, 0, mApplication.getPictureWidth(),
            		linePixel, linePixel, mApplication.getPictureWidth(), mApplication.getPictureHeight());

            // getHandler returns null while the view is not attached; then neither the image nor
            // the finish step is posted.
            final Handler uiHandler = getHandler();
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // redraw view
                        ImageView stickerImage = (ImageView) findViewById(R.id.sticker_image);
                        if (stickerImage != null) {
                            stickerImage.setImageDrawable(null);
                            stickerImage.setImageBitmap(bitmap);
                        }

                        if (isLastBatch) {
                            finishStickerEdit();
                        }
                    }
                });
            }
    }

    /**
     * Without the library: the cutout memory goes into a picture-size bitmap, the stroke path is
     * mapped to picture size, ADD paints the original image inside the path and REDUCE clears
     * pixels along it, and the result is written back to the memory.
     */
    private void updateViewFreeFormByOrg(final EditType editType, final List<Point> list,
    		final boolean isLastBatch) {

        Bitmap tempBitmap = null;

            // Without cutout memory, no bitmap is built: the image is cleared, and a last batch
            // still ends the edit.
            int[] orgIntArray = mApplication.getCutoutMemory();
            if (orgIntArray != null) {
                tempBitmap = Bitmap.createBitmap(
                                    mApplication.getPictureWidth(),
                                    mApplication.getPictureHeight(),
                                    Config.ARGB_8888);

                Canvas canvas = new Canvas(tempBitmap);

                // set original bitmap
                tempBitmap.setPixels(orgIntArray, 0, mApplication.getPictureWidth(),
                        0, 0, mApplication.getPictureWidth(),
                        mApplication.getPictureHeight());

                // path of interest, scaled to the bitmap size
                Path path = TrimUtils.changePointsToPath(list);
                ImageView stickerImage = (ImageView) findViewById(R.id.sticker_image);
                final RectF rect = TrimUtils.getDisplayImageActualRect(getContext(),
                		stickerImage, ((BitmapDrawable) stickerImage.getDrawable()).getBitmap());
                final float[] matrixValues = new float[9];
                stickerImage.getImageMatrix().getValues(matrixValues);
                final int linePixel = Math.round((mMaxEdgeLineSize / mAdjustScale) * matrixValues[Matrix.MSCALE_X]);

                final RectF origActualStickerRect = new RectF(rect.left + linePixel,
                		rect.top + linePixel,
                		rect.right - linePixel,
                		rect.bottom - linePixel);
                // The points are relative to the unpadded area, as makePoint gives them, so that
                // area's size and the picture size are used to convert the path.
                Point screen = new Point((int) origActualStickerRect.width(),
                		(int) origActualStickerRect.height());
                Point bitmapPoint = new Point(mApplication.getPictureWidth(),
                		mApplication.getPictureHeight());
                path = TrimUtils.changePathToBitmapSize(screen, bitmapPoint, path);

                // add
                if (editType == EditType.ADD) {
                    if (mApplication.getOrgImage() != null) {
                        Bitmap transBitmap = Bitmap.createBitmap(
                                                    mApplication.getPictureWidth(),
                                                    mApplication.getPictureHeight(),
                                                    Config.ARGB_8888);

                        Canvas transCanvas = new Canvas(transBitmap);
                        transCanvas.drawColor(getResources().getColor(android.R.color.transparent));
                        // Restoring copies the original image only inside the area the path
                        // encloses, then lays the result over the current cutout.
                        transCanvas.clipPath(path);
                        transCanvas.drawBitmap(mApplication.getOrgImage(), 0f, 0f, null);

                        canvas.drawBitmap(transBitmap, 0f, 0f, null);

                        transBitmap.recycle();
                    } else {
                    	// Without an original image, the method returns before any UI post, so the
                    	// shown image stays and ending the edit is left to the fallback posted in
                    	// editSticker.
                    	tempBitmap.recycle();
                    	return;
                    }
                } else if (editType == EditType.REDUCE) {
                    // reduce
                    // Scale of the image matrix
                    stickerImage.getImageMatrix().getValues(matrixValues);
                    // The image's x scale converts the erase width from screen to picture pixels.
                    final float scaleX = matrixValues[Matrix.MSCALE_X];

                    Paint paint = getReduceFreeFormByOrg(scaleX);
                    canvas.drawPath(path, paint);
                }

                // Reads the edited pixels back into the same array, which is then stored as the
                // cutout memory.
                tempBitmap.getPixels(orgIntArray, 0, mApplication.getPictureWidth(),
                                        0, 0, mApplication.getPictureWidth(),
                                        mApplication.getPictureHeight());

                mApplication.setCutoutMemory(orgIntArray);
            }

            // The same padding as in the library path, so the shown image keeps the layout that
            // touch mapping expects.
            int linePixel = Math.round(mMaxEdgeLineSize / mAdjustScale);
            final Bitmap bitmap;
            if (tempBitmap != null) {
                 bitmap = Bitmap.createBitmap(tempBitmap.getWidth() + linePixel * 2,
                                    tempBitmap.getHeight() + linePixel * 2, Config.ARGB_8888);
                 Canvas canvas = new Canvas(bitmap);
                 canvas.drawBitmap(tempBitmap, linePixel, linePixel, null);

                 tempBitmap.recycle();
            } else {
            	bitmap = null;
            }

            postUiHandler(new Runnable() {
                @Override
                public void run() {
                    // redraw view
                    ImageView stickerImage = (ImageView) findViewById(R.id.sticker_image);
                    if (stickerImage != null) {
                        stickerImage.setImageDrawable(null);

                        if (bitmap != null) {
                        	stickerImage.setImageBitmap(bitmap);
                        }
                    }

                    if (isLastBatch) {
                        finishStickerEdit();
                    }
                }
            });
    }

    /**
     * Runs on the UI thread: it clears the trace, tells the listener, and only then clears
     * mIsEditing so touches are accepted again.
     */
    private void finishStickerEdit() {
        clearCanvas();

        if (mStickerEditListener != null) {
            mStickerEditListener.onFinishEdit();
        }

        mIsEditing = false;
    }

    /**
     * Picks the edit type for a touch-down inside the sticker: a visible pixel starts a restore
     * (ADD) and a transparent one an erase (REDUCE).
     */
    private class SetVariantTask implements Runnable {

        private int mStartX = 0;
        private int mStartY = 0;

        public SetVariantTask(int startX, int startY) {
            mStartX = startX;
            mStartY = startY;
        }

        @Override
        public void run() {
            if (mApplication.isCutoutByLib()) {

            	// isAlphaEmpty reports through this one-element array; a failed call or an empty
            	// pixel both give REDUCE with variant 0, otherwise ADD with variant 1.
            	boolean[] isEmpty = new boolean[1];
            	CutoutlibWrapper cutout = CutoutlibWrapper.getInstance();
            	boolean ret = cutout.isAlphaEmpty(mStartX, mStartY, isEmpty);
            	if (!ret) {
            		// error
            		cutout.setVariant(0);
            		mEditType = EditType.REDUCE;
            	} else if (isEmpty[0]) {
                    cutout.setVariant(0);
            		mEditType = EditType.REDUCE;
            	} else {
            		cutout.setVariant(1);
                    mEditType = EditType.ADD;
            	}
            } else {

                // view size image
                ImageView stickerImage = (ImageView) findViewById(R.id.sticker_image);
                // The shown bitmap includes the padding, which matches the coordinates computed
                // from the whole displayed rectangle in editSticker.
                Bitmap stickerBitmap = ((BitmapDrawable) stickerImage.getDrawable()).getBitmap();

                if (stickerBitmap == null) {
                    mEditType = EditType.REDUCE;
                } else {
                    int argb = stickerBitmap.getPixel(mStartX, mStartY);

                    // Only the alpha byte is compared, so any colour with zero alpha counts as
                    // transparent.
                    if ((argb & ALPHA_MASK) == getResources().getColor(android.R.color.transparent)) {
                        mEditType = EditType.REDUCE;
                    } else {
                        mEditType = EditType.ADD;
                    }
            	}
            }
        }
    }

    /**
     * One batch of stroke points, copied at construction so the UI thread can clear its list; the
     * scale factors turn them into picture coordinates.
     */
    private class DoCutoutTask implements Runnable {

        private List<Point> mCutoutPoints = new ArrayList<>();
        private float mScaleX, mScaleY;
        private boolean mIsLastBatch;

        public DoCutoutTask(List<Point> points, float scaleX, float scaleY,
        		boolean isLastBatch) {
            mCutoutPoints.addAll(points);
            mScaleX = scaleX;
            mScaleY = scaleY;
            mIsLastBatch = isLastBatch;
        }

        @Override
        public void run() {
            Debug.v(TAG, "run DrawBrushList");
            if (mApplication.isCutoutByLib()) {
                int lastIndex = 0;
            	CutoutlibWrapper cutout = CutoutlibWrapper.getInstance();
            	// Segments join every fifth point: 12 points give 0 to 5 and 5 to 10, then the
            	// remainder (11 % 5 = 1) adds 10 to 11; 11 points give 0 to 5 and 5 to 10 with no
            	// remainder.
            	for (int i = SKIP_POINT_VALUE; i < mCutoutPoints.size(); i += SKIP_POINT_VALUE) {
            		Point sp = mCutoutPoints.get(i - SKIP_POINT_VALUE);
            		Point mp = mCutoutPoints.get(i);

            		// Scaled coordinates are truncated to whole picture pixels.
            		int sx = (int) (sp.x * mScaleX);
            		int sy = (int) (sp.y * mScaleY);
            		int mx = (int) (mp.x * mScaleX);
            		int my = (int) (mp.y * mScaleY);

            		// A failed brush stops the batch; only a last batch ends the edit from here.
            		boolean ret = cutout.drawBrush(sx, sy, mx, my);
            		if (!ret) {
            			Debug.v(TAG, "draw brush error.");
            			if (mIsLastBatch) {
            	            postUiHandler(new Runnable() {
            	                @Override
            	                public void run() {
            	                    finishStickerEdit();
            	                }
            	            });
            			}
            			return;
            		}
            		lastIndex = i;
            	}

            	int remainder = (mCutoutPoints.size() - 1) % SKIP_POINT_VALUE;
            	if (remainder > 0) {
            		Point sp = mCutoutPoints.get(lastIndex);
            		Point mp = mCutoutPoints.get(mCutoutPoints.size() - 1);

            		int sx = (int) (sp.x * mScaleX);
            		int sy = (int) (sp.y * mScaleY);
            		int mx = (int) (mp.x * mScaleX);
            		int my = (int) (mp.y * mScaleY);

            		boolean ret = cutout.drawBrush(sx, sy, mx, my);
            		if (!ret) {
            			Debug.v(TAG, "draw brush error.");
            			if (mIsLastBatch) {
            	            postUiHandler(new Runnable() {
            	                @Override
            	                public void run() {
            	                    finishStickerEdit();
            	                }
            	            });
            			}
            			return;
            		}
            	}

                int[] param = new int[4];
                Debug.v(TAG, "run DoCutout");
                // doCutout fills param with the changed rectangle, passed on as x, y, width and
                // height.
                boolean ret = cutout.doCutout(param);
                if (!ret) {
                    Debug.v(TAG, "do cutout error.");
                    if (mIsLastBatch) {
                        postUiHandler(new Runnable() {
                            @Override
                            public void run() {
                                finishStickerEdit();
                            }
                        });
                    }
                    return;
                }

            	updateViewFreeFormByLib(param[0], param[1], param[2], param[3],
            			mIsLastBatch);
            } else {
            	// mEditType is read when the task runs, not when it was posted.
            	updateViewFreeFormByOrg(mEditType, mCutoutPoints, mIsLastBatch);
            }
        }
    }

    /**
     * Posts work to the worker thread that redraws the sticker straight from the cutout memory,
     * with the same padding as updateViewFreeFormByLib; it does nothing without the library or
     * without cutout memory.
     */
    private void showNoTextureSticker() {
        mWorkerTheard.post(new Runnable() {
            @Override
            public void run() {

                if (mApplication.isCutoutByLib()) {
                    int[] cutoutMem = mApplication.getCutoutMemory();
                    if (cutoutMem == null) {
                        Debug.v(TAG, "cutoutMem is null.");
                        return;
                    }

                    int linePixel = Math.round(mMaxEdgeLineSize / mAdjustScale);
                    int width = mApplication.getPictureWidth();
                    int height = mApplication.getPictureHeight();
                    final Bitmap bitmap = Bitmap.createBitmap(width + linePixel * 2,
                            height + linePixel * 2, Config.ARGB_8888);
                    bitmap.setPixels(cutoutMem, 0, width, linePixel, linePixel,
                                        mApplication.getPictureWidth(),
                                        height);

                    postUiHandler(new Runnable() {
                        @Override
                        public void run() {
                            // redraw view
                            ImageView stickerImage = (ImageView) findViewById(R.id.sticker_image);
                            if (stickerImage != null) {
                                stickerImage.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs code on the UI thread from the worker or timer threads; while the view has no handler
     * the runnable is dropped.
     */
    private void postUiHandler(final Runnable runnable) {
        Handler uiHandler = getHandler();
        if (uiHandler != null) {
            uiHandler.post(runnable);
        }
    }

    /**
     * Must be non-zero before any stroke, since padding sizes are divided by it.
     */
    public void setAdjustScale(float adjustScale) {
        mAdjustScale = adjustScale;
    }

    /**
     * Expects a Configuration orientation constant; only ORIENTATION_LANDSCAPE is told apart from
     * the rest.
     */
    public void setLayoutOrientation(int layoutOrientation) {
        mLayoutOrientation = layoutOrientation;
    }
}
