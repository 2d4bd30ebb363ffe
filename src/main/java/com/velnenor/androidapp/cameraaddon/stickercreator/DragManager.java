/*
 * Routes the touch events of one dragged view to registered drop targets, keeping at most one
 * hovered target at a time. The first event of a drag creates a shared DragEvent and sends
 * ACTION_DRAG_STARTED to every target. Each event then sets the point in the parent's coordinates
 * and, depending on the touch action, lets a target claim the hover, leave it, or receive the
 * drop. ACTION_UP or ACTION_CANCEL ends the drag: every target gets ACTION_DRAG_ENDED and all drag
 * state is reset, so the next event starts a new drag.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;

import java.util.ArrayList;
import java.util.List;

public class DragManager {
    private static final String TAG = "DragManager";

    public static final class DragEvent {
        public static final int ACTION_NONE = 0;
        public static final int ACTION_DRAG_STARTED = 1;
        public static final int ACTION_DRAG_ENTERED = 2;
        public static final int ACTION_DRAG_EXITED = 3;
        public static final int ACTION_DROP = 4;
        public static final int ACTION_DRAG_ENDED = 5;

        /**
         * One instance is reused for the whole drag and changed on each dispatch, so listeners
         * should read it only during the callback.
         */
        private int mAction = ACTION_NONE;
        /**
         * Null while ACTION_DRAG_STARTED is delivered, because the point is set only after the
         * start notification; getX and getY need it to be set.
         */
        private PointF mPoint = null;

        private DragEvent(){}

        public int getAction() {
            return mAction;
        }

        public float getX() {
            return mPoint.x;
        }

        public float getY() {
            return mPoint.y;
        }
    }

    public interface DragEventListener {
        RectF getRectF();
        boolean isHoverable(View draggingView);
        boolean onDragEvent(View draggingView, DragEvent event);
    }

    private DragEvent mDragEvent = null;
    private DragEventListener mHoveredTarget = null;
    /**
     * Targets are tried in the order they were added, and addDropTarget ignores duplicates, so
     * each target is notified once per event.
     */
    private List<DragEventListener> mDropTargets = new ArrayList<>();

    public void addDropTarget(DragEventListener dropTarget) {
        if (!mDropTargets.contains(dropTarget)) {
            mDropTargets.add(dropTarget);
        }
    }

    public void dispatchDragEvent(View draggingView, MotionEvent motionEvent) {
        if (mDragEvent == null) {
            notifyDragStart(draggingView);
        }
        // View position plus the touch offset within the view. Example: a view at (100, 50)
        // touched at (10, 20) gives (110, 70).
        PointF point = new PointF(draggingView.getX() + motionEvent.getX(),
                draggingView.getY() + motionEvent.getY());
        mDragEvent.mPoint = point;

        int action = motionEvent.getAction();
        if (mHoveredTarget == null) {
            // Without a hovered target, only DOWN and MOVE look for one. The first hoverable
            // target whose rect contains the point and that returns true for ACTION_DRAG_ENTERED
            // becomes hovered; a target returning false is skipped and the search continues.
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                mDragEvent.mAction = DragEvent.ACTION_DRAG_ENTERED;
                for (DragEventListener dropTarget : mDropTargets) {
                    RectF targetRectF = dropTarget.getRectF();
                    boolean isHoverable = dropTarget.isHoverable(draggingView);
                    if (isHoverable && targetRectF !=null && targetRectF.contains(
                            point.x, point.y)) {
                        if (dropTarget.onDragEvent(draggingView, mDragEvent)) {
                            mHoveredTarget = dropTarget;
                            Debug.v(TAG, "ACTION_DRAG_ENTERED target:" + mHoveredTarget);
                            break;
                        }
                    }
                }
            }
        } else {
            RectF targetRectF = mHoveredTarget.getRectF();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // A null rect never triggers an exit, so the hover stays until UP or CANCEL.
                    if (targetRectF != null && !targetRectF.contains(point.x, point.y)) {
                        mDragEvent.mAction = DragEvent.ACTION_DRAG_EXITED;
                        mHoveredTarget.onDragEvent(draggingView, mDragEvent);
                        Debug.v(TAG, "ACTION_DRAG_EXITED target:" + mHoveredTarget);
                        mHoveredTarget = null;
                    }
                    break;
                // The drop goes only to the hovered target; an UP with no hovered target sends no
                // drop, only the end notification below.
                case MotionEvent.ACTION_UP:
                    mDragEvent.mAction = DragEvent.ACTION_DROP;
                    mHoveredTarget.onDragEvent(draggingView, mDragEvent);
                    Debug.v(TAG, "ACTION_DROP target:" + mHoveredTarget);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mDragEvent.mAction = DragEvent.ACTION_DRAG_EXITED;
                    mHoveredTarget.onDragEvent(draggingView, mDragEvent);
                    Debug.v(TAG, "ACTION_DRAG_EXITED target:" + mHoveredTarget);
                    mHoveredTarget = null;
                    break;
            }
        }
        // Runs after the drop or exit, so targets see those events before ACTION_DRAG_ENDED.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            notifyDragEnd(draggingView);
        }
    }

    private void notifyDragStart(View draggingView) {
        Debug.v(TAG, "notifyDragStart target:" + mDropTargets.size());
        mDragEvent = new DragEvent();
        mDragEvent.mAction = DragEvent.ACTION_DRAG_STARTED;
        for (DragEventListener dropTarget : mDropTargets) {
            dropTarget.onDragEvent(draggingView, mDragEvent);
        }
    }

    private void notifyDragEnd(View draggingView) {
        Debug.v(TAG, "notifyDragEnd target:" + mDropTargets.size());
        mDragEvent.mAction = DragEvent.ACTION_DRAG_ENDED;
        for (DragEventListener dropTarget : mDropTargets) {
            dropTarget.onDragEvent(draggingView, mDragEvent);
        }
        // Clearing mDragEvent makes the next dispatch start a new drag with a fresh
        // ACTION_DRAG_STARTED.
        mHoveredTarget = null;
        mDragEvent = null;
    }
}
