/*
 * Alert dialog that keeps its content upright when the owning activity locks portrait or landscape
 * but the requested display orientation differs, by rotating the content view inside a fullscreen
 * window. The Builder creates the AlertDialog and a RotatableDialog, and once the dialog is shown
 * initialize measures the display, derives dialog widths from the platform's minimum dialog width
 * percentages and applies any orientation recorded earlier. setOrientation can be called before or
 * after showing: before, it only records the value; after, it relayouts at once. Touches on the
 * window restart the self-finish timer through the handler set by setFinishTimeoutHandler.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.SelfFinishTimerHelper;

/**
 * RotatableDialog class
 * 
 */
public class RotatableDialog extends CustomDialog {

    public static final String TAG = RotatableDialog.class.getSimpleName();
    /**
     * Always the longer side of the display after initialize, whatever the current orientation;
     * mDisplayHeight is the shorter side.
     */
    private int mDisplayWidth;
    private int mDisplayHeight;
    /**
     * Offset used to recentre content rotated by 90 or 270 degrees, e.g. 1920 by 1080 gives (1920
     * - 1080) / 2 = 420.
     */
    private int mHalfDiffBetweenDisplayWidthAndHeight;
    private int mDialogWidthForLand;
    private int mDialogWidthForPort;
    private Window mWindow;
    /**
     * Orientation last passed to setOrientation; UNDEFINED means initialize applies no layout of
     * its own.
     */
    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;
    private Handler mFinishTimeoutHandler;

    /**
     * Builder class
     *
     */
    public static class Builder extends CustomDialog.Builder {
        /**
         * @param context The Context the Dialog is to run it.
         */
        public Builder(Context context) {
            super(context);
        }

        /**
         * @param context The Context the Dialog is to run it.
         * @param theme A style resource describing the theme to use for the window.
         */
        public Builder(Context context, int theme) {
        	super(context, theme);
        }
        
