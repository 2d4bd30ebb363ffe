/*
 * Lists the share targets from a PackageManager query as rows showing the app label and icon, and
 * trims that list in place as it is constructed. Only the leading run of entries that match the
 * first entry's priority and isDefault flag is kept, and since the caller's list is the one
 * trimmed, the caller's indexes stay aligned with the rows. Rows are inflated from
 * mLayoutResourceId and bound by bindView.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ShareListAdapter extends ArrayAdapter<ResolveInfo> {
    private Context mContext;
    private int mLayoutResourceId = R.layout.listitem_share;
    private final LayoutInflater mInflater;
    /**
     * Same list object handed to ArrayAdapter and owned by the caller; the constructor mutates it.
     */
    private List<ResolveInfo> mResolveInfoList;

    public ShareListAdapter(final Context context, final int resource,
            final List<ResolveInfo> resolveInfoList) {
        super(context, resource, resolveInfoList);
        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResolveInfoList = resolveInfoList;

        // Keeps only the leading entries sharing the first entry's priority and default flag.
        int size = mResolveInfoList.size();
        // Empty or one-entry lists need no trimming.
        if (size > 1) {
            ResolveInfo firstResolveInfo = mResolveInfoList.get(0);
            for (int i = 1; i < size; i++) {
                ResolveInfo resolveInfo = mResolveInfoList.get(i);
                // At the first mismatch everything from i to the end is removed, which also ends
                // the for loop; for priorities [0, 0, -1, 0], index 2 mismatches and the list
                // becomes [0, 0], so the trailing 0 is dropped as well.
                if (firstResolveInfo.priority != resolveInfo.priority
                        || firstResolveInfo.isDefault != resolveInfo.isDefault) {
                    while (i < size) {
                        mResolveInfoList.remove(i);
                        size--;
                    }
                }
            }
        }
    }

    public ShareListAdapter(final Context context, final int resource,
            final List<ResolveInfo> resolveInfoList, final int layoutResourceId) {
        this(context, resource, resolveInfoList);
        // Applied after the delegated constructor has already trimmed the list; only getView reads
        // it.
        mLayoutResourceId = layoutResourceId;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return mResolveInfoList != null ? mResolveInfoList.size() : 0;
    }

    @Override
    public ResolveInfo getItem(final int position) {
        return mResolveInfoList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(mLayoutResourceId, parent, false);
        }
        // Recycled views are rebound on every call, so label and icon always reflect the current
        // position.
        bindView(view, mResolveInfoList.get(position));
        return view;
    }

    private void bindView(final View convertView, final ResolveInfo info) {
        TextView textView = (TextView)convertView.findViewById(R.id.text_list_item_share);
        ImageView iconView = (ImageView)convertView.findViewById(R.id.icon_list_item_share);
        PackageManager packageManager = mContext.getPackageManager();
        CharSequence text = info.loadLabel(packageManager);
        // Falls back to the activity class name when no label is loaded.
        if (text == null) {
            text = info.activityInfo.name;
        }
        textView.setText(text);
        iconView.setImageDrawable(info.loadIcon(packageManager));
    }
}
