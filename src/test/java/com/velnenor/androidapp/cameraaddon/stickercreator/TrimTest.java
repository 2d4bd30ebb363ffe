/*
 * Robolectric tests of cutting a sticker out of a photo shared into the app. The share helper
 * resolves an image ACTION_SEND to the app's own activity, starts it, and waits until both the
 * photo and the shape popup are up. The trim helper clicks whichever trim button is shown and
 * returns the bitmap from the resulting StickerEditActivity. Photos from addQuadrantPhoto are
 * checked as red at top left, green at top right, blue at bottom left and yellow at bottom right.
 * The tests cover circle, square and free-form cuts, edge lines, RTL placement, FocusRectF growth
 * and how OverrayContainerView handles touches.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.velnenor.androidapp.cameraaddon.stickercreator.utility.FocusRectF;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.TextureUtils.TexturePattern;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.OverrayContainerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Cutting a sticker out of a shared photo: the shape popup, the trim button and the edit screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TrimTest {
    @Rule
    public final AppDriver mDriver = new AppDriver();

    /** Agrees to the terms in the library, then shares the photo to the app. */
    private Activity share(Uri photo) throws Exception {
        Activity library = mDriver.openLibrary();

        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, photo);
        // Makes the intent explicit with the component that the package manager resolves, so start
        // launches the app's handler directly; if nothing matches, resolveActivity returns null
        // and this line throws.
        send.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(send, 0).activityInfo.getComponentName());
        Activity creator = mDriver.start(send);
        assertTrue(creator instanceof StickerCreatorActivity);
        // Permissions are answered before the wait below, which needs both the photo and the shape
        // list to appear.
        mDriver.answerPermissionRequests(true);
        final ImageView photoView = (ImageView) creator.findViewById(R.id.photo);
        mDriver.waitFor(() -> photoView.getDrawable() != null && mDriver.shapeList() != null);
        return creator;
    }

    private Bitmap trim(Activity creator) throws Exception {
        // Portrait and landscape layouts each have their own trim button, and only the visible one
        // is clicked.
        View trim = creator.findViewById(R.id.trim_port).isShown()
                ? creator.findViewById(R.id.trim_port) : creator.findViewById(R.id.trim);
        assertTrue(trim.performClick());
        // Each poll follows pending starts, so the wait ends once the edit screen is the current
        // activity.
        mDriver.waitFor(() -> {
            mDriver.followStarts();
            return mDriver.current() instanceof StickerEditActivity;
        });
        ImageView sticker = (ImageView) mDriver.current().findViewById(R.id.sticker_image);
        return ((BitmapDrawable) sticker.getDrawable()).getBitmap();
    }

    /**
     * xyColor is read as triples of x, y and colour, measured from left and top; a colour of 0
     * means a fully transparent pixel. The hex strings make a failure readable. For example, the
     * triple 2, 2, 0 checks that the pixel at left+2, top+2 is transparent.
     */
    private static void assertPixels(Bitmap bitmap, int left, int top, int... xyColor) {
        for (int i = 0; i < xyColor.length; i += 3) {
            assertEquals("pixel " + xyColor[i] + "," + xyColor[i + 1],
                    Integer.toHexString(xyColor[i + 2]), Integer.toHexString(
                    bitmap.getPixel(left + xyColor[i], top + xyColor[i + 1])));
        }
    }

    @Test
    public void circleAndSquareStickersAreCutFromTheFramedPixels() throws Exception {
        int side = RuntimeEnvironment.getApplication().getResources()
                .getDimensionPixelSize(R.dimen.trim_area_default_size);
        Activity creator = share(mDriver.addQuadrantPhoto(side));

        // The circle: the frame's square of the photo, transparent outside the inscribed circle.
        mDriver.chooseShape("CIRCLE");
        Bitmap circle = trim(creator);
        // The checks below expect the visible box to be side by side.
        android.graphics.Rect bounds = AppDriver.visible(circle);
        assertEquals(side, bounds.width());
        assertEquals(side, bounds.height());
        // Equal margins on both sides: for a bitmap 300 wide with side 200, bounds.left must be
        // 50.
        assertEquals(circle.getWidth() - side, 2 * bounds.left);
        // q and 3q are the centres of the frame's four quadrants, so with side 200 they are 50 and
        // 150. The corner points at 2 and side-3 fall outside the inscribed circle, so they must
        // be transparent.
        int q = side / 4;
        assertPixels(circle, bounds.left, bounds.top, q, q, Color.RED, 3 * q, q, Color.GREEN,
                q, 3 * q, Color.BLUE, 3 * q, 3 * q, Color.YELLOW, 2, 2, 0, side - 3, 2, 0,
                2, side - 3, 0, side - 3, side - 3, 0);
        // A line edge keeps the circle's place and size on screen and grows it by its 8 dp.
        ImageView shown = (ImageView) mDriver.current().findViewById(R.id.sticker_image);
        RectF plain = AppDriver.onScreen(shown);
        mDriver.pickEdge(mDriver.current(), TexturePattern.COLOR_RED.ordinal());
        RectF edged = AppDriver.onScreen(shown);
        // Converts 8 dp to pixels, which is 8 at density 1. Each side must move out by that
        // amount, within 1.5 px.
        float line = 8 * creator.getResources().getDisplayMetrics().density;
        assertEquals(plain.left - line, edged.left, 1.5f);
        assertEquals(plain.top - line, edged.top, 1.5f);
        assertEquals(plain.right + line, edged.right, 1.5f);
        assertEquals(plain.bottom + line, edged.bottom, 1.5f);

        // Back to the photo; the shape button offers the square, whose corner handle enlarges it.
        mDriver.current().onBackPressed();
        mDriver.followStarts();
        assertEquals(creator, mDriver.current());
        mDriver.waitFor(() -> ((ImageView) creator.findViewById(R.id.photo)).getDrawable() != null);
        // The shape once chosen is kept: the popup no longer opens by itself.
        assertNull(mDriver.shapeList());
        // Whichever of the landscape or portrait shape buttons is visible gets clicked.
        AppDriver.shown(creator, R.id.shape_select_button, R.id.shape_select_button_port).performClick();
        mDriver.idle();
        mDriver.chooseShape("SQUARE");
        View area = creator.findViewById(R.id.trim_area_view);
        View shape = area.findViewById(R.id.trim_area_shape_view);
        // The bottom-right corner of the shape view in the screen's coordinates, since the shape's
        // offset is added to the trim area's own offset.
        int cornerX = (int) (area.getX() + shape.getX() + shape.getWidth());
        int cornerY = (int) (area.getY() + shape.getY() + shape.getHeight());
        int grow = 20;
        // Finger down on the corner, a 2 px move to begin the drag, then to the corner plus 20 on
        // both axes twice, so the expected box is side+20 wide and high.
        mDriver.stroke(creator, new int[] {cornerX, cornerY}, new int[] {cornerX + 2, cornerY + 2},
                new int[] {cornerX + grow, cornerY + grow},
                new int[] {cornerX + grow, cornerY + grow});
        Bitmap square = trim(creator);
        bounds = AppDriver.visible(square);
        assertEquals(side + grow, bounds.width());
        assertEquals(side + grow, bounds.height());
        // The original frame's corners keep the quadrant colours; the far corner of the enlarged
        // square must read gray.
        assertPixels(square, bounds.left, bounds.top, 0, 0, Color.RED, side - 1, 0, Color.GREEN,
                0, side - 1, Color.BLUE, side - 1, side - 1, Color.YELLOW,
                side + grow - 1, side + grow - 1, Color.GRAY);

        // Fixing it saves the sticker cropped to its visible pixels and closes the cut-out.
        Activity edit = mDriver.current();
        edit.findViewById(R.id.fix_button).performClick();
        mDriver.waitFor(() -> {
            mDriver.followStarts();
            return edit.isFinishing();
        });
        // The saved file's path comes from the edit screen's result intent.
        Bitmap saved = BitmapFactory.decodeFile(shadowOf(edit).getResultIntent().getData().getPath());
        assertEquals(side + grow, saved.getWidth());
        assertEquals(side + grow, saved.getHeight());
        assertPixels(saved, 0, 0, 0, 0, Color.RED, side + grow - 1, side + grow - 1, Color.GRAY);
        assertTrue(creator.isFinishing());
    }

    @Test
    public void aRightToLeftLocaleShowsTheCircleFrameInTheMiddle() throws Exception {
        // Adds the right-to-left layout qualifier before the activity is created.
        RuntimeEnvironment.setQualifiers("+ldrtl");
        int side = RuntimeEnvironment.getApplication().getResources()
                .getDimensionPixelSize(R.dimen.trim_area_default_size);
        Activity creator = share(mDriver.addQuadrantPhoto(side));
        mDriver.chooseShape("CIRCLE");
        View area = creator.findViewById(R.id.trim_area_view);
        // The frame's horizontal centre must lie within 1 px of the middle of the screen.
        assertEquals(creator.getResources().getDisplayMetrics().widthPixels / 2f,
                area.getX() + area.getWidth() / 2f, 1f);
    }

    @Test
    public void freeFormKeepsTheInsideOfTheDrawnOutline() throws Exception {
        int side = RuntimeEnvironment.getApplication().getResources()
                .getDimensionPixelSize(R.dimen.trim_area_default_size);
        Activity creator = share(mDriver.addQuadrantPhoto(side));
        mDriver.chooseShape("FREE_FORM");
        View photo = creator.findViewById(R.id.photo);
        int cx = photo.getWidth() / 2;
        int cy = photo.getHeight() / 2;
        // The diamond's half-diagonal: with side 200, r is 80.
        int r = side * 4 / 10;
        // A diamond around the photo's centre, traced in steps and closed by lifting the finger.
        int[][] corners = {{0, -r}, {r, 0}, {0, r}, {-r, 0}, {0, -r}};
        // Holds 4 edges of 8 points each plus one closing point, 33 in all. i/8 picks the edge and
        // i%8 the step along it. At i = 32, Math.min makes from and to both corners[4], which
        // gives the start point again. For example, i = 10 lies on edge 1, two eighths of the way
        // from (r, 0) towards (0, r).
        int[][] outline = new int[4 * 8 + 1][];
        for (int i = 0; i < outline.length; i++) {
            int[] from = corners[i / 8];
            int[] to = corners[Math.min(i / 8 + 1, 4)];
            int step = i % 8;
            outline[i] = new int[] {cx + from[0] + (to[0] - from[0]) * step / 8,
                    cy + from[1] + (to[1] - from[1]) * step / 8};
        }
        mDriver.stroke(creator, outline);
        Bitmap sticker = trim(creator);

        // The sticker is the whole photo, padded evenly, with only the diamond left visible.
        int pad = (sticker.getWidth() - photo.getWidth()) / 2;
        assertEquals(sticker.getHeight() - photo.getHeight(), 2 * pad);
        android.graphics.Rect bounds = AppDriver.visible(sticker);
        // The visible box must be about 2r wide and high, within 2 px.
        assertTrue(bounds.toString(), Math.abs(bounds.width() - 2 * r) <= 2
                && Math.abs(bounds.height() - 2 * r) <= 2);
        // The points at plus or minus in have |x|+|y| equal to 2r/3, which is less than r, so they
        // lie inside the diamond and keep their quadrant colours. The points at plus or minus out
        // sum to 4r/3, outside it, so they must be transparent, as must a point near the photo's
        // top-left corner.
        int in = r / 3;
        int out = r * 2 / 3;
        assertPixels(sticker, pad + cx, pad + cy, -in, -in, Color.RED, in, -in, Color.GREEN,
                -in, in, Color.BLUE, in, in, Color.YELLOW, -out, -out, 0, out, -out, 0,
                -out, out, 0, out, out, 0, -cx + 2, -cy + 2, 0);

        // Back on the photo, a stroke that encloses nothing is refused with the error.
        mDriver.current().onBackPressed();
        mDriver.followStarts();
        mDriver.waitFor(() -> ((ImageView) creator.findViewById(R.id.photo)).getDrawable() != null);
        // A straight horizontal stroke that encloses no area.
        mDriver.stroke(creator, new int[] {cx - 50, cy}, new int[] {cx - 30, cy}, new int[] {cx - 10, cy},
                new int[] {cx + 10, cy}, new int[] {cx + 30, cy}, new int[] {cx + 50, cy});
        View trim = AppDriver.shown(creator, R.id.trim, R.id.trim_port);
        // The button stays enabled; the refusal only appears after the click, as the UnknownError
        // dialog.
        assertTrue(trim.isEnabled());
        trim.performClick();
        mDriver.waitFor(() -> creator.getFragmentManager().findFragmentByTag("UnknownError") != null);
        mDriver.followStarts();
        // Still on the photo: no edit screen was started.
        assertEquals(creator, mDriver.current());
    }

    @Test
    public void theCropGrowsToItsMinimumAboutItsCentre() {
        FocusRectF crop = new FocusRectF(new RectF(0, 0, 1000, 800), new RectF(0, 0, 1000, 800));
        // A 100x100 box centred on (500, 400).
        crop.set(450, 350, 550, 450);
        // The box grows to 500x400 and stays centred on (500, 400).
        assertEquals(new RectF(250, 200, 750, 600), new RectF(crop));
    }

    /** The free form on the shared photo; returns the photo's centre. */
    private int[] freeForm(Activity creator) {
        mDriver.chooseShape("FREE_FORM");
        View photo = creator.findViewById(R.id.photo);
        return new int[] {photo.getWidth() / 2, photo.getHeight() / 2};
    }

    @Test
    public void aPinchAfterTwoOutlinesKeepsOnlyTheLastOne() throws Exception {
        Activity creator = share(mDriver.addQuadrantPhoto(200));
        int[] c = freeForm(creator);
        OverrayContainerView container = creator.findViewById(R.id.ovarray_container);
        // Draws two outlines, one offset by -40 and one by +10 from the centre. Each traces a 30
        // px open square that ends 5 px short of its start.
        for (int d : new int[] {-40, 10}) {
            int x = c[0] + d;
            int y = c[1] + d;
            mDriver.stroke(creator, new int[] {x, y}, new int[] {x + 10, y}, new int[] {x + 30, y},
                    new int[] {x + 30, y + 30}, new int[] {x, y + 30}, new int[] {x, y + 10},
                    new int[] {x, y + 5});
        }
        // Takes a copy so the snapshot cannot change if the container's list changes later.
        List<Point> last = new ArrayList<>(container.getList());

        // A short pinch: a second finger goes down and both lift.
        float[] a = {c[0], c[1]};
        float[] b = {c[0] + 60, c[1]};
        // Puts pointer index 1 into the action bits, so the pointer-down and pointer-up events
        // refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        creator.dispatchTouchEvent(mDriver.touch(MotionEvent.ACTION_DOWN, a));
        creator.dispatchTouchEvent(mDriver.touch(MotionEvent.ACTION_POINTER_DOWN | second, a, b));
        creator.dispatchTouchEvent(mDriver.touch(MotionEvent.ACTION_POINTER_UP | second, a, b));
        creator.dispatchTouchEvent(mDriver.touch(MotionEvent.ACTION_UP, a));
        mDriver.idle();
        // The pinch must leave the last outline's points exactly as they were.
        assertEquals(last, container.getList());
    }

    @Test
    public void aTapOnTheFreeFormFinishesNoScaling() throws Exception {
        Activity creator = share(mDriver.addQuadrantPhoto(200));
        int[] c = freeForm(creator);
        // A one-element array lets the anonymous listener increment the count.
        int[] finished = {0};
        ((OverrayContainerView) creator.findViewById(R.id.ovarray_container)).setScaleListener(
                new OverrayContainerView.ScaleListener() {
                    @Override
                    public void onStartScaling() {
                    }

                    @Override
                    public void onFinishScaling() {
                        finished[0]++;
                    }
                });
        // Down and up at the same point, which amounts to a tap with no movement.
        mDriver.stroke(creator, c, c);
        assertEquals(0, finished[0]);
    }
}
