/*
 * Tests the sticker library end to end under Robolectric. Each test writes real sticker files into
 * StorageUtils.STICKER_PATH, opens the library through the AppDriver rule, and then acts as a user
 * would: tapping and long-pressing grid cells, picking options-menu items, pressing action-bar
 * items, and choosing rows of list dialogs found by fragment tag. Results are read back from the
 * grid adapter's path items, from intents recorded by the activity shadow, from the toast view,
 * from the application's placed-sticker list and from shared preferences. Because the grid fills
 * in the background, waitForGrid polls until rows and thumbnails appear.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManagerGlobal;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StorageUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.GestureDetectView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sticker library, the app's home screen: browse, pick a sticker for the camera, act on one
 * or several stickers, the menu's dialogs, the create chooser and the mode button.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerLibraryTest {
    /** A 1x1 GIF89a. */
    private static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
            0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x21, (byte) 0xf9, 4, 1, 0, 0, 0, 0,
            0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b};

    /**
     * Each helper that acts on the UI ends with mDriver.idle(), so the work it posted runs before
     * the next step or assertion.
     */
    @Rule
    public final AppDriver mDriver = new AppDriver();

    /** StorageUtils fixes its folder once per JVM, so each test starts with it empty. */
    /** Writes STICKER_2024010100mmss.png (or .gif) modified at the given second; returns its path. */
    private static String putSticker(int second, String ext) {
        // The second is zero-padded to four digits, so second 3 gives a name ending in 0003 plus
        // the extension. This keeps the fourteen-digit run that isStickerFileName accepts.
        File file = new File(StorageUtils.STICKER_PATH,
                String.format("STICKER_2024010100%04d%s", second, ext));
        // mkdirs lets the first sticker create the folder; its result is ignored because the
        // folder may already exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the .gif extension writes the fixed byte array; every other extension writes a
            // 40x40 solid-colour PNG at full quality.
            if (ext.equals(".gif")) {
                out.write(GIF);
            } else {
                Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(0xff00ff00);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) {
            // The exception is rethrown unchecked so callers need no throws clause, and a failed
            // write ends the test.
            throw new IllegalStateException(e);
        }
        // The modification time grows with the second argument, not with the order of calls. In
        // the browsing test, seconds written as 1, 3, 2 are expected back as 3, 2, 1.
        file.setLastModified(1700000000000L + second * 1000L);
        return file.getPath();
    }

    /** The grid lists its folder, and decodes its thumbnails, in the background. */
    private void waitForGrid(Activity library) {
        // The folder is listed directly, so a missing folder (null) or an empty one skips the
        // wait, because grid.getCount() > 0 could never become true.
        GridView grid = grid(library);
        String[] files = new File(StorageUtils.STICKER_PATH).list();
        if (files != null && files.length > 0) {
            mDriver.waitFor(() -> grid.getCount() > 0 && thumbnailsShown(grid));
        }
    }

    private static boolean thumbnailsShown(GridView grid) {
        // Only attached children are checked. The child index plus the first visible position
        // gives each child's adapter position, e.g. child 2 with first visible 3 is item 5. A
        // child that has an item but no drawable yet makes the wait continue.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getItemAtPosition(grid.getFirstVisiblePosition() + i) != null
                    && thumbnail(grid, i).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    private static ImageView thumbnail(GridView grid, int child) {
        return grid.getChildAt(child).findViewById(R.id.sticker_thumbnail);
    }

    private static GridView grid(Activity library) {
        return library.findViewById(R.id.sticker_list);
    }

    /**
     * Returns null once no fragment has the tag, as after a dismissed dialog; the cast assumes the
     * fragment's dialog is an AlertDialog.
     */
    private static AlertDialog dialog(Activity activity, String tag) {
        DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    /** The texts of a list dialog's items, as their rows show them. */
    private static List<String> items(Activity activity, String tag) {
        ListAdapter adapter = dialog(activity, tag).getListView().getAdapter();
        // The row layouts differ by adapter: PairListAdapter rows keep their label in
        // text_list_item_pair, and any other adapter keeps it in text_list_item_share.
        int text = adapter instanceof PairListAdapter ? R.id.text_list_item_pair : R.id.text_list_item_share;
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with no recycled view, so the text is what the adapter binds
            // for that position, whether or not the row is on screen.
            View row = adapter.getView(i, null, dialog(activity, tag).getListView());
            texts.add(((TextView) row.findViewById(text)).getText().toString());
        }
        return texts;
    }

    private void choose(Activity activity, String tag, int item) {
        // The click goes through the ListView with a null view, which reaches the dialog's item
        // listener with the index used as both position and id.
        dialog(activity, tag).getListView().performItemClick(null, item, item);
        mDriver.idle();
    }

    private void tap(Activity library, int position) {
        GridView grid = grid(library);
        // getChildAt takes an index among attached children, so the first visible position is
        // subtracted; position 5 with first visible 3 is child 2.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position,
                grid.getItemIdAtPosition(position));
        mDriver.idle();
    }

    /** Holds a finger on the sticker past the long-press timeout. */
    private void longPress(Activity library, int position) {
        GridView grid = grid(library);
        View child = grid.getChildAt(position);
        // Touches land at the centre of the cell.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        // The up event reuses the down time. It is sent only after the looper has advanced by tap
        // timeout plus long-press timeout plus 100 ms, so the long press registers while the
        // finger is still down.
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x, y, 0));
        mDriver.idle();
    }

    /** Picks an item of the options menu. */
    private void menu(Activity activity, int id) {
        // The item runs through the window's options panel, as a choice from the options menu
        // would, without opening the menu.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        mDriver.idle();
    }

    /** The shown view whose text or description is exactly this. */
    private static View shown(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view containing the text, ignoring case, so the loop keeps
        // only shown views whose description or TextView text equals it exactly.
        activity.getWindow().getDecorView().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View v : found) {
            if (v.isShown() && (text.equals(v.getContentDescription())
                    || v instanceof TextView && text.equals(((TextView) v).getText().toString()))) {
                return v;
            }
        }
        return null;
    }

    /** Presses an item of the action bar, from its overflow if the item is there. */
    private void pressActionItem(Activity activity, String title) {
        // A visible action item is clicked directly. Otherwise the overflow button, found by its
        // "More options" description, is opened first.
        View item = shown(activity, title);
        if (item != null) {
            item.performClick();
        } else {
            shown(activity, "More options").performClick();
            mDriver.idle();
            // The overflow list opens in its own popup window, so every window root is searched.
            // The loop climbs from the first matching text to the view whose parent is a ListView
            // and clicks that row by its position.
            for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
                ArrayList<View> lists = new ArrayList<>();
                window.findViewsWithText(lists, title, View.FIND_VIEWS_WITH_TEXT);
                for (View row = lists.isEmpty() ? null : lists.get(0); row != null;
                        row = (View) row.getParent()) {
                    if (row.getParent() instanceof ListView) {
                        ListView list = (ListView) row.getParent();
                        int position = list.getPositionForView(row);
                        list.performItemClick(row, position, list.getItemIdAtPosition(position));
                        break;
                    }
                }
            }
        }
        mDriver.idle();
    }

    private static String toast(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.rotatable_toast_text);
        // Returns null when the toast text view is absent or hidden, so a test can assert that no
        // toast appeared as well as read one.
        return text == null || !text.isShown() ? null : text.getText().toString();
    }

    private static List<Uri> fileUris(String... paths) {
        List<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            // Uri.fromFile builds the same file URIs that the sticker_uri extra is compared
            // against.
            uris.add(Uri.fromFile(new File(path)));
        }
        return uris;
    }

    private static List<String> placedPaths(Activity activity) {
        List<String> paths = new ArrayList<>();
        // Reads the placed stickers from the application object in list order, as the file path of
        // each view.
        for (GestureDetectView v : ((StickerCreatorApplication) activity.getApplication()).getStickerList()) {
            paths.add(v.getPath());
        }
        return paths;
    }

    @Test
    public void browsingListsEveryStickerNewestFirstWithTheGifAnimated() {
        // The files are written out of order with the GIF newest, so the expected order shows
        // sorting by modification time rather than by write order.
        String older = putSticker(1, ".png");
        String gif = putSticker(3, ".gif");
        String newer = putSticker(2, ".png");
        Activity library = mDriver.openLibrary();
        waitForGrid(library);
        GridView grid = grid(library);

        // Adapter items are file paths, so they compare equal to the values putSticker returned.
        assertEquals(Arrays.asList(gif, newer, older), Arrays.asList(grid.getItemAtPosition(0),
                grid.getItemAtPosition(1), grid.getItemAtPosition(2)));
        assertTrue(grid.isShown());
        assertFalse(library.findViewById(R.id.no_stickers_layout_port).isShown());
        // The GIF takes the animated route; its frames come from android.graphics.Movie.
        assertTrue(thumbnail(grid, 0).getDrawable() instanceof AnimationDrawable);
        assertTrue(thumbnail(grid, 1).getDrawable() instanceof BitmapDrawable);
        assertTrue(thumbnail(grid, 2).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void onlyStickerPngAndGifNamesCountAsStickers() {
        assertTrue(StorageUtils.isStickerFileName("STICKER_20240101120000.png"));
        assertTrue(StorageUtils.isStickerFileName("STICKER_20240101120000.gif"));
        // The rejected names cover a wrong prefix, thirteen and fifteen digits, a wrong extension,
        // a trailing suffix, a leading character, a dot file, an empty name and null. Each name is
        // the assertion message, so a failure shows which case broke.
        for (String name : new String[] {"STICKER_CREATOR_20240101120000.png",
                "STICKER_2024010112000.png", "STICKER_202401011200000.png", "STICKER_20240101120000.jpg",
                "STICKER_20240101120000.png.tmp", "xSTICKER_20240101120000.png", ".nomedia", "", null}) {
            assertFalse(name, StorageUtils.isStickerFileName(name));
        }
    }

    /** From the camera, picks the sticker at the position; returns the picker. */
    private Activity pick(Activity camera, int position) {
        // The camera's select button starts the selector as a picker, and the later tap on a cell
        // is the pick.
        camera.findViewById(R.id.sticker_select_button).performClick();
        Activity picker = mDriver.followStarts();
        waitForGrid(picker);
        tap(picker, position);
        return picker;
    }

    @Test
    public void pickingAStickerForTheCameraReturnsItsFileUri() {
        putSticker(1, ".png");
        String second = putSticker(2, ".png");
        Activity library = mDriver.openLibrary();
        // The grid is newest first, so position 1 is the older sticker. Item 0 of the chooser is
        // the take-photo action, which leads to the camera.
        tap(library, 1);
        choose(library, "SelectedStickerActionChooser", 0);
        mDriver.followStarts();
        mDriver.answerPermissionRequests(true);
        Activity camera = mDriver.current();
        assertTrue(camera instanceof StickerCreatorActivity);

        // Position 0 in the picker is the newer sticker, the one expected back.
        Activity picker = pick(camera, 0);
        assertTrue(picker instanceof StickerSelectorActivity);
        // The picker gets GET_CONTENT with KEY_IS_MULTIPLE false. Its default of true makes a
        // missing extra fail. The picker also hides the bottom button bar.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getIntent().getAction());
        assertFalse(picker.getIntent().getBooleanExtra(StickerSelectorActivity.KEY_IS_MULTIPLE, true));
        assertFalse(picker.findViewById(R.id.button_layout).isShown());

        // After the tap, the picker has finished with RESULT_OK and the tapped sticker's file URI
        // as data.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Uri.fromFile(new File(second)), shadowOf(picker).getResultIntent().getData());
        // The camera is expected to be the next activity once the picker closes, with the new
        // sticker in the placed list.
        assertEquals(camera, mDriver.followStarts());
        assertTrue(placedPaths(camera).contains(second));
    }

    @Test
    public void noMoreThanTenStickersArePlaced() {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            // Inserting at 0 keeps paths newest first, the same order as the grid; paths.get(0) is
            // second 10, the last one written.
            paths.add(0, putSticker(i, ".png"));
        }
        Activity library = mDriver.openLibrary();
        menu(library, R.id.menu_select_items);
        // In select mode, eleven taps check all eleven stickers.
        for (int i = 0; i < 11; i++) {
            tap(library, i);
        }
        String place = "Place in photo";
        // Placing eleven is refused with the place-limit toast, and no activity is started.
        pressActionItem(library, place);
        assertEquals(library.getString(R.string.error_sticker_place_limit_text), toast(library));
        assertNull(shadowOf(library).getNextStartedActivity());

        // Ten checked and none placed yet: allowed.
        tap(library, 10);
        // Position 10 was just tapped a second time, which unchecks it. That leaves positions 0 to
        // 9 checked, and they must reach the camera in grid order.
        pressActionItem(library, place);
        Activity camera = mDriver.followStarts();
        // The extra holds Parcelables, so each is cast to Uri and mapped to its path for
        // comparison.
        assertEquals(paths.subList(0, 10), camera.getIntent().getParcelableArrayListExtra("sticker_uri")
                .stream().map(u -> ((Uri) u).getPath()).collect(java.util.stream.Collectors.toList()));
        mDriver.answerPermissionRequests(true);

        // One at a time from the camera: the tenth still goes in, the eleventh is refused.
        for (int i = 0; i < 10; i++) {
            // Positions 0 to 9 are picked in turn. Each pick must finish the picker and hand
            // control back to the camera.
            assertTrue(pick(camera, i).isFinishing());
            assertEquals(camera, mDriver.followStarts());
        }
        // The list is polled rather than checked at once, because it may fill after the picker
        // returns. It must then hold exactly the ten paths, in pick order.
        mDriver.waitFor(() -> placedPaths(camera).size() == 10);
        assertEquals(paths.subList(0, 10), placedPaths(camera));
        // An eleventh pick shows the limit toast on the picker, leaves the picker open and places
        // nothing more.
        Activity picker = pick(camera, 10);
        assertEquals(picker.getString(R.string.error_sticker_place_limit_text), toast(picker));
        assertFalse(picker.isFinishing());
        assertEquals(10, placedPaths(camera).size());
    }

    @Test
    public void takingAPhotoWithATappedStickerOpensTheCameraWithIt() {
        putSticker(1, ".png");
        String sticker = putSticker(2, ".png");
        Activity library = mDriver.openLibrary();
        tap(library, 0);
        // Tapping one sticker outside select mode offers take photo, share and delete, in that
        // order.
        assertEquals(Arrays.asList(library.getString(R.string.action_list_item_take_photo),
                library.getString(R.string.cam_strings_file_share_title_txt),
                library.getString(R.string.menu_delete)), items(library, "SelectedStickerActionChooser"));
        choose(library, "SelectedStickerActionChooser", 0);

        // getNextStartedActivity reads the recorded start. The intent must name the camera class,
        // ACTION_VIEW, the photo-shooting mode by simple class name, and only the tapped sticker's
        // URI.
        Intent started = shadowOf(library).getNextStartedActivity();
        assertEquals(StickerCreatorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(PhotoShootingModeAction.class.getSimpleName(), started.getStringExtra("MODE"));
        assertEquals(fileUris(sticker), started.getParcelableArrayListExtra("sticker_uri"));
    }

    /** Installs an app with an activity that takes ACTION_SEND of image/jpg. */
    private static void addShareTarget(String pkg, String label) {
        // Registers an activity with the shadow package manager and gives it an ACTION_SEND
        // image/jpg filter in the default category, which implicit intents require. The label is
        // set on both the activity and its application.
        ComponentName target = new ComponentName(pkg, pkg + ".Share");
        ActivityInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(target);
        info.nonLocalizedLabel = label;
        info.applicationInfo.nonLocalizedLabel = label;
        IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, "image/jpg");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(target, filter);
    }

    private List<String> openShareList(Activity library) {
        // Share is item 1 of the action chooser; the labels are read from the share dialog's rows.
        tap(library, 0);
        choose(library, "SelectedStickerActionChooser", 1);
        return items(library, "ActionChooserShare");
    }

    @Test
    public void theShareListPutsRecentlyUsedAppsFirstThenTheKnownOnesThenByName() {
        putSticker(1, ".png");
        addShareTarget("org.example.zulu", "Zulu");
        addShareTarget("com.whatsapp", "WhatsApp");
        addShareTarget("org.example.alpha", "Alpha");
        addShareTarget("com.facebook.katana", "Facebook");
        Activity library = mDriver.openLibrary();
        String app = library.getString(R.string.app_name);

        // With no app used yet, Facebook and WhatsApp lead, then the rest follow, this app's own
        // entry included.
        assertEquals(Arrays.asList("Facebook", "WhatsApp", "Alpha", app, "Zulu"), openShareList(library));
        // Choosing Zulu at index 4 moves it to the front. Choosing WhatsApp, now at index 2, then
        // puts WhatsApp ahead of Zulu, so recently used apps are listed newest first.
        choose(library, "ActionChooserShare", 4);
        assertEquals(Arrays.asList("Zulu", "Facebook", "WhatsApp", "Alpha", app), openShareList(library));
        choose(library, "ActionChooserShare", 2);
        assertEquals(Arrays.asList("WhatsApp", "Zulu", "Facebook", "Alpha", app), openShareList(library));
        // The used-app list is stored in preferences as a JSON array of package names, newest
        // first.
        assertEquals("[\"com.whatsapp\",\"org.example.zulu\"]", library.getSharedPreferences(
                "sticker_creator", Context.MODE_PRIVATE).getString("pref_key_used_app_list", null));
    }

    @Test
    public void longPressThenTapsCheckStickersAndPlaceOpensTheCameraWithAll() {
        String first = putSticker(1, ".png");
        putSticker(2, ".png");
        String third = putSticker(3, ".png");
        Activity library = mDriver.openLibrary();
        // A long press enters select mode with that sticker checked and hides the bottom button
        // bar. A later plain tap then adds to the selection instead of opening the chooser.
        longPress(library, 0);
        assertNotNull(shown(library, library.getString(R.string.selected_count, 1)));
        assertFalse(library.findViewById(R.id.button_layout).isShown());
        tap(library, 2);
        assertNotNull(shown(library, library.getString(R.string.selected_count, 2)));

        pressActionItem(library, "Place in photo");
        Intent started = shadowOf(library).getNextStartedActivity();
        assertEquals(StickerCreatorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(PhotoShootingModeAction.class.getSimpleName(), started.getStringExtra("MODE"));
        // Checked stickers are sent in grid order: position 0 (third) before position 2 (first).
        assertEquals(fileUris(third, first), started.getParcelableArrayListExtra("sticker_uri"));
    }

    @Test
    public void selectFromTheMenuThenDeleteRemovesTheCheckedStickersOnceConfirmed() {
        String first = putSticker(1, ".png");
        String second = putSticker(2, ".png");
        String third = putSticker(3, ".png");
        Activity library = mDriver.openLibrary();
        // Select mode from the menu starts with a count of zero; positions 0 and 2 are the newest
        // and oldest stickers.
        menu(library, R.id.menu_select_items);
        assertNotNull(shown(library, library.getString(R.string.selected_count, 0)));
        tap(library, 0);
        tap(library, 2);
        assertNotNull(shown(library, library.getString(R.string.selected_count, 2)));

        // Delete asks first: both files must still exist until the DeleteSticker dialog's positive
        // button is pressed.
        pressActionItem(library, library.getString(R.string.menu_delete));
        assertTrue(new File(first).exists() && new File(third).exists());
        mDriver.press(library, "DeleteSticker", DialogInterface.BUTTON_POSITIVE);
        // The grid reloads in the background after deletion, so it is waited on before being read.
        waitForGrid(library);

        assertFalse(new File(first).exists() || new File(third).exists());
        GridView grid = grid(library);
        // Only the middle sticker remains, select mode has ended, and the bottom buttons are shown
        // again.
        assertEquals(second, grid.getItemAtPosition(0));
        assertNull(grid.getItemAtPosition(1));
        assertTrue(library.findViewById(R.id.button_layout).isShown());
        assertNull(shown(library, library.getString(R.string.selected_count, 2)));
    }

    @Test
    public void theLicenceAndTheTermsOpenFromTheMenuAndCloseWithOk() {
        Activity library = mDriver.openLibrary();
        // Each pair holds a dialog tag and a phrase expected in its text. The loop opens each
        // dialog from its menu item, checks the phrase is shown, presses OK and expects the
        // fragment to be gone.
        String[][] dialogs = {{"SoftwareLicense", "C++ standard library port"},
                {"TermsAndConditions", "These terms cover your use of this app."}};
        int[] items = {R.id.menu_licence_dialog, R.id.menu_terms_and_conditions};
        for (int i = 0; i < 2; i++) {
            menu(library, items[i]);
            AlertDialog dialog = dialog(library, dialogs[i][0]);
            assertTrue(dialog.isShowing());
            ArrayList<View> text = new ArrayList<>();
            dialog.getWindow().getDecorView().findViewsWithText(text, dialogs[i][1], View.FIND_VIEWS_WITH_TEXT);
            assertTrue(text.get(0).isShown());
            mDriver.press(library, dialogs[i][0], DialogInterface.BUTTON_POSITIVE);
            assertFalse(dialog.isShowing());
            assertNull(dialog(library, dialogs[i][0]));
        }
        // Neither dialog may have started an activity, so followStarts must yield the library
        // itself.
        assertEquals(library, mDriver.followStarts());
    }

    @Test
    public void theCreateChooserStartsCameraMultiShotAndPicture() {
        Activity library = mDriver.openLibrary();
        // The create button's three-item list reuses the SelectedStickerActionChooser tag.
        String tag = "SelectedStickerActionChooser";
        View create = library.findViewById(R.id.create_button_port);
        create.performClick();
        mDriver.idle();
        assertEquals(Arrays.asList(library.getString(R.string.action_list_item_camera),
                library.getString(R.string.action_list_item_camera_multi),
                library.getString(R.string.action_list_item_picture)), items(library, tag));
        choose(library, tag, 2);
        // Picture starts for a result, asking for content of any image type; the test pins the
        // request code.
        IntentForResult picture = shadowOf(library).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picture.intent.getAction());
        assertEquals("image/*", picture.intent.getType());
        assertEquals(105, picture.requestCode);

        create.performClick();
        mDriver.idle();
        choose(library, tag, 1);
        // Multi-shot starts the camera with ACTION_VIEW and the animation-creation mode.
        Intent multiShot = shadowOf(library).getNextStartedActivity();
        assertEquals(StickerCreatorActivity.class.getName(), multiShot.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, multiShot.getAction());
        assertEquals(AnimationCreationModeAction.class.getSimpleName(), multiShot.getStringExtra("MODE"));

        create.performClick();
        mDriver.idle();
        choose(library, tag, 0);
        // The looper is advanced 100 ms before permissions are answered. The camera must then be
        // current, with IMAGE_CAPTURE and the capture mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        mDriver.answerPermissionRequests(true);
        Activity camera = mDriver.current();
        assertTrue(camera instanceof StickerCreatorActivity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getIntent().getAction());
        assertEquals(CaptureFromCameraAction.class.getSimpleName(), camera.getIntent().getStringExtra("MODE"));
    }

    @Test
    public void theModeButtonOpensTheModeSelector() {
        Activity library = mDriver.openLibrary();
        library.findViewById(R.id.mode_select_button_port).performClick();
        // The mode selector must be started with no intent action.
        Activity selector = mDriver.followStarts();
        assertTrue(selector instanceof ModeSelectorActivity);
        assertNull(selector.getIntent().getAction());
    }
}
