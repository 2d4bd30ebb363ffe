package com.velnenor.androidapp.cameraaddon.stickercreator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part for the app under Robolectric: launches the manifest's launcher
 * activity as a launcher does, idles the main looper, starts each activity the app starts and
 * saves a PNG of the windows on screen. As a test rule it closes the app's activities when the
 * test ends, as the system does when the user leaves, so the camera is released for the next test.
 */
public class AppDriver extends ExternalResource {
    private static class Started {
        ActivityController<? extends Activity> controller;
        Started caller;
        int requestCode;
    }


    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<Started> mStack = new ArrayList<>();
    private int mScreens;
    private ShadowActivity.PermissionsRequest mAnswered;
    private File mScreenDir;

    /** Saves a PNG of each screen reached under dir. */
    public AppDriver saveScreensTo(File dir) {
        mScreenDir = dir;
        return this;
    }

    /** Sends ACTION_MAIN with CATEGORY_LAUNCHER to the activity the manifest names for it. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(mApp.getPackageName());
        ActivityInfo info = mApp.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
        main.setComponent(new ComponentName(info.packageName, info.name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(main);
    }

    /**
     * Starts the activity the intent names, then each one the app starts in turn; returns the
     * top activity.
     */
    public Activity start(Intent intent) {
        create(intent, null, -1);
        return followStarts();
    }

