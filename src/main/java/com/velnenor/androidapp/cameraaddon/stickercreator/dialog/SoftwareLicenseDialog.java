/*
 * Shows a non-cancelable dialog with scrolling license text whose links can be tapped, closed only
 * by its OK button. getInstance returns a fragment already registered under the "SoftwareLicense"
 * tag if present, otherwise a new one. When the fragment is retained across recreation,
 * onDestroyView clears the dialog's dismiss message so destroying the view does not dismiss the
 * retained dialog.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.stickercreator.R;

/**
 * Software License Dialog
 */
public class SoftwareLicenseDialog extends TransparencyDialog {

    public static SoftwareLicenseDialog getInstance(FragmentManager fm) {
        SoftwareLicenseDialog dialog;
        Fragment f = fm.findFragmentByTag("SoftwareLicense");
        if (f != null && f instanceof SoftwareLicenseDialog) {
            dialog = (SoftwareLicenseDialog)f;
        } else {
            dialog = new SoftwareLicenseDialog();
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
        // Requires the fragment to be attached, since getActivity supplies the inflater.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A throwaway LinearLayout parent with attach false lets the layout's root parameters
        // resolve without adding the view anywhere.
        final View content = inflater.inflate(
            R.layout.software_licence_popup, new LinearLayout(getActivity()), false);

        mBuilder.setTitle(R.string.licence_dialog_title);
        mBuilder.setView(content);
        // Set on the fragment, so back presses and outside taps do not close the dialog.
        setCancelable(false);
        mBuilder.setPositiveButton(R.string.error_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	dismiss();
            }
        });
        final ScrollView scrollView = (ScrollView)content.findViewById(R.id.contents_scroll_view);
        // The fading edge hints that more text lies above or below the visible area.
        scrollView.setVerticalFadingEdgeEnabled(true);
        final TextView stlText = (TextView)content.findViewById(R.id.stlport_text);
        // LinkMovementMethod makes links in the text respond to taps; the same is done for the
        // second notice below.
        stlText.setMovementMethod(LinkMovementMethod.getInstance());
        final TextView googlePlayServiceText = (TextView)content.findViewById(R.id.google_play_service_text);
        googlePlayServiceText.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog dialog = mBuilder.createDialog();
        return dialog;
    }
}
