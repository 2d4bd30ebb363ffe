package com.velnenor.androidapp.cameraaddon.stickercreator.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

/**
 * Handles a dialog made by its Builder. This plain one follows the configuration and watches no
 * touches; RotatableDialog rotates its dialog and reports touches.
 */
public class CustomDialog {

	/**
	 * Builder class
	 *
	 */
	public static class Builder extends AlertDialog.Builder {
		/** The dialog made by the latest createDialog call. */
		protected AlertDialog mDialog;
		/** Handles mDialog. */
		protected CustomDialog mCustomDialog;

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

		/**
		 * Creates the dialog and the CustomDialog that handles it.
		 */
		public AlertDialog createDialog() {
			mDialog = super.create();
			mCustomDialog = new CustomDialog();
			return mDialog;
		}
	}

	/**
	 * Lays the dialog out for a Configuration orientation. A plain dialog keeps its layout.
	 */
	public void setOrientation(int orientation, AlertDialog dialog) {
	}

	/**
	 * Sets the handler that gets message 0 when the user touches the dialog. A plain dialog
	 * sends none.
	 */
	public void setFinishTimeoutHandler(Handler handler) {
	}
}
