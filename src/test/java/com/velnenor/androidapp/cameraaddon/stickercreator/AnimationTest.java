/*
 * Drives the app through AppDriver the way a user would: open the library, choose multi-shot, wait
 * for the camera preview, shoot, then check the frame count, the edit screen and the saved GIF,
 * which is decoded with ImageIO. The application object holds the captured frames, and the tests
 * wait on its frame count, which rises by two with each shot. mLibrary is set by openMultiShot and
 * read by save and by the back-press check, so every test opens the camera screen through
 * openMultiShot first.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.stickercreator.ShapeSelectorAdapter.Shape;
import com.velnenor.androidapp.cameraaddon.stickercreator.device.CameraDeviceHandler;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StorageUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Animated stickers: the library's multi-shot choice opens the camera with a circle or square
 * frame, four shots with optional text open the edit screen, and saving writes a GIF that the
 * library plays.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimationTest {
    // What each of the device's cameras sees behind its shapes (DeviceCamera's scene).
    private static final int BACK_SCENE = 0xFF4A90D9;
    /**
     * BACK_SCENE is expected when the camera is left as opened, FRONT_SCENE after the camera
     * switch; both are compared through near(), not exactly.
     */
    private static final int FRONT_SCENE = 0xFFE8D5B7;

    /**
     * As a rule, its after() closes every activity still on its stack when each test ends.
     */
    @Rule
    public final AppDriver mDriver = new AppDriver();
    /**
     * Gives the tests the stored frames and picture width, and the frame count they poll.
     */
    private final StickerCreatorApplication mApp =
            (StickerCreatorApplication) RuntimeEnvironment.getApplication();
    /**
     * Set by openMultiShot; save and the return check in the circle test compare against it.
     */
    private Activity mLibrary;

    @Test
    public void fourFrontShotsWithTextSaveAnEightFrameGifThatTheLibraryPlays() throws Exception {
        Activity creator = openMultiShot();
        // Switches to the front camera, which reopens the device, so the preview is awaited before
        // the state is checked.
        tap(creator, R.id.animation_creation_change_in_out);
        waitForPreview(creator);
        assertEquals(BaseActivity.CameraState.PREVIEW_FRONT, ((StickerCreatorActivity) creator).mCameraState);
        // The text screen covers the camera screen, which AppDriver pauses and stops and later
        // restarts, so the preview is awaited again.
        typeText(creator, "HELLO", true);
        waitForPreview(creator);
        assertEquals(creator.getString(R.string.animation_creation_edit_text), hint(creator));

        Activity edit = shootFour(creator);
        // The edit screen shows the sticker padded for its edge, then animates the shots, each
        // at the first display's place and size on screen.
        ImageView sticker = (ImageView) edit.findViewById(R.id.sticker_image);
        Object firstDisplay = sticker.getDrawable();
        RectF firstPlace = AppDriver.onScreen(sticker);
        // Polls until the padded first display is replaced by an animation frame.
        mDriver.waitFor(() -> sticker.getDrawable() != firstDisplay);
        RectF framePlace = AppDriver.onScreen(sticker);
        // Left edge and width may differ by at most one pixel between the two displays.
        assertEquals(firstPlace.left, framePlace.left, 1f);
        assertEquals(firstPlace.width(), framePlace.width(), 1f);
        Bitmap shown = ((BitmapDrawable) sticker.getDrawable()).getBitmap();
        Bitmap first = mApp.getAnimationFrame(0);
        // The padding per side, e.g. a 560-pixel shown bitmap around a 480-pixel picture gives 40,
        // so the frame centre (240, 240) is read at (280, 280).
        int pad = (shown.getWidth() - mApp.getPictureWidth()) / 2;
        assertEquals(first.getPixel(first.getWidth() / 2, first.getHeight() / 2),
                shown.getPixel(pad + first.getWidth() / 2, pad + first.getHeight() / 2));

        List<BufferedImage> gif = save(edit);
        // Four shots at two frames each give eight.
        assertEquals(8, gif.size());
        BufferedImage frame = gif.get(0);
        // A pixel near the bottom-left corner, away from the text, shows the front camera's scene.
        assertTrue(near(frame.getRGB(2, frame.getHeight() - 3), FRONT_SCENE));
        // More than 20 near-white opaque pixels in the top third stand for the typed text.
        assertTrue(whitePixels(frame, frame.getHeight() / 3) > 20);
        GridView list = (GridView) mLibrary.findViewById(R.id.sticker_list);
        // Checks only the grid's first cell, waiting until its thumbnail is an AnimationDrawable
        // rather than a still.
        mDriver.waitFor(() -> list.getChildCount() > 0 && thumbnail(list) instanceof AnimationDrawable);
        assertEquals(8, ((AnimationDrawable) thumbnail(list)).getNumberOfFrames());
    }

    @Test
    public void theCircleIsKeptAndOnlyTheFourthShotOpensTheEditor() throws Exception {
        Activity creator = openMultiShot();
        tap(creator, R.id.animation_creation_shape_select_button);
        // The shape list is read from the latest popup window the application has shown.
        ListView shapes = (ListView) shadowOf(mApp).getLatestPopupWindow().getContentView()
                .findViewById(R.id.function_list);
        for (int i = 0; i < shapes.getCount(); i++) {
            // Every item whose shape is CIRCLE gets clicked.
            if (((ShapeSelectorAdapter) shapes.getAdapter()).getItem(i).first == Shape.CIRCLE) {
                shapes.performItemClick(shapes.getChildAt(i), i, i);
            }
        }
        mDriver.idle();
        // Leaving and coming back: the circle stays.
        creator.onBackPressed();
        // Back finishes the camera screen; followStarts closes it and leaves the library on top.
        mDriver.followStarts();
        assertEquals(mLibrary, mDriver.current());
        // Skips the terms, since the library is already open.
        Activity again = openMultiShotFromLibrary();

        for (int shot = 1; shot <= 3; shot++) {
            // Odd shots use the capture button, and even shots (shot 2 here) use the camera key.
            shoot(again, shot % 2 == 0);
            // A final copy for the lambda; 2, 4 and 6 frames after shots 1 to 3.
            final int frames = 2 * shot;
            mDriver.waitFor(() -> mApp.getAnimationFrameCount() == frames);
            waitForPreview(again);
            // Each shot shows its thumbnail; the frame and camera can no longer change.
            assertTrue(((ImageView) again.findViewById(new int[] {R.id.animation_creation_image1,
                    R.id.animation_creation_image2, R.id.animation_creation_image3}[shot - 1]))
                    .getDrawable() != null);
            assertFalse(again.findViewById(R.id.animation_creation_shape_select_button).isShown());
            assertFalse(again.findViewById(R.id.animation_creation_change_in_out).isShown());
            // No new activity may start before the fourth shot.
            mDriver.followStarts();
            assertEquals(again, mDriver.current());
        }
        shoot(again, false);
        // followStarts runs inside the condition, because the edit screen starts only after the
        // last frames are stored.
        mDriver.waitFor(() -> {
            mDriver.followStarts();
            return mDriver.current() instanceof StickerEditActivity;
        });
        assertEquals(8, mApp.getAnimationFrameCount());
        List<BufferedImage> gif = save(mDriver.current());
        assertEquals(8, gif.size());
        BufferedImage frame = gif.get(0);
        // A circle: corners transparent, the back camera's scene inside, and no text.
        assertEquals(0, frame.getRGB(1, 1) >>> 24);
        assertEquals(0, frame.getRGB(frame.getWidth() - 2, frame.getHeight() - 2) >>> 24);
        // A sixth of the way down the centre line lies inside the circle; the camera was never
        // switched, so the back scene shows.
        assertTrue(near(frame.getRGB(frame.getWidth() / 2, frame.getHeight() / 6), BACK_SCENE));
        // No text was typed, so no row may hold near-white pixels.
        assertEquals(0, whitePixels(frame, frame.getHeight()));
    }

    @Test
    public void aShotStillBeingMadeWhenTheScreenClosesIsDropped() throws Exception {
        Activity creator = openMultiShot();
        // The shot is made in the background while the screen is closed; its result comes after.
        CountDownLatch held = AppDriver.holdTasks();
        shoot(creator, false);
        // Releases the shot; awaitTasks then waits for it to finish but leaves what it posted to
        // the main looper unrun.
        held.countDown();
        AppDriver.awaitTasks();
        // The screen is destroyed before idle runs the posted result, so no frame may be stored.
        mDriver.controller(creator).close();
        mDriver.idle();
        assertEquals(0, mApp.getAnimationFrameCount());
    }

    @Test
    public void textIsAddedOnlyWhenDoneReturnsIt() throws Exception {
        Activity creator = openMultiShot();
        String add = creator.getString(R.string.animation_creation_add_text);
        // Typing and then pressing Back leaves the hint unchanged and draws nothing.
        typeText(creator, "HELLO", false);
        assertEquals(add, hint(creator));
        assertEquals(0, overlayPixels(creator));

        typeText(creator, "HELLO", true);
        assertEquals(creator.getString(R.string.animation_creation_edit_text), hint(creator));
        assertTrue(overlayPixels(creator) > 0);
        // Back keeps the text; Done with the text cleared takes it away.
        typeText(creator, null, false);
        assertTrue(overlayPixels(creator) > 0);
        // Done with an empty field removes the overlay and restores the add hint.
        typeText(creator, "", true);
        assertEquals(add, hint(creator));
        assertEquals(0, overlayPixels(creator));
    }

    /** Through the terms to the library, then Create and multi-shot; returns the camera screen. */
    private Activity openMultiShot() throws Exception {
        mLibrary = mDriver.openLibrary();
        return openMultiShotFromLibrary();
    }

    private Activity openMultiShotFromLibrary() throws Exception {
        // Uses whichever of the landscape or portrait Create buttons is showing.
        View create = mLibrary.findViewById(R.id.create_button_land).isShown()
                ? mLibrary.findViewById(R.id.create_button_land)
                : mLibrary.findViewById(R.id.create_button_port);
        create.performClick();
        mDriver.idle();
        AlertDialog chooser = (AlertDialog) ((DialogFragment) mLibrary.getFragmentManager()
                .findFragmentByTag("SelectedStickerActionChooser")).getDialog();
        // A null view at position 1 picks the chooser's second entry.
        chooser.getListView().performItemClick(null, 1, 1);
        mDriver.idle();
        Activity creator = mDriver.followStarts();
        assertTrue(creator instanceof StickerCreatorActivity);
        // Grants whatever permissions the camera screen asked for, then follows any starts that
        // result.
        mDriver.answerPermissionRequests(true);
        waitForPreview(creator);
        return creator;
    }

    /** Waits until the camera is open and its preview shows, with the capture button. */
    private void waitForPreview(Activity creator) throws InterruptedException {
        StickerCreatorActivity camera = (StickerCreatorActivity) creator;
        // All four must hold at once: surface fully opaque, no change in progress, device opened
        // and capture button shown.
        mDriver.waitFor(() -> camera.findViewById(R.id.surface).getAlpha() == 1f && !camera.mIsChanging
                && camera.mCameraDevice.getCurrentDeviceState() == CameraDeviceHandler.STATUS_OPENED
                && camera.findViewById(R.id.animation_creation_capture).isShown());
    }

    /** The capture button, or the camera key pressed and released. */
    private void shoot(Activity creator, boolean cameraKey) {
        if (cameraKey) {
            creator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
            creator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
        } else {
            // performClick returns true only when a click listener ran.
            assertTrue(creator.findViewById(R.id.animation_creation_capture).performClick());
        }
        mDriver.idle();
    }

    /** Four shots, alternating the button and the camera key; returns the edit screen. */
    private Activity shootFour(Activity creator) throws Exception {
        for (int shot = 1; shot <= 4; shot++) {
            shoot(creator, shot % 2 == 0);
            final int frames = 2 * shot;
            mDriver.waitFor(() -> mApp.getAnimationFrameCount() == frames);
            // After the fourth shot the screen moves on to editing, so its preview is not awaited.
            if (shot < 4) {
                waitForPreview(creator);
            }
        }
        mDriver.waitFor(() -> {
            mDriver.followStarts();
            return mDriver.current() instanceof StickerEditActivity;
        });
        return mDriver.current();
    }

    /** Presses Save, returns to the library and decodes the one new GIF in the sticker folder. */
    private List<BufferedImage> save(Activity edit) throws Exception {
        // The names present before saving; removing them afterwards leaves only the new file.
        List<String> before = stickers();
        edit.findViewById(R.id.fix_button).performClick();
        // Polls, moving the main looper's clock, until the edit screen finishes.
        mDriver.waitFor(edit::isFinishing);
        assertEquals(mLibrary, mDriver.followStarts());
        List<String> added = stickers();
        added.removeAll(before);
        assertEquals(1, added.size());
        assertTrue(added.get(0).endsWith(".gif"));
        List<BufferedImage> frames = new ArrayList<>();
        try (ImageInputStream in = ImageIO.createImageInputStream(
                new File(StorageUtils.STICKER_PATH, added.get(0)))) {
            // The first GIF reader that ImageIO offers.
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            // Passing true makes the reader scan the whole stream to count its frames.
            for (int i = 0; i < reader.getNumImages(true); i++) {
                frames.add(reader.read(i));
            }
        }
        return frames;
    }

    /**
     * Taps the text hint, and in the text screen that opens types the text (null leaves it) and
     * presses the IME's Done, or Back.
     */
    private void typeText(Activity creator, String text, boolean done) throws Exception {
        View hint = creator.findViewById(R.id.animation_text_hint);
        int[] at = new int[2];
        hint.getLocationInWindow(at);
        // A single ACTION_DOWN at the hint's centre is enough to open the text screen; no
        // ACTION_UP is sent.
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, at[0] + hint.getWidth() / 2f, at[1] + hint.getHeight() / 2f, 0);
        creator.dispatchTouchEvent(down);
        Activity input = mDriver.followStarts();
        assertTrue(input instanceof TextInputActivity);
        EditText field = (EditText) input.findViewById(R.id.input_text);
        if (text != null) {
            field.setText(text);
        }
        if (done) {
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        } else {
            // Back is sent down then up through the decor view's pre-IME path, where the field's
            // window would see it before the keyboard.
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                input.getWindow().getDecorView().dispatchKeyEventPreIme(
                        new KeyEvent(action, KeyEvent.KEYCODE_BACK));
            }
        }
        // The text screen has finished, and the camera screen is on top again.
        assertEquals(creator, mDriver.followStarts());
    }

    private static String hint(Activity creator) {
        return ((TextView) creator.findViewById(R.id.animation_text_hint)).getText().toString();
    }

    /** The opaque pixels of the text drawn over the preview. */
    private static int overlayPixels(Activity creator) {
        Bitmap overlay = ((BitmapDrawable) ((ImageView) creator.findViewById(R.id.text_canvas))
                .getDrawable()).getBitmap();
        int[] pixels = new int[overlay.getWidth() * overlay.getHeight()];
        overlay.getPixels(pixels, 0, overlay.getWidth(), 0, 0, overlay.getWidth(), overlay.getHeight());
        // Only fully opaque pixels count, so partly transparent edge pixels are left out.
        return (int) Arrays.stream(pixels).filter(p -> Color.alpha(p) == 255).count();
    }

    /** Opaque near-white pixels (the text's fill) in the top rows of a frame. */
    private static int whitePixels(BufferedImage frame, int rows) {
        int count = 0;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                int p = frame.getRGB(x, y);
                // A pixel counts only when it is fully opaque and each channel lies within
                // tolerance of white.
                count += (p >>> 24) == 255 && near(p, Color.WHITE) ? 1 : 0;
            }
        }
        return count;
    }

    private static boolean near(int color, int expected) {
        // Each channel must differ by less than 24, and alpha is ignored; e.g. against BACK_SCENE,
        // whose red is 74, a red of 97 passes and 98 fails.
        return Math.abs(Color.red(color) - Color.red(expected)) < 24
                && Math.abs(Color.green(color) - Color.green(expected)) < 24
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 24;
    }

    private void tap(Activity activity, int id) {
        // Fails when the view had no click listener to run.
        assertTrue(activity.findViewById(id).performClick());
        mDriver.idle();
    }

    private static List<String> stickers() {
        String[] names = new File(StorageUtils.STICKER_PATH).list();
        // list() gives null when the folder is missing, which counts as empty; the ArrayList lets
        // save call removeAll on the result.
        return new ArrayList<>(names == null ? List.of() : Arrays.asList(names));
    }

    private static Object thumbnail(GridView list) {
        // The first cell's thumbnail drawable, of whatever type it is.
        return ((ImageView) list.getChildAt(0).findViewById(R.id.sticker_thumbnail)).getDrawable();
    }

}
