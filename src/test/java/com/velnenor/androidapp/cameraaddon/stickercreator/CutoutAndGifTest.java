package com.velnenor.androidapp.cameraaddon.stickercreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StorageUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The native cut-out and GIF libraries as the app drives them: a smart-form loop drawn on a shared
 * photo cuts out the object it encloses, brush strokes on the edit screen erase and restore, and
 * an animated edge saves a GIF that the sticker library plays back frame by frame.
 */
@RunWith(RobolectricTestRunner.class)
public class CutoutAndGifTest {
    // A 300x400 photo: white, a red square inside the loop, a blue square outside it.
    private static final int PHOTO_W = 300;
    private static final int PHOTO_H = 400;

    @Rule
    public final AppDriver mDriver = new AppDriver();
    private final StickerCreatorApplication mApp =
            (StickerCreatorApplication) RuntimeEnvironment.getApplication();

    @Test
    public void loopCutsOutTheObjectAndBrushErasesThenRestores() throws Exception {
        Activity edit = cutOutRedSquare();

        assertEquals(Color.RED, cutout(150, 200));  // the enclosed object stays, opaque
        assertEquals(0, cutout(100, 140));          // white inside the loop goes
        assertEquals(0, cutout(40, 40));            // the blue square outside the loop goes
        assertEquals(0, cutout(280, 380));

        // Starting on the background erases across the object...
        stroke(edit, 80, 200, 220, 200);
        mDriver.waitFor(() -> cutout(150, 200) == 0);
        assertEquals(Color.RED, cutout(150, 170));
        assertEquals(0, cutout(120, 200));
        // ...starting on the object restores what the stroke crosses.
        stroke(edit, 150, 160, 150, 240);
        mDriver.waitFor(() -> cutout(150, 200) == Color.RED);
        assertEquals(0, cutout(120, 200));
    }

