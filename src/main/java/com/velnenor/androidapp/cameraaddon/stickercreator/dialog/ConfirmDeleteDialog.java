package com.velnenor.androidapp.cameraaddon.stickercreator.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ActionMode;

import com.velnenor.androidapp.cameraaddon.stickercreator.R;

/**
 * Asks the user to confirm a delete. Delete calls the listener; cancel leaves everything as it
 * was.
 */
public class ConfirmDeleteDialog extends AbsDialogFragment {

	private ActionMode mActionMode;
	private int mTitleId = 0;
	private DialogInterface.OnClickListener mOnClickListener = null;

	/**
	 * @param mode the selection action mode, finished after a confirmed delete; null if none.
	 */
	public static ConfirmDeleteDialog getInstance(ActionMode mode) {
		ConfirmDeleteDialog dialog = new ConfirmDeleteDialog();
		dialog.mActionMode = mode;
		return dialog;
	}

	public void setTitle(int titleId) {
		mTitleId = titleId;
	}

	/**
	 * @param listener called when the user confirms the delete.
	 */
	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		mOnClickListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mBuilder.setTitle(mTitleId);
		mBuilder.setPositiveButton(R.string.menu_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mOnClickListener != null) {
					mOnClickListener.onClick(dialog, which);
				}
				// Finished after the delete, because ending the action mode clears the selection.
				if (mActionMode != null) {
					mActionMode.finish();
				}
			}
		});
		mBuilder.setNegativeButton(R.string.error_dialog_cancel, null);
		return mBuilder.createDialog();
	}
}
