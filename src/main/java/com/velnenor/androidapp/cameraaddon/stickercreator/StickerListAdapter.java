/*
 * Shows saved sticker files as a grid of square thumbnail cells, newest first. DataUpdateTask
 * scans the sticker folder off the main thread and swaps in the sorted path list, calling a
 * listener when the count changes after the first load. getView binds each cell: paths containing
 * "gif" go to AnimationTask, and others come from a byte-limited LruCache or are decoded
 * downscaled by CreateThumbnailTask. Both tasks hold the view weakly and compare its tag with
 * their path, so a reused cell does not get another file's image, and a file that fails to load is
 * dropped from the list.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.LruCache;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StorageUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.AnimatedGifView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter that shows saved sticker list.
 */
public class StickerListAdapter extends BaseAdapter {

    private static final String TAG = "StickerListAdapter";

    // Sticker list
    private List<String> mFilePathList = new ArrayList<String>();

    /**
     * Holds paths rather than positions, so selections name files; selectItem adds or removes the
     * path found at a position.
     */
    private List<String> mSelectedItems = new ArrayList<String>();

    // Thumbnail cache, limited by the total byte size of the bitmaps.
    private LruCache<String, Bitmap> mThumbnailCache = new LruCache<String, Bitmap>(
            64 * 1024 * 1024) {
        // Weighs each entry by its pixel bytes so the 64 MiB limit bounds memory use; a bitmap
        // with 600 row bytes and 150 rows counts as 90,000 bytes.
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }
    };

    private Context mContext;

    private GridView mGridView;

    /**
     * Edge length in pixels of a square cell; 0 means not yet computed, and getView computes it on
     * the first inflated cell.
     */
    private int mItemSize = 0;

    private static final int GRID_COLUMNS_PORTRAIT = 3;
    private static final int GRID_COLUMNS_LANDSCAPE = 5;

    //sticker count
    private int mStickersCount = -1;

    /**
     * Callback for a change in the number of stickers found by a rescan; it is not called for the
     * first scan.
     */
    protected interface OnDataCountChangeListener{

        public void onDataCountChanged();
    }

    private OnDataCountChangeListener iOnDataCountChangeListener;

    /**
     * Sticker count seen by getView at its last check; when the list size differs, the grid's
     * modal choice mode is reset.
     */
    private int mPreviousCountStickers = 0;

    /**
     * Constructor
     *
     * @param context  the instance of Context.
     * @param gridView the instance of GridView
     */
    public StickerListAdapter(Context context, GridView gridView, OnDataCountChangeListener onDataCountChangeListener) {
        mContext = context;
        mGridView = gridView;
        iOnDataCountChangeListener = onDataCountChangeListener;
        // getCount pads to a multiple of this column count, so it has to be set before any count
        // is requested.
        mGridView.setNumColumns(GRID_COLUMNS_LANDSCAPE);
        // Starts the asynchronous scan; until it completes the list is empty and getCount returns
        // 0.
        updateData();
    }

    /**
     * Resets the size of sticker items.
     */
    public void resetItemSize() {
        // Only recomputes when a size was already computed, such as after a rotation; otherwise
        // getView computes it on first use.
        if (0 != mItemSize) {
            setItemSize();
        }
    }

    /**
     * Divides the display width, less the grid's list paddings and the gaps between columns, by
     * the column count for the current orientation; a 1080-pixel-wide portrait display with no
     * padding and 12-pixel spacing gives (1080 - 24) / 3 = 352. Integer division drops any
     * remainder.
     */
    private void setItemSize() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();

        int leftPadding = mGridView.getListPaddingLeft();
        int rightPadding = mGridView.getListPaddingRight();
        int horizontalSpacing = mGridView.getHorizontalSpacing();

        if (disp.getWidth() < disp.getHeight()) {
            // Portrait
            mItemSize = (disp.getWidth() - leftPadding - rightPadding
                    - horizontalSpacing * (GRID_COLUMNS_PORTRAIT - 1)) / GRID_COLUMNS_PORTRAIT;
        } else {
            // Landscape
            mItemSize = (disp.getWidth() - leftPadding - rightPadding
                    - horizontalSpacing * (GRID_COLUMNS_LANDSCAPE - 1)) / GRID_COLUMNS_LANDSCAPE;
        }
    }

    @Override
    public int getCount() {
        // Rounds the item count up to whole rows so the last row is filled with empty cells; 7
        // files in 5 columns gives mod 2 and a count of 10. Positions past the real list return
        // null from getItem, -1 from getItemId and false from isEnabled.
        int numColums = mGridView.getNumColumns();
        int dataSize = mFilePathList.size();
        int mod = dataSize % numColums;
        return (dataSize + (mod == 0 ? 0 : numColums - mod));
    }

    @Override
    public String getItem(int position) {
        String result = null;
        if (position < mFilePathList.size()) {
            result = mFilePathList.get(position);
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        long result = -1;
        if (position < mFilePathList.size()) {
            // Ids come from the path's hashCode, so an entry keeps its id when a rescan reorders
            // the list.
            result = mFilePathList.get(position).hashCode();
        }
        return result;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Debug.v(TAG, "getView: position=" + position);

           if (convertView == null) {
        Debug.v(TAG, "convertView == null");
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.listitem_sticker_thumbnail, parent, false);

            if (0 == mItemSize) {
                setItemSize();
            }
            // Vertical spacing is matched to horizontal spacing so the square cells sit on an even
            // grid.
            mGridView.setVerticalSpacing(mGridView.getHorizontalSpacing());
            convertView.setLayoutParams(new AbsListView.LayoutParams(mItemSize, mItemSize));
        }

        // Runs on the first bind after the list size changes; cycling the mode through
        // CHOICE_MODE_NONE makes the GridView set up its modal multi-choice state again for the
        // new list.
        if (mPreviousCountStickers != mFilePathList.size()) {
            mPreviousCountStickers = mFilePathList.size();
            if (mGridView.getChoiceMode() == GridView.CHOICE_MODE_MULTIPLE_MODAL) {
                mGridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
                mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            }
        }

        // Sets thumbnail
        AnimatedGifView thumbnail = (AnimatedGifView) convertView
                .findViewById(R.id.sticker_thumbnail);

        // The tag holds the path last bound to this thumbnail; if that path still sits at this
        // position, the view already shows the right image and is left as is.
        Object viewTag = thumbnail.getTag();
        if (viewTag instanceof String && mFilePathList.indexOf(viewTag) == position) {
            Debug.v(TAG, "not changed.");
        } else {
            // Cleared first so a reused cell does not show its previous image while the new one
            // loads; padding positions stay blank because they have no path.
            thumbnail.resetImage();
            String filePath = getItem(position);
            if (null != filePath) {
                // Set before a task starts, because both tasks compare their path against this tag
                // to detect that the view was rebound in the meantime.
                thumbnail.setTag(filePath);
                // The test looks for the letters anywhere in the full path, not only in the
                // extension.
                if (filePath.contains("gif")) {
                    Debug.v(TAG, "file name contains gif");
                    AnimationTask task = new AnimationTask(thumbnail);
                    task.execute(filePath);
                } else {
                    Bitmap bitmap = mThumbnailCache.get(filePath);
                    // A cached bitmap that has been recycled cannot be drawn, so it is decoded
                    // again.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        thumbnail.setImageBitmap(bitmap);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            thumbnail.getDrawable().setAutoMirrored(true);
                        }
                    } else {
                        CreateThumbnailTask task = new CreateThumbnailTask(thumbnail);
                        task.execute(filePath);
                    }
                }
            }
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean ret = false;
        String item = getItem(position);
        if (null != item) {
            ret = true;
        }
        return ret;
    }

    /**
     * Updates sticker list and notifies the change to the observers.
     */
    public void updateData() {
        // Each call starts a new scan; the results are applied on the main thread in
        // onPostExecute.
        new DataUpdateTask().execute();
    }

    /**
     * Select or deselect an item in the list and notifies the change to the
     * observers.
     *
     * @param position the position of the view in the list.
     * @param selected set <code>true</code> to select, set <code>false</code> to
     *                 deselect.
     */
    public void selectItem(int position, boolean selected) {
        Debug.v(TAG, "selectItem position:" + position);
        if (selected) {
            mSelectedItems.add(getItem(position));
        } else {
            mSelectedItems.remove(getItem(position));
        }
        notifyDataSetChanged();
    }

    /**
     * Clears list of selected items.
     */
    public void clearSelectItems() {
        mSelectedItems.clear();
    }

    /**
     * Gets list of selected items. The return value contains absolute path of
     * the sticker file.
     *
     * @return the list of selected item.
     */
    public List<String> getSelectedItems() {
        // Returns the live list, so later selectItem and clearSelectItems calls show through it.
        return mSelectedItems;
    }

    /**
     * Scans StorageUtils.STICKER_PATH in the background, keeping only names that
     * StorageUtils.isStickerFileName accepts, and hands the path list to the main thread.
     */
    private class DataUpdateTask extends AsyncTask<Void, Void, List<String>> {
        @Override
        protected List<String> doInBackground(Void... params) {
            List<String> fileList = new ArrayList<String>();
            File fileDir = new File(StorageUtils.STICKER_PATH);
            File[] files = fileDir.listFiles();
            // listFiles returns null when the folder is missing or cannot be read; the list then
            // stays empty.
            if (null != files) {
                for (File file : files) {
                    if (StorageUtils.isStickerFileName(file.getName())) {
                        fileList.add(file.getPath());
                    }
                }
                Collections.sort(fileList, new Comparator<String>() {
                    @Override
                    public int compare(String path1, String path2) {
                        File file1 = new File(path1);
                        File file2 = new File(path2);
                        long lastModified1 = file1.lastModified();
                        long lastModified2 = file2.lastModified();
                        // The arguments are swapped so that larger modification times come first,
                        // giving newest-first order.
                        return Long.valueOf(lastModified2).compareTo(lastModified1);
                    }
                });
            }
            return fileList;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            // The previous list is replaced, not merged, so paths removed by the thumbnail tasks
            // come back on the next scan if the files still exist.
            mFilePathList = result;
            notifyDataSetChanged();
            //if sticker count is -1 , only update mStickersCount
            if (-1 == mStickersCount) {
                mStickersCount = mFilePathList.size();
                //if sticker count is changed , update mStickersCount and notify observers
            } else if (mFilePathList.size() != mStickersCount) {
                if (null != iOnDataCountChangeListener) {
                    iOnDataCountChangeListener.onDataCountChanged();
                }
                mStickersCount = mFilePathList.size();
            }
        }
    }

    private class CreateThumbnailTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Weak so that a pending task does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> mImageViewReference;
        String mFilePath;

        public CreateThumbnailTask(ImageView imageView) {
            mImageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap ret = null;
            mFilePath = params[0];
            ImageView imageView = mImageViewReference.get();

            if (null == imageView) {
                Debug.v(TAG, "CreateThumbnailTask doInBackground view == null");
            } else if (!mFilePath.equals(imageView.getTag())) {
                Debug.v(TAG, "!mFilePath.equals((String)view.getTag())");
            } else {
                // Decoding only happens while the view still shows this path; the bitmap is cached
                // here, in the background, so later binds can take it straight from the cache.
                ret = createThumbnail(mFilePath);
                if (null != ret) {
                    mThumbnailCache.put(mFilePath, ret);
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            ImageView imageView = mImageViewReference.get();

            if (null == imageView) {
                Debug.v(TAG, "CreateThumbnailTask doInBackground view == null");
            } else if (!mFilePath.equals(imageView.getTag())) {
                Debug.v(TAG, "!mFilePath.equals((String)view.getTag())");
            } else if (null == result) {
                // A null result here means decoding failed for a view still showing this path, so
                // the file is dropped from the list and the grid is redrawn without it.
                mFilePathList.remove(mFilePath);
                notifyDataSetChanged();
            } else {
                setImage(result);
            }
        }

        public void setImage(Bitmap bitmap) {
            ImageView image = mImageViewReference.get();

            if (image != null) {
                image.setImageBitmap(bitmap);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    image.getDrawable().setAutoMirrored(true);
                }
                image.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Decodes in two passes: the first, with inJustDecodeBounds, reads only the dimensions
         * into options, and the second decodes pixels at the sample size derived from them, aiming
         * at about 150 pixels on the longer side.
         */
        private Bitmap createThumbnail(String fileName) {
            final int TARGET_SIZE = 150;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileName, options);

            options.inSampleSize = calculateInSampleSize(options, TARGET_SIZE,
                    TARGET_SIZE);

            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(fileName, options);
        }

        private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                          int reqHeight) {
            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            // The longer side picks the ratio: a 1200 by 800 image gives round(1200 / 150) = 8,
            // and a 600 by 900 image gives round(900 / 150) = 6, which the decoder rounds down to
            // the power of two 4. If the bounds pass failed, both sizes are -1 and the result
            // stays 1.
            if (height > reqHeight || width > reqWidth) {

                // Calculate ratios of height and width to requested height and
                // width
                if (width < height) {
                    // Portrait
                    inSampleSize = Math.round((float) height / (float) reqHeight);
                } else {
                    // Landscape
                    inSampleSize = Math.round((float) width / (float) reqWidth);
                }
            }
            return inSampleSize;
        }
    }

    /**
     * Builds an animation for a path through the view's own startAnimation in the background and
     * sets it on the view on the main thread, with the same weak reference and tag checks as
     * CreateThumbnailTask.
     */
    private class AnimationTask extends AsyncTask<String, Void, AnimationDrawable> {

        private final WeakReference<AnimatedGifView> mAnimatedGifViewReference;
        String mFilePath;

        public AnimationTask(AnimatedGifView animatedGifView) {
            Debug.v(TAG, "AnimationTask");
            mAnimatedGifViewReference = new WeakReference<AnimatedGifView>(animatedGifView);
        }


        @Override
        protected AnimationDrawable doInBackground(String... params) {
            Debug.v(TAG, "AnimationTask doInBackground");
            mFilePath = params[0];
            AnimatedGifView imageView = mAnimatedGifViewReference.get();
            if (imageView == null) {
                Debug.v(TAG, "AnimationTask doInBackground view == null");
                return null;
            } else if (!mFilePath.equals(imageView.getTag())) {
                Debug.v(TAG, "!mFilePath.equals((String)view.getTag())");
                return null;
            } else {
                return imageView.startAnimation(mFilePath);
            }
        }

        @Override
        protected void onPostExecute(AnimationDrawable animation) {
            Debug.v(TAG, "AnimationTask onPostExecute");
            AnimatedGifView imageView = mAnimatedGifViewReference.get();
            if (imageView == null) {
                Debug.v(TAG, "AnimationTask onPostExecute view == null");
                return;
            } else if (!mFilePath.equals(imageView.getTag())) {
                Debug.v(TAG, "!mFilePath.equals((String)view.getTag())");
                return;
            } else if (animation == null) {
                Debug.v(TAG, "AnimationTask onPostExecute drawable == null");
                // remove the entry if the animation could not be loaded
                mFilePathList.remove(mFilePath);
                notifyDataSetChanged();
                return;
            } else {
                imageView.setImageDrawable(animation);
                imageView.invalidate();
            }
        }
    }
}
