/*
 * Robolectric tests that drive the sticker creator's edit and camera screens through the AppDriver
 * rule and check the guards that hold, stop or close the camera. Private helpers build the inputs:
 * a gallery photo, an edit request, the library-to-camera path, StatFs free space, the phone's
 * call state and a count of registered receivers. Each test then asserts on dialog fragments by
 * tag, finishing state, requested permissions, started intents or the camera handler's state. The
 * polling helpers alternate idling the main looper with real sleeps, because photo loading, camera
 * opening and the idle timer don't finish within one idle of the looper.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.velnenor.androidapp.cameraaddon.stickercreator.device.CameraDeviceHandler;
import com.velnenor.androidapp.cameraaddon.stickercreator.device.FinishCameraActivityReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowUiAutomation;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.device.DeviceCamera;

/**
 * The guards around the camera screens: the terms and the permissions when the screen is the
 * first one, the storage check, a voice call, a camera that cannot be had, the idle timer and the
 * camera host's finish broadcast. Dialog priorities are in dialog/DialogTest, the thermal alert in
 * ThermalAndShareTest.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraGuardsTest {
    /**
     * Granted up front in the no-thanks test, so that agreeing to the terms finds no permission
     * left to request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * A fresh driver is built for each test; it starts activities, presses dialog buttons and
     * answers permission requests.
     */
    @Rule
    public final AppDriver mDriver = new AppDriver();
    /**
     * The Robolectric application whose shadows stand in for telephony, device policy, package
     * manager and receiver registration.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** A photo in the gallery: a file in Pictures with its media store row. */
    private Uri photo() throws Exception {
        // Any decodable image will do; the tests check only that the photo view gets a drawable.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        return mDriver.addPhoto(bitmap);
    }

    /** Another app asks the manifest's EDIT handler to edit a photo. */
    private Activity edit() throws Exception {
        // The explicit class makes the intent resolve straight to StickerCreatorActivity, as the
        // system would for the manifest's EDIT handler.
        Intent edit = new Intent(Intent.ACTION_EDIT).setDataAndType(photo(), "image/png")
                .setClass(mApp, StickerCreatorActivity.class);
        return mDriver.start(edit);
    }

    /** The library's create button, then the camera; returns the camera screen. */
    private Activity openCamera(Activity library) {
        // Clicks only the portrait create button, so this helper relies on the portrait layout
        // being the one shown.
        library.findViewById(R.id.create_button_port).performClick();
        mDriver.idle();
        ((AlertDialog) AppDriver.fragment(library, "SelectedStickerActionChooser").getDialog())
                .getListView().performItemClick(null, 0, 0);
        // The library checks the permissions 100 ms after the chooser item is picked, so looper
        // time is moved past that delay before the requests are answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Grants every pending request so the camera screen can open; it is then expected to be
        // the current activity.
        mDriver.answerPermissionRequests(true);
        Activity camera = mDriver.current();
        assertTrue(camera instanceof StickerCreatorActivity);
        return camera;
    }

    /** Lets the main looper and the app's background work run until the condition holds. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds, each moving looper time 20 ms and sleeping 20 ms of real time, so a
        // false condition gives up after about 6 s rather than hanging.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a condition that turned true in the last round
        // still counts; a false result lets the caller's assertTrue fail.
        return condition.getAsBoolean();
    }

    /** The preview surface turns opaque once the camera's preview runs. */
    private static boolean previewShows(Activity camera) throws InterruptedException {
        // An exact compare with 1f is enough here because the alpha is expected to be set to
        // exactly 1, not faded towards it.
        return waitFor(() -> camera.findViewById(R.id.surface).getAlpha() == 1f);
    }

    /** Free space as StatFs reports it, in 4 KiB blocks available to apps. */
    private static void setAvailableBlocks(int blocks) {
        // Total blocks are fixed at 16×1024×1024, and free and available blocks both take the
        // given count. For example, 25_000 blocks × 4096 bytes is 102,400,000 bytes, about 100 MB.
        ShadowStatFs.registerStats("/", 16 * 1024 * 1024, blocks, blocks);
    }

    /** The gallery deletes a picture: its space is freed and the media store tells its observers. */
    private void galleryDeletes(Uri picture, int availableBlocksAfter) {
        // The free space is set before the delete, so the check triggered by the media store
        // change reads the new figure.
        setAvailableBlocks(availableBlocksAfter);
        // Selects the row by its _ID, taken from the URI's last path segment, so only that one
        // picture goes.
        mApp.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns._ID + "=?", new String[] {picture.getLastPathSegment()});
        // Lets the media store's observer callbacks run before the caller asserts.
        mDriver.idle();
    }

    /**
     * Sets the call state on the telephony shadow; the idle that follows delivers the change to
     * the app's listener.
     */
    private void setCallState(int state) {
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        mDriver.idle();
    }

    /** The receivers of the given class registered now. */
    private int registered(Class<?> receiver) {
        // A count rather than a flag, so a test can assert that none at all remain after the
        // screen closes.
        int count = 0;
        for (ShadowApplication.Wrapper w : shadowOf(mApp).getRegisteredReceivers()) {
            count += receiver.isInstance(w.broadcastReceiver) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void anEditRequestBehindTheTermsGoesOnToThePermissionsAndThePhoto() throws Exception {
        Activity creator = edit();
        // On first use the terms come before anything else.
        assertTrue(AppDriver.showing(creator, "TermsAndConditionsConfirm"));
        // Nothing is requested while the terms are still up.
        assertNull(shadowOf(creator).getLastRequestedPermission());

        mDriver.press(creator, "TermsAndConditionsConfirm", DialogInterface.BUTTON_POSITIVE);
        assertNotNull(shadowOf(creator).getLastRequestedPermission());
        mDriver.answerPermissionRequests(true);

        ImageView photo = creator.findViewById(R.id.photo);
        // The photo loads off the main thread, so the check polls.
        assertTrue(waitFor(() -> photo.getDrawable() != null));
        assertEquals(creator, mDriver.current());
    }

    @Test
    public void withPermissionsGrantedBeforeTheTermsNoThanksClosesAndAgreeShowsThePhoto()
            throws Exception {
        // The user granted them on the system's settings page before ever agreeing to the terms.
        shadowOf(mApp).grantPermissions(PERMISSIONS);
        Activity declined = edit();
        mDriver.press(declined, "TermsAndConditionsConfirm", DialogInterface.BUTTON_NEGATIVE);
        mDriver.followStarts();
        assertTrue(declined.isFinishing());
        // Declining leaves no activity on screen.
        assertNull(mDriver.current());

        // Declining did not record agreement, so the second request shows the terms again.
        Activity creator = edit();
        mDriver.press(creator, "TermsAndConditionsConfirm", DialogInterface.BUTTON_POSITIVE);
        // Every permission is already held, so none is requested.
        assertNull(shadowOf(creator).getLastRequestedPermission());
        ImageView photo = creator.findViewById(R.id.photo);
        assertTrue(waitFor(() -> photo.getDrawable() != null));
    }

    @Test
    public void aDeniedPermissionLeadsToTheAppsSettingsPageOrCloses() throws Exception {
        // Runs once per button of the denied dialog, with a fresh edit request each round.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Activity creator = edit();
            // After the first round's agreement the terms may not show again, so they are pressed
            // only when present.
            if (AppDriver.showing(creator, "TermsAndConditionsConfirm")) {
                mDriver.press(creator, "TermsAndConditionsConfirm", DialogInterface.BUTTON_POSITIVE);
            }
            mDriver.answerPermissionRequests(false);
            assertTrue(AppDriver.showing(creator, "SomcPermissionDialog2"));

            mDriver.press(creator, "SomcPermissionDialog2", button);
            assertFalse(AppDriver.showing(creator, "SomcPermissionDialog2"));
            // The continue button should start the app's details page with a package: URI; cancel
            // starts nothing and closes the screen.
            Intent settings = shadowOf(mApp).getNextStartedActivity();
            if (button == DialogInterface.BUTTON_POSITIVE) {
                assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
                assertEquals(Uri.parse("package:" + mApp.getPackageName()), settings.getData());
                assertFalse(creator.isFinishing());
            } else {
                assertNull(settings);
                assertTrue(creator.isFinishing());
            }
        }
    }

    @Test
    public void aPermissionThatNeedsARationaleIsExplainedBeforeItIsAsked() throws Exception {
        shadowOf(mApp.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        Activity creator = edit();
        mDriver.press(creator, "TermsAndConditionsConfirm", DialogInterface.BUTTON_POSITIVE);
        // Only the camera permission is marked as needing a rationale, yet it is enough for dialog
        // 1 to explain before anything is asked.
        assertTrue(AppDriver.showing(creator, "SomcPermissionDialog1"));
        assertNull(shadowOf(creator).getLastRequestedPermission());

        mDriver.press(creator, "SomcPermissionDialog1", DialogInterface.BUTTON_POSITIVE);
        assertFalse(AppDriver.showing(creator, "SomcPermissionDialog1"));
        mDriver.answerPermissionRequests(true);
        ImageView photo = creator.findViewById(R.id.photo);
        assertTrue(waitFor(() -> photo.getDrawable() != null));
    }

    @Test
    public void storageIsCheckedOnOpeningAndAgainOnEveryMediaStoreChange() throws Exception {
        Activity library = mDriver.openLibrary();
        Uri first = photo();
        Uri second = photo();
        setAvailableBlocks(10_000);  // 40 MB: too little to shoot
        Activity camera = openCamera(library);
        View icon = camera.findViewById(R.id.storage_low_icon);
        View shutter = camera.findViewById(R.id.capture);
        // Space that is too low raises the error dialog as soon as the screen opens.
        assertTrue(AppDriver.showing(camera, "StorageFullError"));
        mDriver.press(camera, "StorageFullError", DialogInterface.BUTTON_POSITIVE);
        assertTrue(icon.isShown());
        // The shutter is clicked while storage is full; mIsCapturing staying false shows no
        // capture started.
        shutter.performClick();
        mDriver.idle();
        assertFalse(((StickerCreatorActivity) camera).mIsCapturing);

        galleryDeletes(first, 25_000);  // 100 MB: low
        assertTrue(icon.isShown());
        // At the low level the icon stays, but the shutter works and no error dialog comes back.
        assertTrue(shutter.isClickable());
        assertNull(AppDriver.fragment(camera, "StorageFullError"));

        // 10_000_000 blocks is about 41 GB, enough to hide the icon.
        galleryDeletes(second, 10_000_000);
        assertFalse(icon.isShown());

        // A new photo in the media store re-runs the check as well.
        setAvailableBlocks(25_000);
        // Adding a photo is a media store change too, so the check runs again and reads the 25_000
        // blocks (about 100 MB) set just before.
        photo();
        mDriver.idle();
        assertTrue(icon.isShown());
    }

    @Test
    public void aCallStopsTheCameraBehindItsDialogAndItsEndRestartsIt() throws Exception {
        Activity camera = openCamera(mDriver.openLibrary());
        assertTrue(previewShows(camera));

        // A ringing call hides the preview, releases the camera and shows the error dialog.
        setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(AppDriver.showing(camera, "DuringVoiceCallError"));
        assertEquals(0f, camera.findViewById(R.id.surface).getAlpha(), 0f);
        assertEquals(CameraDeviceHandler.STATUS_RELEASED,
                CameraDeviceHandler.getInstance().getCurrentDeviceState());
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK);  // answered
        assertTrue(AppDriver.showing(camera, "DuringVoiceCallError"));

        // When the call ends the dialog goes and the preview restarts on the same screen, which
        // stays open.
        setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertNull(AppDriver.fragment(camera, "DuringVoiceCallError"));
        assertFalse(camera.isFinishing());
        assertTrue(previewShows(camera));
    }

    @Test
    public void aCameraHeldByAnotherAppOrDisabledByAnAdminShowsItsError() throws Exception {
        Activity library = mDriver.openLibrary();
        // Static flag on the stub device camera; it is cleared below before the admin case runs.
        DeviceCamera.setHeldByAnotherApp(true);
        Activity camera = openCamera(library);
        // The error comes back from an attempt to open the camera, so the check polls.
        assertTrue(waitFor(() -> AppDriver.showing(camera, "CameraError")));
        AppDriver.fragment(camera, "CameraError").getDialog().cancel();  // the back key
        assertEquals(library, mDriver.followStarts());
        DeviceCamera.setHeldByAnotherApp(false);

        // The component only needs to be an active admin so that setCameraDisabled takes effect.
        ComponentName admin = new ComponentName("org.example.admin", "org.example.admin.Admin");
        DevicePolicyManager policy = mApp.getSystemService(DevicePolicyManager.class);
        shadowOf(policy).setActiveAdmin(admin);
        policy.setCameraDisabled(admin, true);
        Activity restricted = openCamera(library);
        assertTrue(waitFor(() -> AppDriver.showing(restricted, "CameraRestrictionError")));
        // A disabled camera gets its own dialog and not the general camera error.
        assertFalse(AppDriver.showing(restricted, "CameraError"));
    }

    @Test
    public void theCameraHostsFinishBroadcastClosesTheCameraScreen() throws Exception {
        Activity library = mDriver.openLibrary();
        Activity camera = openCamera(library);
        String action = null;
        // The action is read from the registered receiver's filter instead of being written out
        // here.
        for (ShadowApplication.Wrapper w : shadowOf(mApp).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof FinishCameraActivityReceiver) {
                action = w.intentFilter.getAction(0);
                // The host is another app: on Android 13 and later only an exported one hears it.
                assertTrue((w.flags & Context.RECEIVER_EXPORTED) != 0);
            }
        }
        // The receiver must be registered while the camera screen is open.
        assertNotNull(action);

        mApp.sendBroadcast(new Intent(action));
        mDriver.idle();
        assertTrue(camera.isFinishing());
        assertEquals(library, mDriver.followStarts());
        // Closing the screen unregisters the receiver.
        assertEquals(0, registered(FinishCameraActivityReceiver.class));
    }

    /** Idles the main looper in real time until the condition holds or the deadline (nanoTime). */
    private void waitUntil(long deadline, BooleanSupplier condition) throws InterruptedException {
        // Sleeps 200 ms of real time between idles; it returns at the deadline even if the
        // condition is still false, and the caller asserts on the outcome.
        while (System.nanoTime() < deadline && !condition.getAsBoolean()) {
            Thread.sleep(200);
            mDriver.idle();
        }
    }

    @Test
    public void threeMinutesWithoutATouchCloseTheCameraAndATouchRestartsTheWait() throws Exception {
        // The idle timer runs on the real clock: this test waits about 3.5 minutes.
        Activity camera = openCamera(mDriver.openLibrary());
        assertTrue(previewShows(camera));
        long start = System.nanoTime();  // the timer started on resume, at the latest now
        // Twenty seconds in, the screen is still open.
        waitUntil(start + 20_000_000_000L, () -> camera.isFinishing());
        assertFalse(camera.isFinishing());

        // The user taps the middle of the screen; the system's input path delivers it.
        View decor = camera.getWindow().getDecorView();
        // Both events share one down time, as events of the same gesture must.
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent tap = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    decor.getWidth() / 2f, decor.getHeight() / 2f, 0);
            tap.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            // The tap is injected through UiAutomation, so it goes through the window's input path
            // and not through a direct dispatch to a view.
            assertTrue(ShadowUiAutomation.injectInputEvent(tap));
        }
        mDriver.idle();
        long touch = System.nanoTime();
        // Waits until 185 s after start, past three minutes from when the timer began; the screen
        // still being open shows that the touch restarted the wait.
        waitUntil(start + 185_000_000_000L, () -> camera.isFinishing());
        assertFalse(camera.isFinishing());

        // Now waits up to 190 s after the touch for the screen to close.
        waitUntil(touch + 190_000_000_000L, () -> camera.isFinishing());
        assertTrue(camera.isFinishing());
        // The screen closed no earlier than 180 s after the touch.
        assertTrue(System.nanoTime() - touch >= 180_000_000_000L);
        // Closing on idle returns to the sticker selector.
        assertEquals(StickerSelectorActivity.class, mDriver.followStarts().getClass());
    }
}
