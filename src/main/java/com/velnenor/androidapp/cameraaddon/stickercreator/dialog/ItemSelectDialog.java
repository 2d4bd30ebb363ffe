/*
 * Builds a list-selection dialog from either a fixed array of labels or a ListAdapter, reporting
 * the chosen position to one click listener. getInstance reuses a fragment found under the tag but
 * always overwrites its title, adapter and listener with the new values. The item array is copied,
 * so later changes to the caller's array do not reach the dialog.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.dialog;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListAdapter;

import java.util.Arrays;

/**
 * ItemSelectDialog class
 * 
 */
public class ItemSelectDialog extends AbsDialogFragment {

    private CharSequence mTitle;
    private CharSequence []mItems;
    private ListAdapter mAdapter;
    private DialogInterface.OnClickListener mListener;
	
	public static ItemSelectDialog getInstance(
			FragmentManager fm,
			String tag,
			CharSequence title,
			CharSequence []items,
			ListAdapter adapter,
			DialogInterface.OnClickListener listener)
	{
		ItemSelectDialog dialog;
		Fragment f = fm.findFragmentByTag(tag);
		if (f != null && f instanceof ItemSelectDialog) {
			dialog = (ItemSelectDialog) f;
		} else {
			dialog = new ItemSelectDialog();
		}
		dialog.mTitle = title;
		dialog.mAdapter = adapter;
		dialog.mListener = listener;
		if (items != null) {
			// A null items argument leaves any array already held by a reused fragment in place.
			dialog.mItems = Arrays.copyOf(items, items.length);
		}
		return dialog;
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        if (mTitle != null) {
            mBuilder.setTitle(mTitle);
        }
        // When both sources are set the array wins and the adapter is ignored; with neither, the
        // dialog shows no list.
        if (mItems != null) {
            mBuilder.setItems(mItems, mListener);
        } else if (mAdapter != null) {
            mBuilder.setAdapter(mAdapter, mListener);
        }
        return mBuilder.createDialog();
    }
}
