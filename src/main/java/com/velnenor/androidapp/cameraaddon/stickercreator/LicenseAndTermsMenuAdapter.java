/*
 * Supplies the rows of a menu whose entries come from the string-array resource
 * license_and_terms_texts. Each row shows one string in list_text and gets a top, bottom or middle
 * background selector according to its position.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LicenseAndTermsMenuAdapter extends BaseAdapter {
    private Context mContext;
    private List<String> mList;

    public LicenseAndTermsMenuAdapter(Context context) {
        mContext = context;
        // The resource array is copied into a list once, in the constructor, and the list is not
        // changed afterwards, so the row count stays the same for the life of the adapter.
        String[] texts = mContext.getResources().getStringArray(R.array.license_and_terms_texts);
        mList = new ArrayList<String>();
        for (String text : texts) {
            mList.add(text);
        }
    }

    public int getCount() {
        return mList.size();
    }

    public String getItem(int position) {
        return mList.get(position);
    }

    public long getItemId(int position) {
        // The id is the string's hash code, so two entries with identical text get the same id,
        // and different texts can also collide.
        return getItem(position).hashCode();
    }

    /**
     * Rows are reused, so the background, padding and text are set again on every call. With a
     * single entry, position 0 is both first and last; the first branch wins and that row gets the
     * top selector.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            LinearLayout parentView = new LinearLayout(mContext);
            // Because attachToRoot is true, inflate returns the new LinearLayout wrapper, not the
            // inflated item root, so the background and padding are applied to the wrapper.
            view = layoutInflater.inflate(R.layout.listitem_function_select, parentView, true);
        }

        // Set background
        if (position == 0) {
            // top
            view.setBackgroundResource(R.drawable.cam_sticker_creator_popup_item_background_top_selector);
        } else if (position == this.getCount()-1) {
            // bottom
            view.setBackgroundResource(R.drawable.cam_sticker_creator_popup_item_background_bottom_selector);
        } else {
            // middle
            view.setBackgroundResource(R.drawable.cam_sticker_creator_popup_item_background_selector);
        }

        // Set padding to zero
        view.setPadding(0, 0, 0, 0);

        String item = getItem(position);
        // The lookup searches inside the wrapper, so it still finds the inflated list_text view.
        TextView text = (TextView) view.findViewById(R.id.list_text);

        text.setText(item);
        return view;
    }

}
