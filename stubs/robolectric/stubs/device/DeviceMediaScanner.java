/*
 * Stands in for the device's media scanner service behind
 * android.media.MediaScannerConnection.scanFile(Context, String[], String[], OnScanCompletedListener):
 * each path is scanned into the media provider (DeviceMediaStore: the file's row is added or
 * refreshed, or dropped when the file is gone), and the listener then gets the path with its
 * content Uri (null for a file that is gone), one path at a time. On a device that happens later
 * on a background thread; here it is posted to the main looper, so idling the main looper
 * completes the scans. Extends Robolectric's ShadowMediaScannerConnection, which still records
 * the paths and MIME types asked for.
 */
package stubs.device;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@Implements(MediaScannerConnection.class)
public class DeviceMediaScanner extends ShadowMediaScannerConnection {

    @Implementation
    protected static void scanFile(final Context context, String[] paths, String[] mimeTypes,
            final MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        Handler handler = new Handler(Looper.getMainLooper());
        for (final String path : paths) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Uri uri = MediaStore.scanFile(context.getContentResolver(), new File(path));
                    if (callback != null) {
                        callback.onScanCompleted(path, uri);
                    }
                }
            });
        }
    }
}
