/*
 * Generic error alert whose title, message, icon and optional positive button are given as
 * resource ids, and which can finish its activity when it is paused or dismissed. getInstance
 * stores the finish choice in the fragment arguments so it survives fragment recreation, while the
 * resources and listener live in plain fields and must be set through setResources and
 * setOnClickListener before the dialog is created. A fragment already registered under the tag is
 * returned as is and keeps the finish flag it was first created with.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Error Message Dialog
 */
public class ErrorDialog extends AbsDialogFragment {
	private static final String KEY_NEED_FINISH = "need_finish";
	private int mTitleId = 0;
	private int mMessageId = 0;
	private int mIconId = 0;
	/**
	 * 0 means onCreateDialog adds no positive button.
	 */
	private int mPositiveButtonId = 0;
	private DialogInterface.OnClickListener mOnClickListener = null;

	public static ErrorDialog getInstance(FragmentManager fm, String tag, boolean needFinish) {
    	ErrorDialog dialog;
		Fragment f = fm.findFragmentByTag(tag);
		if (f != null && f instanceof ErrorDialog) {
			dialog = (ErrorDialog) f;
		} else {
	    	dialog = new ErrorDialog();
	    	Bundle args = new Bundle();
	    	args.putBoolean(KEY_NEED_FINISH, needFinish);
	    	dialog.setArguments(args);
		}
    	return dialog;
    }
    
    public static ErrorDialog getInstance(FragmentManager fm, String tag) {
    	return getInstance(fm, tag, true);
    }
	
	public void setResources(int titleId, int messageId, int iconId, int positiveButtonId) {
		mTitleId = titleId;
		mMessageId = messageId;
		mIconId = iconId;
		mPositiveButtonId = positiveButtonId;
	}
	
	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		mOnClickListener = listener;
	}
	
	/**
	 * Shared by onPause and onDismiss; missing arguments or a false flag leave the activity
	 * running.
	 */
	public void finishActivity() {
		Bundle args = getArguments();
    	if (args != null && args.getBoolean(KEY_NEED_FINISH)) {
	        Activity activity = getActivity();
	        if (activity != null && !activity.isFinishing()) {
	            activity.finish();
	        }
    	}
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

		mBuilder.setTitle(mTitleId);
		mBuilder.setMessage(mMessageId);
		mBuilder.setIcon(mIconId);
        if (mPositiveButtonId != 0) {
            mBuilder.setPositiveButton(mPositiveButtonId, mOnClickListener);
        }
        return mBuilder.createDialog();
    }
    
    /**
     * Finishing on pause means leaving the screen while the error is showing also ends the
     * activity, not only closing the dialog.
     */
    @Override
    public void onPause() {
        super.onPause();
        finishActivity();
    }
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		finishActivity();
	}

}
