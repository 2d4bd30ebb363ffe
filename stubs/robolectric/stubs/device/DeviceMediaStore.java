/*
 * Stands in for the device's media provider, the `media` authority behind
 * android.provider.MediaStore, as it serves an app with legacy storage: one table of files on
 * external storage, each row keyed by `_id` and pointing at its file through `_data`.
 *   insert  content://media/<volume>/{images|video|audio}/media or .../file, with `_data` (or a
 *           `_display_name`, placed under Pictures/): adds the row and answers its content Uri,
 *           e.g. content://media/external/images/media/<id>;
 *   query   by the id at the end of the Uri and/or any selection (e.g. `_data=?`); a null
 *           projection gives every column;
 *   delete  the rows matched, and their files;
 *   openFile the row's file;
 *   call    "scan_file" (what MediaStore.scanFile sends): adds the file, refreshes its row, or drops
 *           the row of a file that is gone, and answers its Uri in Intent.EXTRA_STREAM.
 * Every change notifies the Uri's observers. Installed per run by DeviceStart in place of
 * Robolectric's FakeMediaProvider, which refuses `_data`.
 */
package stubs.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DeviceMediaStore extends ContentProvider {

    /** Uri kinds by media_type: 0 file, 1 image, 2 audio, 3 video. */
    private static final List<String> KINDS = Arrays.asList("file", "images", "audio", "video");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, title TEXT, mime_type TEXT, media_type INTEGER, _size INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, bucket_display_name TEXT)");
        return true;
    }

    /** media_type the Uri is about; 0 for content://media/<volume>/file. */
    private static int kind(Uri uri) {
        List<String> segments = uri.getPathSegments();
        int kind = segments.size() > 1 ? KINDS.indexOf(segments.get(1)) : -1;
        if (kind < 0 || (kind > 0 && (segments.size() < 3 || !"media".equals(segments.get(2))))) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return kind;
    }

    /** The id at the end of an item Uri, else -1. */
    private static long id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && TextUtils.isDigitsOnly(last) ? Long.parseLong(last) : -1;
    }

    private static Uri rowUri(String volume, int mediaType, long id) {
        Uri.Builder b = new Uri.Builder().scheme("content").authority(MediaStore.AUTHORITY)
                .appendPath(volume).appendPath(KINDS.get(mediaType));
        if (mediaType > 0) {
            b.appendPath("media");
        }
        return ContentUris.withAppendedId(b.build(), id);
    }

    private SQLiteQueryBuilder table(Uri uri) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        int kind = kind(uri);
        if (kind > 0) {
            builder.appendWhere("media_type=" + kind);
        }
        long id = id(uri);
        if (id >= 0) {
            builder.appendWhere((kind > 0 ? " AND " : "") + "_id=" + id);
        }
        return builder;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = table(uri).query(db, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        if (id(uri) < 0) {
            return "vnd.android.cursor.dir/" + (kind(uri) == 1 ? "image" : KINDS.get(kind(uri)));
        }
        try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        int kind = kind(uri);
        ContentValues values = new ContentValues(initial);
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        if (path == null) {
            String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            if (name == null) {
                throw new IllegalArgumentException("Neither _data nor _display_name given");
            }
            path = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), name).getPath();
        }
        File file = new File(path);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        values.put(MediaStore.MediaColumns.DATA, path);
        putIfAbsent(values, MediaStore.MediaColumns.DISPLAY_NAME, name);
        putIfAbsent(values, MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        putIfAbsent(values, MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT)));
        String mime = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, kind > 0 ? kind : mediaType(mime));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        long id = db.insert("files", null, values);
        if (id < 0) {
            return null;
        }
        Uri row = rowUri(uri.getPathSegments().get(0),
                values.getAsInteger(MediaStore.Files.FileColumns.MEDIA_TYPE), id);
        getContext().getContentResolver().notifyChange(uri, null);
        return row;
    }

    private static int mediaType(String mime) {
        if (mime == null) {
            return 0;
        }
        return mime.startsWith("image/") ? 1 : mime.startsWith("audio/") ? 2
                : mime.startsWith("video/") ? 3 : 0;
    }

    private static void putIfAbsent(ContentValues values, String key, String value) {
        if (values.getAsString(key) == null && value != null) {
            values.put(key, value);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = table(uri).update(db, values, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        try (Cursor c = query(uri, new String[] {"_id", "_data"}, selection, selectionArgs, null)) {
            while (c.moveToNext()) {
                new File(c.getString(1)).delete();
                count += db.delete("files", "_id=" + c.getLong(0), null);
            }
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (id(uri) < 0 || !c.moveToFirst()) {
                throw new FileNotFoundException("No item at " + uri);
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)),
                    ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public Bundle call(String method, String path, Bundle extras) {
        if (!MediaStore.SCAN_FILE_CALL.equals(method)) {
            return super.call(method, path, extras);
        }
        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM, scan(path));
        return result;
    }

    /** The scanner's work for one path: the file's row Uri, or null when the file is gone. */
    private Uri scan(String path) {
        Uri files = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        File file = new File(path);
        if (!file.isFile()) {
            delete(files, "_data=?", new String[] {path});
            return null;
        }
        try (Cursor c = query(files, new String[] {"_id", "media_type"}, "_data=?",
                new String[] {path}, null)) {
            if (c.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
                db.update("files", values, "_id=" + c.getLong(0), null);
                return rowUri(MediaStore.VOLUME_EXTERNAL, c.getInt(1), c.getLong(0));
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        return insert(files, values);
    }
}