    @Test
    public void animatedEdgeSavesAGifThatTheLibraryPlays() throws Exception {
        Activity edit = cutOutRedSquare();
        GridView edges = (GridView) edit.findViewById(R.id.edge_type_list);
        edges.performItemClick(null, 1, 1);  // PATTERN_ANIM_COLORS: 4 frames
        List<String> saved = stickers();
        edit.findViewById(R.id.fix_button).performClick();
        mDriver.waitFor(edit::isFinishing);
        Activity library = mDriver.followStarts();
        assertTrue(library instanceof StickerSelectorActivity);

        List<String> now = stickers();
        now.removeAll(saved);
        assertEquals(1, now.size());
        assertTrue(now.get(0).endsWith(".gif"));
        GridView list = (GridView) library.findViewById(R.id.sticker_list);
        mDriver.waitFor(() -> list.getChildCount() > 0 && thumbnail(list) instanceof AnimationDrawable);
        AnimationDrawable animation = (AnimationDrawable) thumbnail(list);
        assertEquals(4, animation.getNumberOfFrames());
        for (int i = 0; i < 4; i++) {
            assertEquals(250, animation.getDuration(i));
        }
        // A frame shows the sticker: opaque red in its middle.
        Bitmap frame = ((BitmapDrawable) animation.getFrame(0)).getBitmap();
        assertEquals(Color.RED, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
        assertEquals(0, Color.alpha(frame.getPixel(0, 0)));
        // The edge pattern moves from frame to frame.
        assertTrue(!frame.sameAs(((BitmapDrawable) animation.getFrame(1)).getBitmap()));
    }

    @Test
    public void savingAnEmptyCutOutIsRefused() throws Exception {
        Activity edit = cutOutRedSquare();
        // Strokes from the background across the whole object take all of it away.
        for (int y = 145; y <= 255; y += 6) {
            stroke(edit, 85, y, 215, y);
            final int row = y;
            mDriver.waitFor(() -> cutout(150, row) == 0 || row > 249);
        }
        mDriver.waitFor(edit.findViewById(R.id.fix_button)::isEnabled);
        List<String> before = stickers();
        edit.findViewById(R.id.fix_button).performClick();
        mDriver.idle();

        assertNotNull(edit.getFragmentManager().findFragmentByTag("CreateStickerError"));
        assertEquals(edit, mDriver.followStarts());
        assertEquals(before, stickers());
    }

    /** The files in the app's sticker folder. */
    private static List<String> stickers() {
        String[] names = new File(StorageUtils.STICKER_PATH).list();
        return new ArrayList<>(names == null ? List.of() : Arrays.asList(names));
    }

    private static Object thumbnail(GridView list) {
        return ((ImageView) list.getChildAt(0).findViewById(R.id.sticker_thumbnail)).getDrawable();
    }

    /** Through the terms and a shared photo to the edit screen with the red square cut out. */
    private Activity cutOutRedSquare() throws Exception {
        Activity library = mDriver.openLibrary();

        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, photo())
                .setClass(mApp, StickerCreatorActivity.class);
        mDriver.start(send);
        mDriver.answerPermissionRequests(true);
        Activity creator = mDriver.current();
        ImageView photo = (ImageView) creator.findViewById(R.id.photo);
        mDriver.waitFor(() -> photo.getDrawable() != null && shadowOf(mApp).getLatestPopupWindow() != null);

        // The shape menu opens by itself the first time: pick smart form.
        PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
        ListView shapes = (ListView) popup.getContentView().findViewById(R.id.function_list);
        for (int i = 0; i < shapes.getCount(); i++) {
            if (((ShapeSelectorAdapter) shapes.getAdapter()).getItem(i).first
                    == ShapeSelectorAdapter.Shape.SMART_FORM) {
                shapes.performItemClick(shapes.getChildAt(i), i, i);
            }
        }
        mDriver.idle();

        // A loop around the red square, traced on the photo.
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        Matrix toView = toPicture(shown.getWidth(), shown.getHeight());
        toView.postConcat(photo.getImageMatrix());
        int[][] loop = {{70, 120}, {150, 115}, {230, 120}, {235, 200}, {230, 280}, {150, 285},
                {70, 280}, {65, 200}};
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= loop.length; i++) {
            int[] p = loop[i % loop.length];
            touch(creator, photo, toView, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == loop.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    p[0], p[1], down);
        }
        View trim = creator.findViewById(R.id.trim).isShown()
                ? creator.findViewById(R.id.trim) : creator.findViewById(R.id.trim_port);
        assertTrue(trim.isEnabled());
        trim.performClick();
        mDriver.waitFor(() -> shadowOf(creator).peekNextStartedActivityForResult() != null);
        Activity edit = mDriver.followStarts();
        assertTrue(edit instanceof StickerEditActivity);
        ImageView sticker = (ImageView) edit.findViewById(R.id.sticker_image);
        mDriver.waitFor(() -> sticker.getVisibility() == View.VISIBLE);
        return edit;
    }

    /** A PNG in the gallery, as another app shares it: a content Uri of the media store. */
    private Uri photo() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(PHOTO_W, PHOTO_H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(100, 150, 200, 250, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(20, 20, 60, 60, paint);
        return mDriver.addPhoto(bitmap);
    }

    /** The cut-out pixel at a photo point, in the picture the app cut out. */
    private int cutout(int x, int y) {
        float[] p = {x, y};
        toPicture(mApp.getPictureWidth(), mApp.getPictureHeight()).mapPoints(p);
        return mApp.getCutoutMemory()[(int) p[1] * mApp.getPictureWidth() + (int) p[0]];
    }

    /** The app shows the photo scaled to fit and centred in a picture of the screen's size. */
    private static Matrix toPicture(int w, int h) {
        float scale = Math.min(w / (float) PHOTO_W, h / (float) PHOTO_H);
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate((w - PHOTO_W * scale) / 2, (h - PHOTO_H * scale) / 2);
        return m;
    }

    /** A brush stroke on the edit screen between two photo points, in 12 steps. */
    private void stroke(Activity edit, int x0, int y0, int x1, int y1) throws InterruptedException {
        // The screen takes strokes once the last edit is applied and Save is back.
        mDriver.waitFor(edit.findViewById(R.id.fix_button)::isEnabled);
        ImageView sticker = (ImageView) edit.findViewById(R.id.sticker_image);
        Bitmap shown = ((BitmapDrawable) sticker.getDrawable()).getBitmap();
        // The sticker is shown padded on every side for the edge line.
        int pad = (shown.getWidth() - mApp.getPictureWidth()) / 2;
        Matrix toView = toPicture(mApp.getPictureWidth(), mApp.getPictureHeight());
        toView.postTranslate(pad, pad);
        toView.postConcat(sticker.getImageMatrix());
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 12; i++) {
            touch(edit, sticker, toView, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 12, y0 + (y1 - y0) * i / 12, down);
        }
        mDriver.idle();
    }

    /** A touch at a photo point, sent to the window as the screen delivers it. */
    private static void touch(Activity activity, View view, Matrix toView, int action, int x,
            int y, long down) {
        float[] p = {x, y};
        toView.mapPoints(p);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                p[0] + at[0] + view.getPaddingLeft(), p[1] + at[1] + view.getPaddingTop(), 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

}


