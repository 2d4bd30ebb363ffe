/*
 * Supplies the rows of the sticker-shape picker, pairing each Shape with an icon taken from two
 * parallel resource arrays and highlighting the row for the shape passed in. The constructor
 * builds the list once and fixes which index is selected; getView then picks one of four
 * backgrounds from that index and from whether the row is the last one. Labels come from string
 * resources chosen by the Shape, not from the resource text array.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ShapeSelectorAdapter extends BaseAdapter {
    /**
     * Built once in the constructor and never changed afterwards, so getCount and positions stay
     * stable.
     */
    private List<Pair<Shape, Drawable>> mList;
    private Context mContext;
    /**
     * Stays at NONE's ordinal, 4, when no resource text matches the requested shape, and then
     * highlights no row unless the list has five or more entries.
     */
    private int mSelectedIndex = Shape.NONE.ordinal();

    public enum Shape {
        FREE_FORM,
        SMART_FORM,
        CIRCLE,
        SQUARE,
        NONE;

        @Override
        public String toString() {
            return name();
        }
    }

    public ShapeSelectorAdapter(Context context, int IconsId, int textsId, Shape shape) {
        mContext = context;
        Resources res = context.getResources();
        TypedArray icons = null;
        try {
            icons = res.obtainTypedArray(IconsId);
            String[] texts = res.getStringArray(textsId);
            mList = new ArrayList<Pair<Shape, Drawable>>();
            // Each text must be an exact Shape constant name or valueOf throws
            // IllegalArgumentException, and icon i is paired with text i.
            for (int i = 0; i < texts.length; i++) {
                mList.add(new Pair<ShapeSelectorAdapter.Shape, Drawable>(Shape.valueOf(texts[i]),
                        icons.getDrawable(i)));
                // Compares against name(), since toString is overridden to return it; for CIRCLE
                // at array index 2, mSelectedIndex becomes 2.
                if (shape.toString().equals(texts[i])) {
                    mSelectedIndex = i;
                }
            }
        } finally {
            // The TypedArray is recycled even when valueOf throws partway through the loop.
            if (icons != null) {
                icons.recycle();
            }
        }

    }

    public ShapeSelectorAdapter(Context context, Shape shape) {
        this(context, R.array.function_item_icons, R.array.function_item_texts, shape);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Pair<Shape, Drawable> getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the Pair's hash over shape and drawable, not the position.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem = convertView;
        if (listItem == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            listItem = inflater.inflate(R.layout.listitem_shape_select, parent, false);
        }
        if (mSelectedIndex == position) {
            // The last row takes a "bottom" background variant; with four rows and selection 1,
            // row 1 gets the highlight background and row 3 the plain bottom one.
            if (position == (getCount() - 1)) {
                listItem
                        .setBackgroundResource(R.drawable.cam_sticker_creator_popup_item_highlight_background_bottom_selector);
            } else {
                listItem
                        .setBackgroundResource(R.drawable.cam_sticker_creator_popup_item_highlight_background_selector);
            }
        } else {
            if (position == (getCount() - 1)) {
                listItem.setBackgroundResource(R.drawable.cam_sticker_creator_popup_item_background_bottom_selector);
            } else {
                listItem.setBackgroundResource(R.drawable.cam_sticker_creator_popup_item_background_selector);
            }
        }
        // Padding is zeroed after the background is set, since a background drawable can bring
        // padding of its own.
        listItem.setPadding(0, 0, 0, 0);
        Pair<Shape, Drawable> item = getItem(position);
        ((ImageView) listItem.findViewById(R.id.list_icon)).setImageDrawable(item.second);
        ((TextView) listItem.findViewById(R.id.list_text)).setText(getText(item.first));
        return listItem;
    }

    private String getText(Shape shape) {
        String text = "";
        // Null context or NONE gives an empty label.
        if (mContext == null) {
            return text;
        }
        switch (shape) {
        case FREE_FORM:
            text = mContext.getString(R.string.menu_function_free_form);
            break;
        case SMART_FORM:
            text = mContext.getString(R.string.menu_function_smart_form);
            break;
        case CIRCLE:
            text = mContext.getString(R.string.menu_function_circle);
            break;
        case SQUARE:
            text = mContext.getString(R.string.menu_function_square);
            break;
        default:
            break;
        }
        return text;
    }
}
