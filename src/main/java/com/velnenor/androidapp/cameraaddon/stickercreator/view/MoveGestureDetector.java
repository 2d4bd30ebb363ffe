/*
 * Tracks up to two touch pointers and turns their motion into a per-event displacement, reporting
 * begin, move and end to a listener. With one tracked finger the displacement follows that finger;
 * with two it follows their midpoint. Whenever a pointer is added to or removed from the pair, the
 * reference point is reset, so the next ACTION_MOVE measures from the new point rather than
 * jumping. Pointer ids, the reference point and the last displacement are kept between calls, so
 * every event of a gesture must be passed in order, starting with ACTION_DOWN.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.view;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;

public class MoveGestureDetector {

    public static final String TAG = MoveGestureDetector.class.getSimpleName();

    /**
     * The listener for receiving notifications when gestures occur.
     */
    public static interface OnMoveGestureListener {

        /**
         * Called on ACTION_DOWN, when a pointer down completes the pair, and when a pair shrinks
         * to one finger. Its result is what onTouchEvent returns for the two down cases but is
         * ignored on pointer up.
         */
        boolean onMoveBegin(MoveGestureDetector detector);

        /**
         * Called on each ACTION_MOVE while at least one pointer is tracked, after getMoveFactor
         * has been updated. Its result becomes the return value of onTouchEvent.
         */
        boolean onMove(MoveGestureDetector detector);

        /**
         * Called on ACTION_UP and ACTION_CANCEL, when a pointer down fills a free slot, and just
         * before onMoveBegin when a tracked finger lifts and one remains.
         */
        void onMoveEnd(MoveGestureDetector detector);
    }

    /**
     * Gesture listener which receive events and doing nothing.
     */
    public static class SimpleOnMoveGestureListener implements OnMoveGestureListener {

        @Override
        public boolean onMoveBegin(MoveGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onMove(MoveGestureDetector detector) {
            // Returning false makes onTouchEvent report every ACTION_MOVE as not handled.
            return false;
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
        }
    }

    private OnMoveGestureListener mOnMoveGestureListener; 
    
    // Store pointer id.
    private int mPointerID1 = -1;
    /**
     * -1 marks an empty slot. ACTION_DOWN fills slot 1, and a later pointer down fills whichever
     * slot is free.
     */
    private int mPointerID2 = -1;

    // Store pointer (X,Y).
    private PointF mPointer1 = new PointF(0.0f, 0.0f);
    private PointF mPointer2 = new PointF(0.0f, 0.0f);
    
    // Calculate center from pointers:
    private PointF mPrev = new PointF(0.0f, 0.0f);
    /**
     * mPrev is the reference from the last event and mNow the current finger position or midpoint.
     * The move factor below is mNow minus mPrev, and it is zero straight after a begin.
     */
    private PointF mNow = new PointF(0.0f, 0.0f);
    
    // Gesture factor:
    private PointF mMoveFactor = new PointF(0.0f, 0.0f);

    public MoveGestureDetector(OnMoveGestureListener gestureListener) {
        mOnMoveGestureListener = gestureListener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean isGestureHandled = false;

        int action = event.getActionMasked();
        // Only the down and up cases use this pointer id; ACTION_MOVE reads the tracked ids
        // instead.
        int pointerIndex = event.getActionIndex();
        int pointerID = event.getPointerId(pointerIndex);
        
        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            mPointerID1 = pointerID;
            // A new gesture drops any old second slot and zeroes the factor, so a read before the
            // first move gives no shift.
            mPointerID2 = -1;
            
            mNow.x = event.getX(pointerIndex);
            mNow.y = event.getY(pointerIndex);
            mPrev.set(mNow);
            // If one finger for touch move.
            mMoveFactor.set(0.0f, 0.0f);
            if (mOnMoveGestureListener != null) {
                isGestureHandled = mOnMoveGestureListener.onMoveBegin(MoveGestureDetector.this);
            }
            break;
        }
 
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: {
            mPointerID1 = -1;
            mPointerID2 = -1;
            if (mOnMoveGestureListener != null) {
                mOnMoveGestureListener.onMoveEnd(this);
            }
            isGestureHandled = true;
            break;
        }

        case MotionEvent.ACTION_MOVE: {

            // No pointer tracked.
            if (mPointerID1 == -1 && mPointerID2 == -1) {
                // Returns false without calling onMove, as after ACTION_UP.
                break;
            }

            // 2 or more finger handling.
            if ((mPointerID1 != -1 && mPointerID2 != -1)) {
                int pointerIndex1 = event.findPointerIndex(mPointerID1);
                int pointerIndex2 = event.findPointerIndex(mPointerID2);

                mPointer1.x = event.getX(pointerIndex1);
                mPointer1.y = event.getY(pointerIndex1);
                mPointer2.x = event.getX(pointerIndex2);
                mPointer2.y = event.getY(pointerIndex2);

                mNow.x = (mPointer1.x + mPointer2.x) / 2.0f;
                mNow.y = (mPointer1.y + mPointer2.y) / 2.0f;

                // Example: previous midpoint (100, 100), fingers at (120, 80) and (140, 100) give
                // a midpoint of (130, 90) and a factor of (30, -10).
                mMoveFactor.x = mNow.x - mPrev.x;
                mMoveFactor.y = mNow.y - mPrev.y;
                mPrev.set(mNow);

            } else {

                int targetPointerID;
 
                if (mPointerID1 != -1) {
                    targetPointerID = mPointerID1;
                } else {
                    targetPointerID = mPointerID2;
                }
                
                // Only one slot is set here, so the factor follows that single finger.
                int targetPointerIndex = event.findPointerIndex(targetPointerID);
                mNow.x = event.getX(targetPointerIndex);
                mNow.y = event.getY(targetPointerIndex);
                mMoveFactor.x = mNow.x - mPrev.x;
                mMoveFactor.y = mNow.y - mPrev.y;
                mPrev.set(mNow);
            }

            if (mOnMoveGestureListener != null) {
                isGestureHandled = mOnMoveGestureListener.onMove(this);
            }

            break;
        }

        case MotionEvent.ACTION_POINTER_DOWN: {
            // Occur when second finger is pressed.
            if (mPointerID1 == -1) {
                mPointerID1 = pointerID;
                if (mOnMoveGestureListener != null) {
                    mOnMoveGestureListener.onMoveEnd(this);
                }
            } else if (mPointerID2 == -1) {
                mPointerID2 = pointerID;
                if (mOnMoveGestureListener != null) {
                    mOnMoveGestureListener.onMoveEnd(this);
                }
            }

            // Also runs when a third finger lands on a full pair. The ids stay the same, but the
            // midpoint is read again and onMoveBegin fires again.
            if (mPointerID1 != -1 && mPointerID2 != -1) {
                int pointerIndex1 = event.findPointerIndex(mPointerID1);
                int pointerIndex2 = event.findPointerIndex(mPointerID2);
                mPointer1.x = event.getX(pointerIndex1);
                mPointer1.y = event.getY(pointerIndex1);
                mPointer2.x = event.getX(pointerIndex2);
                mPointer2.y = event.getY(pointerIndex2);

                mNow.x = calcCenter(mPointer1.x, mPointer2.x);
                mNow.y = calcCenter(mPointer1.y, mPointer2.y);

                // Resetting to the new midpoint keeps the first two-finger move from jumping by
                // half the distance between the fingers.
                mPrev.set(mNow);
                mMoveFactor.set(0.0f, 0.0f);

                if (mOnMoveGestureListener != null) {
                    isGestureHandled = mOnMoveGestureListener.onMoveBegin(MoveGestureDetector.this);
                }
            } 
            break;
        }
 
        case MotionEvent.ACTION_POINTER_UP: {
            // When second finger is released.
            if (mPointerID1 == pointerID) {
                mPointerID1 = -1;
            } else if (mPointerID2 == pointerID) {
                mPointerID2 = -1;
            }

            // Only when a tracked finger lifted and one tracked finger remains; an untracked
            // finger lifting leaves the midpoint as the reference.
            if ((mPointerID1 != -1) != (mPointerID2 != -1)) {

                if (mOnMoveGestureListener != null) {
                    mOnMoveGestureListener.onMoveEnd(this);
                }

                // Moves the reference to the remaining finger. Example: with the midpoint at (130,
                // 90) and the remaining finger at (120, 80), the next move then measures from
                // (120, 80), not (130, 90). The factor keeps its last value until that move.
                int targetPointerIndex = event.findPointerIndex(mPointerID1 != -1 ? mPointerID1
                        : mPointerID2);
                mNow.x = event.getX(targetPointerIndex);
                mNow.y = event.getY(targetPointerIndex);
                mPrev.set(mNow);

                if (mOnMoveGestureListener != null) {
                    mOnMoveGestureListener.onMoveBegin(MoveGestureDetector.this);
                }
            }

            // Every pointer up reports handled, even one from an untracked finger.
            isGestureHandled = true;
            break;
        }
 
        default: {
            // Any other action is logged and reported as not handled.
            Debug.v(TAG, "Not handled. action:%s", action);
            break;
        }
        }

        return isGestureHandled;
    }

    /**
     * Return the move factor in accordance with the factor.
     * 
     * @return PointF as move factor
     */
    public PointF getMoveFactor() {
        // Returns a copy, so changes made by the caller do not alter the detector's state.
        PointF moveFactor = new PointF();
        moveFactor.set(mMoveFactor);
        return moveFactor;
    }

    
    /**
     * Calculate Center of Point.
     * @param point1 Point1
     * @param point2 Point2
     * @return center float center.
     */
    private float calcCenter(float point1, float point2) {
        return (point1 + point2) / 2.0f;
    }
}
