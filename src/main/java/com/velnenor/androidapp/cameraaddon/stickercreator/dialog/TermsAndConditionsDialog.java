/*
 * Builds the terms-and-conditions dialog in two variants, chosen by a boolean argument: a plain
 * read-only one closed with an OK button, and a confirm one with agree and decline buttons that
 * the host activity depends on. getInstance reuses a fragment already registered under the
 * variant's tag, or creates a new one that carries the flag in its arguments. onCreateDialog and
 * onDismiss both read that flag back. In the confirm variant, the agree button notifies whichever
 * of four activity types hosts it and sets mIsAcceptPressed before dismissing. onDismiss finishes
 * the activity whenever the dialog closes without that flag set.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.stickercreator.ModeSelectorActivity;
import com.velnenor.androidapp.cameraaddon.stickercreator.R;
import com.velnenor.androidapp.cameraaddon.stickercreator.StickerCreatorActivity;
import com.velnenor.androidapp.cameraaddon.stickercreator.StickerSelectorActivity;
import com.velnenor.androidapp.cameraaddon.stickercreator.multiwindow.MultiWindowActivity;

public class TermsAndConditionsDialog extends TransparencyDialog {

    /**
     * Argument key for the confirm-variant flag. A missing key and null arguments both mean the
     * plain variant.
     */
    private static final String KEY_IS_DISPLAY_CHECKBOX = "is_display_checkbox";
    /**
     * Set only by the agree button, just before dismiss(), so onDismiss can tell acceptance apart
     * from any other way the confirm dialog closes.
     */
    private boolean mIsAcceptPressed = false;

    /**
     * The tags looked up here must match the ones callers pass to show(); MultiWindowActivity uses
     * the same two strings. A found fragment of another type is ignored and a fresh dialog is
     * built. Only the confirm variant gets arguments, so a plain dialog has null arguments.
     */
    public static TermsAndConditionsDialog getInstance(FragmentManager fm, boolean isDisplayCheckTermsAndConditions) {
        TermsAndConditionsDialog instance;
        Fragment f;
        if(!isDisplayCheckTermsAndConditions) {
            f = fm.findFragmentByTag("TermsAndConditions");
        } else {
            f = fm.findFragmentByTag("TermsAndConditionsConfirm");
        }
        if(f != null && f instanceof TermsAndConditionsDialog) {
            instance = (TermsAndConditionsDialog)f;
        } else {
            instance  = new TermsAndConditionsDialog();
            if(isDisplayCheckTermsAndConditions) {
                Bundle args = new Bundle();
                args.putBoolean(KEY_IS_DISPLAY_CHECKBOX, true);
                instance.setArguments(args);
            }
        }
        return instance;
        }

    /**
     * Keeps a retained dialog from being dismissed along with its view.
     */
    @Override
    public void onDestroyView() {
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Defaults to the plain variant when the fragment was created without arguments.
        boolean isDisplayCheckbox = false;
        Bundle args = getArguments();
        if(args != null) {
            isDisplayCheckbox = args.getBoolean(KEY_IS_DISPLAY_CHECKBOX, false);
        }

        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(R.string.labelTermsAndConditions);
        View content = null;
        if(isDisplayCheckbox) {
            // Inflating against a throwaway LinearLayout with attachToRoot false lets the layout's
            // root params resolve without adding the view anywhere.
            content = getActivity().getLayoutInflater().inflate(R.layout.terms_and_conditions_confirm_popup, new LinearLayout(getActivity()), false);
            TextView agreeText = (TextView)content.findViewById(R.id.terms_and_conditions_confirm_text);
            // LinkMovementMethod makes links in the text tappable.
            agreeText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            content = getActivity().getLayoutInflater().inflate(R.layout.terms_and_conditions_popup, new LinearLayout(getActivity()), false);
            TextView agreeText = (TextView)content.findViewById(R.id.terms_and_conditions_text);
            agreeText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // Each touch on the content sends message 0 to the inherited mFinishTimerHandler when it
        // exists. Returning false leaves the event to the view's own handling.
        content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(mFinishTimerHandler != null) {
                    mFinishTimerHandler.sendEmptyMessage(0);
                }
                return false;
            }
        });

        builder.setView(content);
        // Not cancelable, so back and outside taps cannot close it; the buttons are the only way
        // out.
        setCancelable(false);
        AlertDialog alertDialog = null;
        if(isDisplayCheckbox) {
            builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Declining finishes the host activity. getActivity() is null once the
                    // fragment is detached, hence the check.
                    Activity activity = getActivity();
                    if(activity != null) {
                        activity.finish();
                    }
                }
            });
            builder.setPositiveButton(R.string.i_agree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    Activity activity = getActivity();
                    if(activity != null) {
                        // Dispatch is by concrete type. A host of any other type gets no
                        // notification, but the dialog still closes.
                        if(activity instanceof StickerSelectorActivity) {
                            ((StickerSelectorActivity)activity).notifyAcceptTermsAndConditions();
                        } else if (activity instanceof StickerCreatorActivity) {
                            ((StickerCreatorActivity)activity).notifyAcceptTermsAndConditions();
                        } else if (activity instanceof ModeSelectorActivity) {
                            ((ModeSelectorActivity)activity).notifyAcceptTermsAndConditions();
                        } else if (activity instanceof MultiWindowActivity) {
                            ((MultiWindowActivity)activity).notifyAcceptTermsAndConditions();
                        }
                    }
                    // Must be set before dismiss(), which triggers onDismiss and would otherwise
                    // finish the activity.
                    mIsAcceptPressed = true;
                    dismiss();
                }
            });
            alertDialog = builder.createDialog();
        } else {
            builder.setPositiveButton(R.string.error_dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dismiss();
                }
            });
            alertDialog = builder.createDialog();
        }

        // Both layouts must contain a ScrollView with this id, or this line throws a
        // NullPointerException.
        ScrollView scroll = (ScrollView)content.findViewById(R.id.contents_scroll_view);
        scroll.setVerticalFadingEdgeEnabled(true);
        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(mFinishTimerHandler != null) {
                    mFinishTimerHandler.sendEmptyMessage(0);
                }
                return false;
            }
        });

        return alertDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Superclass handling runs first, so any listener hears of the dismissal before the
        // activity may be finished.
        super.onDismiss(dialog);

        boolean isDisplayCheckbox = false;
        Bundle args = getArguments();
        if(args != null) {
            isDisplayCheckbox = args.getBoolean(KEY_IS_DISPLAY_CHECKBOX, false);
        }
        // Example: in the confirm variant, pressing agree sets the flag and the activity stays.
        // Any other close, including decline, finishes it; decline has already called finish()
        // itself.
        if(isDisplayCheckbox && !mIsAcceptPressed) {
            Activity activity = getActivity();
            if(activity != null) {
                activity.finish();
            }
        }
    }
}
