/*
 * Supplies edge-type sample icons from the sticker_edge_type_item_icons resource array, reading
 * the array again on every getItem and getView call instead of holding the drawables; only the
 * icon count is kept from construction. Frame animations are started when bound, and the sample
 * image is turned 270 degrees in portrait. A single selected index, changed through
 * updateSelectedEdgeType and read back by getSelectedEdgeType, drives each row's selected state.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * Adapter that shows sticker edge icon list.
 */
public class StickerEdgeTypeAdapter extends BaseAdapter {

    private Context mContext;

    // The number of icons defined in
    // 'R.array.sticker_edge_type_item_icons'.
    // The icons are not loaded when initializing the instance.
    // Instead of icons, only the number of icons is cached.
    private int mCount;

    /**
     * -1 means nothing is selected; getView compares it with each position.
     */
    private int mSelectedEdgeTypeIndex = -1;
    /**
     * Stays ORIENTATION_UNDEFINED with the one-argument constructor, so no rotation is applied in
     * that case.
     */
    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Constructor.
     * @param context The instance of Context.
     */
    public StickerEdgeTypeAdapter(Context context) {
        mContext = context;
        TypedArray typedArray = context.getResources().obtainTypedArray(
                R.array.sticker_edge_type_item_icons);
        mCount = typedArray.length();
        typedArray.recycle();
    }

    /**
     * Also forces the given GridView to two columns; the orientation is only used to decide the
     * sample image rotation.
     */
    public StickerEdgeTypeAdapter(Context context,GridView gridView, int orientation) {
        this(context);
        mOrientation = orientation;
        gridView.setNumColumns(2);
    }


    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public Drawable getItem(int position) {
        TypedArray typedArray = mContext.getResources().obtainTypedArray(
                R.array.sticker_edge_type_item_icons);
        Drawable drawable = typedArray.getDrawable(position);
        typedArray.recycle();
        return drawable;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.listitem_edge_type, parent, false);
        }
        ImageView edgeImage = (ImageView) convertView.findViewById(R.id.edge_type_sample);

        if(mOrientation == Configuration.ORIENTATION_PORTRAIT)
        	edgeImage.setRotation(270);

        TypedArray typedArray = mContext.getResources().obtainTypedArray(
                R.array.sticker_edge_type_item_icons);
        Drawable drawable = typedArray.getDrawable(position);

        // An animated icon is set by its resource id so the ImageView builds and holds its own
        // drawable, and that instance is the one started; the drawable read from the TypedArray
        // only serves the type check.
        if (drawable instanceof AnimationDrawable) {
            edgeImage.setImageResource(typedArray.getResourceId(position, 0));
            AnimationDrawable frameAnimation = (AnimationDrawable) edgeImage.getDrawable();
            frameAnimation.start();
        } else {
            edgeImage.setImageDrawable(drawable);
        }
        // Released only after getResourceId, which still needs the array in the animated branch.
        typedArray.recycle();
        if(mSelectedEdgeTypeIndex == position){
        	edgeImage.setSelected(true);

        }
        else{
        	edgeImage.setSelected(false);

        }


        return convertView;
    }

    /**
     * Updates selected edge icon.
     * @param itemIndex The index of selected edge icon.
     */
    public void updateSelectedEdgeType(int itemIndex) {
        mSelectedEdgeTypeIndex = itemIndex;
        notifyDataSetChanged();
    }

    /**
     * Gets selected edge icon index.
     * @return  The index of selected edge icon.
     */
    public int getSelectedEdgeType() {
        return mSelectedEdgeTypeIndex;
    }


}
