package com.velnenor.androidapp.cameraaddon.stickercreator;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Bitmap;

import com.velnenor.androidapp.cameraaddon.stickercreator.utility.RotatableToastHelper;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StorageUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.GestureDetectView;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.RotatableToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide holder for state shared between screens: the images being worked on, the sticker
 * list, animation frames and toast callbacks.
 */
public class StickerCreatorApplication extends Application {

    /**
     * These values differ from ReviewModeAction's edit request code, 100.
     */
    public static final int REQUEST_CODE_ACTION_CREATE_STICKER = 101;
    public static final int REQUEST_CODE_ACTION_EDIT_STICKER = 102;
    public static final int REQUEST_CODE_ACTION_IMAGE_CAPTURE = 103;
    public static final int REQUEST_CODE_ACTION_INPUT_TEXT = 104;
    public static final int REQUEST_CODE_GALLERY = 105;

    public static final String PREF_NAME = "sticker_creator";

    static {
        // Loads the native libraries in dependency order.
        System.loadLibrary("stlport_shared");
        // A library that cannot be loaded throws UnsatisfiedLinkError while this class
        // initializes, before onCreate runs.
        System.loadLibrary("CutoutNative");
        System.loadLibrary("opencv_java3");
        System.loadLibrary("gif");
    }
    
    public static final String ACTION_FINISH_ACTIVITY_ONMODEFINISH = "finishActivityOnModeFinish";
    public static final String IS_ACTIVITY_FINISHED = "isActivityFinished";
    
    /**
     * Null until set.
     */
    private Class<?> mCurrentActivityToBeLaunchedFromMW = null;

    private Bitmap mOrgImage;
    private Bitmap mSticker;
    private boolean mIsCutoutByLib;
    private ShapeSelectorAdapter.Shape mShape = ShapeSelectorAdapter.Shape.FREE_FORM;
    /**
     * Width and height are stored as given, with no check for zero or negative values.
     */
    private int mPictureWidth;
    private int mPictureHeight;
    private int[] mCutoutMemory;
    private List<GestureDetectView> mStickerList;
    private boolean mIsInitedGaGtmSetting = false;
    private int mIntentFlagsValue = 0;
    private boolean mFailedStickerEdit = false;

    private HashMap<String, RotatableToastHelper.RotatableToastCallback> mToastCallbackMap = new HashMap<String, RotatableToastHelper.RotatableToastCallback>();
    /**
     * Stays ORIENTATION_UNDEFINED until setScreenOrientation is called.
     */
    private int mScreenOrientation = Configuration.ORIENTATION_UNDEFINED;

    private ArrayList<Bitmap> mAnimationFrames = new ArrayList<Bitmap>();


    public Class<?> getCurrentActivityToBeLaunchedFromMW() {
        return mCurrentActivityToBeLaunchedFromMW;
    }

    public void setCurrentActivityToBeLaunchedFromMW(Class<?> currentActivityToBeLaunchedFromMW) {
        this.mCurrentActivityToBeLaunchedFromMW = currentActivityToBeLaunchedFromMW;
    }
    
    public int getIntentFlagsValue() {
        return mIntentFlagsValue;
    }

    public void setIntentFlagsValue(int intentFlagsValue) {
        mIntentFlagsValue = intentFlagsValue;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Scans the sticker images.
        StorageUtils.scanStickers(getApplicationContext(), true);
    }

    /**
     * Clear value such as image.
     */
    public void clear() {
        // Bitmaps are recycled here, so any reference obtained earlier through getStickerBitmap or
        // getOrgImage must not be drawn afterwards.
        if (mSticker != null) {
            mSticker.recycle();
            mSticker = null;
        }
        if (mOrgImage != null) {
            mOrgImage.recycle();
            mOrgImage = null;
        }
        if (mCutoutMemory != null) {
            mCutoutMemory = null;
        }
        if (mToastCallbackMap.size() > 0) {
            mToastCallbackMap.clear();
        }
        mFailedStickerEdit = false;

        // The native cutout state is finalized on every clear; the sticker list, shape and
        // animation frames are left as they are.
        CutoutlibWrapper.getInstance().finalizeNative();
    }

    /**
     * Sets the extracted sticker.
     *
     * @param bitmap the sticker 
     */
    public void setStickerBitmap(Bitmap bitmap) {
        // Unlike setOrgImage, the previous sticker is not recycled here.
        mSticker = bitmap;
    }

    /**
     * Gets the extracted sticker.
     *
     * @return the sticker 
     */
    public Bitmap getStickerBitmap() {
        return mSticker;
    }

    /**
     * Sets the original bitmap.
     *
     *  @param bitmap the original Bitmap
     */
    public void setOrgImage(Bitmap bitmap) {
        // Passing the bitmap already held recycles it and then stores it, so a different bitmap
        // must be given.
        if (mOrgImage != null) {
            mOrgImage.recycle();
            mOrgImage = null;
        }

        mOrgImage = bitmap;
    }

    /**
     * Gets the original bitmap.
     *
     *  @return the original Bitmap
     */
    public Bitmap getOrgImage() {
        return mOrgImage;
    }

    /**
     * Sets shape of the sticker.
     *
     * @param shape the Shape
     */
    public void setShape(ShapeSelectorAdapter.Shape shape) {
        mShape = shape;
    }

    /**
     * Gets shape of the sticker.
     *
     * @return the Shape
     */
    public ShapeSelectorAdapter.Shape getShape() {
        return mShape;
    }

    /**
     * Sets if the sticker is cropped by the cutout library or not.
     *
     * @param isLib if the sticker is cropped by the cutout library
     */
    public void setCutoutByLib(boolean isLib) {
        mIsCutoutByLib = isLib;
    }

