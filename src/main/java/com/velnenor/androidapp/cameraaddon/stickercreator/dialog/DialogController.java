package com.velnenor.androidapp.cameraaddon.stickercreator.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.text.TextUtils;

import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the dialogs of one activity one at a time. A dialog asked to show while another is up
 * waits; when the shown one is dismissed, the waiting one with the lowest priority value shows,
 * the earlier of equal ones first.
 */
public class DialogController {

	private static final String TAG = DialogController.class.getSimpleName();
	private final Activity mActivity;
	private AbsDialogFragment mShowingDialog;
	private final List<AbsDialogFragment> mPendingDialogs = new ArrayList<AbsDialogFragment>();

	public DialogController(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Called from show(): the dialog becomes the shown one, or waits if another is shown.
	 */
	void requestShow(AbsDialogFragment dialog) {
		if (mShowingDialog == null || mShowingDialog == dialog) {
			mShowingDialog = dialog;
		} else if (!mPendingDialogs.contains(dialog)) {
			int i = 0;
			while (i < mPendingDialogs.size()
					&& mPendingDialogs.get(i).getPriority() <= dialog.getPriority()) {
				i++;
			}
			mPendingDialogs.add(i, dialog);
			Debug.d(TAG, "wait: " + dialog + " behind " + mShowingDialog);
		}
	}

	/**
	 * Called when a dialog is dismissed: drops it, and shows the next waiting one if it was the
	 * shown one.
	 */
	void onDialogDismissed(AbsDialogFragment dialog) {
		mPendingDialogs.remove(dialog);
		if (mShowingDialog == dialog) {
			mShowingDialog = mPendingDialogs.isEmpty() ? null : mPendingDialogs.remove(0);
			if (mShowingDialog != null) {
				Debug.d(TAG, "show: " + mShowingDialog);
				mShowingDialog.showPendingDialog();
			}
		}
	}

	/**
	 * @return true if the dialog, added under the tag, waits to be shown.
	 */
	public boolean isPending(DialogFragment dialog, String tag) {
		return mPendingDialogs.contains(dialog) && TextUtils.equals(tag, dialog.getTag());
	}

	/**
	 * Drops a waiting dialog and removes its fragment without a dismiss callback, so its dismiss
	 * actions (such as finishing the activity) do not run.
	 */
	public void releacePendigDialog(DialogFragment dialog, String tag) {
		if (isPending(dialog, tag)) {
			mPendingDialogs.remove(dialog);
			if (dialog.getDialog() != null) {
				dialog.getDialog().setDismissMessage(null);
			}
			mActivity.getFragmentManager().beginTransaction().remove(dialog)
					.commitAllowingStateLoss();
		}
	}
}
