/*
 * Robolectric tests that drive the sticker flow from a gallery photo through the cut-out screen
 * and the edit screen to the saved file and the library's grid. pictureFromGallery walks the
 * library's create chooser, answers its gallery request with a photo Uri and returns the creator
 * screen. waitForEdit then polls until the edit screen shows a sticker bitmap, and sticker reads
 * that bitmap. stickerFiles lists the sticker folder minus a snapshot taken earlier, so a test
 * counts only the files its own save wrote. All steps go through the shared mDriver rule, which
 * idles the app, follows started activities and waits on conditions.
 */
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
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StorageUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.TextureUtils.TexturePattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Creating a sticker from the library: the gallery's photo, the trims, the smart-form brush, the
 * edges and the save.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateStickerTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own driver and
     * the rule is applied around that test.
     */
    @Rule
    public final AppDriver mDriver = new AppDriver();

    /**
     * Agrees to the terms in the library, chooses Create, then picture, and answers the gallery's
     * request with the photo; returns the cut-out screen once the photo shows.
     */
    private Activity pictureFromGallery(Uri photo) throws Exception {
        Activity library = mDriver.openLibrary();

        // Both the landscape and the portrait id are passed because the button exists under a
        // different id in each orientation.
        AppDriver.shown(library, R.id.create_button_land, R.id.create_button_port).performClick();
        mDriver.idle();
        // The idle before this lets the click's fragment transaction run, so the chooser can be
        // found by its tag.
        DialogFragment chooser = (DialogFragment) library.getFragmentManager()
                .findFragmentByTag("SelectedStickerActionChooser");
        ListView items = ((AlertDialog) chooser.getDialog()).getListView();
        // Position 2 is the picture entry. The click passes no view, with the id read from the
        // list's adapter for that position.
        items.performItemClick(null, 2, items.getItemIdAtPosition(2));
        mDriver.idle();
        // This takes the intent the library started for a result. The two asserts check that it
        // asks for any image type through ACTION_GET_CONTENT.
        IntentForResult gallery = shadowOf(library).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        // The gallery's reply is delivered as RESULT_OK with the photo Uri as the intent's data.
        shadowOf(library).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(photo));
        // Permission requests are answered both before and after following the start, so requests
        // from either the library or the new creator screen are granted.
        mDriver.answerPermissionRequests(true);
        Activity creator = mDriver.followStarts();
        assertTrue(creator instanceof StickerCreatorActivity);
        mDriver.answerPermissionRequests(true);
        // The photo may load asynchronously; without this wait, callers could read an ImageView
        // that has no drawable yet.
        mDriver.waitFor(() -> ((ImageView) creator.findViewById(R.id.photo)).getDrawable() != null);
        return creator;
    }

    private Activity waitForEdit() throws Exception {
        // Each poll first follows any pending activity start, so the edit screen can become
        // current while the wait is still running.
        mDriver.waitFor(() -> {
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
        // Returns null while the view has no drawable, which lets waitForEdit poll without a
        // NullPointerException.
        return drawable == null ? null : drawable.getBitmap();
    }

    /** The sticker files in the sticker folder, but for those given. */
    private static List<File> stickerFiles(List<File> but) {
        // listFiles returns null when the folder does not exist; that case is handled as an empty
        // list below.
        File[] files = new File(StorageUtils.STICKER_PATH).listFiles(
                (dir, name) -> StorageUtils.isStickerFileName(name));
        // The array is copied into an ArrayList because the list from Arrays.asList is fixed-size,
        // and removeAll on it would throw.
        List<File> list = new java.util.ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        // File.equals compares paths, so every file from the earlier snapshot is dropped and only
        // files created since remain.
        list.removeAll(but);
        return list;
    }

    @Test
    public void theGallerysPhotoOpensTheCutOutScreen() throws Exception {
        int side = 80;
        Activity creator = pictureFromGallery(mDriver.addQuadrantPhoto(side));

        Bitmap shown = ((BitmapDrawable) ((ImageView) creator.findViewById(R.id.photo))
                .getDrawable()).getBitmap();
        // The sample points are a quarter side from the centre, which is the middle of a quadrant.
        // With side 80 they sit 20 px up-left and 20 px down-right.
        int cx = shown.getWidth() / 2;
        int cy = shown.getHeight() / 2;
        assertEquals(Color.RED, shown.getPixel(cx - side / 4, cy - side / 4));
        assertEquals(Color.YELLOW, shown.getPixel(cx + side / 4, cy + side / 4));
        // A pixel near the bitmap's corner, away from the coloured quadrants, must read grey.
        assertEquals(Color.GRAY, shown.getPixel(2, 2));
        // A new user is offered the shapes at once.
        mDriver.waitFor(() -> mDriver.shapeList() != null);
    }

    @Test
    public void theCameraKeyTrimsTheFrame() throws Exception {
        // The photo is sized to the default trim area, so the square trim should cover exactly the
        // coloured square; the bounds asserts below check this.
        int side = RuntimeEnvironment.getApplication().getResources()
                .getDimensionPixelSize(R.dimen.trim_area_default_size);
        Activity creator = pictureFromGallery(mDriver.addQuadrantPhoto(side));
        mDriver.chooseShape("SQUARE");
        // dispatchKeyEvent returns true only when the screen consumes the key. The up event that
        // follows completes the press.
        assertTrue(creator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_CAMERA)));
        creator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
        Bitmap square = sticker(waitForEdit());
        Rect bounds = AppDriver.visible(square);
        assertEquals(side, bounds.width());
        assertEquals(side, bounds.height());
        assertEquals(Color.RED, square.getPixel(bounds.left, bounds.top));
        // Rect's right and bottom are exclusive, so the last visible pixel is at right - 1, bottom
        // - 1.
        assertEquals(Color.YELLOW, square.getPixel(bounds.right - 1, bounds.bottom - 1));
    }

    @Test
    public void freeFormNeedsFiveDistinctPoints() throws Exception {
        Activity creator = pictureFromGallery(mDriver.addQuadrantPhoto(80));
        mDriver.chooseShape("FREE_FORM");
        View trim = AppDriver.shown(creator, R.id.trim, R.id.trim_port);
        int cx = creator.findViewById(R.id.photo).getWidth() / 2;
        int cy = creator.findViewById(R.id.photo).getHeight() / 2;
        // Points a to d form a square 80 px wide around the photo's centre, and e lies 60 px left
        // of the centre, making a fifth, distinct point.
        int[] a = {cx - 40, cy - 40};
        int[] b = {cx + 40, cy - 40};
        int[] c = {cx + 40, cy + 40};
        int[] d = {cx - 40, cy + 40};
        int[] e = {cx - 60, cy};

        // Four points, the lift adding none: refused, and neither trim nor the camera key trims.
        mDriver.stroke(creator, a, b, c, d, d);
        // Both the trim button state and the unconsumed camera key show that four points are
        // refused.
        assertFalse(trim.isEnabled());
        assertFalse(creator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_CAMERA)));
        creator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
        // Repeating a point does not count it twice.
        mDriver.stroke(creator, a, b, b, c, c, d, d);
        assertFalse(trim.isEnabled());
        // The fifth distinct point makes the outline.
        mDriver.stroke(creator, a, b, c, d, e, e);
        assertTrue(trim.isEnabled());
        trim.performClick();
        waitForEdit();
    }

    /** Window point of a pixel of the bitmap the image view shows. */
    private static int[] onScreen(ImageView view, float x, float y) {
        // The image matrix maps bitmap pixels to view coordinates, and the view's window offset is
        // then added. For example, scale 2, pixel (10, 5) and view at (100, 200) give (120, 210).
        float[] point = {x, y};
        view.getImageMatrix().mapPoints(point);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new int[] {Math.round(location[0] + point[0]), Math.round(location[1] + point[1])};
    }

    /** A straight brush stroke between two bitmap pixels of the edit screen, in 12 steps. */
    private void brush(Activity edit, float x0, float y0, float x1, float y1) throws Exception {
        ImageView image = (ImageView) edit.findViewById(R.id.sticker_image);
        // Dividing by 11 across 12 points makes the first point the start and the last point
        // exactly the end. For example, 0 to 22 moves in steps of 2.
        int[][] points = new int[12][];
        for (int i = 0; i < points.length; i++) {
            points[i] = onScreen(image, x0 + (x1 - x0) * i / 11, y0 + (y1 - y0) * i / 11);
        }
        mDriver.stroke(edit, points);
        // The wait for the fix button to be enabled again is taken as the sign that the stroke has
        // been applied, so callers then read the updated bitmap.
        View fix = AppDriver.shown(edit, R.id.fix_button, R.id.fix_button_port);
        mDriver.waitFor(fix::isEnabled);
    }

    @Test
    public void smartFormBrushRestoresAndErasesAndAnEmptyCutOutIsRefused() throws Exception {
        int side = 40;
        // An empty exclusion list snapshots every sticker file present before the test.
        List<File> before = stickerFiles(Arrays.asList());
        Activity creator = pictureFromGallery(mDriver.addQuadrantPhoto(side));
        mDriver.chooseShape("SMART_FORM");
        // A square loop around the coloured square, traced in steps.
        View photo = creator.findViewById(R.id.photo);
        int[] origin = new int[2];
        photo.getLocationInWindow(origin);
        int cx = origin[0] + photo.getWidth() / 2;
        int cy = origin[1] + photo.getHeight() / 2;
        // With side 40 the coloured square reaches 20 px from the centre, so corners at ±40
        // enclose it with a 20 px margin of grey.
        int r = side;
        int[][] corners = {{-r, -r}, {r, -r}, {r, r}, {-r, r}, {-r, -r}};
        // Eight points per edge and one closing point make 33 points.
        int[][] loop = new int[4 * 8 + 1][];
        for (int i = 0; i < loop.length; i++) {
            int[] from = corners[i / 8];
            // i / 8 selects the edge. For i = 32, Math.min keeps both ends at corners[4], so the
            // last point is the start point again and closes the loop.
            int[] to = corners[Math.min(i / 8 + 1, 4)];
            // Integer steps of an eighth of the edge length: an edge from -40 to 40 advances 10 px
            // per point.
            loop[i] = new int[] {cx + from[0] + (to[0] - from[0]) * (i % 8) / 8,
                    cy + from[1] + (to[1] - from[1]) * (i % 8) / 8};
        }
        mDriver.stroke(creator, loop);
        AppDriver.shown(creator, R.id.trim, R.id.trim_port).performClick();
        Activity edit = waitForEdit();
        assertTrue(AppDriver.shown(edit, R.id.edit_help_text, R.id.edit_help_text_port).isShown());

        // The cut-out keeps the coloured square and drops the grey around it.
        Bitmap kept = sticker(edit);
        // The cut-out is centred in the shown bitmap, so mx and my are the coloured square's
        // centre.
        float mx = kept.getWidth() / 2f;
        float my = kept.getHeight() / 2f;
        Rect bounds = AppDriver.visible(kept);
        assertEquals(side, bounds.width());
        assertEquals(side, bounds.height());
        // A stroke starting on the square restores the grey it runs into.
        int out = side / 2 + 15;
        // The stroke starts at the centre, on the square, and runs 45 px right. The grey at +35
        // shows that the restore reached past the square.
        brush(edit, mx, my, mx + out + 10, my);
        assertEquals(Color.GRAY, sticker(edit).getPixel((int) mx + out, (int) my));
        // Strokes starting on the background erase, until nothing is left.
        assertNotEquals(0, Color.alpha(sticker(edit).getPixel((int) mx - side / 4,
                (int) my - side / 4)));
        // This stroke starts 35 px left of the centre, on the background, and crosses the row
        // through the top-left quadrant's middle.
        brush(edit, mx - out, my - side / 4, mx + out + 15, my - side / 4);
        assertEquals(0, Color.alpha(sticker(edit).getPixel((int) mx - side / 4,
                (int) my - side / 4)));
        // With side 40, y runs -26, -22, … 26, which is 14 rows covering the square's 40 px height
        // plus 6 px on each side.
        for (int y = -side / 2 - 6; y <= side / 2 + 6; y += 4) {
            brush(edit, mx - out, my + y, mx + out + 15, my + y);
        }
        assertTrue(AppDriver.visible(sticker(edit)).isEmpty());

        AppDriver.shown(edit, R.id.fix_button, R.id.fix_button_port).performClick();
        mDriver.idle();
        // The refusal is shown as a dialog fragment tagged CreateStickerError, and no file is
        // written.
        DialogFragment error = (DialogFragment) edit.getFragmentManager()
                .findFragmentByTag("CreateStickerError");
        assertNotNull(error);
        assertEquals(0, stickerFiles(before).size());
    }

    /** Free form traced along the photo's border; returns the edit screen. */
    private Activity wholePhotoSticker() throws Exception {
        Activity creator = pictureFromGallery(mDriver.addQuadrantPhoto(80));
        mDriver.chooseShape("FREE_FORM");
        View photo = creator.findViewById(R.id.photo);
        int[] o = new int[2];
        photo.getLocationInWindow(o);
        int w = photo.getWidth();
        int h = photo.getHeight();
        // The corners are the photo view's own edges, so the outline encloses everything the view
        // shows.
        int[][] corners = {{0, 0}, {w, 0}, {w, h}, {0, h}, {0, 0}};
        int[][] outline = new int[4 * 8 + 1][];
        for (int i = 0; i < outline.length; i++) {
            int[] from = corners[i / 8];
            int[] to = corners[Math.min(i / 8 + 1, 4)];
            outline[i] = new int[] {o[0] + from[0] + (to[0] - from[0]) * (i % 8) / 8,
                    o[1] + from[1] + (to[1] - from[1]) * (i % 8) / 8};
        }
        mDriver.stroke(creator, outline);
        AppDriver.shown(creator, R.id.trim, R.id.trim_port).performClick();
        return waitForEdit();
    }

    @Test
    public void everyEdgeAndThicknessChangesThePreview() throws Exception {
        Activity edit = wholePhotoSticker();
        // A separate immutable copy keeps the comparison fixed even if the shown bitmap changes
        // afterwards.
        Bitmap plain = sticker(edit).copy(Bitmap.Config.ARGB_8888, false);
        GridView edges = (GridView) AppDriver.shown(edit, R.id.edge_type_list, R.id.edge_type_list_port);
        TexturePattern[] patterns = TexturePattern.values();
        // The grid has one cell per TexturePattern, and the enum's ordinal is used as the grid
        // position.
        assertEquals(patterns.length, edges.getCount());
        // The loop starts at 1, so pattern 0 is left out.
        for (int i = 1; i < patterns.length; i++) {
            Bitmap preview = mDriver.pickEdge(edit, i);
            assertFalse(patterns[i].name(), preview.sameAs(plain));
            if (patterns[i].getFrameCount(edit) > 0) {
                // An animated edge keeps changing its frame.
                Bitmap frame = preview.copy(Bitmap.Config.ARGB_8888, false);
                mDriver.waitFor(() -> !sticker(edit).sameAs(frame));
                assertFalse(patterns[i].name(), sticker(edit).sameAs(plain));
            }
        }

        // A line edge offers the thicknesses; each wider one shows a wider edge, and the widest
        // stays inside the room the edit screen leaves around the sticker.
        mDriver.pickEdge(edit, TexturePattern.COLOR_RED.ordinal());
        ListView thickness = (ListView) AppDriver.shown(edit, R.id.thickness_list, R.id.thickness_list_port);
        assertTrue(thickness.isShown());
        // Comparisons start from the bounds of the sticker with no edge.
        Rect last = AppDriver.visible(plain);
        for (int i = 0; i < thickness.getCount(); i++) {
            Bitmap before = sticker(edit);
            thickness.performItemClick(null, i, i);
            // The wait compares references: each thickness must produce a new Bitmap object.
            mDriver.waitFor(() -> sticker(edit) != before);
            Bitmap preview = sticker(edit);
            Rect bounds = AppDriver.visible(preview);
            // Each thickness must extend the edge past the previous one on all four sides.
            assertTrue(bounds + " in " + last, bounds.left < last.left && bounds.top < last.top
                    && bounds.right > last.right && bounds.bottom > last.bottom);
            // The edge must stay strictly inside the preview bitmap, leaving at least one
            // transparent pixel on every side.
            assertTrue(bounds.toString(), bounds.left > 0 && bounds.top > 0
                    && bounds.right < preview.getWidth() && bounds.bottom < preview.getHeight());
            last = bounds;
        }
    }

    @Test
    @Config(qualifiers = "w600dp-h900dp")
    public void aStillEdgeSavesAPngThatTheLibraryShowsFirst() throws Exception {
        // A small placeholder sticker is written so the library has an older file to order the new
        // one against.
        File older = new File(StorageUtils.STICKER_PATH, "STICKER_20240102030405.png");
        older.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(older)) {
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // 86400000 ms is one day, so the new save is always the newer of the two.
        older.setLastModified(System.currentTimeMillis() - 86400000L);

        // The snapshot includes the older file, so only the new save remains after the later
        // subtraction.
        List<File> before = stickerFiles(Arrays.asList());
        Activity edit = wholePhotoSticker();
        // The shown sticker is taller than 520 px, so the saved height of exactly 520 below shows
        // that the save resized it.
        assertTrue(sticker(edit).getHeight() > 520);
        mDriver.pickEdge(edit, TexturePattern.COLOR_BLUE.ordinal());
        AppDriver.shown(edit, R.id.fix_button, R.id.fix_button_port).performClick();
        mDriver.waitFor(() -> {
            mDriver.followStarts();
            return mDriver.current() instanceof StickerSelectorActivity;
        });
        List<File> files = stickerFiles(before);
        assertEquals(1, files.size());
        File saved = files.get(0);
        assertTrue(saved.getName().endsWith(".png"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without decoding the pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), size);
        assertEquals(520, size.outHeight);
        assertTrue(size.outWidth <= 520);

        GridView grid = (GridView) mDriver.current().findViewById(R.id.sticker_list);
        // The library rereads its folder in the background; the new sticker then comes first.
        mDriver.waitFor(() -> saved.getPath().equals(grid.getAdapter().getItem(0)));
    }

    /** The photo's default circle; returns the edit screen. */
    private Activity circleSticker() throws Exception {
        // No outline is drawn here; the trim uses the circle the screen offers for the photo.
        Activity creator = pictureFromGallery(mDriver.addQuadrantPhoto(80));
        mDriver.chooseShape("CIRCLE");
        AppDriver.shown(creator, R.id.trim, R.id.trim_port).performClick();
        return waitForEdit();
    }

    @Test
    public void anAnimatedEdgeSavesAGif() throws Exception {
        List<File> before = stickerFiles(Arrays.asList());
        Activity edit = circleSticker();
        mDriver.pickEdge(edit, TexturePattern.PATTERN_ANIM_COLORS.ordinal());
        AppDriver.shown(edit, R.id.fix_button, R.id.fix_button_port).performClick();
        // Activity starts are followed inside the wait until the edit screen is finishing after
        // the save.
        mDriver.waitFor(() -> {
            mDriver.followStarts();
            return edit.isFinishing();
        });
        List<File> files = stickerFiles(before);
        assertEquals(1, files.size());
        assertTrue(files.get(0).getName().endsWith(".gif"));
        try (ImageInputStream in = ImageIO.createImageInputStream(files.get(0))) {
            // The first six bytes of a GIF are its signature, read here as ASCII.
            byte[] header = new byte[6];
            in.readFully(header);
            assertEquals("GIF89a", new String(header, "US-ASCII"));
            // The stream is rewound so the GIF reader sees the file from its header.
            in.seek(0);
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            // getNumImages(true) scans the whole file to count its frames, which must equal the
            // pattern's frame count.
            assertEquals(TexturePattern.PATTERN_ANIM_COLORS.getFrameCount(edit),
                    reader.getNumImages(true));
        }
    }

    @Test
    public void aFullStorageShowsTheMemoryFullDialog() throws Exception {
        List<File> before = stickerFiles(Arrays.asList());
        Activity edit = circleSticker();
        // 40 MiB left, under the 60 MB the app keeps free.
        ShadowStatFs.registerStats("/", 16 * 1024 * 1024, 10240, 10240);
        AppDriver.shown(edit, R.id.fix_button, R.id.fix_button_port).performClick();
        mDriver.idle();
        assertNotNull(edit.getFragmentManager().findFragmentByTag("StorageFullSaveError"));
        // Sleeping and idling again gives any background save time to finish, so the empty-folder
        // check would catch a late write.
        Thread.sleep(300);
        mDriver.idle();
        assertEquals(0, stickerFiles(before).size());
    }

    @Test
    public void aGifSaveEndsAfterTheLibraryClosesTheEditScreen() throws Exception {
        List<File> before = stickerFiles(Arrays.asList());
        Activity edit = circleSticker();
        mDriver.pickEdge(edit, TexturePattern.PATTERN_ANIM_COLORS.ordinal());
        // The app's background tasks run one at a time: the save waits behind this one until the
        // library's FLAG_ACTIVITY_CLEAR_TOP has closed the edit screen.
        CountDownLatch closed = AppDriver.holdTasks();
        // The finally block releases the latch even if the click or the finish throws, so the held
        // task does not stay blocked.
        try {
            AppDriver.shown(edit, R.id.fix_button, R.id.fix_button_port).performClick();
            edit.finish();
            mDriver.followStarts();
        } finally {
            closed.countDown();
        }
        // The edit screen is destroyed before the save task is released to run.
        assertTrue(edit.isDestroyed());
        // This waits for the held tasks to end before the folder is checked.
        AppDriver.awaitTasks();

        List<File> files = stickerFiles(before);
        assertEquals(1, files.size());
        assertTrue(files.get(0).getName().endsWith(".gif"));
    }

    @Test
    public void anUnturnedStickerSavesFromABitmapThatCannotBeChanged() {
        // A Bitmap created from a colour array is immutable, which is the case this test covers.
        Bitmap sticker = Bitmap.createBitmap(new int[] {Color.RED, Color.RED, Color.RED, Color.RED},
                2, 2, Bitmap.Config.ARGB_8888);
        // The builder is passed to the save call, which sets the saved file's path on it.
        Uri.Builder saved = new Uri.Builder();
        // Room for the save is reserved before the save is attempted, and the reservation must
        // report no error.
        assertEquals(StorageUtils.SavePictureErrorType.ERROR_TYPE_NONE,
                StorageUtils.reserve(RuntimeEnvironment.getApplication(), 4));
        assertEquals(StorageUtils.SavePictureErrorType.ERROR_TYPE_NONE, StorageUtils
                .savePngFromBitmap(RuntimeEnvironment.getApplication(), sticker, 0, saved));
        assertEquals(Color.RED, BitmapFactory.decodeFile(saved.build().getPath()).getPixel(1, 1));
    }
}
