/*
 * Shows a non-cancelable alert saying an action is blocked during a voice call, and by default
 * finishes the hosting activity when the dialog closes. getInstance returns a fragment already
 * registered under the "DuringVoiceCallError" tag if there is one, so callers should show it with
 * that tag. Both show overloads reset the finish flag to true, so setNeedFinishActivity(false)
 * only takes effect when called after show and before the dialog is dismissed.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.androidapp.cameraaddon.stickercreator.R;

/**
 * DuringVoiceCallErrorDialog class
 */
public class DuringVoiceCallErrorDialog extends AbsDialogFragment {
	
	/**
	 * Read in onDismiss; true means the owning activity is finished when the dialog goes away.
	 */
	private boolean mNeedFinishActivity = true;
	
	@Override
	public void show(FragmentManager manager, String tag) {
		mNeedFinishActivity = true;
		super.show(manager, tag);
	}
	
	@Override
	public int show(FragmentTransaction transaction, String tag) {
		mNeedFinishActivity = true;
		return super.show(transaction, tag);
	}
	
	public static DuringVoiceCallErrorDialog getInstance(FragmentManager fm) {
		DuringVoiceCallErrorDialog dialog;
		Fragment f = fm.findFragmentByTag("DuringVoiceCallError");
		if (f != null && f instanceof DuringVoiceCallErrorDialog) {
			dialog = (DuringVoiceCallErrorDialog) f;
		} else {
			dialog = new DuringVoiceCallErrorDialog();
		}
		return dialog;
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

		mBuilder.setTitle(R.string.cam_strings_error_message_during_voice_call_title);
		mBuilder.setMessage(R.string.cam_strings_error_message_during_voice_call_txt);
		mBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		// The back key cannot close the dialog, so it is dismissed only from code.
		mBuilder.setCancelable(false);
        return mBuilder.createDialog();
    }
	
	public void setNeedFinishActivity(boolean flg) {
		mNeedFinishActivity = flg;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mNeedFinishActivity) {
			Activity activity = getActivity();
			// A null activity means the fragment is detached; an activity already finishing is
			// skipped so finish is not requested twice.
			if (activity != null && !activity.isFinishing()) {
	            activity.finish();
	        }
		}
	}
}
