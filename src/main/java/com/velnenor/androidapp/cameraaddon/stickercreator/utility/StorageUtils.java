package com.velnenor.androidapp.cameraaddon.stickercreator.utility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * StorageUtils.
 */
public class StorageUtils {

    private static final String TAG = "StorageUtils";

    /**
     * Picture path.
     */
    public static final String PICTURE_PATH;

    /**
     * Sticker path.
     */
    public static final String STICKER_PATH;

    private static final String STORAGE_PATH;

    private static final String PICTURE_NAME_PREFIX = "STICKER_CREATOR_";
    private static final String STICKER_NAME_PREFIX = "STICKER_";
    private static final String STICKER_FILENAME_EXTENSION = ".png";
    /**
     * The 14 digits must stay in step with FILENAME_DATE_FORMAT. Picture files start with
     * "STICKER_CREATOR_", and that is followed by letters rather than digits, so they never count
     * as stickers.
     */
    private static final String STICKER_FILENAME_REGEX = "STICKER_\\d{14}\\.png";
    private static final String ANIMATION_FILENAME_EXTENSION = ".gif";
    private static final String ANIMATION_FILENAME_REGEX = "STICKER_\\d{14}\\.gif";
    /**
     * The format gives 14 digits: a 4-digit year, then 2 digits each for month, day, hour (0-23),
     * minute and second. Two saves within the same second get the same name, and FileOutputStream
     * overwrites the earlier file.
     */
    private static final String FILENAME_DATE_FORMAT = "yyyyMMddHHmmss";
    private static final String SCHEME_FILE = "file";

    private static final Pattern sFileNamePattern = Pattern.compile(STICKER_FILENAME_REGEX + "|"
            + ANIMATION_FILENAME_REGEX);

    /**
     * Save error type.
     *
     */
    public enum SavePictureErrorType {
        /**
         * Indicates the error type when there is no error.
         */
        ERROR_TYPE_NONE,

        /**
         * Indicates the error type when the save has failed.
         */
        ERROR_TYPE_SAVE_ERROR,

        /**
         * Indicates the error type when the storage has insufficient capacity.
         */
        ERROR_TYPE_CAPACITY_SHORTAGE
    };

    /**
     * Synthesized image information class.
     *
     */
    public static class SynthesizedImage {

        /**
         * Bitmap of synthesized image.
         */
        public Bitmap mBitmap;

        /**
         * Rotation angle.
         */
        public float mAngle;

        /**
         * Width of the rectangle that excludes invalid areas on the preview screen of the camera.
         */
        public int mViewWidth;

        /**
         * Height of the rectangle that excludes invalid areas on the preview screen of the camera.
         */
        public int mViewHeight;

        /**
         * Scale.<br>
         * Horizontal scale is first and vertical scale is second.<br>
         */
        public Pair<Float, Float> mScale;

        /**
         * Position where the shutter key was pressed.
         */
        public Point mRealPoint;

        /**
         * Constructor.
         */
        public SynthesizedImage() {
            mBitmap = null;
            mAngle = 0f;
            mViewWidth = 0;
            mViewHeight = 0;
            // mScale and mRealPoint stay null until the caller sets them.
            mScale = null;
            mRealPoint = null;
        }
    }


    static {
        File storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // These paths are fixed once, when the class loads, from the DCIM directory at that
        // moment.
        STORAGE_PATH = storageDir.getPath() + "/XPERIA/STICKER_CREATOR";

        PICTURE_PATH = STORAGE_PATH + "/PICTURES";
        STICKER_PATH = STORAGE_PATH + "/STICKERS";
    }

