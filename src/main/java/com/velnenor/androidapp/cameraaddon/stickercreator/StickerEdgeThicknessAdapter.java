/*
 * Loads every edge-thickness icon from the sticker_edge_thickness_item_icons resource array into
 * memory once, then binds one icon per row and reuses row views. A single selected index, set
 * through updateSelectedEdgeThickness, decides which row's image is drawn in the selected state;
 * setting it redraws the rows.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that shows sticker edge thickness list.
 */
public class StickerEdgeThicknessAdapter extends BaseAdapter {

    private Context mContext;

    private List<Drawable> mList;

    /**
     * -1 matches no position, so no row is highlighted until a selection is made.
     */
    private int mSelectedEdgeThicknessIndex = -1;

    /**
     * Constructor.
     * @param context The instance of Context.
     */
    public StickerEdgeThicknessAdapter(Context context) {
        mContext = context;
        TypedArray typedArray = context.getResources().obtainTypedArray(
                R.array.sticker_edge_thickness_item_icons);
        mList = new ArrayList<Drawable>();
        for (int i = 0; i < typedArray.length(); i++) {
            mList.add(typedArray.getDrawable(i));
        }
        // The drawables were already copied into mList, so the TypedArray can be released here.
        typedArray.recycle();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Drawable getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.listitem_edge_thickness, parent, false);
        }
        ImageView thicknessImage = (ImageView) convertView.findViewById(R.id.edge_thickness);
        thicknessImage.setImageDrawable(mList.get(position));
        // Both branches are needed because a reused row may still carry the selected state of the
        // position it showed before.
        if (mSelectedEdgeThicknessIndex == position) {
            thicknessImage.setSelected(true);
        } else {
            thicknessImage.setSelected(false);
        }
        return convertView;
    }

    /**
     * Updates selected edge thickness.
     * @param itemIndex The index of selected edge thickness icon.
     */
    public void updateSelectedEdgeThickness(int itemIndex) {
        mSelectedEdgeThicknessIndex = itemIndex;
        notifyDataSetChanged();
    }
}
