/*
 * Exercises photo-shooting mode under Robolectric in landscape. Stickers saved as red-left,
 * blue-right PNGs are placed on the camera screen, moved, scaled and turned by synthetic touches,
 * dropped in the trash, made translucent, captured into a photo and reviewed. openCamera and
 * openCameraWith reach the camera screen through the library, and holdLandscape feeds an
 * accelerometer reading. gesture sends touches to the sticker layer and draws a frame after each
 * step, so the positions read afterwards are current. capture waits for review mode and uses
 * mLastShotSecond to keep each shot in its own wall-clock second, and the colour helpers map
 * screen points into the saved photo to check what was drawn into it.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.velnenor.androidapp.cameraaddon.stickercreator.device.CameraDeviceHandler;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StorageUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.GestureDetectView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Photos with stickers: placing, arranging, capturing and reviewing.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoShootingTest {
    /**
     * Fresh driver per test; every helper here shares it.
     */
    @Rule
    public final AppDriver mDriver = new AppDriver();

    /**
     * Writes a w by h PNG whose left half is red and whose right half, from x = w / 2, is blue, so
     * mirroring can be seen. With w = 40 the split is at column 20, and an odd w gives the extra
     * column to blue. A name used twice overwrites the file, and the method returns the file's
     * path.
     */
    private static String putSticker(String name, int w, int h) {
        File dir = new File(StorageUtils.STICKER_PATH);
        // The mkdirs result is ignored, because a folder that already exists is fine.
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(w / 2, 0, w, h);
        canvas.drawColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // Wraps the checked exception so that callers need no throws clause.
            throw new IllegalStateException(e);
        }
        return file.getPath();
    }

    /** The user holds the device in landscape, left side down, as the camera screen asks. */
    private static void holdLandscape() {
        // Full gravity along x and none along y is the reading the camera screen takes as
        // landscape.
        hold(SensorManager.GRAVITY_EARTH, 0);
    }

    /** The accelerometer reads gravity along the device's x and y axes. */
    private static void hold(float x, float y) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // Robolectric passes the event straight to the listeners registered at that moment, so
        // this has an effect only after the camera screen has registered for the accelerometer.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                new float[] {x, y, 0}).build());
    }

    private Activity openLibrary() {
        // Set before the library opens, so that screen and every later one are created with the
        // landscape configuration.
        RuntimeEnvironment.setQualifiers("land");
        Activity library = mDriver.openLibrary();
        GridView grid = (GridView) library.findViewById(R.id.sticker_list);
        // The grid fills in asynchronously, so wait for at least one sticker before clicking it.
        mDriver.waitFor(() -> grid.getAdapter().getCount() > 0);
        return library;
    }

    private static void sleep(long millis) {
        try {
            // A real-time sleep, because some of the app's timing in these tests runs on the wall
            // clock rather than on the looper's clock.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the first sticker of the library and chooses "take photo": the camera screen. */
    private StickerCreatorActivity openCamera() {
        Activity library = openLibrary();
        GridView grid = (GridView) library.findViewById(R.id.sticker_list);
        // Each test that calls openCamera writes a single sticker, so position 0 is that sticker.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        mDriver.idle();
        AlertDialog chooser = (AlertDialog) ((DialogFragment) library.getFragmentManager()
                .findFragmentByTag("SelectedStickerActionChooser")).getDialog();
        // Chooser item 0 is "take photo".
        chooser.getListView().performItemClick(null, 0, 0);
        mDriver.followStarts();
        mDriver.answerPermissionRequests(true);
        StickerCreatorActivity camera = (StickerCreatorActivity) mDriver.current();
        // After the landscape reading, 20 rounds of 20 ms real sleep plus 100 ms of looper time
        // let both wall-clock and looper-timed work settle: 2 s of looper time in total.
        holdLandscape();
        for (int i = 0; i < 20; i++) {
            sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        return camera;
    }

    /** The screen shows a frame: each sticker is laid out where it stands. */
    private void frame(Activity activity) {
        mDriver.idle();
        View decor = activity.getWindow().getDecorView();
        // Drawing the decor into a throwaway bitmap of its own size runs every view's draw pass,
        // and idling before and after runs what is posted around it.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888)));
        mDriver.idle();
    }

    /**
     * One finger (from/to of length 1) or two fingers (length 2) go down at from, move in steps
     * to to and lift, on the sticker layer; the screen shows a frame after each move.
     */
    private void gesture(Activity camera, float[][] from, float[][] to) {
        // Touches go to the sticker layer rather than to one sticker, so the layer decides which
        // sticker is hit.
        View layer = camera.findViewById(R.id.image_view);
        layer.dispatchTouchEvent(mDriver.touch(MotionEvent.ACTION_DOWN, from[0]));
        if (from.length == 2) {
            // The second finger's POINTER_DOWN carries pointer index 1 in its action bits, and
            // touch receives both positions.
            layer.dispatchTouchEvent(mDriver.touch(MotionEvent.ACTION_POINTER_DOWN
                    | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from));
        }
        float[][] at = from;
        // Ten linear steps that end exactly on to; for example, 235 to 265 moves x by 3 per step.
        for (int step = 1; step <= 10; step++) {
            at = new float[from.length][];
            for (int i = 0; i < from.length; i++) {
                at[i] = new float[] {from[i][0] + (to[i][0] - from[i][0]) * step / 10,
                        from[i][1] + (to[i][1] - from[i][1]) * step / 10};
            }
            layer.dispatchTouchEvent(mDriver.touch(MotionEvent.ACTION_MOVE, at));
            frame(camera);
        }
        if (from.length == 2) {
            // The second finger lifts first, then the first finger sends UP at its last position.
            layer.dispatchTouchEvent(mDriver.touch(MotionEvent.ACTION_POINTER_UP
                    | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at));
        }
        layer.dispatchTouchEvent(mDriver.touch(MotionEvent.ACTION_UP, at[0]));
        frame(camera);
    }

    private static GestureDetectView sticker(Activity camera, int index) {
        // Stickers are the layer's children in the order they were added.
        return (GestureDetectView) ((ViewGroup) camera.findViewById(R.id.image_view)).getChildAt(index);
    }

    private static float[] centre(View v) {
        // getX and getY include translation, and rotation turns the view about its centre, so this
        // gives the centre in the layer's coordinates at any rotation.
        return new float[] {v.getX() + v.getWidth() / 2f, v.getY() + v.getHeight() / 2f};
    }

    /**
     * Wall-clock second of the last saved shot; it is 0 before the first shot, so the first
     * capture does not wait.
     */
    private long mLastShotSecond;

    /** Presses the shutter (or the camera key) and waits for review mode; returns the photo's file. */
    private File capture(StickerCreatorActivity camera, boolean key) {
        // Photos are named by the real clock's second they are saved in; on a device two shots
        // are never saved within one second.
        while (System.currentTimeMillis() / 1000 <= mLastShotSecond) {
            sleep(20);
        }
        // Key down and key up together, like one press of a hardware camera key.
        if (key) {
            camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
            camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
        } else {
            camera.findViewById(R.id.capture).performClick();
        }
        // Review mode shows once the photo is saved, and only then does the URI builder point at
        // the new photo.
        mDriver.waitFor(() -> camera.findViewById(R.id.review).isShown());
        // Recorded after the save, so the next capture waits into a later second.
        mLastShotSecond = System.currentTimeMillis() / 1000;
        // pathOf maps the photo's URI to its file path.
        return new File(mDriver.pathOf(camera.getUriBuilder().build()));
    }

    /** The photo's colour where the screen point of the preview surface lies. */
    private static int photoColourAt(Activity camera, File photo, float[] point) {
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
        View surface = camera.findViewById(R.id.surface);
        // Scales the point by the ratio of photo size to preview-surface size; for example, x 200
        // on a 560 px surface in a 1120 px photo reads column 400.
        return bitmap.getPixel(Math.round(point[0] * bitmap.getWidth() / surface.getWidth()),
                Math.round(point[1] * bitmap.getHeight() / surface.getHeight()));
    }

    private static boolean near(int colour, int expected) {
        // Compares each channel to within 23 and ignores alpha, which allows for JPEG and blending
        // drift.
        return Math.abs(Color.red(colour) - Color.red(expected)) < 24
                && Math.abs(Color.green(colour) - Color.green(expected)) < 24
                && Math.abs(Color.blue(colour) - Color.blue(expected)) < 24;
    }

    /** Agrees to the terms in the library, then sends the library's take-photo intent for paths. */
    private StickerCreatorActivity openCameraWith(String... paths) {
        // Opening the library first also sets landscape and waits for the grid, as openCamera
        // does.
        openLibrary();
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            uris.add(Uri.fromFile(new File(path)));
        }
        // An explicit VIEW that names PhotoShootingModeAction as MODE and lists the sticker URIs;
        // the paths need not lie in the sticker folder, as the broken-file test shows.
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(RuntimeEnvironment.getApplication(),
                StickerCreatorActivity.class)
                .putExtra(StickerCreatorActivity.MODE, PhotoShootingModeAction.class.getSimpleName())
                .putParcelableArrayListExtra(PhotoShootingModeAction.KEY_STICKER_URI, uris);
        mDriver.start(intent);
        mDriver.answerPermissionRequests(true);
        StickerCreatorActivity camera = (StickerCreatorActivity) mDriver.current();
        holdLandscape();
        frame(camera);
        return camera;
    }

    /**
     * A 40 by 30 sticker is scaled so that its long side is 160, and it is centred at (235, 160),
     * the middle of the 470 by 320 display.
     */
    @Test
    public void takingAPhotoWithAStickerShowsItInTheMiddleOfThePreview() {
        putSticker("STICKER_20240102030405.png", 40, 30);
        StickerCreatorActivity camera = openCamera();
        frame(camera);

        ViewGroup layer = (ViewGroup) camera.findViewById(R.id.image_view);
        // Exactly one sticker view, for the one file the library offered.
        assertEquals(1, layer.getChildCount());
        GestureDetectView sticker = sticker(camera, 0);
        assertTrue(sticker.isShown());
        // The long side is half the display's short side (320 x 470 in landscape).
        assertEquals(160, sticker.getWidth());
        assertArrayEquals(new float[] {235, 160}, centre(sticker), 1f);
    }

    /**
     * With five stickers the layout uses three columns and two rows, and each sticker is centred
     * in its cell.
     */
    @Test
    public void moreThanThreeStickersAreLaidOutInTwoRows() {
        String[] paths = new String[5];
        for (int i = 0; i < 5; i++) {
            // The names differ only in their last digit, 0 to 4, so five separate files are
            // written.
            paths[i] = putSticker("STICKER_2024010203040" + i + ".png", 40, 40);
        }
        StickerCreatorActivity camera = openCameraWith(paths);

        // 5 stickers: 3 columns of 470 / 3 = 156, 2 rows of 160; 160 px square stickers centred.
        float[][] centres = {{78, 80}, {234, 80}, {390, 80}, {78, 240}, {234, 240}};
        // Cell centres: 156 / 2 = 78, then 78 + 156 = 234 and 390; the rows are at 160 / 2 = 80
        // and 80 + 160 = 240.
        for (int i = 0; i < 5; i++) {
            assertArrayEquals(centres[i], centre(sticker(camera, i)), 1f);
        }
    }

    /**
     * Picking a sticker in the library while the camera waits returns to the same camera with a
     * second copy of that sticker.
     */
    @Test
    public void theStickerButtonAddsOneFromTheLibrary() {
        putSticker("STICKER_20240102030405.png", 40, 30);
        StickerCreatorActivity camera = openCamera();

        camera.findViewById(R.id.sticker_select_button).performClick();
        // The sticker button opens the library screen as an activity.
        Activity library = mDriver.followStarts();
        assertTrue(library instanceof StickerSelectorActivity);
        GridView grid = (GridView) library.findViewById(R.id.sticker_list);
        mDriver.waitFor(() -> grid.getAdapter().getCount() > 0);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        assertEquals(camera, mDriver.followStarts());
        frame(camera);

        assertEquals(2, ((ViewGroup) camera.findViewById(R.id.image_view)).getChildCount());
        // Both views show the same file, so their paths match.
        assertEquals(sticker(camera, 0).getPath(), sticker(camera, 1).getPath());
    }

    /**
     * One finger moves the centre by the drag, two spreading fingers scale about the centre, and
     * two fingers turning from horizontal to vertical turn it by 90 degrees.
     */
    @Test
    public void aStickerMovesResizesAndTurns() {
        putSticker("STICKER_20240102030405.png", 40, 30);
        StickerCreatorActivity camera = openCamera();
        frame(camera);
        GestureDetectView sticker = sticker(camera, 0);

        // Dragging (235, 160) to (265, 180) shifts the centre by (30, 20).
        gesture(camera, new float[][] {{235, 160}}, new float[][] {{265, 180}});
        assertArrayEquals(new float[] {265, 180}, centre(sticker), 1f);

        // Scaling starts once the fingers are farther apart than the platform's minimum span.
        gesture(camera, new float[][] {{190, 180}, {390, 180}}, new float[][] {{100, 180}, {480, 180}});
        assertTrue(sticker.getWidth() > 200);
        assertArrayEquals(new float[] {265, 180}, centre(sticker), 2f);

        // The fingers start horizontal about (265, 180) and end vertical about the same point, a
        // quarter turn.
        gesture(camera, new float[][] {{215, 180}, {315, 180}}, new float[][] {{265, 130}, {265, 230}});
        assertEquals(90f, sticker.getRotation(), 0f);
    }

    @Test
    public void gesturesKeepTheStickerWithinItsLimits() {
        putSticker("STICKER_20240102030405.png", 40, 30);
        StickerCreatorActivity camera = openCamera();
        frame(camera);
        GestureDetectView sticker = sticker(camera, 0);

        // Long side at most the display's short side (320), at least a quarter of it (80).
        gesture(camera, new float[][] {{225, 160}, {245, 160}}, new float[][] {{0, 160}, {470, 160}});
        assertEquals(320, sticker.getWidth());
        // The first finger lands on the sticker; the span shrinks from 470 to 176 around x=315.
        for (int x = 80; x < 200; x += 100) {
            gesture(camera, new float[][] {{x, 160}, {x + 470, 160}},
                    new float[][] {{x + 147, 160}, {x + 323, 160}});
        }
        assertEquals(80, sticker.getWidth());

        // Turns snap to a multiple of 90 degrees within 2.5 of it, and not farther off.
        gesture(camera, new float[][] {{215, 160}, {255, 160}}, new float[][] {{235 - 20 * cos(88),
                160 - 20 * sin(88)}, {235 + 20 * cos(88), 160 + 20 * sin(88)}});
        assertEquals(90f, sticker.getRotation(), 0f);
        // From 90, turning the fingers to −10 degrees gives 80. That is 10 away from 90 and 0, so
        // it does not snap.
        gesture(camera, new float[][] {{215, 160}, {255, 160}}, new float[][] {{235 - 20 * cos(-10),
                160 - 20 * sin(-10)}, {235 + 20 * cos(-10), 160 + 20 * sin(-10)}});
        assertEquals(80f, sticker.getRotation(), 0.01f);

        // At least half of it stays on the screen.
        gesture(camera, new float[][] {{235, 160}}, new float[][] {{900, 700}});
        assertEquals(470 - sticker.getWidth() / 2f, sticker.getX(), 1f);
        assertEquals(320 - sticker.getHeight() / 2f, sticker.getY(), 1f);
        float[] c = centre(sticker);
        // Dragged back far the other way, the centre stops at (0, 0).
        gesture(camera, new float[][] {c}, new float[][] {{c[0] - 900, c[1] - 700}});
        assertEquals(-sticker.getWidth() / 2f, sticker.getX(), 1f);
        assertEquals(-sticker.getHeight() / 2f, sticker.getY(), 1f);
    }

    private static float cos(double deg) {
        // Angles are given in degrees and converted for Math.cos and Math.sin.
        return (float) Math.cos(Math.toRadians(deg));
    }

    private static float sin(double deg) {
        return (float) Math.sin(Math.toRadians(deg));
    }

    /** The colour the sticker shows at x (0 to 1 across its image) halfway down. */
    private static int shownColour(GestureDetectView sticker, float x) {
        // Reads the bitmap the sticker's image view draws right now; it changes when the sticker
        // turns translucent or mirrored.
        Bitmap shown = ((BitmapDrawable) ((ImageView) sticker.findViewById(R.id.sticker_image))
                .getDrawable()).getBitmap();
        // x = 0.25 lands in the left quarter of the image, inside putSticker's red half unless the
        // image is mirrored.
        return shown.getPixel(Math.round(x * (shown.getWidth() - 1)), shown.getHeight() / 2);
    }

    /** Drags the sticker under the finger at from to the point to and lifts the finger. */
    private void drag(Activity camera, float[] from, float[] to) {
        gesture(camera, new float[][] {from}, new float[][] {to});
    }

    /**
     * Touching a sticker shows the trash and hides the shutter, and dropping the sticker on the
     * trash removes the view but keeps the file.
     */
    @Test
    public void draggingAStickerOntoTheTrashRemovesItAndKeepsItsFile() {
        String path = putSticker("STICKER_20240102030405.png", 40, 30);
        StickerCreatorActivity camera = openCamera();
        frame(camera);
        View trash = camera.findViewById(R.id.trash_box);
        assertFalse(trash.isShown());

        View layer = camera.findViewById(R.id.image_view);
        // A DOWN alone, with no moves, is enough to show the trash.
        layer.dispatchTouchEvent(mDriver.touch(MotionEvent.ACTION_DOWN, new float[] {235, 160}));
        frame(camera);
        assertTrue(trash.isShown());
        assertFalse(camera.findViewById(R.id.capture).isShown());
        layer.dispatchTouchEvent(mDriver.touch(MotionEvent.ACTION_UP, new float[] {235, 160}));
        frame(camera);

        drag(camera, new float[] {235, 160}, centre(trash));
        assertEquals(0, ((ViewGroup) layer).getChildCount());
        assertFalse(trash.isShown());
        assertTrue(camera.findViewById(R.id.capture).isShown());
        assertTrue(new File(path).exists());
    }

    /**
     * The trash shows only while a sticker is held, so its centre and width are read during that
     * touch.
     */
    @Test
    public void theTrashTakesDropsWithinHalfItsWidthAroundIt() {
        putSticker("STICKER_20240102030405.png", 40, 30);
        StickerCreatorActivity camera = openCamera();
        frame(camera);
        View trash = camera.findViewById(R.id.trash_box);
        ViewGroup layer = (ViewGroup) camera.findViewById(R.id.image_view);
        layer.dispatchTouchEvent(mDriver.touch(MotionEvent.ACTION_DOWN, new float[] {235, 160}));
        frame(camera);
        float[] middle = centre(trash);
        float reach = trash.getWidth();
        layer.dispatchTouchEvent(mDriver.touch(MotionEvent.ACTION_UP, new float[] {235, 160}));
        frame(camera);

        // A drop one trash width plus 4 px from the trash centre keeps the sticker, and one width
        // minus 4 px removes it.
        drag(camera, new float[] {235, 160}, new float[] {middle[0] + reach + 4, middle[1]});
        assertEquals(1, layer.getChildCount());
        drag(camera, new float[] {middle[0] + reach + 4, middle[1]},
                new float[] {middle[0] + reach - 4, middle[1]});
        assertEquals(0, layer.getChildCount());
    }

    /**
     * The translucent button makes the shown sticker half-bright with lower alpha, and the photo
     * shows it multiplied in: no redder than the background, with little green or blue.
     */
    @Test
    public void translucentStickersShowDarkenedAndMultiplyIntoThePhoto() {
        putSticker("STICKER_20240102030405.png", 40, 30);
        StickerCreatorActivity camera = openCamera();
        frame(camera);
        GestureDetectView sticker = sticker(camera, 0);

        camera.findViewById(R.id.translucent_sticker_button).performClick();
        // Red at half brightness, alpha 255 minus its squared luma.
        mDriver.waitFor(() -> Color.alpha(shownColour(sticker, 0.25f)) == 233);
        assertEquals(Color.argb(233, 128, 0, 0), shownColour(sticker, 0.25f));

        File photo = capture(camera, false);
        // (20, 20) is off the sticker; (200, 160) lies in its red half, which runs from x 155 to
        // 235 and y 100 to 220.
        int background = photoColourAt(camera, photo, new float[] {20, 20});
        int underSticker = photoColourAt(camera, photo, new float[] {200, 160});
        assertTrue(near(background, 0xFF4A90D9));
        assertTrue(Color.red(underSticker) <= Color.red(background) + 8);
        assertTrue(Color.green(underSticker) < 40 && Color.blue(underSticker) < 40);
    }

    @Test
    public void stickersKeptThroughARecreatedScreenTurnTranslucent() {
        putSticker("STICKER_20240102030405.png", 40, 30);
        StickerCreatorActivity camera = openCamera();
        frame(camera);
        GestureDetectView sticker = sticker(camera, 0);

        // The system recreates the screen; the app keeps the sticker and puts it back.
        Activity again = mDriver.controller(camera).recreate().get();
        // recreate returns a new activity instance, so the landscape reading and a frame are sent
        // again for it.
        holdLandscape();
        frame(again);
        again.findViewById(R.id.translucent_sticker_button).performClick();
        mDriver.waitFor(() -> Color.alpha(shownColour(sticker, 0.25f)) == 233);
    }

    @Test
    public void aStickerThatIsNoPictureShowsTheErrorAndIsLeftOut() throws Exception {
        putSticker("STICKER_20240102030405.png", 40, 30);
        // A file of text bytes with a .png name in the cache folder, passed directly as a sticker
        // URI.
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.png");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a picture".getBytes("UTF-8"));
        }
        StickerCreatorActivity camera = openCameraWith(broken.getPath());
        assertTrue(AppDriver.showing(camera, "UnknownError"));
        // The layer stays empty, so the broken file is left out rather than drawn.
        assertEquals(0, ((ViewGroup) camera.findViewById(R.id.image_view)).getChildCount());
    }

    /**
     * Holding the sticker list's monitor stalls the first save while the screen is left, reopened
     * and fired again with the device upright. The first photo must still come out in the
     * landscape orientation it was taken in.
     */
    @Test
    public void aPhotoStillSavingWhenTheNextIsTakenKeepsItsOwnTurn() throws Exception {
        putSticker("STICKER_20240102030405.png", 40, 30);
        StickerCreatorActivity camera = openCamera();
        frame(camera);
        CountDownLatch held;
        // Typed as Object because only its monitor is used.
        Object stickers = ((StickerCreatorApplication) camera.getApplication()).getStickerList();
        // The first save waits for the sticker list; meanwhile the user leaves the screen for a
        // moment, comes back and shoots again with the device upright.
        synchronized (stickers) {
            camera.findViewById(R.id.capture).performClick();
            mDriver.idle();
            // Pause through resume stands for leaving the screen and coming back; the wait then
            // covers the camera reopening, the switch ending and the preview becoming fully
            // opaque.
            mDriver.controller(camera).pause().stop().restart().resume();
            mDriver.waitFor(() -> camera.mCameraDevice.getCurrentDeviceState()
                    == CameraDeviceHandler.STATUS_OPENED && !camera.mIsChanging
                    && camera.findViewById(R.id.surface).getAlpha() == 1f);
            // Gravity along y: the device is now held upright.
            hold(0, SensorManager.GRAVITY_EARTH);
            // The latch from holdTasks is counted down only after the first photo's size has been
            // read, and awaitTasks follows it.
            held = AppDriver.holdTasks();
            assertTrue(camera.findViewById(R.id.capture).performClick());
            mDriver.idle();
        }
        // The first photo, saved before the second, is the landscape one it was taken as.
        mDriver.waitFor(() -> camera.findViewById(R.id.review).isShown());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Decodes the bounds only, so width and height are read without loading pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mDriver.pathOf(camera.getUriBuilder().build()), bounds);
        held.countDown();
        AppDriver.awaitTasks();
        mDriver.idle();
        // The failure message shows the size, and landscape means wider than tall.
        assertTrue(bounds.outWidth + "x" + bounds.outHeight, bounds.outWidth > bounds.outHeight);
    }

    /**
     * The sticker is drawn into a JPEG in the picture folder: background at (20, 20), red at x
     * 200, and blue at x 270 in its right half, 235 to 315.
     */
    @Test
    public void theShutterSavesThePhotoWithTheStickersAndBackReturns() {
        putSticker("STICKER_20240102030405.png", 40, 30);
        StickerCreatorActivity camera = openCamera();
        frame(camera);

        File photo = capture(camera, false);
        assertEquals(new File(StorageUtils.PICTURE_PATH), photo.getParentFile());
        assertTrue(photo.getName().endsWith(".jpg"));
        assertTrue(camera.findViewById(R.id.review_image).isShown());
        assertTrue(near(photoColourAt(camera, photo, new float[] {20, 20}), 0xFF4A90D9));
        assertTrue(near(photoColourAt(camera, photo, new float[] {200, 160}), Color.RED));
        assertTrue(near(photoColourAt(camera, photo, new float[] {270, 160}), Color.BLUE));

        // Back in review returns to shooting instead of leaving the activity.
        camera.onBackPressed();
        mDriver.idle();
        assertFalse(camera.findViewById(R.id.review).isShown());
        assertTrue(camera.findViewById(R.id.capture).isShown());
    }

    /**
     * Edit starts ACTION_EDIT with the photo URI and a jpg type, and delete asks through the
     * DeletePhoto dialog and removes the file once confirmed.
     */
    @Test
    public void reviewEditsAndDeletesThePhoto() {
        putSticker("STICKER_20240102030405.png", 40, 30);
        StickerCreatorActivity camera = openCamera();
        frame(camera);
        File photo = capture(camera, false);
        Uri uri = camera.getUriBuilder().build();

        camera.findViewById(R.id.edit_button).performClick();
        Intent edit = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(uri, edit.getData());
        assertEquals("image/jpg", edit.getType());

        camera.findViewById(R.id.delete_button).performClick();
        mDriver.idle();
        AlertDialog confirm = (AlertDialog) ((DialogFragment) camera.getFragmentManager()
                .findFragmentByTag("DeletePhoto")).getDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mDriver.idle();
        assertFalse(photo.exists());
        assertTrue(camera.findViewById(R.id.capture).isShown());
    }

    /** Installs an app whose activity takes the action for the mime type. */
    private static void install(String pkg, String action, String type) {
        // Registers a bare activity pkg.Main whose filter takes the action and type; the DEFAULT
        // category is added because implicit starts only match filters that declare it.
        ComponentName target = new ComponentName(pkg, pkg + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(action);
        try {
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(target, filter);
    }

    @Test
    public void reviewSharesThePhotoWithTheChosenApp() {
        // The share chooser lists every match, so the test installs a target it can find by
        // package.
        install("org.example.share", Intent.ACTION_SEND, "image/jpg");
        putSticker("STICKER_20240102030405.png", 40, 30);
        StickerCreatorActivity camera = openCamera();
        frame(camera);
        capture(camera, false);

        camera.findViewById(R.id.share_button).performClick();
        mDriver.idle();
        AlertDialog chooser = (AlertDialog) ((DialogFragment) camera.getFragmentManager()
                .findFragmentByTag("ActionChooserShare")).getDialog();
        int target = 0;
        // Scans the chooser's ResolveInfo entries for the installed package; if that package is
        // missing, the scan runs past the end and the test fails.
        while (!"org.example.share".equals(((ResolveInfo) chooser.getListView().getAdapter()
                .getItem(target)).activityInfo.packageName)) {
            target++;
        }
        chooser.getListView().performItemClick(null, target, target);
        mDriver.idle();

        Intent sent = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/jpg", sent.getType());
        assertEquals("org.example.share", sent.getPackage());
        assertEquals(camera.getUriBuilder().build(), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // Sharing finishes the camera screen.
        assertTrue(camera.isFinishing());
    }

    @Test
    public void theCameraKeyShootsAndTheThumbnailOpensThePhoto() {
        install("org.example.gallery", Intent.ACTION_VIEW, "image/*");
        putSticker("STICKER_20240102030405.png", 40, 30);
        StickerCreatorActivity camera = openCamera();
        frame(camera);
        capture(camera, true);
        // Read before back leaves review, while the builder still points at this shot.
        Uri last = camera.getUriBuilder().build();
        camera.onBackPressed();
        mDriver.idle();

        camera.findViewById(R.id.thumbnail_button).performClick();
        Intent view = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(last, view.getData());

        // A second photo gets a file and a media-store entry of its own, and the thumbnail then
        // opens it.
        File second = capture(camera, false);
        assertFalse(last.equals(camera.getUriBuilder().build()));
        assertTrue(second.exists());
        camera.onBackPressed();
        mDriver.idle();
        camera.findViewById(R.id.thumbnail_button).performClick();
        assertEquals(camera.getUriBuilder().build(), shadowOf(camera).getNextStartedActivity().getData());
    }

    /**
     * Review closes the activity 5 s after the last touch, timed on the wall clock.
     */
    @Test
    public void reviewEndsTheActivityFiveSecondsAfterTheLastTouch() {
        putSticker("STICKER_20240102030405.png", 40, 30);
        StickerCreatorActivity camera = openCamera();
        frame(camera);
        capture(camera, false);
        // After 3 s the activity must still be open.
        sleep(3000);
        mDriver.idle();
        assertFalse(camera.isFinishing());

        // The count runs on the real clock and starts again at each touch.
        long touched = System.currentTimeMillis();
        camera.dispatchTouchEvent(mDriver.touch(MotionEvent.ACTION_DOWN, new float[] {20, 20}));
        camera.dispatchTouchEvent(mDriver.touch(MotionEvent.ACTION_UP, new float[] {20, 20}));
        // Polls for up to 9 s, well past the 5 s expected after the touch.
        while (!camera.isFinishing() && System.currentTimeMillis() - touched < 9000) {
            sleep(20);
            mDriver.idle();
        }
        assertTrue(camera.isFinishing());
        // Finishing sooner than 5 s after the touch would mean the touch did not restart the
        // count.
        assertTrue(System.currentTimeMillis() - touched >= 5000);
    }

    /** Presses the front/back button and waits until the other camera is ready. */
    private void switchCamera(StickerCreatorActivity camera) {
        // mIsChanging is read straight from the activity and stays true while the switch runs.
        camera.findViewById(R.id.change_in_out).performClick();
        mDriver.waitFor(() -> !camera.mIsChanging);
        frame(camera);
    }

    @Test
    public void theFrontCameraMirrorsTheStickersAndThePhotoTakesThemMirroredBack() {
        putSticker("STICKER_20240102030405.png", 40, 30);
        StickerCreatorActivity camera = openCamera();
        frame(camera);
        GestureDetectView sticker = sticker(camera, 0);
        // Dragged left by 100, so the centre moves to (135, 160).
        drag(camera, new float[] {235, 160}, new float[] {135, 160});
        assertEquals(Color.RED, shownColour(sticker, 0.25f));

        switchCamera(camera);
        // On the front camera the shown image is mirrored, so its left quarter is blue.
        assertEquals(Color.BLUE, shownColour(sticker, 0.25f));
        // The preview is the mirror of the scene: the photo has the sticker, red half on the
        // left, at the place mirrored across the 560 px wide preview surface (x 345 to 505).
        File photo = capture(camera, false);
        assertTrue(near(photoColourAt(camera, photo, new float[] {135, 160}), 0xFFE8D5B7));
        // x 390 falls in the left half of 345 to 505 and x 460 in the right half.
        assertTrue(near(photoColourAt(camera, photo, new float[] {390, 160}), Color.RED));
        assertTrue(near(photoColourAt(camera, photo, new float[] {460, 160}), Color.BLUE));

        camera.onBackPressed();
        mDriver.idle();
        // Switching back to the back camera restores the unmirrored image.
        switchCamera(camera);
        assertEquals(Color.RED, shownColour(sticker, 0.25f));
    }

    /**
     * The scale is the current width over the starting width, so a 160 px start pushed to the 320
     * cap gives 2.
     */
    @Test
    public void aResizedStickerReportsItsScale() {
        putSticker("STICKER_20240102030405.png", 40, 30);
        StickerCreatorActivity camera = openCamera();
        frame(camera);
        GestureDetectView sticker = sticker(camera, 0);
        float before = sticker.getWidth();

        gesture(camera, new float[][] {{225, 160}, {245, 160}}, new float[][] {{0, 160}, {470, 160}});
        assertEquals(320, sticker.getWidth());
        assertEquals(320 / before, sticker.getScale(), 0.001f);
    }

    /** Two fingers 30 apart about the point c, turned by deg. */
    private static float[][] fingers(float[] c, double deg) {
        // The points sit at c ± 15 along the angle; at 0 degrees they are (c[0] − 15, c[1]) and
        // (c[0] + 15, c[1]).
        return new float[][] {{c[0] - 15 * cos(deg), c[1] - 15 * sin(deg)},
                {c[0] + 15 * cos(deg), c[1] + 15 * sin(deg)}};
    }

    /**
     * A third finger going down and up in the middle of a two-finger turn must leave the turn
     * alone: the centre stays put and the rotation follows the fingers from 0 to 40 degrees.
     */
    @Test
    public void aThirdFingerLiftingLeavesTheTwoFingersInCharge() {
        putSticker("STICKER_20240102030405.png", 40, 30);
        StickerCreatorActivity camera = openCamera();
        frame(camera);
        GestureDetectView sticker = sticker(camera, 0);
        float[] c = centre(sticker);
        View layer = camera.findViewById(R.id.image_view);
        // Pointer-index bits for the second and third pointers, ORed into the POINTER_DOWN and
        // POINTER_UP actions.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int third = 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        float[][] at = fingers(c, 0);
        layer.dispatchTouchEvent(mDriver.touch(MotionEvent.ACTION_DOWN, at[0]));
        layer.dispatchTouchEvent(mDriver.touch(MotionEvent.ACTION_POINTER_DOWN | second, at));
        at = fingers(c, 30);
        layer.dispatchTouchEvent(mDriver.touch(MotionEvent.ACTION_MOVE, at));
        float[][] three = {at[0], at[1], {400, 300}};
        // The third finger is added at (400, 300) and lifted again without moving.
        layer.dispatchTouchEvent(mDriver.touch(MotionEvent.ACTION_POINTER_DOWN | third, three));
        layer.dispatchTouchEvent(mDriver.touch(MotionEvent.ACTION_POINTER_UP | third, three));
        at = fingers(c, 40);
        layer.dispatchTouchEvent(mDriver.touch(MotionEvent.ACTION_MOVE, at));
        layer.dispatchTouchEvent(mDriver.touch(MotionEvent.ACTION_POINTER_UP | second, at));
        layer.dispatchTouchEvent(mDriver.touch(MotionEvent.ACTION_UP, at[0]));
        frame(camera);

        assertArrayEquals(c, centre(sticker), 1f);
        assertEquals(40f, sticker.getRotation(), 0.01f);
    }
}
