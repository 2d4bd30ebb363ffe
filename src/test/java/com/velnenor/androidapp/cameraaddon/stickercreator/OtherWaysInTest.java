/*
 * Drives the app under Robolectric through every entry other than its launcher: another app's
 * image-capture request, a shared or edit intent, a bare view intent, the camera's mode selector
 * and multi-window mode. Each test opens the library first, then starts a resolved intent and
 * follows the activities it starts. Where a screen starts another for a result, takeStart pulls
 * that start off the shadow's lists so the test answers it itself through receiveResult. cutOut is
 * the shared check that the sticker creator reached its photo. enterMultiWindow and
 * leaveMultiWindow bracket the multi-window notice and hand back the relaunch intent the app asked
 * for.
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
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.stickercreator.multiwindow.MultiWindowActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The other ways in: another app asking for a sticker, a photo shared or sent for editing, the
 * camera's mode selector, and multi-window.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherWaysInTest {
    /**
     * The JUnit rule gives each test a fresh driver, and every helper below shares it for starting
     * activities, idling and following the starts they make.
     */
    @Rule
    public final AppDriver mDriver = new AppDriver();

    /** Names the activity that the manifest picks for the intent, as the system does. */
    private static Intent resolve(Intent intent) {
        // resolveActivity with no flags returns the manifest's match for the implicit intent, and
        // setComponent makes the intent explicit so the driver starts exactly that activity; if
        // nothing matches, resolveActivity returns null and the chained call throws, failing the
        // test.
        return intent.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.getComponentName());
    }

    /** A display-sized grey photo in the media store. */
    private Uri makePhoto() throws Exception {
        // The photo takes the display's pixel size, and the plain grey fill gives the cut-out a
        // decodable, non-empty image.
        DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        Bitmap photo = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.GRAY);
        // addPhoto returns the URI that cutOut later compares with the photo view's tag.
        return mDriver.addPhoto(photo);
    }

    /** Takes the next start off the system's list, so that the driver leaves it to the test. */
    private static IntentForResult takeStart(Activity activity) {
        // Returns null when nothing was started for a result; leaveMultiWindow relies on that to
        // report "no relaunch".
        IntentForResult start = shadowOf(activity).getNextStartedActivityForResult();
        // The same start is also queued as a plain started activity; popping it here and
        // discarding it keeps the driver's followStarts from launching it behind the test's back.
        shadowOf(activity).getNextStartedActivity();
        return start;
    }

    /**
     * The chooser is a DialogFragment found by its tag; if it is not showing, the lookup yields
     * null and the cast chain throws, so call this only once the screen has created it.
     */
    private static AlertDialog chooser(Activity activity) {
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("SelectedStickerActionChooser")).getDialog();
    }

    /** The cut-out screen once its photo shows. */
    private Activity cutOut(Uri photo) throws Exception {
        // The driver's current activity must already be the creator, so the caller has to follow
        // the start that leads here first.
        Activity creator = mDriver.current();
        assertTrue(creator instanceof StickerCreatorActivity);
        // Grants any permission requests the creator has made before the wait for its photo
        // begins.
        mDriver.answerPermissionRequests(true);
        ImageView photoView = (ImageView) creator.findViewById(R.id.photo);
        // Both conditions are polled together, so the cut-out is ready for chooseShape when this
        // returns: the photo is drawn and the driver can see a shape list.
        mDriver.waitFor(() -> photoView.getDrawable() != null && mDriver.shapeList() != null);
        // The photo view's tag holds the URI it loaded, which tells this photo apart from an
        // earlier one, as the second-edit test needs.
        assertEquals(photo, photoView.getTag());
        return creator;
    }

    /**
     * An ACTION_IMAGE_CAPTURE request resolves to ImageCaptureActivity, whose chooser item 0 asks
     * the camera; the returned photo goes to the cut-out, and the saved sticker travels back as
     * the capture screen's result.
     */
    @Test
    public void anotherAppGetsTheStickerCutFromThePhotoItsCameraTook() throws Exception {
        mDriver.openLibrary();
        Activity capture = mDriver.start(resolve(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)));
        assertTrue(capture instanceof ImageCaptureActivity);

        // Camera: the camera app, by its component, answers with a photo for the cut-out.
        chooser(capture).getListView().performItemClick(null, 0, 0);
        // Lets the click's start take place before takeStart removes it from the lists.
        mDriver.idle();
        IntentForResult camera = takeStart(capture);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertNotNull(camera.intent.getComponent());
        Uri photo = makePhoto();
        // Answers the camera start as the camera app would, with the photo URI as data;
        // followStarts then launches whatever the capture screen starts in turn.
        shadowOf(capture).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(photo));
        mDriver.followStarts();
        Activity creator = cutOut(photo);
        // The capture screen hands the photo to the creator as a GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, creator.getIntent().getAction());

        // Trim and save: the caller gets the saved sticker.
        mDriver.chooseShape("SQUARE");
        // shown picks whichever of the landscape and portrait trim buttons is on screen, and
        // performClick returns true only if a click listener ran.
        assertTrue(AppDriver.shown(creator, R.id.trim, R.id.trim_port).performClick());
        // Saving the trim can take several idles, so followStarts is polled until the edit screen
        // is current.
        mDriver.waitFor(() -> mDriver.followStarts() instanceof StickerEditActivity);
        Activity edit = mDriver.current();
        edit.findViewById(R.id.fix_button).performClick();
        // Keeps following starts while the result passes back from the edit screen through the
        // creator to the capture screen, and stops when the capture screen finishes.
        mDriver.waitFor(() -> {
            mDriver.followStarts();
            return capture.isFinishing();
        });
        assertTrue(edit.isFinishing() && creator.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Uri sticker = shadowOf(capture).getResultIntent().getData();
        // The capture screen passes on exactly the URI the edit screen returned, and that URI is a
        // file path whose content decodes as a bitmap.
        assertEquals(shadowOf(edit).getResultIntent().getData(), sticker);
        assertNotNull(BitmapFactory.decodeFile(sticker.getPath()));
    }

    /**
     * Three requests, one per way out: cancelling the chooser, cancelling the gallery, and backing
     * out of the cut-out. Each must finish the capture screen with RESULT_CANCELED.
     */
    @Test
    public void cancellingTheChooserTheGalleryOrTheCutOutClosesWithoutASticker() throws Exception {
        mDriver.openLibrary();
        Intent ask = resolve(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        Activity capture = mDriver.start(ask);
        // Cancelling the dialog, rather than picking an item, is enough to finish the capture
        // screen.
        chooser(capture).cancel();
        mDriver.followStarts();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());

        // Picture asks the gallery; backing out of it closes too.
        Activity again = mDriver.start(ask);
        // Item 1 of the chooser is the picture choice; clicking it starts a GET_CONTENT for any
        // image.
        chooser(again).getListView().performItemClick(null, 1, 1);
        mDriver.idle();
        IntentForResult gallery = takeStart(again);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        // A cancelled gallery answer carries no data intent.
        shadowOf(again).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        mDriver.followStarts();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());

        // A photo picked, then backing out of the cut-out: no sticker either.
        Activity third = mDriver.start(ask);
        chooser(third).getListView().performItemClick(null, 1, 1);
        mDriver.idle();
        Uri photo = makePhoto();
        // takeStart returns the gallery request; answering it with a photo sends the capture
        // screen on to the cut-out.
        shadowOf(third).receiveResult(takeStart(third).intent, Activity.RESULT_OK,
                new Intent().setData(photo));
        mDriver.followStarts();
        // Back on the cut-out unwinds to the capture screen, which must still report cancelled
        // because no sticker was saved.
        cutOut(photo).onBackPressed();
        mDriver.followStarts();
        assertTrue(third.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(third).getResultCode());
    }

    /**
     * An ACTION_EDIT carrying a photo URI resolves straight to the creator, which keeps the EDIT
     * action on its intent.
     */
    @Test
    public void anEditFromAnotherAppOpensTheCutOutWithItsPhoto() throws Exception {
        mDriver.openLibrary();
        Uri photo = makePhoto();
        mDriver.start(resolve(new Intent(Intent.ACTION_EDIT).setDataAndType(photo, "image/png")));
        assertEquals(Intent.ACTION_EDIT, cutOut(photo).getIntent().getAction());
    }

    /**
     * A second EDIT reaches the running creator through onNewIntent before any permission is
     * answered, and the same instance must end up showing the second photo rather than the first.
     */
    @Test
    public void aSecondEditWhileThePermissionsAreAskedOpensTheCutOutWithItsPhoto() throws Exception {
        mDriver.openLibrary();
        Activity creator = mDriver.start(resolve(new Intent(Intent.ACTION_EDIT)
                .setDataAndType(makePhoto(), "image/png")));
        Uri second = makePhoto();
        // newIntent delivers the intent to the existing creator instead of starting another
        // instance.
        mDriver.controller(creator).newIntent(resolve(new Intent(Intent.ACTION_EDIT)
                .setDataAndType(second, "image/png")));
        // cutOut compares the photo view's tag with the second URI, so this fails if the first
        // photo is still shown.
        assertEquals(creator, cutOut(second));
    }

    /**
     * An explicit VIEW with no MODE extra: once permissions are granted, pausing must not finish
     * the creator.
     */
    @Test
    public void aViewWithoutAModeOpensNoModeAndPausesQuietly() {
        mDriver.openLibrary();
        Activity creator = mDriver.start(new Intent(Intent.ACTION_VIEW).setClass(
                RuntimeEnvironment.getApplication(), StickerCreatorActivity.class));
        mDriver.answerPermissionRequests(true);
        mDriver.controller(creator).pause();
        assertFalse(creator.isFinishing());
    }

    @Test
    public void aSendOrEditWithoutAPhotoShowsTheErrorAndCloses() throws Exception {
        Activity library = mDriver.openLibrary();
        // Records each activity created from here on, in order, because the mode selector and the
        // creator are both gone from the driver by the time start returns.
        List<Activity> created = new ArrayList<>();
        library.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
                created.add(activity);
            }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { }
        });
        // The error text is read from resources up front, so it can be compared with both toasts.
        String error = library.getString(R.string.error_other_text);
        // The read-grant flag and the text extra are set only to check that the selector forwards
        // them unchanged.
        mDriver.start(resolve(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_TEXT, "no photo").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)));
        // The mode selector forwards the share, its flags and extras kept, to the cut-out.
        assertTrue(created.get(0) instanceof ModeSelectorActivity);
        // Index 0 is the selector and index 1 the creator it started, in creation order.
        Intent forwarded = created.get(1).getIntent();
        assertTrue(created.get(1) instanceof StickerCreatorActivity);
        assertEquals(Intent.ACTION_SEND, forwarded.getAction());
        assertEquals("no photo", forwarded.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((forwarded.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Exactly one toast so far, so the creator showed its error once for the share.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertEquals(library, mDriver.current());

        // An EDIT with a type but no data resolves straight to the creator, and the second toast
        // is its error.
        mDriver.start(resolve(new Intent(Intent.ACTION_EDIT).setType("image/png")));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertEquals(library, mDriver.current());
    }

    /**
     * Clicks every button in the container's first child whose text equals mode, then follows
     * whatever the click starts; a mode that matches no button clicks nothing and only follows
     * starts.
     */
    private void pressMode(Activity selector, String mode) {
        // The container's first child holds the buttons, and each child is cast to Button, so a
        // child of any other kind would fail the cast.
        ViewGroup list = (ViewGroup) ((ViewGroup) selector.findViewById(R.id.modeselector_container))
                .getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            Button button = (Button) list.getChildAt(i);
            if (mode.equals(button.getText().toString())) {
                assertTrue(button.performClick());
            }
        }
        mDriver.followStarts();
    }

    private Activity openModeSelector(Activity library) {
        // shown picks the landscape or portrait mode button, whichever is on screen.
        assertTrue(AppDriver.shown(library, R.id.mode_select_button_land, R.id.mode_select_button_port)
                .performClick());
        Activity selector = mDriver.followStarts();
        assertTrue(selector instanceof ModeSelectorActivity);
        // The library starts the selector with no action, and the multi-window test depends on
        // this to tell it apart from a share.
        assertNull(selector.getIntent().getAction());
        return selector;
    }

    /**
     * Picking this app's mode or pressing back closes only the selector; picking "finish" closes
     * the library too, leaving no current activity.
     */
    @Test
    public void theCameraModeSelectorClosesOnThisModeOnBackAndWithTheLibraryOnFinish() {
        Activity library = mDriver.openLibrary();
        Activity selector = openModeSelector(library);
        pressMode(selector, "sticker_creator");
        assertTrue(selector.isFinishing());
        assertEquals(library, mDriver.current());

        selector = openModeSelector(library);
        selector.onBackPressed();
        mDriver.followStarts();
        assertTrue(selector.isFinishing());
        assertEquals(library, mDriver.current());

        selector = openModeSelector(library);
        pressMode(selector, "finish");
        assertTrue(selector.isFinishing() && library.isFinishing());
        assertNull(mDriver.current());
    }

    /**
     * The system puts the activity in multi-window mode; it hands over to MultiWindowActivity,
     * which comes up in multi-window mode too. Returns that screen.
     */
    private ActivityController<MultiWindowActivity> enterMultiWindow(Activity activity) {
        // The shadow only stores the flag, and the test then makes the callback itself, in this
        // order, so the activity reads isInMultiWindowMode as true when it reacts.
        shadowOf(activity).setInMultiWindowMode(true);
        activity.onMultiWindowModeChanged(true);
        mDriver.idle();
        // The hand-over start is taken off the lists so the driver never launches it; the notice
        // screen is built by hand below instead.
        Intent handover = takeStart(activity).intent;
        assertEquals(MultiWindowActivity.class.getName(), handover.getComponent().getClassName());
        ActivityController<MultiWindowActivity> controller =
                Robolectric.buildActivity(MultiWindowActivity.class, handover).create();
        shadowOf(controller.get()).setInMultiWindowMode(true);
        // postCreate, resume and visible finish the lifecycle, so the notice's views are attached
        // before they are looked up.
        controller.start().postCreate(null).resume().visible();
        mDriver.idle();
        TextView message = (TextView) controller.get().findViewById(R.id.multi_window_message);
        // The notice text is a format string with the app name filled in.
        assertEquals(activity.getString(R.string.cam_strings_multi_window_txt,
                activity.getString(R.string.app_name)), message.getText().toString());
        assertTrue(!controller.get().isFinishing());
        return controller;
    }

    /**
     * Back in full screen: returns the intent it relaunches with (null if none), which the driver
     * then starts.
     */
    private Intent leaveMultiWindow(ActivityController<MultiWindowActivity> controller) {
        // Same order as on entry: the flag first, then the callback.
        shadowOf(controller.get()).setInMultiWindowMode(false);
        controller.get().onMultiWindowModeChanged(false);
        mDriver.idle();
        // Back in full screen, the notice finishes itself.
        assertTrue(controller.get().isFinishing());
        // Null here means the notice finished without asking for a relaunch, which the text-screen
        // test expects.
        IntentForResult relaunch = takeStart(controller.get());
        controller.pause().stop().destroy();
        // Only now, the notice gone, does the system close the screen that handed over.
        mDriver.followStarts();
        return relaunch == null ? null : relaunch.intent;
    }

    /**
     * One multi-window round trip per kind of screen: the library, the mode selector, and the
     * cut-out reached by SEND and by EDIT. Each comes back through the relaunch intent.
     */
    @Test
    public void multiWindowShowsTheNoticeAndFullScreenRelaunchesTheScreenForTheAction()
            throws Exception {
        // The library (recorded as the last screen) hands over and finishes; it comes back.
        Activity library = mDriver.openLibrary();
        ActivityController<MultiWindowActivity> notice = enterMultiWindow(library);
        assertTrue(library.isFinishing());
        Intent relaunch = leaveMultiWindow(notice);
        // The relaunch names the library class, so the driver can start it again.
        assertEquals(StickerSelectorActivity.class.getName(), relaunch.getComponent().getClassName());
        library = mDriver.start(relaunch);
        assertTrue(library instanceof StickerSelectorActivity);

        // The camera's mode selector (no action, so the last one recorded) comes back open.
        Activity selector = openModeSelector(library);
        notice = enterMultiWindow(selector);
        assertTrue(selector.isFinishing());
        relaunch = leaveMultiWindow(notice);
        assertEquals(ModeSelectorActivity.class.getName(), relaunch.getComponent().getClassName());
        selector = mDriver.start(relaunch);
        // The relaunched selector's container has one child, the button list that pressMode reads.
        assertEquals(1, ((ViewGroup) selector.findViewById(R.id.modeselector_container)).getChildCount());
        selector.onBackPressed();
        mDriver.followStarts();

        // A photo shared (back through the mode selector) or sent for editing: the cut-out hands
        // over and comes back with the photo.
        Uri photo = makePhoto();
        // A SEND carries its photo as EXTRA_STREAM and an EDIT carries it as data, yet both must
        // reach the same cut-out.
        Intent[] ways = {new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, photo),
                new Intent(Intent.ACTION_EDIT).setDataAndType(photo, "image/png")};
        for (Intent way : ways) {
            mDriver.start(resolve(way));
            Activity creator = cutOut(photo);
            notice = enterMultiWindow(creator);
            assertTrue(creator.isFinishing());
            relaunch = leaveMultiWindow(notice);
            // The relaunch keeps the original action and the component that resolve chose, so a
            // share comes back through the mode selector.
            assertEquals(way.getAction(), relaunch.getAction());
            assertEquals(way.getComponent(), relaunch.getComponent());
            mDriver.start(relaunch);
            // cutOut checks that the same photo survived the relaunch.
            cutOut(photo);
        }
    }

    /**
     * The text-input screen, opened from the creator's text hint, does not hand over in
     * multi-window mode; it stays, and once full screen is back the typed text still reaches the
     * creator.
     */
    @Test
    public void theTextScreenHandsOverInMultiWindowAndIsKeptForFullScreen() throws Exception {
        // Create, multi-shot, then the text hint on the camera screen.
        Activity library = mDriver.openLibrary();
        AppDriver.shown(library, R.id.create_button_land, R.id.create_button_port).performClick();
        mDriver.idle();
        // Item 1 of the create chooser picks multi-shot.
        chooser(library).getListView().performItemClick(null, 1, 1);
        mDriver.followStarts();
        mDriver.answerPermissionRequests(true);
        Activity creator = mDriver.current();
        TextView hint = (TextView) creator.findViewById(R.id.animation_text_hint);
        // The hint must be shown and laid out before its window location is read.
        mDriver.waitFor(hint::isShown);
        int[] at = new int[2];
        hint.getLocationInWindow(at);
        // A single DOWN at the hint's centre, in window coordinates, opens the text screen; no UP
        // is sent.
        creator.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                at[0] + hint.getWidth() / 2f, at[1] + hint.getHeight() / 2f, 0));
        Activity input = mDriver.followStarts();
        assertTrue(input instanceof TextInputActivity);

        // The text screen stays under the notice, so full screen relaunches nothing and it is
        // back with the camera screen still waiting for its text.
        ActivityController<MultiWindowActivity> notice = enterMultiWindow(input);
        assertFalse(input.isFinishing());
        // The notice finishes without a relaunch, because the text screen itself never finished.
        assertNull(leaveMultiWindow(notice));
        // The text screen also gets the back-to-full-screen callback, and it must stay current
        // afterwards.
        shadowOf(input).setInMultiWindowMode(false);
        input.onMultiWindowModeChanged(false);
        assertEquals(input, mDriver.current());
        ((EditText) input.findViewById(R.id.input_text)).setText("HELLO");
        ((EditText) input.findViewById(R.id.input_text)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // DONE returns to the creator, whose hint then reads as the edit-text label.
        assertEquals(creator, mDriver.followStarts());
        assertEquals(creator.getString(R.string.animation_creation_edit_text), hint.getText().toString());
    }
}
