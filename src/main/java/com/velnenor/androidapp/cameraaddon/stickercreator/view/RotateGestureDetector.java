/*
 * Turns a stream of touch events into a two-finger rotation measured in degrees and reports it to
 * a listener. onTouchEvent tracks up to two pointer IDs in two slots. Once both slots are filled
 * it calls onRotateBegin. On each move it recomputes the angle of the line from the first tracked
 * finger to the second, and stores the change since the last event. The listener reads that change
 * through getRotateFactor inside onRotate, and lifting one of the two tracked fingers calls
 * onRotateEnd.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.view;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;

public class RotateGestureDetector {
    public static final String TAG = RotateGestureDetector.class.getSimpleName();

    /**
     * Angle in degrees of the previous two-finger sample; each move's rotate factor is measured
     * from it.
     */
    private float mPrevAngle;

    private PointF mPointer1 = new PointF(0.0f, 0.0f);
    private PointF mPointer2 = new PointF(0.0f, 0.0f);
    /**
     * Pointer IDs held in the two tracking slots; -1 marks an empty slot, and rotation runs only
     * while both hold an ID.
     */
    private int mPointerID1 = -1;
    private int mPointerID2 = -1;

    /**
     * Change in degrees between the last two samples, reset to zero when a gesture starts.
     */
    private float mRotateFactor = 0.0f;

    private OnRotateGestureListener mOnRotateGestureListener;

    /**
     * Default listener that accepts the begin, reports moves as not handled and ignores the end,
     * so a subclass overrides only what it needs.
     */
    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {

        @Override
        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }

        @Override
        public void onRotateEnd(RotateGestureDetector detector) {
        }
    }

    public RotateGestureDetector(OnRotateGestureListener listener) {
        mOnRotateGestureListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        int eventAction = event.getActionMasked();
        int index = event.getActionIndex();
        int pointerID = event.getPointerId(index);
        switch (eventAction) {
            // A first finger starts a new sequence, so the second slot and any old factor are
            // cleared.
            case MotionEvent.ACTION_DOWN:
                mPointerID1 = pointerID;
                mPointerID2 = -1;
                mPointer1.x = event.getX(index);
                mPointer1.y = event.getY(index);
                mRotateFactor = 0.0f;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (mPointerID1 == -1) {
                    mPointerID1 = pointerID;
                } else if (mPointerID2 == -1) {
                    mPointerID2 = pointerID;
                }
                // A third finger going down finds both slots filled, so this block runs again:
                // onRotateBegin fires again and the base angle is re-measured from the tracked
                // pair.
                if (mPointerID1 != -1 && mPointerID2 != -1) {
                    // this is 2 finger touch down handling.
                    index = event.findPointerIndex(mPointerID1);
                    // Indexes are looked up by ID because a finger's index within the event shifts
                    // as other fingers go up and down.
                    int index2 = event.findPointerIndex(mPointerID2);
                    mPointer1.x = event.getX(index);
                    mPointer1.y = event.getY(index);
                    mPointer2.x = event.getX(index2);
                    mPointer2.y = event.getY(index2);
                    mRotateFactor = 0.0f;
                    if (mOnRotateGestureListener != null) {
                        result = mOnRotateGestureListener.onRotateBegin(this);
                    }
                    mPrevAngle = calcAngle(mPointer1.x, mPointer1.y, mPointer2.x, mPointer2.y);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mPointerID1 == -1 || mPointerID2 == -1) {
                    break;
                }
                // this is for 2 finger touch move
                index = event.findPointerIndex(mPointerID1);
                int index2 = event.findPointerIndex(mPointerID2);
                mPointer1.x = event.getX(index);
                mPointer1.y = event.getY(index);
                mPointer2.x = event.getX(index2);
                mPointer2.y = event.getY(index2);

                float currentAngle = calcAngle(mPointer1.x, mPointer1.y, mPointer2.x, mPointer2.y);
                // For example, a previous angle of 30 and a current one of 45 give a factor of 15
                // degrees; the base then moves to 45, so the next event reports only its own
                // change.
                mRotateFactor = currentAngle - mPrevAngle;
                mPrevAngle = currentAngle;
                if (mOnRotateGestureListener != null) {
                    result = mOnRotateGestureListener.onRotate(this);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (mPointerID1 == pointerID) {
                    mPointerID1 = -1;
                } else if (mPointerID2 == pointerID) {
                    mPointerID2 = -1;
                }
                // onRotateEnd fires only while exactly one slot is still filled after clearing, so
                // an untracked finger lifting leaves the rotate running. ACTION_UP below clears
                // both slots without calling it.
                if (mOnRotateGestureListener != null
                        && (mPointerID1 != -1) != (mPointerID2 != -1)) {
                    mOnRotateGestureListener.onRotateEnd(this);
                }
                result = true;
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled two-finger gesture ends its rotate, as the lift of a finger does.
                if (mOnRotateGestureListener != null && mPointerID1 != -1 && mPointerID2 != -1) {
                    mOnRotateGestureListener.onRotateEnd(this);
                }
                // fall through
            case MotionEvent.ACTION_UP:
                mPointerID1 = -1;
                mPointerID2 = -1;
                result = true;
                break;

            default:
                // Any other action is only passed to Debug.v.
                Debug.v(TAG, "Not handled. action:%s", eventAction);
                break;
        }
        // True for lifts and cancels, the listener's answer for begin and move, and false
        // otherwise, including while fewer than two fingers are tracked.
        return result;
    }

    private float calcAngle(float x1, float y1, float x2, float y2) {
        // atan2 of the vector from the first finger to the second, in degrees from -180 to 180;
        // fingers at (0,0) and (10,10) give 45.
        return (float)Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }

    public float getRotateFactor() {
        return mRotateFactor;
    }

    public interface OnRotateGestureListener {
        public abstract boolean onRotate(RotateGestureDetector detector);

        public abstract boolean onRotateBegin(RotateGestureDetector detector);

        public abstract void onRotateEnd(RotateGestureDetector detector);
    }

}
