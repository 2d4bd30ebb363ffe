/*
 * Shows each pair as a row of listitem_pair, with the String in the text view and the Integer as a
 * drawable resource in the icon view.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PairListAdapter extends ArrayAdapter<Pair<String, Integer>>{
    private final LayoutInflater mInflater;
    Context mContext;
    List<Pair<String, Integer>> mPairList;

    public PairListAdapter(Context context, int textViewResourceId,
            List<Pair<String, Integer>> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        mInflater = (LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows come from this copy and not from the list given to super, so changes made to that
        // list after construction do not change the row count or the rows.
        mPairList = new ArrayList <Pair<String, Integer>>(objects);
    }

    public int getCount() {
        return mPairList.size();
    }

    public Pair<String, Integer> getItem(int position) {
        return mPairList.get(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so ids are not tied to particular items.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflating with the parent but without attaching gives the row correct layout params;
            // recycled views skip this step.
            view = mInflater.inflate(R.layout.listitem_pair, parent, false);
        }

        TextView textView = (TextView) view.findViewById(R.id.text_list_item_pair);
        ImageView iconView = (ImageView) view.findViewById(R.id.icon_list_item_pair);

        textView.setText(mPairList.get(position).first);
        // second must be a valid drawable id; a null Integer throws when it is unboxed.
        iconView.setImageResource(mPairList.get(position).second);

        return view;
    }
}
