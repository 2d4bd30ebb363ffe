package com.velnenor.androidapp.cameraaddon.stickercreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StorageUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.TextureUtils.TexturePattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Creating a sticker from the library: the gallery's photo, the trims, the smart-form brush, the
 * edges and the save.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateStickerTest {
    private final AppDriver mDriver = new AppDriver();
    private final DisplayMetrics mDisplay = RuntimeEnvironment.getApplication().getResources()
            .getDisplayMetrics();

    /** Display-sized grey photo with a centred square of four coloured quadrants. */
    private Uri makePhoto(int side) throws Exception {
        int w = mDisplay.widthPixels;
        int h = mDisplay.heightPixels;
        Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.GRAY);
        Paint paint = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            int x = (w - side) / 2 + (i % 2) * side / 2;
            int y = (h - side) / 2 + (i / 2) * side / 2;
            canvas.drawRect(x, y, x + side / 2, y + side / 2, paint);
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "photo.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            mDriver.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static View shown(Activity activity, int id, int portId) {
        View view = activity.findViewById(portId);
        return view.isShown() ? view : activity.findViewById(id);
    }

    /**
     * Agrees to the terms in the library, chooses Create, then picture, and answers the gallery's
     * request with the photo; returns the cut-out screen once the photo shows.
     */
    private Activity pictureFromGallery(Uri photo) throws Exception {
        Activity library = mDriver.launch();
        DialogFragment terms = (DialogFragment) library.getFragmentManager()
                .findFragmentByTag("TermsAndConditionsConfirm");
        ((AlertDialog) terms.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mDriver.idle();
        mDriver.answerPermissionRequests(true);

        shown(library, R.id.create_button_land, R.id.create_button_port).performClick();
        mDriver.idle();
        DialogFragment chooser = (DialogFragment) library.getFragmentManager()
                .findFragmentByTag("SelectedStickerActionChooser");
        ListView items = ((AlertDialog) chooser.getDialog()).getListView();
        items.performItemClick(null, 2, items.getItemIdAtPosition(2));
        mDriver.idle();
        IntentForResult gallery = shadowOf(library).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        shadowOf(library).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(photo));
        mDriver.answerPermissionRequests(true);
        Activity creator = mDriver.followStarts();
        assertTrue(creator instanceof StickerCreatorActivity);
        mDriver.answerPermissionRequests(true);
        waitFor(() -> ((ImageView) creator.findViewById(R.id.photo)).getDrawable() != null);
        return creator;
    }

    private ListView shapeList() {
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            View list = window.findViewById(R.id.function_list);
            if (list != null && window.isShown()) {
                return (ListView) list;
            }
        }
        return null;
    }

    private void chooseShape(String name) throws Exception {
        waitFor(() -> shapeList() != null);
        ListView list = shapeList();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().contains(name)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        mDriver.idle();
    }

    private Activity waitForEdit() throws Exception {
        waitFor(() -> {
            mDriver.followStarts();
            return mDriver.current() instanceof StickerEditActivity
                    && sticker(mDriver.current()) != null
                    && mDriver.current().findViewById(R.id.sticker_image).isShown();
        });
        return mDriver.current();
    }

    private static Bitmap sticker(Activity edit) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) edit.findViewById(
                R.id.sticker_image)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    /** Presses, moves through and lifts at the given window points. */
    private void stroke(Activity activity, int[]... points) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 20, action, points[i][0],
                    points[i][1], 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
            mDriver.idle();
        }
    }

    /** Bounds of the pixels that are not fully transparent. */
    private static Rect visible(Bitmap bitmap) {
        Rect bounds = new Rect();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    bounds.union(x, y, x + 1, y + 1);
                }
            }
        }
        return bounds;
    }

    private static File[] stickerFiles() {
        File[] files = new File(StorageUtils.STICKER_PATH).listFiles(
                (dir, name) -> StorageUtils.isStickerFileName(name));
        return files == null ? new File[0] : files;
    }

    @Test
    public void theGallerysPhotoOpensTheCutOutScreen() throws Exception {
        int side = 80;
        Activity creator = pictureFromGallery(makePhoto(side));

        Bitmap shown = ((BitmapDrawable) ((ImageView) creator.findViewById(R.id.photo))
                .getDrawable()).getBitmap();
        int cx = shown.getWidth() / 2;
        int cy = shown.getHeight() / 2;
        assertEquals(Color.RED, shown.getPixel(cx - side / 4, cy - side / 4));
        assertEquals(Color.YELLOW, shown.getPixel(cx + side / 4, cy + side / 4));
        assertEquals(Color.GRAY, shown.getPixel(2, 2));
        // A new user is offered the shapes at once.
        waitFor(() -> shapeList() != null);
    }

    @Test
    public void theCameraKeyTrimsTheFrame() throws Exception {
        int side = RuntimeEnvironment.getApplication().getResources()
                .getDimensionPixelSize(R.dimen.trim_area_default_size);
        Activity creator = pictureFromGallery(makePhoto(side));
        chooseShape("SQUARE");
        assertTrue(creator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_CAMERA)));
        creator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
        Bitmap square = sticker(waitForEdit());
        Rect bounds = visible(square);
        assertEquals(side, bounds.width());
        assertEquals(side, bounds.height());
        assertEquals(Color.RED, square.getPixel(bounds.left, bounds.top));
        assertEquals(Color.YELLOW, square.getPixel(bounds.right - 1, bounds.bottom - 1));
    }

    @Test
    public void freeFormNeedsFiveDistinctPoints() throws Exception {
        Activity creator = pictureFromGallery(makePhoto(80));
        chooseShape("FREE_FORM");
        View trim = shown(creator, R.id.trim, R.id.trim_port);
        int cx = mDisplay.widthPixels / 2;
        int cy = mDisplay.heightPixels / 2;
        int[] a = {cx - 40, cy - 40};
        int[] b = {cx + 40, cy - 40};
        int[] c = {cx + 40, cy + 40};
        int[] d = {cx - 40, cy + 40};
        int[] e = {cx - 60, cy};

        // Four points, the lift adding none: refused, and neither trim nor the camera key trims.
        stroke(creator, a, b, c, d, d);
        assertFalse(trim.isEnabled());
        assertFalse(creator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_CAMERA)));
        creator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
        // Repeating a point does not count it twice.
        stroke(creator, a, b, b, c, c, d, d);
        assertFalse(trim.isEnabled());
        // The fifth distinct point makes the outline.
        stroke(creator, a, b, c, d, e, e);
        assertTrue(trim.isEnabled());
        trim.performClick();
        waitForEdit();
    }

    /** Window point of a pixel of the bitmap the image view shows. */
    private static int[] onScreen(ImageView view, float x, float y) {
        float[] point = {x, y};
        view.getImageMatrix().mapPoints(point);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new int[] {Math.round(location[0] + point[0]), Math.round(location[1] + point[1])};
    }

    /** A straight brush stroke between two bitmap pixels of the edit screen, in 12 steps. */
    private void brush(Activity edit, float x0, float y0, float x1, float y1) throws Exception {
        ImageView image = (ImageView) edit.findViewById(R.id.sticker_image);
        int[][] points = new int[12][];
        for (int i = 0; i < points.length; i++) {
            points[i] = onScreen(image, x0 + (x1 - x0) * i / 11, y0 + (y1 - y0) * i / 11);
        }
        stroke(edit, points);
        View fix = shown(edit, R.id.fix_button, R.id.fix_button_port);
        waitFor(fix::isEnabled);
    }

    @Test
    public void smartFormBrushRestoresAndErasesAndAnEmptyCutOutIsRefused() throws Exception {
        int side = 40;
        Activity creator = pictureFromGallery(makePhoto(side));
        chooseShape("SMART_FORM");
        // A square loop around the coloured square, traced in steps.
        View photo = creator.findViewById(R.id.photo);
        int[] origin = new int[2];
        photo.getLocationInWindow(origin);
        int cx = origin[0] + photo.getWidth() / 2;
        int cy = origin[1] + photo.getHeight() / 2;
        int r = side;
        int[][] corners = {{-r, -r}, {r, -r}, {r, r}, {-r, r}, {-r, -r}};
        int[][] loop = new int[4 * 8 + 1][];
        for (int i = 0; i < loop.length; i++) {
            int[] from = corners[i / 8];
            int[] to = corners[Math.min(i / 8 + 1, 4)];
            loop[i] = new int[] {cx + from[0] + (to[0] - from[0]) * (i % 8) / 8,
                    cy + from[1] + (to[1] - from[1]) * (i % 8) / 8};
        }
        stroke(creator, loop);
        shown(creator, R.id.trim, R.id.trim_port).performClick();
        Activity edit = waitForEdit();
        assertTrue(shown(edit, R.id.edit_help_text, R.id.edit_help_text_port).isShown());

        // The cut-out keeps the coloured square and drops the grey around it.
        Bitmap kept = sticker(edit);
        float mx = kept.getWidth() / 2f;
        float my = kept.getHeight() / 2f;
        Rect bounds = visible(kept);
        assertEquals(side, bounds.width());
        assertEquals(side, bounds.height());
        // A stroke starting on the square restores the grey it runs into.
        int out = side / 2 + 15;
        brush(edit, mx, my, mx + out + 10, my);
        assertEquals(Color.GRAY, sticker(edit).getPixel((int) mx + out, (int) my));
        // Strokes starting on the background erase, until nothing is left.
        assertNotEquals(0, Color.alpha(sticker(edit).getPixel((int) mx - side / 4,
                (int) my - side / 4)));
        brush(edit, mx - out, my - side / 4, mx + out + 15, my - side / 4);
        assertEquals(0, Color.alpha(sticker(edit).getPixel((int) mx - side / 4,
                (int) my - side / 4)));
        for (int y = -side / 2 - 6; y <= side / 2 + 6; y += 4) {
            brush(edit, mx - out, my + y, mx + out + 15, my + y);
        }
        assertTrue(visible(sticker(edit)).isEmpty());

        shown(edit, R.id.fix_button, R.id.fix_button_port).performClick();
        mDriver.idle();
        DialogFragment error = (DialogFragment) edit.getFragmentManager()
                .findFragmentByTag("CreateStickerError");
        assertNotNull(error);
        assertEquals(0, stickerFiles().length);
    }
}
