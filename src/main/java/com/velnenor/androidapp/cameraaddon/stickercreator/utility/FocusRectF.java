package com.velnenor.androidapp.cameraaddon.stickercreator.utility;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * RectF to specify the clipping area. The size of RectF is guaranteed
 * for the rectangular that is wider than minimum size until the size
 * of the rectangle is smaller than destination RectF. The size of RectF
 * is guaranteed for the rectangular that is smaller than source RectF.
 * Rectangular of the maximum size is equal with a Dst RectF.
 */
public class FocusRectF extends RectF {
    /**
     * A crop rectangle that every mutator passes through adjust(). It never exceeds dst and never
     * shrinks below dst / MAX_SCALE in either dimension. It stays inside src, or is centred when
     * it does not fit.
     */
    private static final float MAX_SCALE = 2.0F;

    private float mMinWidth, mMinHeight;

    private RectF mSrcRectF;
    private RectF mDstRectF;

    /**
     * Constructor of RectF. Clipping area is specified to Dst area.
     *
     * @param src Source image size.
     * @param dst Destination image size.
     */
    public FocusRectF(RectF src, RectF dst) {
        super(dst.left, dst.top, dst.right, dst.bottom);

        mSrcRectF = src;
        mDstRectF = dst;

        // Example: a 1000x800 dst gives a minimum crop of 500x400, i.e. at most 2x zoom.
        mMinWidth = mDstRectF.width() / MAX_SCALE;
        mMinHeight = mDstRectF.height() / MAX_SCALE;
    }

    @Override
    public boolean equals(Object other) {
        // Only the four edges take part in equality and hashing; src and dst are ignored.
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public void offset(float dx, float dy) {
        super.offset(dx, dy);
        adjust();
    }

    @Override
    public void offsetTo(float newLeft, float newTop) {
        super.offsetTo(newLeft, newTop);
        adjust();
    }

    @Override
    public void set(float left, float top, float right, float bottom) {
        super.set(left, top, right, bottom);
        adjust();
    }

    @Override
    public void scale(float scale) {
        float originalWidth = width();
        float originalHeight = height();

        // Shrinks about the centre, from width w to w / scale. With scale 2 on a 1000-wide
        // rectangle, each side moves in 250, leaving 500. A scale below 1 enlarges it.
        left = left + ((originalWidth - (originalWidth / scale)) / 2);
        top = top + ((originalHeight - (originalHeight / scale)) / 2);
        right = right - ((originalWidth - (originalWidth / scale)) / 2);
        bottom = bottom - ((originalHeight - (originalHeight / scale)) / 2);

        adjust();
    }

    /**
     * Initialize
     */
    public void init() {
        left = mDstRectF.left;
        top = mDstRectF.top;
        right = mDstRectF.right;
        bottom = mDstRectF.bottom;

        adjust();
    }

    /**
     * Get Rect with round number.
     *
     * @return Rect
     */
    public Rect getRoundRect() {
        Rect ret = new Rect();
        round(ret);

        return ret;
    }

    /**
     * Adjust rectangular of the clipping.
     */
    private void adjust() {
        // If either dimension reaches dst's, the crop resets to the whole dst.
        if ((mDstRectF.width() <= width()) || (mDstRectF.height() <= height())) {
            set(mDstRectF);
        }
        // Grows symmetrically about the centre up to the minimum size. The size is taken before
        // the first edge moves.
        if (width() < mMinWidth) {
            float width = width();
            left += width / 2 - mMinWidth / 2;
            right += mMinWidth / 2 - width / 2;
        }
        if (height() < mMinHeight) {
            float height = height();
            top += height / 2 - mMinHeight / 2;
            bottom += mMinHeight / 2 - height / 2;
        }

        // When the crop is at least as wide as src, it is centred on dst's width, measured from 0.
        // Otherwise it slides back inside src's edges, keeping its width.
        if (mSrcRectF.width() <= width()) {
            float cropWidth = width();
            left = mDstRectF.width() / 2 - cropWidth / 2;
            right = left + cropWidth;
        } else if (left <= mSrcRectF.left) {
            right = mSrcRectF.left + width();
            left = mSrcRectF.left;
        } else if (mSrcRectF.right <= right) {
            left = mSrcRectF.right - width();
            right = mSrcRectF.right;
        }
        if (mSrcRectF.height() <= height()) {
            float cropHeight = height();
            top = mDstRectF.height() / 2 - cropHeight / 2;
            bottom = top + cropHeight;
        } else if (top <= mSrcRectF.top) {
            bottom = mSrcRectF.top + height();
            top = mSrcRectF.top;
        } else if (mSrcRectF.bottom <= bottom) {
            top = mSrcRectF.bottom - height();
            bottom = mSrcRectF.bottom;
        }
    }
}