        @Override
        public AlertDialog createDialog() {
            // Full screen lets the window grow to the long side of the display, which the rotated
            // layouts below need.
            mDialog = super.create();
            mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            	WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mCustomDialog = new RotatableDialog();
            // Initialization waits until the dialog is shown because it needs the window's decor
            // view and display.
            mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    ((RotatableDialog) mCustomDialog).initialize(mDialog);
                }
            });
            return mDialog;
        }
    }
    
	private void initialize(AlertDialog dialog) {
		mWindow = dialog.getWindow();
		
		// To call handler of dismiss timeout
		mWindow.getDecorView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mFinishTimeoutHandler != null) {
					// Returns false so the touch is not consumed and still reaches the dialog's
					// views.
					mFinishTimeoutHandler.sendEmptyMessage(SelfFinishTimerHelper.FINISH_TIMER_MSG_START);
				}
				return false;
			}
		});
		
		final Rect displaySize = new Rect();
		mWindow.getWindowManager().getDefaultDisplay().getRectSize(displaySize);
		int width;
		int height;
		// Normalizes to landscape terms so the stored sizes do not depend on the orientation at
		// show time.
		if (displaySize.width() > displaySize.height()) {
			width = displaySize.width();
			height = displaySize.height();
		} else {
			width = displaySize.height();
			height = displaySize.width();
		}
		mDisplayWidth = width;
		mDisplayHeight = height;
		mHalfDiffBetweenDisplayWidthAndHeight = (mDisplayWidth - mDisplayHeight) / 2;

		Resources res = dialog.getContext().getResources();
		// The platform dimens are read as strings such as "65%" and parsed by hand; with a value
		// like that and a 1920 by 1080 display, the landscape width is 1920 * 0.65 = 1248.
		try {
    		String minWidthMajorStr = res.getString(android.R.dimen.dialog_min_width_major);
    		String minWidthMinorStr = res.getString(android.R.dimen.dialog_min_width_minor);
    		minWidthMajorStr = minWidthMajorStr.replace("%", "");
    		minWidthMinorStr = minWidthMinorStr.replace("%", "");
    		float dialogWidthForLandRatio = Float.parseFloat(minWidthMajorStr) / 100;
    		float dialogWidthForPortRatio = Float.parseFloat(minWidthMinorStr) / 100;
    		mDialogWidthForLand = (int)(mDisplayWidth * dialogWidthForLandRatio);
    		mDialogWidthForPort = (int)(mDisplayHeight * dialogWidthForPortRatio);
		} catch (Resources.NotFoundException e) {
		    Debug.e(TAG, "NotFoundException");
		} catch (NullPointerException e) {
		    Debug.e(TAG, "NullPointerException");
		} catch (NumberFormatException e) {
		    Debug.e(TAG, "NumberFormatException");
        }
		updateDialogBackground();
		// Applies an orientation that setOrientation recorded while the dialog was not yet
		// showing.
		if (mOrientation != Configuration.ORIENTATION_UNDEFINED) {
			updateLayout(mOrientation, dialog);
		}
	}
	
	@Override
	public void setFinishTimeoutHandler(Handler handler) {
		mFinishTimeoutHandler = handler;
	}
	

	/**
	 * The background moves to the content view so it rotates with the content instead of painting
	 * the enlarged fullscreen window.
	 */
	private void updateDialogBackground() {
		// Move the background from the decor view to its content view.
		ViewGroup root = (ViewGroup)mWindow.getDecorView();
		View parent = root.findViewById(android.R.id.content);
		parent.setBackground(root.getBackground());
		root.setBackground(null);
		mWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}

	@Override
	public void setOrientation(int orientation, AlertDialog dialog) {
		// Resolves UNDEFINED to the current configuration only when laying out now; otherwise
		// UNDEFINED is stored and initialize skips the layout.
		if (dialog != null && dialog.isShowing()) {
			if (orientation == Configuration.ORIENTATION_UNDEFINED) {
				Configuration config = dialog.getContext().getResources().getConfiguration();
				orientation = config.orientation;
			}
			updateLayout(orientation, dialog);
		}
		mOrientation = orientation;
	}
	
	/**
	 * displayOrientation is the orientation the content should appear in; orientation below is the
	 * one the screen really has, taken from the owner's locked request when present. Matching
	 * pairs leave the child unrotated, differing pairs rotate it by 90 or 270 degrees and size the
	 * window on the long side.
	 */
	private void updateLayout(int displayOrientation, AlertDialog dialog) {
		if (mWindow != null) {
			ViewGroup decor = (ViewGroup)mWindow.getDecorView();
			WindowManager.LayoutParams attrParent = (WindowManager.LayoutParams)decor.getLayoutParams();
			View child = decor.getChildAt(0);
			FrameLayout.LayoutParams attrChild = (FrameLayout.LayoutParams)child.getLayoutParams();
			
			// The child is centred with wrapped height so rotation happens about a centred box.
			attrChild.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			attrChild.gravity = Gravity.CENTER;
			
			Resources res = mWindow.getContext().getResources();
			// The owner's requested orientation, when it fixes portrait or landscape, overrides the
			// configuration.
			int orientation = res.getConfiguration().orientation;
			int ownerOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			if (dialog.getOwnerActivity() != null) {
			    ownerOrientation = dialog.getOwnerActivity().getRequestedOrientation();    
			}
			// Any other requested value, including UNSPECIFIED, keeps the configuration's
			// orientation.
			switch (ownerOrientation) {
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
					orientation = Configuration.ORIENTATION_PORTRAIT;
					break;
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
					orientation = Configuration.ORIENTATION_LANDSCAPE;
					break;
				default:
					break;
			}
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				attrParent.height = mDisplayWidth;
				if (displayOrientation == Configuration.ORIENTATION_PORTRAIT) {
					child.setRotation(0);
					child.setTranslationX(0);
					attrChild.width = mDialogWidthForPort;
					decor.setPadding(0, 0, 0, 0);
					attrParent.width = mDisplayHeight;
				} else {
					// Screen is portrait but content must read as landscape: rotate 90, shift left
					// by the half difference and pad top and bottom by the same amount so the
					// rotated box stays centred in a square window of long-side size.
					child.setRotation(90);
					child.setTranslationX(-mHalfDiffBetweenDisplayWidthAndHeight);
					attrChild.width = mDialogWidthForLand;
					decor.setPadding(0, mHalfDiffBetweenDisplayWidthAndHeight, 0, mHalfDiffBetweenDisplayWidthAndHeight);
					attrParent.width = mDisplayWidth;
				}
			} else {
				attrParent.width = mDisplayWidth;
				if (displayOrientation == Configuration.ORIENTATION_PORTRAIT) {
					// Screen is landscape but content must read as portrait: rotate 270 and shift
					// up by the half difference, with the window height also set to the long side.
					child.setRotation(270);
					child.setTranslationY(-mHalfDiffBetweenDisplayWidthAndHeight);
					attrChild.width = mDialogWidthForPort;
					attrParent.height = mDisplayWidth;
				} else {
					child.setRotation(0);
					child.setTranslationY(0);
					attrChild.width = mDialogWidthForLand;
					attrParent.height = mDisplayHeight;
				}
			}

			// The window is updated before the child so the child lays out inside the resized
			// decor.
			mWindow.getWindowManager().updateViewLayout(decor, attrParent);
			child.setLayoutParams(attrChild);
		}
	}

}
