/*
 * Shows a non-cancelable permission prompt titled with the app name and a caller-supplied
 * description, offering a continue button and a cancel button. getInstance stores the description
 * in a static field before looking up or creating the fragment, so the text comes from the last
 * getInstance call on any instance and is read only when onCreateDialog runs. Both buttons report
 * to one listener set through setOnClickListener, which tells them apart by the button constant in
 * the which argument. The listener must be set before the dialog is created.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.dialog;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.stickercreator.R;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.SelfFinishTimerHelper;

/**
 * SomcPermissionDialog2 class
 * 
 */
public class SomcPermissionDialog2 extends TransparencyDialog {
	/**
	 * Static, so it is shared by every instance of this class.
	 */
	private static String mDescription;
	private DialogInterface.OnClickListener mOnClickListener = null;

    public static SomcPermissionDialog2 getInstance(FragmentManager fm, String description) {
    	mDescription = description;
    	SomcPermissionDialog2 dialog;
        Fragment f = fm.findFragmentByTag("SomcPermissionDialog2");
		// instanceof is false for null, so no separate null check is needed.
		if (f instanceof SomcPermissionDialog2) {
			dialog = (SomcPermissionDialog2 )f;
		} else {
	    	dialog = new SomcPermissionDialog2();
		}
    	return dialog;
    }
    
    @Override
    public void onDestroyView() {
    	// Keeps a retained dialog from being dismissed when its view is destroyed during
    	// recreation.
    	if (getDialog() != null && getRetainInstance()) {
    		getDialog().setDismissMessage(null);
    	}
    	super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());

        String title = getString(R.string.runtimepermission_strings_somc_dialog2_title_txt, getString(R.string.app_name));
        builder.setTitle(title);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View content = inflater.inflate(
            R.layout.somc_permission_dialog2, new LinearLayout(getActivity()), false);
        
        final TextView text = (TextView)content.findViewById(R.id.somc_permission_dialog2_description);
        text.setText(mDescription);
		// Any touch on the content restarts the inherited self-finish timer; returning false
		// leaves the touch unconsumed.
		content.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mFinishTimerHandler != null) {
					mFinishTimerHandler.sendEmptyMessage(SelfFinishTimerHelper.FINISH_TIMER_MSG_START);
				}
				return false;
			}
		});
        builder.setView(content);
        setCancelable(false);
        builder.setPositiveButton(R.string.runtimepermission_strings_somc_dialog2_continue_btn_txt, mOnClickListener);
        // The same listener as the positive button receives this click, with the negative button
        // constant as which.
        builder.setNegativeButton(R.string.error_dialog_cancel, mOnClickListener);
        return builder.createDialog();
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
    	mOnClickListener = listener;
    }
    
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
}