    private Activity create(Intent intent, Started caller, int requestCode) {
        Started top = top();
        if (top != null) {
            top.controller.pause();
        }
        try {
            Started started = new Started();
            started.controller = Robolectric.buildActivity(Class.forName(intent.getComponent()
                    .getClassName()).asSubclass(Activity.class), intent);
            started.caller = caller;
            started.requestCode = requestCode;
            mStack.add(started);
            started.controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (top != null && !top.controller.get().isFinishing()) {
            top.controller.stop();
        }
        idle();
        Activity activity = mStack.get(mStack.size() - 1).controller.get();
        screen(activity);
        return activity;
    }

    /**
     * Starts, in order, the app's own activities that were started, and closes the finished ones,
     * handing each result to the activity that asked for it; returns the top activity.
     */
    public Activity followStarts() {
        idle();
        boolean changed = !mStack.isEmpty();
        while (changed) {
            ShadowActivity shadow = shadowOf(mStack.get(0).controller.get());
            changed = false;
            List<IntentForResult> started = new ArrayList<>();
            IntentForResult next;
            while ((next = shadow.getNextStartedActivityForResult()) != null) {
                started.add(0, next);
            }
            while (shadow.getNextStartedActivity() != null) {
            }
            for (IntentForResult start : started) {
                if (start.intent.getComponent() != null
                        && mApp.getPackageName().equals(start.intent.getComponent().getPackageName())) {
                    create(start.intent, top(), start.requestCode);
                    changed = true;
                }
            }
            for (int i = mStack.size() - 1; i >= 0; i--) {
                Started s = mStack.get(i);
                if (s.controller.get().isFinishing()) {
                    finish(s);
                    changed = true;
                }
            }
            changed &= !mStack.isEmpty();
        }
        return current();
    }

    private void finish(Started s) {
        boolean wasTop = s == top();
        s.controller.close();
        mStack.remove(s);
        if (s.caller != null && s.requestCode >= 0 && mStack.contains(s.caller)) {
            ShadowActivity result = shadowOf(s.controller.get());
            shadowOf(s.caller.controller.get()).receiveResult(s.controller.getIntent(),
                    result.getResultCode(), result.getResultIntent());
        }
        Started top = top();
        if (wasTop && top != null && !top.controller.get().isFinishing()) {
            top.controller.restart().resume();
            idle();
            screen(top.controller.get());
        }
    }

    @Override
    protected void after() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            mStack.get(i).controller.close();
        }
        mStack.clear();
        idle();
    }

    private Started top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    /**
     * Answers the permission requests of the top activity as the system does: the activity
     * pauses behind the system's prompt, gets the result, and resumes.
     */
    public void answerPermissionRequests(boolean grant) {
        Started top = top();
        ShadowActivity shadow = shadowOf(top.controller.get());
        ShadowActivity.PermissionsRequest request;
        while ((request = shadow.getLastRequestedPermission()) != null && request != mAnswered) {
            mAnswered = request;
            top.controller.pause();
            int[] results = new int[request.requestedPermissions.length];
            if (grant) {
                shadowOf(mApp).grantPermissions(request.requestedPermissions);
            } else {
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            top.controller.get().onRequestPermissionsResult(request.requestCode,
                    request.requestedPermissions, results);
            top.controller.resume();
            idle();
        }
        followStarts();
    }

    /**
     * Launches the app, agrees to the terms with the dialog's button and grants the library's
     * storage request, as a new user does; returns the library.
     */
    public Activity openLibrary() {
        Activity library = launch();
        DialogFragment terms = (DialogFragment) library.getFragmentManager()
                .findFragmentByTag("TermsAndConditionsConfirm");
        ((AlertDialog) terms.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        answerPermissionRequests(true);
        return library;
    }

    /**
     * Waits until the condition holds, the app's threads working in real time and its main
     * looper's clock moving with it; fails after a minute.
     */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting");
        }
    }

    /**
     * Saves the photo as a PNG under Pictures and adds it to the media store, as a camera or
     * gallery app does; returns its content Uri.
     */
    public Uri addPhoto(Bitmap photo) {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "photo" + System.nanoTime() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        return mApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The file path that the media provider holds for a media Uri. */
    public String pathOf(Uri uri) {
        try (Cursor c = mApp.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new AssertionError("no media row for " + uri);
            }
            return c.getString(0);
        }
    }

    /** Display-sized grey photo with a centred square of four coloured quadrants, in the gallery. */
    public Uri addQuadrantPhoto(int side) {
        int w = mApp.getResources().getDisplayMetrics().widthPixels;
        int h = mApp.getResources().getDisplayMetrics().heightPixels;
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
        return addPhoto(photo);
    }

    /** The portrait layout's view where it shows, else the landscape one. */
    public static View shown(Activity activity, int id, int portId) {
        View view = activity.findViewById(portId);
        return view.isShown() ? view : activity.findViewById(id);
    }

    /** The dialog fragment under the tag; null when there is none. */
    public static DialogFragment fragment(Activity activity, String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** True if the dialog under the tag is on screen. */
    public static boolean showing(Activity activity, String tag) {
        DialogFragment f = fragment(activity, tag);
        return f != null && f.getDialog() != null && f.getDialog().isShowing();
    }

    /** Presses the button of the alert dialog under the tag. */
    public void press(Activity activity, String tag, int button) {
        ((AlertDialog) fragment(activity, tag).getDialog()).getButton(button).performClick();
        idle();
    }

    /** The cut-out screen's shape list while its popup shows; null otherwise. */
    public ListView shapeList() {
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            View list = window.findViewById(R.id.function_list);
            if (list != null && window.isShown()) {
                return (ListView) list;
            }
        }
        return null;
    }

    /** Picks the named shape from the cut-out screen's shape popup once it shows. */
    public void chooseShape(String name) {
        waitFor(() -> shapeList() != null);
        ListView list = shapeList();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().contains(name)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        idle();
    }

    /** A finger presses, moves through and lifts at the given window points. */
    public void stroke(Activity activity, int[]... points) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 20, action, points[i][0],
                    points[i][1], 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
            idle();
        }
    }

    /** Picks an edge on the edit screen by its place in the list; returns the preview once it has changed. */
    public Bitmap pickEdge(Activity edit, int index) throws InterruptedException {
        ImageView sticker = (ImageView) edit.findViewById(R.id.sticker_image);
        GridView edges = (GridView) shown(edit, R.id.edge_type_list, R.id.edge_type_list_port);
        Object before = sticker.getDrawable();
        edges.performItemClick(null, index, edges.getItemIdAtPosition(index));
        waitFor(() -> sticker.getDrawable() != before);
        // Lets a frame of the edge before settle.
        Thread.sleep(300);
        idle();
        return ((BitmapDrawable) sticker.getDrawable()).getBitmap();
    }

    /** Bounds of the pixels that are not fully transparent. */
    public static Rect visible(Bitmap bitmap) {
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

    /** Where the view shows its bitmap's visible pixels, in the view's pixels. */
    public static RectF onScreen(ImageView view) {
        RectF rect = new RectF(visible(((BitmapDrawable) view.getDrawable()).getBitmap()));
        view.getImageMatrix().mapRect(rect);
        return rect;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The top activity that has not finished. */
    public Activity current() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Activity activity = mStack.get(i).controller.get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    private static Object token(View window) {
        return ((WindowManager.LayoutParams) window.getLayoutParams()).token;
    }

    /** Draws every shown window, dialogs included, in order into one PNG named after the activity. */
    public void screen(Activity activity) {
        if (mScreenDir == null) {
            return;
        }
        View base = activity.getWindow().getDecorView();
        if (base.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        base.draw(canvas);
        // The activity's dialogs share its window token; they show centred over it.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window != base && window.isShown() && window.getWidth() > 0
                    && token(window) == token(base)) {
                canvas.save();
                canvas.translate((base.getWidth() - window.getWidth()) / 2f,
                        (base.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        mScreenDir.mkdirs();
        File file = new File(mScreenDir, String.format("%02d_%s.png", ++mScreens,
                activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The controller of one of the app's activities, for the steps the system takes on its own
     * (pausing it for a moment, recreating or closing it); these leave the main looper to the test.
     */
    public ActivityController<? extends Activity> controller(Activity activity) {
        for (Started s : mStack) {
            if (s.controller.get() == activity) {
                return s.controller;
            }
        }
        return null;
    }

    /**
     * Holds the app's background tasks (AsyncTask's serial executor) back until the returned
     * latch is counted down.
     */
    public static CountDownLatch holdTasks() {
        CountDownLatch held = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        return held;
    }

    /**
     * Waits until the background tasks queued so far have run, leaving what they post to the
     * main looper for the test to run; fails after a minute.
     */
    public static void awaitTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("timed out waiting");
        }
    }

    private long mDownTime;

    /** A touch of the given action with one pointer per point (ids 0, 1, ...). */
    public MotionEvent touch(int action, float[]... points) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownTime = now;
        }
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        ShadowSystemClock.advanceBy(20, TimeUnit.MILLISECONDS);
        return MotionEvent.obtain(mDownTime, now, action, points.length, props, coords, 0, 0, 1, 1,
                0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
