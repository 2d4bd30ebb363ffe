/*
 * Robolectric tests of the app's dialog classes on real screens. The camera screen is opened with
 * StatFs reporting that storage is full, so StorageFullError is always up first. Dialogs raised
 * after it, by a ringing call or a thermal broadcast, are added as fragments but only shown once
 * it is dismissed, in priority order. The library tests cover the delete confirmation, and one
 * test checks how a RotatableDialog is sized over a sensor-portrait screen.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.GridView;

import com.velnenor.androidapp.cameraaddon.stickercreator.AppDriver;
import com.velnenor.androidapp.cameraaddon.stickercreator.R;
import com.velnenor.androidapp.cameraaddon.stickercreator.StickerCreatorActivity;
import com.velnenor.androidapp.cameraaddon.stickercreator.device.ThermalAlertReceiver;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StorageUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The dialog classes through the app's screens: on the camera screen a dialog asked for while
 * another is up waits its turn; in the sticker library the delete confirmation deletes only when
 * confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    @Rule
    public final AppDriver mDriver = new AppDriver();

    /** From the library, with the storage full: create, camera, grant; returns the camera screen. */
    private Activity openCameraWithStorageFull() {
        Activity library = mDriver.openLibrary();
        library.findViewById(R.id.create_button_port).performClick();
        mDriver.idle();
        // Reports the root with 1000 blocks and none free or available. It is registered before
        // the camera is chosen, so the camera screen sees full storage when it starts.
        ShadowStatFs.registerStats("/", 1000, 0, 0);
        chooseItem(library, "SelectedStickerActionChooser", 0);
        // Gives the camera screen 100 ms of looper time to start before its permission requests
        // are answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        mDriver.answerPermissionRequests(true);
        Activity camera = mDriver.current();
        assertTrue(camera instanceof StickerCreatorActivity);
        assertTrue(AppDriver.showing(camera, "StorageFullError"));
        return camera;
    }

    private void setCallState(Activity activity, int state) {
        // Changes the shadow telephony state and idles, so the screen's call listener runs before
        // the next assertion.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        mDriver.idle();
    }

    private void chooseItem(Activity activity, String tag, int item) {
        ((AlertDialog) AppDriver.fragment(activity, tag).getDialog()).getListView().performItemClick(null, item, item);
        mDriver.idle();
    }

    @Test
    public void aDialogAskedForWhileAnotherIsUpShowsAfterItIsDismissed() {
        Activity camera = openCameraWithStorageFull();

        setCallState(camera, TelephonyManager.CALL_STATE_RINGING);
        assertTrue(AppDriver.fragment(camera, "DuringVoiceCallError") != null);
        // The call dialog's fragment already exists but is not shown while the storage dialog is
        // up.
        assertFalse(AppDriver.showing(camera, "DuringVoiceCallError"));

        mDriver.press(camera, "StorageFullError", DialogInterface.BUTTON_POSITIVE);
        assertNull(AppDriver.fragment(camera, "StorageFullError"));
        // Dismissing the storage dialog removes its fragment and lets the waiting call dialog
        // show.
        assertTrue(AppDriver.showing(camera, "DuringVoiceCallError"));
    }

    @Test
    public void waitingDialogsShowByPriorityAndAReleasedOneNeverShows() {
        Activity camera = openCameraWithStorageFull();
        setCallState(camera, TelephonyManager.CALL_STATE_RINGING);
        camera.sendBroadcast(new Intent(ThermalAlertReceiver.ACTION_THERMAL_ALERT));
        mDriver.idle();
        assertFalse(AppDriver.showing(camera, "ThermalError"));

        // Thermal (1) goes ahead of the call (4) that asked first.
        mDriver.press(camera, "StorageFullError", DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.showing(camera, "ThermalError"));
        assertFalse(AppDriver.showing(camera, "DuringVoiceCallError"));

        // The call ends while its dialog waits: it is dropped and does not close the screen.
        setCallState(camera, TelephonyManager.CALL_STATE_IDLE);
        assertNull(AppDriver.fragment(camera, "DuringVoiceCallError"));
        // The screen stays open here; only confirming the thermal dialog below finishes it.
        assertFalse(camera.isFinishing());
        assertTrue(AppDriver.showing(camera, "ThermalError"));

        mDriver.press(camera, "ThermalError", DialogInterface.BUTTON_POSITIVE);
        assertTrue(camera.isFinishing());
        mDriver.followStarts();
    }

    @Test
    public void deletingAStickerAsksFirstAndOnlyConfirmingDeletes() throws Exception {
        File sticker = new File(StorageUtils.STICKER_PATH, "STICKER_20240101120000.png");
        sticker.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(sticker)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity library = mDriver.openLibrary();
        GridView grid = library.findViewById(R.id.sticker_list);
        // The library lists its folder in the background.
        for (int i = 0; i < 100 && grid.getCount() == 0; i++) {
            Thread.sleep(20);
            mDriver.idle();
        }
        // The grid's items are file paths.
        assertEquals(sticker.getPath(), grid.getItemAtPosition(0));

        // Cancel comes first, so the file still exists for the confirming round. Afterwards the
        // file must exist only after cancel.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            grid.performItemClick(grid.getChildAt(0), 0, 0);
            mDriver.idle();
            // Item 2 of the chooser opens the delete confirmation.
            chooseItem(library, "SelectedStickerActionChooser", 2);
            assertTrue(AppDriver.showing(library, "DeleteSticker"));
            mDriver.press(library, "DeleteSticker", button);
            assertNull(AppDriver.fragment(library, "DeleteSticker"));
            assertEquals(button == DialogInterface.BUTTON_NEGATIVE, sticker.exists());
        }
    }

    @Test
    public void aRotatableDialogOverASensorPortraitScreenIsLaidOutTall() {
        Activity owner = mDriver.openLibrary();
        // The orientation is requested before the dialog is built and shown.
        owner.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        RotatableDialog.Builder builder = new RotatableDialog.Builder(owner);
        builder.setMessage("message");
        AlertDialog dialog = builder.createDialog();
        // As a dialog fragment does for its dialog.
        dialog.setOwnerActivity(owner);
        dialog.show();
        mDriver.idle();
        // The builder's mCustomDialog field is called directly to apply portrait to the shown
        // dialog.
        builder.mCustomDialog.setOrientation(Configuration.ORIENTATION_PORTRAIT, dialog);
        ViewGroup.LayoutParams window = dialog.getWindow().getDecorView().getLayoutParams();
        // The message gives width x height if the window is not taller than it is wide.
        assertTrue(window.width + "x" + window.height, window.width < window.height);
        dialog.dismiss();
    }
}
