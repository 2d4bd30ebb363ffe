/*
 * Robolectric tests that drive the app through the AppDriver rule. The sticker library must list a
 * sticker before anything else can run, so putSticker has to run before openLibrary, which waits
 * until the grid has an item. Tapping that sticker opens a chooser dialog: item 0 leads to the
 * camera screen and item 1 to sharing. The thermal tests send the thermal alert broadcast either
 * before the camera opens or while its preview runs. The share tests register a fake ACTION_SEND
 * target and then check what gets started and what toast appears.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.stickercreator.device.ThermalAlertReceiver;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StorageUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The thermal alert on the camera screen and sharing a sticker from the library.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermalAndShareTest {
    /**
     * One package name serves two purposes: it builds the fake share activity's component, and it
     * is what the sent intent's package is compared against.
     */
    private static final String TARGET_PACKAGE = "org.example.share";

    @Rule
    public final AppDriver mDriver = new AppDriver();

    /** Writes a sticker file into the app's sticker folder; returns its path. */
    private static String putSticker() {
        File dir = new File(StorageUtils.STICKER_PATH);
        dir.mkdirs();
        // The name is fixed, so calling this twice in one test overwrites the same file rather
        // than adding a second sticker.
        File file = new File(dir, "STICKER_20240102030405.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // Fills all 40x40 pixels with opaque red, so the saved PNG has visible content.
        bitmap.eraseColor(0xffff0000);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // Turns an I/O failure into an unchecked exception, so the helper and its callers need
            // no throws clause.
            throw new IllegalStateException(e);
        }
        return file.getPath();
    }

    /** Installs an app that takes ACTION_SEND of image/jpg. */
    private static void addShareTarget() {
        ComponentName target = new ComponentName(TARGET_PACKAGE, TARGET_PACKAGE + ".ShareActivity");
        // The component is registered first so that the intent filter below has an activity to
        // attach to; addActivityIfNotPresent keeps a repeat call from adding a duplicate.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, "image/jpg");
        // The default category is added because startActivity resolves implicit intents only
        // against filters that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(target, filter);
    }

    /** The library, once its AsyncTask has read the sticker into the grid. */
    private StickerSelectorActivity openLibrary() {
        Activity library = mDriver.openLibrary();
        GridView grid = (GridView) library.findViewById(R.id.sticker_list);
        // The lambda reads the adapter count again on each poll, so the wait ends as soon as the
        // background load has put at least one sticker into the grid.
        mDriver.waitFor(() -> grid.getAdapter().getCount() > 0);
        return (StickerSelectorActivity) library;
    }

    private static void sleep(long millis) {
        try {
            // Sleeps in real time so background threads can progress; the main looper is not
            // advanced here.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the first sticker and picks an item of the dialog that opens (0 photo, 1 share). */
    private void tapStickerAndChoose(Activity library, int which) {
        GridView grid = (GridView) library.findViewById(R.id.sticker_list);
        // Clicks grid position 0 with the adapter's own id for it; getChildAt(0) needs the grid to
        // be laid out with an item, which openLibrary guarantees.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        // Idling commits the chooser's dialog fragment, so chooseItem can find it by tag.
        mDriver.idle();
        chooseItem(library, "SelectedStickerActionChooser", which);
    }

    /** Takes a photo with the tapped sticker: the camera screen, once its permissions are granted. */
    private Activity takePhotoWithSticker(Activity library) {
        tapStickerAndChoose(library, 0);
        // The started camera activity must become current before the permission requests it raises
        // can be answered.
        mDriver.followStarts();
        mDriver.answerPermissionRequests(true);
        return mDriver.current();
    }

    private void chooseItem(Activity activity, String tag, int which) {
        // Assumes that the fragment with this tag exists and is a DialogFragment holding an
        // AlertDialog; a missing tag ends in a NullPointerException.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(tag)).getDialog();
        dialog.getListView().performItemClick(null, which, which);
        mDriver.idle();
    }

    /** The preview surface turns opaque once the camera's preview runs. */
    private boolean waitUntilPreviewShows(Activity camera) {
        View surface = camera.findViewById(R.id.surface);
        // Runs at most 20 rounds of 20 ms real sleep plus 100 ms of main-looper time, which is
        // about 400 ms of real time and 2 s of looper time. It stops early once the surface is
        // opaque.
        for (int i = 0; i < 20 && surface.getAlpha() < 1f; i++) {
            sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        return surface.getAlpha() == 1f;
    }

    @Test
    public void aDeviceAlreadyHotGetsAToastAndNoPreview() {
        putSticker();
        StickerSelectorActivity library = openLibrary();
        // Sent as sticky before the camera screen exists, so its receiver gets the alert as soon
        // as it registers.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(ThermalAlertReceiver.ACTION_THERMAL_ALERT));
        Activity camera = takePhotoWithSticker(library);

        assertEquals(camera.getString(R.string.error_thermal_toast_text),
                ((TextView) toast(camera)).getText().toString());
        // An alert present at start is reported by the toast alone; no thermal dialog is added.
        assertNull(camera.getFragmentManager().findFragmentByTag("ThermalError"));
        assertFalse(waitUntilPreviewShows(camera));
    }

    private static View toast(Activity activity) {
        // Searches only this activity's decor view; null means no toast view is attached to it.
        return activity.getWindow().getDecorView().findViewById(R.id.rotatable_toast_text);
    }

    @Test
    public void highTemperatureOnTheCameraScreenShowsTheThermalErrorAndCloses() {
        putSticker();
        Activity camera = takePhotoWithSticker(openLibrary());
        assertTrue(camera instanceof StickerCreatorActivity);
        assertEquals(camera, mDriver.current());
        // The preview has to be running first, so the alert below arrives during preview.
        assertTrue(waitUntilPreviewShows(camera));

        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(ThermalAlertReceiver.ACTION_THERMAL_ALERT));
        mDriver.idle();

        DialogFragment thermal = (DialogFragment) camera.getFragmentManager()
                .findFragmentByTag("ThermalError");
        assertNotNull(thermal);
        assertTrue(thermal.getDialog().isShowing());
        // lazyAbort finishes the screen TERMINATE_WAIT_TIME later even if OK is not pressed.
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(8);
        // Polls for up to 8 s of real time, idling the looper every 100 ms, so the delayed finish
        // can fire without OK being pressed.
        while (!camera.isFinishing() && System.currentTimeMillis() < end) {
            sleep(100);
            mDriver.idle();
        }
        assertTrue(camera.isFinishing());
    }

    @Test
    public void sharingAScannedStickerSendsItsContentUri() {
        String path = putSticker();
        addShareTarget();
        // Scanning before the library opens is what gives the sticker a MediaStore content URI;
        // the unscanned test leaves this out.
        StorageUtils.scanStickers(RuntimeEnvironment.getApplication());
        StickerSelectorActivity library = openLibrary();

        tapStickerAndChoose(library, 1);
        chooseItem(library, "ActionChooserShare", 0);

        // The shadow records each started activity; null here would mean nothing was started.
        Intent sent = shadowOf(library).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(TARGET_PACKAGE, sent.getPackage());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getAuthority(), uri.getAuthority());
        assertTrue(uri.getPath().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath()));
        // The content URI must map back to the very file that putSticker wrote.
        assertEquals(path, mDriver.pathOf(uri));
    }

    @Test
    public void sharingAnUnscannedStickerShowsAToastAndSendsNothing() {
        putSticker();
        addShareTarget();
        StickerSelectorActivity library = openLibrary();

        tapStickerAndChoose(library, 1);
        chooseItem(library, "ActionChooserShare", 0);

        assertNull(shadowOf(library).getNextStartedActivity());
        TextView text = (TextView) toast(library);
        assertNotNull(text);
        assertTrue(text.isShown());
        assertEquals(library.getString(R.string.error_other_text), text.getText().toString());
        // Advancing the looper by 2.1 s lets the toast's timeout remove it from the decor view.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(2100, TimeUnit.MILLISECONDS);
        assertNull(toast(library));
    }
}
