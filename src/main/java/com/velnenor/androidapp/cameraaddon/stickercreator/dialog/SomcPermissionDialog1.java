/*
 * Shows a non-cancelable permission notice titled with the app name and a caller-supplied
 * description, with one OK button wired to a listener set through setOnClickListener. getInstance
 * stores the description in a static field before looking up or creating the fragment, so the text
 * comes from the last getInstance call on any instance and is read only when onCreateDialog runs.
 * The listener must be set before the dialog is created, because it is attached to the button at
 * build time.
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
 * SomcPermissionDialog1 class
 * 
 */
public class SomcPermissionDialog1 extends TransparencyDialog {
	/**
	 * Static, so it is shared by every instance of this class.
	 */
	private static String mDescription;
	private DialogInterface.OnClickListener mOnClickListener = null;
	
    public static SomcPermissionDialog1 getInstance(FragmentManager fm, String description) {
    	mDescription = description;
    	SomcPermissionDialog1 dialog;
        Fragment f = fm.findFragmentByTag("SomcPermissionDialog1");
		// instanceof is false for null, so no separate null check is needed.
		if (f instanceof SomcPermissionDialog1) {
			dialog = (SomcPermissionDialog1 )f;
		} else {
	    	dialog = new SomcPermissionDialog1();
		}
    	return dialog;
    }
    
    @Override
    public void onDestroyView() {
    	if (getDialog() != null && getRetainInstance()) {
    		getDialog().setDismissMessage(null);
    	}
    	super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses a fresh CustomDialog.Builder for each creation rather than an inherited builder.
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());

        String title = getString(
			R.string.runtimepermission_strings_somc_dialog1_title_txt,
			getString(R.string.app_name));
        builder.setTitle(title);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View content = inflater.inflate(
            R.layout.somc_permission_dialog1, new LinearLayout(getActivity()), false);
        final TextView description = (TextView)content.findViewById(R.id.somc_permission_dialog1_description);
        description.setText(mDescription);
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
        // A null listener still adds the button; tapping it then only closes the dialog.
        builder.setPositiveButton(R.string.error_dialog_ok, mOnClickListener);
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
