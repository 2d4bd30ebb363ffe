/*
 * A View that acts as a trash target in DragManager's drag flow. It shows itself when a drag
 * starts and hides when the drag ends. While a dragged view hovers over it, it dims that view and
 * marks itself activated. On drop it asks the PhotoShootingModeAction to remove the dragged
 * GestureDetectView, so setPhotoShootingModeAction must be called before any drop reaches
 * onDropView. isHoverable allows hovering only while the trash is visible and only for
 * GestureDetectView sources, and getRectF supplies an enlarged drop area.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.androidapp.cameraaddon.stickercreator.DragManager;
import com.velnenor.androidapp.cameraaddon.stickercreator.PhotoShootingModeAction;

public class TrashBoxView extends View implements DragManager.DragEventListener {

    private PhotoShootingModeAction mPhotoShootingModeAction;

    public TrashBoxView(Context context) {
        super(context);
    }

    public TrashBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrashBoxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onDragEvent(View gestureDetectView, DragManager.DragEvent event) {
        // Returns true for entered, exited and drop, and false for started, ended and any other
        // action.
        boolean ret = true;
        switch (event.getAction()) {
            case DragManager.DragEvent.ACTION_DRAG_STARTED:
                setVisibility(View.VISIBLE);
                ret = false;
                break;
            case DragManager.DragEvent.ACTION_DRAG_ENTERED:
                // Alpha is 0.5 while the view is over the trash and 0.75 after it leaves.
                gestureDetectView.setAlpha(0.5f);
                setActivated(true);
                break;
            case DragManager.DragEvent.ACTION_DRAG_EXITED:
                gestureDetectView.setAlpha(0.75f);
                setActivated(false);
                break;
            case DragManager.DragEvent.ACTION_DROP:
                onDropView(gestureDetectView);
                break;
            case DragManager.DragEvent.ACTION_DRAG_ENDED:
                setVisibility(View.INVISIBLE);
                setActivated(false);
                ret = false;
                break;
            default:
                ret = false;
        }
        return ret;
    }

    @Override
    public boolean isHoverable(View gestureDetectView) {
        return getVisibility() == View.VISIBLE && (gestureDetectView instanceof GestureDetectView);
    }

    @Override
    public RectF getRectF() {
        Rect r = new Rect();
        getGlobalVisibleRect(r);
        // Grows the visible rectangle on every side by half its width; for example, a 100 by 80
        // box at left 500 and top 1000 becomes 450, 950, 650, 1130.
        int dropMargin = r.width() / 2;
        return new RectF(r.left - dropMargin,
                r.top - dropMargin,
                r.right + dropMargin,
                r.bottom + dropMargin);
    }

    public void setPhotoShootingModeAction(PhotoShootingModeAction action) {
        mPhotoShootingModeAction = action;
    }

    private void onDropView(View view) {
        // Views of other types are ignored on drop; isHoverable already keeps them from hovering.
        if (!(view instanceof GestureDetectView)) {
            return;
        }
        mPhotoShootingModeAction.removeGestureDetectView((GestureDetectView) view);
    }
}
