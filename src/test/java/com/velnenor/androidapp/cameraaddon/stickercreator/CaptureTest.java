package com.velnenor.androidapp.cameraaddon.stickercreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.stickercreator.device.CameraDeviceHandler;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StorageUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Creating a sticker from the camera: the library's Create chooser, its permission checks, the
 * capture screen, and the cut-out screen it hands the photo to.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Rule
    public final AppDriver mDriver = new AppDriver();

    /** Presses Create and picks "camera"; the library checks the permissions 100 ms later. */
    private void chooseCamera(Activity library) {
        View create = library.findViewById(R.id.create_button_port).isShown()
                ? library.findViewById(R.id.create_button_port)
                : library.findViewById(R.id.create_button_land);
        assertTrue(create.performClick());
        mDriver.idle();
        AlertDialog chooser = (AlertDialog) ((DialogFragment) library.getFragmentManager()
                .findFragmentByTag("SelectedStickerActionChooser")).getDialog();
        chooser.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        mDriver.followStarts();
    }

    private static AlertDialog dialog(Activity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /** The camera screen, once its preview shows. */
    private Activity cameraScreen() throws InterruptedException {
        Activity camera = mDriver.current();
        assertTrue(camera instanceof StickerCreatorActivity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getIntent().getAction());
        assertEquals("CaptureFromCameraAction", camera.getIntent().getStringExtra("MODE"));
        View surface = camera.findViewById(R.id.surface);
        mDriver.waitFor(() -> surface.getAlpha() == 1f && CameraDeviceHandler.getInstance()
                .getCurrentDeviceState() == CameraDeviceHandler.STATUS_OPENED);
        return camera;
    }

    /**
     * Waits for the camera screen to hand its photo back; checks that the library opened the
     * cut-out screen with it, and that the JPEG in the pictures folder shows the given camera's
     * scene (its background colour in the corner). Returns to the library.
     */
    private void assertPhotoCutOut(Activity camera, int background) throws Exception {
        mDriver.waitFor(camera::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Uri uri = shadowOf(camera).getResultIntent().getData();
        Activity cutOut = mDriver.followStarts();
        assertTrue(cutOut instanceof StickerCreatorActivity);
        assertEquals(Intent.ACTION_SEND, cutOut.getIntent().getAction());
        assertEquals(uri, cutOut.getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
        mDriver.waitFor(() -> ((ImageView) cutOut.findViewById(R.id.photo)).getDrawable() != null);

        String path = mDriver.pathOf(uri);
        assertTrue(path, path.startsWith(StorageUtils.PICTURE_PATH + "/") && path.endsWith(".jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 8;
        Bitmap photo = BitmapFactory.decodeFile(path, options);
        int corner = photo.getPixel(2, 2);
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(corner),
                    Math.abs((corner >> shift & 0xff) - (background >> shift & 0xff)) < 12);
        }
        cutOut.onBackPressed();
        mDriver.followStarts();
    }

    @Test
    public void theCaptureButtonAndTheCameraKeyEachTakeAPhotoForTheCutOut() throws Exception {
        Activity library = mDriver.openLibrary();
        chooseCamera(library);
        mDriver.answerPermissionRequests(true);

        // First launch: the back camera; the capture button takes the photo.
        Activity camera = cameraScreen();
        assertTrue(camera.findViewById(R.id.capture).performClick());
        assertPhotoCutOut(camera, 0xFF4A90D9);
        assertEquals(library, mDriver.current());
        // Photos are named by the second they are saved in, as no two shots on a device are.
        long saved = System.currentTimeMillis() / 1000;
        mDriver.waitFor(() -> System.currentTimeMillis() / 1000 > saved);

        // Permissions held now: straight to the camera; switch to the front one, press the key.
        chooseCamera(library);
        camera = cameraScreen();
        StickerCreatorActivity front = (StickerCreatorActivity) camera;
        assertTrue(camera.findViewById(R.id.change_in_out).performClick());
        mDriver.waitFor(() -> !front.mIsChanging && front.findViewById(R.id.surface).getAlpha() == 1f);
        camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
        assertPhotoCutOut(camera, 0xFFE8D5B7);
    }

    /** The dialog names each permission's group as the device labels it, with the app's reason. */
    private static void assertNamesCameraAndPhone(AlertDialog dialog, int textId) {
        String text = ((TextView) dialog.findViewById(textId)).getText().toString();
        assertTrue(text, text.contains("Camera\n" + dialog.getContext().getString(
                R.string.sticker_creator_runtimepermission_strings_camera_permission)));
        assertTrue(text, text.contains("Phone\n" + dialog.getContext().getString(
                R.string.sticker_creator_runtimepermission_strings_phone_permission)));
    }

    @Test
    public void aRefusalAtTheLibraryShowsDialog2AndStartsNoCameraUntilExplainedAndGranted()
            throws Exception {
        Activity library = mDriver.openLibrary();
        chooseCamera(library);
        mDriver.answerPermissionRequests(false);

        assertEquals(library, mDriver.current());
        assertEquals(CameraDeviceHandler.STATUS_RELEASED,
                CameraDeviceHandler.getInstance().getCurrentDeviceState());
        AlertDialog refused = dialog(library, "SomcPermissionDialog2");
        assertTrue(refused.isShowing());
        assertNamesCameraAndPhone(refused, R.id.somc_permission_dialog2_description);
        // Its continue button leads to the app's settings page.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mDriver.idle();
        Intent settings = shadowOf(library).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(library.getPackageName(), settings.getData().getSchemeSpecificPart());
        assertNull(dialog(library, "SomcPermissionDialog2"));

        // Once refused, the system asks for a rationale: the next try explains first, asking
        // nothing until the user continues; granted then, the camera starts.
        for (String permission : CAMERA_PERMISSIONS) {
            shadowOf(library.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        ShadowActivity.PermissionsRequest refusedRequest = shadowOf(library).getLastRequestedPermission();
        chooseCamera(library);
        assertSame(refusedRequest, shadowOf(library).getLastRequestedPermission());
        AlertDialog explained = dialog(library, "SomcPermissionDialog1");
        assertTrue(explained.isShowing());
        assertNamesCameraAndPhone(explained, R.id.somc_permission_dialog1_description);
        explained.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mDriver.idle();
        mDriver.answerPermissionRequests(true);
        cameraScreen();
    }

    @Test
    public void aCameraScreenWithoutTheCameraPermissionAsksAndOnRefusalNeverOpensTheCamera()
            throws Exception {
        // As when the system brings the screen back after the user revoked the permission.
        Activity library = mDriver.openLibrary();
        Intent capture = new Intent(library, StickerCreatorActivity.class)
                .setAction(MediaStore.ACTION_IMAGE_CAPTURE).putExtra("MODE", "CaptureFromCameraAction");
        Activity camera = mDriver.start(capture);
        assertTrue(Arrays.asList(shadowOf(camera).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));
        mDriver.answerPermissionRequests(false);

        AlertDialog refused = dialog(camera, "SomcPermissionDialog2");
        assertTrue(refused.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(CameraDeviceHandler.STATUS_RELEASED,
                CameraDeviceHandler.getInstance().getCurrentDeviceState());
        // Cancel closes the screen with no photo.
        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        mDriver.followStarts();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
    }
}