    /**
     *  Saves the picture to DCIM/XPERIA/STICKER_CREATOR/PICTURES.
     *
        * @param orgBitmap          Bitmap of picture to save.
        * @param fileSize           File size.
        * @param extension          File name extension.
        * @param context            Context<br/>
        *                           For registering pictures under the MediaStore.
        * @param resultUri Set to  Builder<br/>
        *                           When the save is successful, puts Scheme and Path into Builder.<br/>
        *                           When not added to the MediaStore, Scheme returns "file", while Path returns PICTURE_PATH + fileName.<br/>
        *                           When added to the MediaStore, Scheme and Authority return handled by MediaStore, while Path returns path managed by MediaStore.<br>
        * @return save result SavePictureErrorType.
     */
    public static SavePictureErrorType savePicture(Bitmap orgBitmap, int fileSize,
            String extension, Context context, Uri.Builder resultUri) {

        Debug.v(TAG, "savePicture#start");

        // The storage check runs before the bitmap check. A null bitmap on ready storage returns
        // ERROR_TYPE_NONE with nothing written and resultUri left untouched.
        SavePictureErrorType error = checkSaveCapable(context, STORAGE_PATH);

        // Nothing is saved when there is no bitmap.
        if (error == SavePictureErrorType.ERROR_TYPE_NONE && orgBitmap != null) {
            // Do checking of the availability of storage.
            if (!isAvailableExternalStorage(fileSize)) {
                // Lack of capacity
                error = SavePictureErrorType.ERROR_TYPE_CAPACITY_SHORTAGE;

                Debug.v(TAG, "savePicture#end / capacity shortage / error type : "
                        + SavePictureErrorType.ERROR_TYPE_CAPACITY_SHORTAGE);
                return error;
            }

            // Generate a file name.
            String fileName = getPictureFileName(extension);

            // Checks if the directory exists.
            File dir = new File(PICTURE_PATH);
            if (!dir.exists() && !dir.mkdirs()) {
                // Cannot create a directory.
                error = SavePictureErrorType.ERROR_TYPE_SAVE_ERROR;

                Debug.v(TAG, "savePicture#end / make directory failure / error type : "
                        + SavePictureErrorType.ERROR_TYPE_SAVE_ERROR);
                return error;
            }

            // Save the file.
            String filePath = PICTURE_PATH + "/" + fileName;
            Debug.v(TAG, "savePicture:path = " + filePath);

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(filePath);
                // The data is always encoded as JPEG at quality 100, whatever extension the caller
                // passed, and the MediaStore entry below registers the same MIME type.
                orgBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                Uri contentUri = null;
                if (context != null) {
                    // Register images under MediaStore.
                    ContentValues values = new ContentValues();
                    ContentResolver contentResolver = context.getContentResolver();
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.MediaColumns.DATA, filePath);
                    // insert() may return null. In that case the file is still on disk and the
                    // code below falls back to a file-scheme Uri.
                    contentUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }

                // Simultaneously editing the MediaStore Uri related data.
                if (resultUri != null) {
                    if (contentUri != null) {
                        // Only scheme, authority and path are copied; any query or fragment of the
                        // MediaStore Uri is dropped.
                        resultUri.scheme(contentUri.getScheme());
                        resultUri.authority(contentUri.getAuthority());
                        resultUri.path(contentUri.getPath());
                    } else {
                        // When not added to the MediaStore, Scheme returns "file", while Path returns PICTURE_PATH + fileName.
                        resultUri.scheme(SCHEME_FILE);
                        resultUri.authority("");
                        resultUri.path(filePath);
                    }
                }
                Debug.v(TAG, "savePicture success");
            } catch (FileNotFoundException e) {
                // Save failure.
                Debug.v(TAG, e, "[FileNotFoundException]savePicture failure: ");
                error = SavePictureErrorType.ERROR_TYPE_SAVE_ERROR;
            } catch (Exception e) {
                // Save failure.
                Debug.v(TAG, e, "[Exception]savePicture failure: ");
                error = SavePictureErrorType.ERROR_TYPE_SAVE_ERROR;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Debug.v(TAG, e, "close failure: ");
                        // A close failure turns a save that already filled resultUri into
                        // ERROR_TYPE_SAVE_ERROR, so callers must check the return value before
                        // using the Uri.
                        error = SavePictureErrorType.ERROR_TYPE_SAVE_ERROR;
                    }
                }
            }
        }
        Debug.v(TAG, "savePicture#end");
        return error;
    }

    /**
     * @param context   Context
     * @param orgBitmap Bitmap data
     * @param angle     Angle
     * @param resultUri Set to  Builder
     * @return SavePictureErrorType
     */
    public static SavePictureErrorType savePngFromBitmap(Context context, Bitmap orgBitmap,
            float angle, Uri.Builder resultUri) {
        Debug.v(TAG, "savePngFromBitmap#start");

        SavePictureErrorType error = SavePictureErrorType.ERROR_TYPE_NONE;
        if (orgBitmap == null) {
            // Cannot create bitmap
            error = SavePictureErrorType.ERROR_TYPE_SAVE_ERROR;
            Debug.v(TAG, "savePngFromBitmap#end / bitmap is null / error type : "
                    + SavePictureErrorType.ERROR_TYPE_SAVE_ERROR);
            return error;
        }

        // Save the file.
        String fileName = getStickerFileName();
        String filePath = STICKER_PATH + "/" + fileName;
        Debug.v(TAG, "savePngFromBitmap:path = " + filePath);

        Matrix matrix = new Matrix();
        matrix.postRotate(angle, orgBitmap.getWidth() / 2f, orgBitmap.getHeight() / 2f);
        // Any angle that is not a multiple of 90 enlarges the output to the rotated bounding box.
        // For example, 100x100 at 45 degrees becomes about 142x142, and PNG keeps the corners
        // transparent.
        Bitmap rotationBitmap = Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(),
                orgBitmap.getHeight(), matrix, true);
        // The source bitmap is recycled here, before the file is written and even if the write
        // later fails, so callers must not draw or reuse the bitmap they passed in. An unrotated
        // immutable bitmap comes back as the same object, which is the one written below.
        if (rotationBitmap != orgBitmap) {
            orgBitmap.recycle();
        }

        FileOutputStream fos = null;
        // This method neither checks storage nor creates STICKER_PATH. Callers must run reserve()
        // or makeDirectory() first, or opening the stream fails and the result is
        // ERROR_TYPE_SAVE_ERROR.
        try {
            fos = new FileOutputStream(filePath);
            boolean result = rotationBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            if (result) {
                // success
                Debug.v(TAG, "savePngFromBitmap success");
                // resultUri and context are used without a null check here, unlike in savePicture,
                // so both must be non-null on this path.
                resultUri.scheme(SCHEME_FILE);
                resultUri.path(filePath);
                // Observers of the images table are notified before the media scanner adds the new
                // file.
                context.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
                scanSticker(context, filePath);
            } else {
                // failure
                Debug.v(TAG, "savePngFromBitmap failure");
                error = SavePictureErrorType.ERROR_TYPE_SAVE_ERROR;
            }
        } catch (FileNotFoundException e) {
            Debug.v(TAG, e, "savePngFromBitmap failure: ");
            error = SavePictureErrorType.ERROR_TYPE_SAVE_ERROR;
        } finally {
            if (fos != null) {
                try {
                    // Unlike savePicture, a close failure here is only logged and does not change
                    // the result.
                    fos.close();
                } catch (IOException e) {
                    Debug.v(TAG, e, "FileOutputStream close failure: ");
                }
            }
        }

        if (error == SavePictureErrorType.ERROR_TYPE_NONE) {
            Debug.v(TAG, "savePngFromBitmap#end");
        }
        return error;
    }

    /**
     * Checks that the storage can save a file of the given size and prepares the sticker directory.
     *
     * @param context  Context
     * @param fileSize File size.
     * @return SavePictureErrorType
     */
    public static SavePictureErrorType reserve(Context context, long fileSize) {
        Debug.v(TAG, "reserve#start");

        // Steps run in order: storage state, then free space, then directory creation. The first
        // failure is returned, so the directory is only made when both checks pass.
        SavePictureErrorType ret = checkSaveCapable(context, STORAGE_PATH);
        if (ret == SavePictureErrorType.ERROR_TYPE_NONE) {
            if (!isAvailableExternalStorage(fileSize)) {
                // Lack of capacity
                ret = SavePictureErrorType.ERROR_TYPE_CAPACITY_SHORTAGE;
                Debug.v(TAG, "reserve#end / capacity shortage / error type : "
                        + SavePictureErrorType.ERROR_TYPE_CAPACITY_SHORTAGE);
                return ret;
            }

            ret = makeDirectory();

            if (SavePictureErrorType.ERROR_TYPE_NONE != ret) {
                Debug.v(TAG, "reserve#end : " + ret);
                return ret;
            }
        }

        Debug.v(TAG, "reserve#end");
        return ret;
    }

    /**
     * Check if the file is a sticker file by file name.
     *
     * @param filename File name.
     * @return boolean sticker or not.
     */
    public static boolean isStickerFileName(String filename) {
        boolean isSticker = false;
        if (!TextUtils.isEmpty(filename)) {
            Matcher matcher = sFileNamePattern.matcher(filename);
            // matches() requires the whole name to fit the pattern, so a longer name that merely
            // contains a sticker name is rejected. A null or empty name is false.
            isSticker = matcher.matches();
        }
        return isSticker;
    }

    /**
     * Deletes files corresponding to a sticker selected.
     *
     * @param context Context
     * @param paths   Paths of stickers.
     */
    public static void deleteStickers(Context context, List<String> paths) {
        if (paths != null) {
            for (String path : paths) {
                if (path != null) {
                    File f = new File(path);
                    if (!f.delete()) {
                        Debug.v(TAG, "delete() failed : " + path);
                        continue;
                    }
                    // The scan runs only after a successful delete, so MediaStore drops the entry
                    // for the removed file. Null lists and null entries are skipped, and failed
                    // deletes are logged and passed over.
                    scanSticker(context, path);
                }
            }
        }
    }

    /**
     *Deleted the file based on Uri (image).
     *
     * @param context Context
     * @param uri     Uri.
     */
    public static void deletePhoto(Context context, Uri uri) {
        if (context != null) {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver != null && uri != null) {
                // An empty selection with no arguments deletes just the row the Uri itself
                // identifies. A null context or Uri does nothing.
                contentResolver.delete(uri, "", new String[0]);
            }
        }
    }

    /**
     * Makes the directory to save stickers.
     *
     * @return {@link SavePictureErrorType}
     */
    public static SavePictureErrorType makeDirectory() {
        // Checks if the directory exists.
        File dir = new File(STICKER_PATH);
        SavePictureErrorType error = SavePictureErrorType.ERROR_TYPE_NONE;
        // exists() is also true for a plain file at this path, and that case is treated as
        // success.
        if (!dir.exists() && !dir.mkdirs()) {
            // Cannot create a directory.
            error = SavePictureErrorType.ERROR_TYPE_SAVE_ERROR;
            Debug.v(TAG, "savePngFromBitmap#end / make directory failure / error type : "
                    + SavePictureErrorType.ERROR_TYPE_SAVE_ERROR);
            return error;
        }
        return error;
    }

    /**
     * Get the number of existing stickers.
     *
     * @return the number of existing stickers
     */
    public static int getStickerCount() {
        int numOfStickers = 0;
        File dir = new File(STICKER_PATH);
        try {
            File[] filelist = dir.listFiles();
            if (filelist != null) {
                for (File file : filelist) {
                    // Only names matching the sticker pattern are counted, so .nomedia and any
                    // other files are ignored. A missing or unreadable directory gives 0.
                    if (isStickerFileName(file.getName())) {
                        numOfStickers += 1;
                    }
                }
            }
        } catch (SecurityException e) {
            Debug.v(TAG, e, "getNumberOfStickers failure");
        }

        return numOfStickers;
    }


    /**
     *Checks the capacity of the external storage.
     *
     * @param dataSize File size to save.
     * @return boolean capacity of the external storage.
     */
    private static boolean isAvailableExternalStorage(long dataSize) {
        boolean isAbailable = false;

        // Get the current state of the external storage.
        String state = Environment.getExternalStorageState();

        // Only when the external storage is mounted.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Free space is measured on the primary external storage root, not on the target
            // directory. A dataSize of 0 passes whenever storage is mounted.
            File externalDir = Environment.getExternalStorageDirectory();
            // Gets the external storage directory/available capacity.
            long freeByteSize = externalDir.getFreeSpace();
            // Do checking of the availability of storage.
            if (freeByteSize >= dataSize) {
                isAbailable = true;
            }
        }

        return isAbailable;
    }

    /**
     * Get the file name (common) based on the current time.<br>
     *
     * @return file name(common)
     */
    private static String getFileName(String extension) {
        Calendar now = Calendar.getInstance();
        // Locale.ENGLISH keeps the digits ASCII, which the \d{14} pattern needs. A null or empty
        // extension adds nothing after the timestamp.
        SimpleDateFormat format = new SimpleDateFormat(FILENAME_DATE_FORMAT, Locale.ENGLISH);
        return format.format(now.getTime())
                + (TextUtils.isEmpty(extension) ? "" : extension);
    }

    /**
     * Generates the name of the picture file.
     *
     * @param extension File name extension.
     * @return File name of the picture.
     */
    public static String getPictureFileName(String extension) {
        // Generate a file name.
        return PICTURE_NAME_PREFIX
                + getFileName(extension);
    }

    /**
     * Generates a file name of the sticker file.
     *
     * @return file name of the sticker
     */
    public static String getStickerFileName() {
        return STICKER_NAME_PREFIX + getFileName(STICKER_FILENAME_EXTENSION);
    }

    /**
     * Generates a file name of the animation sticker file.
     *
     * @return file name of the animation sticker
     */
    public static String getAnimationFileName() {
        return STICKER_NAME_PREFIX + getFileName(ANIMATION_FILENAME_EXTENSION);
    }

    private static SavePictureErrorType checkSaveCapable(Context context, String path) {
        CameraStorageManager manager = CameraStorageManager.getInstance();
        // Check the status of storage.
        CameraStorageManager.DetailStorageState state = manager.updateStorageState(path, context);

        SavePictureErrorType errorType;
        // Low but ready storage still allows saving. Any other state, including null, is a save
        // error unless it is MEMORY_ERR_FULL.
        if (state == CameraStorageManager.DetailStorageState.MEMORY_READY
                || state == CameraStorageManager.DetailStorageState.MEMORY_READY_LOW) {
            errorType = SavePictureErrorType.ERROR_TYPE_NONE;
        } else if (state == CameraStorageManager.DetailStorageState.MEMORY_ERR_FULL) {
            // Lack of capacity
            errorType = SavePictureErrorType.ERROR_TYPE_CAPACITY_SHORTAGE;
        } else {
            // Other than the above
            errorType = SavePictureErrorType.ERROR_TYPE_SAVE_ERROR;
        }

        return errorType;
    }

    /**
     * Obtains the Exif orientation of the image.
     *
     * @param filePath The path name of the image file.
     * @return A value corresponding to the Orientation tag of Exif data, and if information does not exist, it returns ORIENTATION_UNDEFINED.
     */
    public static int getExifOrientation(String filePath) {
        Debug.v(TAG, "filePath : " + filePath);

        int orientationInt = ExifInterface.ORIENTATION_UNDEFINED;

        if (!TextUtils.isEmpty(filePath)) {
            try {
                // Create an ExifInterface.
                ExifInterface exif = new ExifInterface(filePath);
                // This returns the raw Exif orientation tag value, not degrees. It is undefined when
                // the tag is absent, the path is empty, or the file cannot be read.
                orientationInt = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                Debug.v(TAG, "exif orientation : " + orientationInt);
            } catch (IOException e) {
                Debug.v(TAG, e, "create ExifInterface failed. / filePath : " + filePath);
            }
        }

        return orientationInt;
    }

    /**
     * Convert a Uri to path.
     *
     * @param context  Context
     * @param fileUri  Uri
     * @return path
     */
    public static String getFilePath(Context context, Uri fileUri) {
        String path = null;
        Cursor c = null;

        try {
            // context must be non-null. The DATA column is used when the provider has one;
            // otherwise the image is looked up by display name.
            c = context.getContentResolver().query(fileUri, null, null, null, null);
            if (c != null && c.getCount() > 0) {
                if (c.moveToFirst()) {
                    int dataColumnIndex = c.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (dataColumnIndex >= 0) {
                        path = c.getString(dataColumnIndex);
                    } else {
                        int dispNameColumnIndex = c
                                .getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        if (dispNameColumnIndex >= 0) {
                            Cursor docCursor = null;
                            try {
                                String fileDispName = c.getString(dispNameColumnIndex);
                                if (!TextUtils.isEmpty(fileDispName)) {
                                    docCursor = context.getContentResolver()
                                            .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                    new String[] {MediaStore.MediaColumns.DATA},
                                                    MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                                                    new String[] {fileDispName}, null);
                                    if (docCursor != null && docCursor.getCount() > 0) {
                                        if (docCursor.moveToFirst()) {
                                            // If several images share the display name, the first
                                            // row returned is used. The result is null when
                                            // nothing matches.
                                            path = docCursor.getString(0);
                                        }
                                    }
                                }
                            } finally {
                                if (docCursor != null) {
                                    docCursor.close();
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            if (c != null) {
                // Both cursors are closed in finally blocks, so an exception inside the lookup
                // does not leak them.
                c.close();
            }
        }
        return path;
    }

    /**
     * Executes scan processing for the sticker directory.</br>
     * Use this when there is a necessity of re-scanning after creating and removing stickers.
     *
     * @param context Context
     */
    public static void scanStickers(Context context) {
        scanStickers(context, false);
    }

    /**
     * Executes scan processing for the sticker directory.</br>
     * Use this when there is a necessity of re-scanning after creating and removing stickers.</br>
     * If isCheckNoMedia is true, it won't start the scan unless .nomedia exists and also
     * .nomedia file will be removed after scanning.
     *
     * @param context        Context
     * @param isCheckNoMedia true : Check .nomedia/false : Do not check .nomedia
     */
    public static void scanStickers(final Context context, final boolean isCheckNoMedia) {
        File dir = new File(STICKER_PATH);
        if (dir.exists()) {
            final File nomedia = new File(dir, ".nomedia");
            // When checking is on and .nomedia is absent, nothing is scanned. A missing directory
            // also returns without scanning.
            if (isCheckNoMedia && !nomedia.exists()) {
                return;
            } else {
                File[] filelist = dir.listFiles();
                if (filelist != null) {
                    ArrayList<String> paths = new ArrayList<String>();
                    for (File file : filelist) {
                        paths.add(file.getAbsolutePath());
                    }
                    MediaScannerConnection.scanFile(context, paths.toArray(new String[paths.size()]), null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    Debug.v(TAG, "scanFile completed. / filePath : " + path
                                            + " uri : " + uri);
                                    // The callback runs once per scanned path, including .nomedia
                                    // itself, which is part of the list. Only the first delete can
                                    // succeed; the later ones return false and stay silent.
                                    if (isCheckNoMedia) {
                                        boolean ret = nomedia.delete();
                                        if (ret) {
                                            Debug.v(TAG, ".nomedia is deleted.");
                                        }
                                    }
                                }
                            });
                }
            }
        }
    }

    private static void scanSticker(Context context, String filePath) {
        MediaScannerConnection.scanFile(context, new String[] {filePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Debug.v(TAG, "scanFile completed. / filePath : " + path + " uri : " + uri);
            }
        });
    }

}
