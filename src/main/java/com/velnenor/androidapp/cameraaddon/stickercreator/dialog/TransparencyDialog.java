/*
 * Adds an optional listener to a dialog fragment that is told when the dialog resumes and when it
 * is dismissed. Each callback reads the listener once into a local and skips it when null.
 * onShowDialog fires on every resume, not only the first show.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.dialog;

import android.content.DialogInterface;

public abstract class TransparencyDialog extends AbsDialogFragment {

    private DialogListener mDialogListener;

    public void setDialogListener(DialogListener listener) {
        mDialogListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();

        DialogListener listener = mDialogListener;
        if (listener != null) {
            listener.onShowDialog();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        DialogListener listener = mDialogListener;
        if (listener != null) {
            listener.onDismissDialog();
        }
        super.onDismiss(dialog);
    }

    public interface DialogListener {

        void onShowDialog();

        void onDismissDialog();
    }
}
