package com.velnenor.androidapp.cameraaddon.stickercreator.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Handler;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.SelfFinishTimerHelper;

/**
 * Base of the app's dialog fragments. With a DialogController set, a dialog asked to show while
 * another is up stays hidden until the controller shows it.
 */
public abstract class AbsDialogFragment extends DialogFragment {

	/**
	 * Told when the user cancels the dialog.
	 */
	public interface DialogCancelListener {
		void onDialogCancel();
	}

	protected CustomDialog.Builder mBuilder;
	/** The host's self-finish timer handler; message 0 restarts the timer. */
	protected Handler mFinishTimerHandler;
	private DialogController mDialogController;
	private DialogCancelListener mDialogCancelListener;
	private Runnable mShowAction;
	private int mOrientation = Configuration.ORIENTATION_UNDEFINED;
	/** Lower values show first; a dialog with no priority waits behind the others. */
	private int mPriority = Integer.MAX_VALUE;
	private boolean mIsShown = false;

	/**
	 * Fragments need a public no-arg constructor to be re-created.
	 */
	public AbsDialogFragment() {
	}

	public void setBuilder(CustomDialog.Builder builder) {
		mBuilder = builder;
	}

	/**
	 * @param controller the activity's controller, or null to show without waiting.
	 */
	public void setDialogController(DialogController controller) {
		mDialogController = controller;
	}

	public void setFinishTimerHandler(Handler handler) {
		mFinishTimerHandler = handler;
	}

	public void setPriority(int priority) {
		mPriority = priority;
	}

	int getPriority() {
		return mPriority;
	}

	/**
	 * @param action run each time the dialog really shows.
	 */
	public void setShowAction(Runnable action) {
		mShowAction = action;
	}

	public void setDialogCancelListener(DialogCancelListener listener) {
		mDialogCancelListener = listener;
	}

	/**
	 * Sets the Configuration orientation, forwarded to the builder's dialog once it exists.
	 */
	public void setOrientation(int orientation) {
		mOrientation = orientation;
		if (mBuilder != null && mBuilder.mCustomDialog != null) {
			mBuilder.mCustomDialog.setOrientation(orientation, mBuilder.mDialog);
		}
	}

	/**
	 * Sets the orientation the dialog shows in; called from the show action.
	 */
	public void setFirstOrientation(int orientation) {
		setOrientation(orientation);
	}

	/**
	 * Same as setFirstOrientation, from the host's icon angle: 0 or 180 degrees is landscape,
	 * 90 or 270 portrait.
	 */
	public void setFirstOrientationByAngle(int degrees) {
		setFirstOrientation(degrees % 180 == 0
				? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT);
	}

	/**
	 * @return true if the dialog has shown (not only waiting) and is not dismissed.
	 */
	public boolean isShowing() {
		return mIsShown && getDialog() != null;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		mIsShown = false;
		if (mDialogController != null) {
			mDialogController.requestShow(this);
		}
		super.show(manager, tag);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mDialogController != null && mDialogController.isPending(this, getTag())) {
			// DialogFragment has shown it; it waits hidden for its turn.
			if (getDialog() != null) {
				getDialog().hide();
			}
		} else {
			onDialogShown();
		}
	}

	/**
	 * Shows the waiting dialog; called by the controller. A dialog not yet created shows in
	 * onStart.
	 */
	void showPendingDialog() {
		if (getDialog() != null) {
			getDialog().show();
			onDialogShown();
		}
	}

	private void onDialogShown() {
		mIsShown = true;
		if (mBuilder != null && mBuilder.mCustomDialog != null) {
			mBuilder.mCustomDialog.setFinishTimeoutHandler(mFinishTimerHandler);
		}
		setOrientation(mOrientation);
		if (mShowAction != null) {
			mShowAction.run();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (mDialogCancelListener != null) {
			mDialogCancelListener.onDialogCancel();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// A late callback after the fragment has left its activity is ignored.
		if (getActivity() != null) {
			if (mDialogController != null) {
				mDialogController.onDialogDismissed(this);
			}
			// Closing the dialog is user interaction: restart the host's idle timer.
			if (mFinishTimerHandler != null) {
				mFinishTimerHandler.sendEmptyMessage(SelfFinishTimerHelper.FINISH_TIMER_MSG_START);
			}
		}
	}
}