    /**
     * Checks if the sticker is cropped by the cutout library or not.
     *
     * @return true if the sticker is cropped by the cutout library; otherwise, false.
     */
    public boolean isCutoutByLib() {
        return mIsCutoutByLib;
    }

    /**
     * Sets size of the original picture.
     *
     * @param width Width of the original picture
     * @param height Height of the original picture
     */
    public void setOriginalPictureSize(int width, int height) {
        mPictureWidth = width;
        mPictureHeight = height;
    }

    /**
     * Gets width of the original picture.
     *
     * @return width of the original picture
     */
    public int getPictureWidth() {
        return mPictureWidth;
    }

    /**
     * Gets height of the original picture.
     *
     * @return height of the original picture
     */
    public int getPictureHeight() {
        return mPictureHeight;
    }

    /**
     * Sets information of the cutout memory.
     *
     * @param mem Information of the cutout memory
     */
    public void setCutoutMemory(int[] mem) {
        if (mem == null) {
            mCutoutMemory = null;
        } else {
            // Copied on the way in and on the way out, so callers cannot change the stored array;
            // each get allocates a new array.
            mCutoutMemory = Arrays.copyOf(mem, mem.length);
        }
    }

    /**
     * Gets information of the cutout memory.
     *
     * @return Information of the cutout memory.
     */
    public int[] getCutoutMemory() {
        return mCutoutMemory == null ? null : Arrays.copyOf(mCutoutMemory, mCutoutMemory.length);
    }


    /**
     * Clears the sticker list.
     */
    public void clearStickerList() {
        // Does nothing if no list has been set or created yet.
        if (mStickerList != null) {
            mStickerList.clear();
        }
    }

    /**
     * Sets a sticker list.
     *
     * @param stickerList the sticker list
     */
    public void setStickerList(List<GestureDetectView> stickerList) {
        // The wrapper is backed by the given list: changes made through the original reference
        // skip its lock, and iteration must still be synchronized on the returned list.
        mStickerList = Collections.synchronizedList(stickerList);
    }

    /**
     * Gets the sticker list.
     *
     * @return the sticker list that might contain many stickers
     */
    public List<GestureDetectView> getStickerList() {
        if (mStickerList == null) {
            // Created lazily so callers always get a list, never null.
            mStickerList = Collections.synchronizedList(new ArrayList<GestureDetectView>());
        }
        return mStickerList;
    }

    /**
     * Sets current screen configuration in orientation.
     *
     * @param orientation the device orientation
     */
    public void setScreenOrientation(int orientation) {
        mScreenOrientation = orientation;
    }

    /**
     * Gets current screen configuration in orientation.
     *
     * @return the device orientation
     */
    public int getScreenOrientation() {
        return mScreenOrientation;
    }

    /**
     * Sets GA/GTM initialized or not.
     *
     * @param isInited GA/GTM is initialized or not
     */
    public void setInitedGaGtmSetting(boolean isInited) {
        mIsInitedGaGtmSetting = isInited;
    }

    /**
     * Checks the GA/GTM is initialized or not.
     *
     * @return true if GA/GTM is initialized; otherwise, false.
     */
    public boolean isInitedGaGtmSetting() {
        return mIsInitedGaGtmSetting;
    }

    /**
     * Adds Toast callback.
     *
     * @param key the key of the callback
     * @param callback callback instance
     */
    public void addToastCallback(String key, RotatableToastHelper.RotatableToastCallback callback) {
        mToastCallbackMap.put(key, callback);
    }

    /**
     * Removes Toast callback.
     *
     * @param key the key of the callback
     */
    public void removeToastCallback(String key) {
        mToastCallbackMap.remove(key);
    }

    /**
     * Requests display RotatableToast.
     *
     * @param key the key of the callback
     * @param resId The resource id of the string resource to use
     * @param duration How long to display the message 
     * @param position position of the toast
     */
    public void requestShowToast(String key, int resId, int duration, RotatableToast.ToastPosition position) {
        requestShowToast(key, getString(resId), duration, position);
    }

    /**
     * Requests display RotatableToast.
     *
     * @param key the key of the callback
     * @param text The text to show
     * @param duration How long to display the message 
     * @param position position of the toast
     */
    public void requestShowToast(String key, CharSequence text, int duration, RotatableToast.ToastPosition position) {
        // If no callback is registered under the key, the request is dropped without notice.
        RotatableToastHelper.RotatableToastCallback callback = mToastCallbackMap.get(key);
        if (callback != null) {
            callback.requestShowToast(text, duration, position);
        }
    }

    /**
     * Sets if the sticker editing goes wrong or not.
     *
     * @param flg the flag of whether sticker edit failed or not
     */
    public void setFailedStickerEdit(boolean flg) {
        mFailedStickerEdit = flg;
    }

    /**
     * Checks if the sticker editing goes wrong or not.
     *
     * @return true if the sticker editing fails; otherwise, false.
     */
    public boolean isFailedStickerEdit() {
        return mFailedStickerEdit;
    }

    public void addAnimationFrame(Bitmap frame) {
        // The list keeps this bitmap until clearAnimationFrames recycles it.
        mAnimationFrames.add(frame);
    }

    public Bitmap getAnimationFrame(int index) {
        // Throws IndexOutOfBoundsException outside 0 to getAnimationFrameCount() - 1.
        return mAnimationFrames.get(index);
    }

    public void clearAnimationFrames() {
        // Every frame is recycled, so bitmaps returned earlier by getAnimationFrame become
        // unusable.
        for (Bitmap frame:mAnimationFrames) {
            frame.recycle();
        }
        mAnimationFrames.clear();
    }

    public int getAnimationFrameCount() {
        return mAnimationFrames.size();
    }
}
