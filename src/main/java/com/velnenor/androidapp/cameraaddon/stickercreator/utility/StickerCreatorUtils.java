package com.velnenor.androidapp.cameraaddon.stickercreator.utility;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Utilities for sticker creator.
 */
public class StickerCreatorUtils {

    /**
     * Gets the media store's content Uri of an image file.
     *
     * @param context The context.
     * @param path The absolute path of the image file.
     * @return The content Uri, or null when the media store has no such file.
     */
    public static Uri getImageContentUri(Context context, String path) {
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=?", new String[] { path }, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        cursor.getLong(0));
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
