/*
 * Shows the saved stickers in a grid and lets the user place, share, delete or create stickers,
 * returning picked files to a caller or handing them to StickerCreatorActivity. The launching
 * intent fixes the mode: a true KEY_IS_MULTIPLE extra or ACTION_VIEW gives modal multi-choice with
 * the create and mode buttons shown, while ACTION_GET_CONTENT gives single choice and hides them.
 * mMenuResId records which menu state is active, and the grid's item click listener branches on
 * it. Runtime permissions go through two custom dialogs whose shown flags stop new requests from
 * stacking, and the results come back in onRequestPermissionsResult keyed by request code. Terms
 * acceptance is checked on every resume and gates analytics setup and the storage permission
 * check.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.ConfirmDeleteDialog;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.CustomDialog;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.DialogController;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.ItemSelectDialog;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.SoftwareLicenseDialog;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.SomcPermissionDialog1;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.SomcPermissionDialog2;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.TermsAndConditionsDialog;
import com.velnenor.androidapp.cameraaddon.stickercreator.multiwindow.MultiWindowActivity;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.PermissionUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.RotatableToastHelper;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StickerCreatorGaGtmUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StickerCreatorUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StorageUtils;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.GestureDetectView;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.PressedImageButton;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.RotatableToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class StickerSelectorActivity extends FragmentActivity {
    private static final String TAG = "StickerSelectorActivity";

    /**
     * Request codes passed both to the system permission request and to the first custom
     * permission dialog; onRequestPermissionsResult and that dialog's positive button branch on
     * them.
     */
    private static final int PERMISSIONS_REQUEST_CREATE_STICKER = 1;

    private static final int PERMISSIONS_REQUEST_SHOW_STICKER_LIST = 2;

    private static final int PERMISSIONS_REQUEST_PUT_EXTRA = 3;

    /**
     * Intent extra that, when true, switches the grid to multi-choice mode just as ACTION_VIEW
     * does; onCreate and onCreateOptionsMenu both test it.
     */
    public static final String KEY_IS_MULTIPLE = "is_multiple";

    /**
     * SharedPreferences key for a Gson-serialised LinkedList of share-target package names, most
     * recent first; sortAppInfoList reads it and the share dialog rewrites it.
     */
    private static final String PREF_KEY_USED_APP_LIST = "pref_key_used_app_list";

    /**
     * Column counts applied by setGridViewColumnSize for portrait and landscape.
     */
    private static final int GRIDVIEW_COLUMN_SIZE_PORTRAIT = 3;

    private static final int GRIDVIEW_COLUMN_SIZE_LANDSCAPE = 5;

    /**
     * Replaced with a new instance each time the create chooser, the item action chooser, the
     * share chooser or the single-item delete dialog is opened.
     */
    private DialogController mDialogController;

    private GridView mGridView;

    /**
     * Path of the sticker last tapped in the grid, set by mOnItemClickListener and turned into a
     * file URI in the normal (pick) mode.
     */
    private String mFileName;

    /**
     * Camera or gallery result held while the write-storage permission is pending, so
     * onRequestPermissionsResult can still forward it.
     */
    private Intent mData;

    private RotatableToastHelper mToastHelper;

    /**
     * Created in onCreate, so it posts to the main thread; used to run the camera permission check
     * 100 ms after the chooser click.
     */
    private Handler mUiThreadHandler;

    /**
     * While either of these flags is true, the three permission check methods issue no request and
     * report PERMISSION_DENIED.
     */
    private boolean mIsSomcPermissionDialog1Shown = false;

    private boolean mIsSomcPermissionDialog2Shown = false;

    /**
     * Label and icon pairs for the create chooser; the order must match ITEM_CAMERA = 0,
     * ITEM_ANIMATION = 1 and ITEM_PICTURE = 2 in the create button listener.
     */
    private List<Pair<String, Integer>> mCreateStickerActionList;

    /**
     * Label and icon pairs for the single-sticker chooser; the order must match ITEM_TAKE_PHOTO =
     * 0, ITEM_SHARE = 1 and ITEM_DELETE = 2 in mOnClickListener.
     */
    private List<Pair<String, Integer>> mSingleChoiceActionList;

    /**
     * Set in onPrepareActionMode and cleared in onDestroyActionMode; the single-sticker delete
     * path passes it to ConfirmDeleteDialog, so it may be null there.
     */
    private ActionMode mActionMode;

    /**
     * Current selection state: multi_select makes a tap check the item, single_select opens the
     * action chooser, and normal returns the tapped file to the caller.
     */
    private int mMenuResId = R.menu.sticker_selector_normal;

    /**
     * Upper bound on the application's placed-sticker list; placing 4 checked stickers while 7 are
     * already placed gives 11 > 10 and shows an error toast instead.
     */
    public static final int STICKER_PLACE_LIMIT = 10;

    /**
     * True only between onResume and onPause, so onMultiWindowModeChanged relaunches into the
     * multi-window activity only while this screen is in front.
     */
    private boolean isForground = false;

    /**
     * Package names that the share list puts after recently used apps and before all others.
     */
    private static String[] sPriorityAppList = {
            "com.facebook.katana",
            "com.whatsapp",
            "com.twitter.android",
            "jp.naver.line.android",
    };

    /**
     * Chooses the menu from the launching intent and records it in mMenuResId, showing the button
     * layout only in multi-choice mode; when neither test matches, no menu is inflated and
     * mMenuResId keeps its value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Intent intent = getIntent();
        if (intent.getBooleanExtra(KEY_IS_MULTIPLE, false) || intent.getAction().equals(Intent.ACTION_VIEW)) {
            mMenuResId = R.menu.sticker_selector_single_select;
            getMenuInflater().inflate(R.menu.sticker_selector_single_select, menu);
            findViewById(R.id.button_layout).setVisibility(View.VISIBLE);
        } else if (intent.getAction().equals(Intent.ACTION_GET_CONTENT)) {
            mMenuResId = R.menu.sticker_selector_normal;
            getMenuInflater().inflate(R.menu.sticker_selector_normal, menu);
            findViewById(R.id.button_layout).setVisibility(View.GONE);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Enters the modal multi-choice action mode by hand; the listener's onCreateActionMode
        // also sets mMenuResId and inflates the multi-select menu.
        if (item.getItemId() == R.id.menu_select_items) {
            mMenuResId = R.menu.sticker_selector_multi_select;
            mGridView.startActionMode(mMultiChoiceModeListener);
            findViewById(R.id.button_layout).setVisibility(View.GONE);
        } else if (item.getItemId() == R.id.menu_licence_dialog) {
            showSoftwareLicenseDialog();
        } else if (item.getItemId() == R.id.menu_terms_and_conditions) {
            showTermsAndConditionsDialog(false);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for write storage before listing stickers; when the system says a rationale should be
     * shown, the custom dialog 1 appears first and its positive button makes the request,
     * otherwise the request goes out directly.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissionForStickerList() {
        if (!mIsSomcPermissionDialog1Shown && !mIsSomcPermissionDialog2Shown) {
            if (PermissionUtils.shouldShowRequestPermissions(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String description = PermissionUtils.buildSomcPermissionDialog1Description(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                showSomcPermissionDialog1(PERMISSIONS_REQUEST_SHOW_STICKER_LIST, description);
            } else {
                PermissionUtils.checkAndRequestPermissions(this, PERMISSIONS_REQUEST_SHOW_STICKER_LIST,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Returns the result of checkAndRequestPermissions for camera, phone state and write storage,
     * and the caller launches the camera only on PERMISSION_GRANTED. Showing the rationale dialog
     * or finding a custom dialog already open both return PERMISSION_DENIED, leaving the launch to
     * onRequestPermissionsResult after the user answers.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private int checkPermissionCreateSticker() {
        if (!mIsSomcPermissionDialog1Shown && !mIsSomcPermissionDialog2Shown) {
            if (PermissionUtils.shouldShowRequestPermissions(this,
                    android.Manifest.permission.CAMERA, android.Manifest.permission.READ_PHONE_STATE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String description = PermissionUtils.buildSomcPermissionDialog1Description(this,
                        android.Manifest.permission.CAMERA,
                        android.Manifest.permission.READ_PHONE_STATE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                showSomcPermissionDialog1(PERMISSIONS_REQUEST_CREATE_STICKER, description);
            } else {
                return PermissionUtils.checkAndRequestPermissions(this, PERMISSIONS_REQUEST_CREATE_STICKER,
                        android.Manifest.permission.CAMERA, android.Manifest.permission.READ_PHONE_STATE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        return PackageManager.PERMISSION_DENIED;
    }

    /**
     * Same pattern as checkPermissionCreateSticker but for write storage alone, checked before a
     * camera or gallery image is forwarded to the creator.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private int checkPermissionPutExtra() {
        if (!mIsSomcPermissionDialog1Shown && !mIsSomcPermissionDialog2Shown) {
            if (PermissionUtils.shouldShowRequestPermissions(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String description = PermissionUtils.buildSomcPermissionDialog1Description(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                showSomcPermissionDialog1(PERMISSIONS_REQUEST_PUT_EXTRA, description);
            } else {
                return PermissionUtils.checkAndRequestPermissions(this, PERMISSIONS_REQUEST_PUT_EXTRA,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        return PackageManager.PERMISSION_DENIED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns on strict mode through the app's Debug helper before any views or adapters are
        // built.
        Debug.enableStrictMode();
        // Window.setStatusBarColor exists only from API 21, so older devices keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStatusBarColor(getResources().getColor(R.color.statusbar_color));
        }
        // Created on the main thread, so its posted runnables run there too.
        mUiThreadHandler = new Handler();

        getActionBar().setTitle(R.string.sticker_library_title);
        setContentView(R.layout.activity_sticker_selector);

        mToastHelper = new RotatableToastHelper(this);
        mDialogController = new DialogController(this);

        mGridView = (GridView) findViewById(R.id.sticker_list);
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            // mirror the sticker list for right-to-left layouts
            mGridView.setRotationY(180);
        }
        // The count-change callback closes any open delete confirmation, so it cannot act on a
        // selection after the sticker data has changed underneath it.
        StickerListAdapter stickerListAdapter = new StickerListAdapter(
                getApplicationContext(), mGridView, new StickerListAdapter.OnDataCountChangeListener() {
                    @Override
                    public void onDataCountChanged() {
                        dismissDeleteDialogIfShown();
                    }
                });
        mGridView.setAdapter(stickerListAdapter);
        Intent intent = getIntent();
        // Mirrors the test in onCreateOptionsMenu so the choice mode and the menu agree:
        // multi-choice modal for KEY_IS_MULTIPLE or ACTION_VIEW, single choice for
        // ACTION_GET_CONTENT.
        if (intent.getBooleanExtra(KEY_IS_MULTIPLE, false) || intent.getAction().equals(Intent.ACTION_VIEW)) {
            mGridView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        } else if (intent.getAction().equals(Intent.ACTION_GET_CONTENT)) {
            mGridView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        mGridView.setOnItemClickListener(mOnItemClickListener);
        mGridView.setMultiChoiceModeListener(mMultiChoiceModeListener);

        Configuration config = getResources().getConfiguration();
        // Must run after setAdapter, because setGridViewColumnSize casts the adapter and calls
        // resetItemSize on it.
        setGridViewColumnSize(config.orientation);

        // Each button exists once per orientation in the layout; only the pair matching the
        // current orientation is made visible, and onConfigurationChanged repeats this switch.
        PressedImageButton modeSelectButtonLand = (PressedImageButton) findViewById(R.id.mode_select_button_land);
        PressedImageButton modeSelectButtonPort = (PressedImageButton) findViewById(R.id.mode_select_button_port);
        modeSelectButtonLand.setOnClickListener(mModeButtonListener);
        modeSelectButtonPort.setOnClickListener(mModeButtonListener);

        ImageButton createButtonLand = (ImageButton) findViewById(R.id.create_button_land);
        ImageButton createButtonPort = (ImageButton) findViewById(R.id.create_button_port);
        createButtonLand.setOnClickListener(mCreateButtonListener);
        createButtonPort.setOnClickListener(mCreateButtonListener);

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            modeSelectButtonLand.setVisibility(View.VISIBLE);
            modeSelectButtonPort.setVisibility(View.GONE);
            createButtonLand.setVisibility(View.VISIBLE);
            createButtonPort.setVisibility(View.GONE);
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            modeSelectButtonLand.setVisibility(View.GONE);
            modeSelectButtonPort.setVisibility(View.VISIBLE);
            createButtonLand.setVisibility(View.GONE);
            createButtonPort.setVisibility(View.VISIBLE);
        }

        // Both lists are built here because their labels come from resources and need a Context.
        mCreateStickerActionList = Arrays.asList(
                new Pair<>(getString(R.string.action_list_item_camera), R.drawable.ic_camera),
                new Pair<>(getString(R.string.action_list_item_camera_multi), R.drawable.ic_multishot),
                new Pair<>(getString(R.string.action_list_item_picture), R.drawable.ic_picture));

        mSingleChoiceActionList = Arrays.asList(
                new Pair<>(getString(R.string.action_list_item_take_photo), R.drawable.ic_camera),
                new Pair<>(getString(R.string.cam_strings_file_share_title_txt), R.drawable.ic_share),
                new Pair<>(getString(R.string.menu_delete), R.drawable.ic_trash));

        if (StickerCreatorGaGtmUtils.isAgreeTermsAndConditions(getApplicationContext())) {
            // init GA/GTM setting if terms and conditions is already agreed
            initGaGtmSetting();
        }
        // Any local broadcast with the action "finishActivityOnModeFinish" finishes this activity;
        // onDestroy unregisters the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBReceiverOnModeFinish,
                new IntentFilter("finishActivityOnModeFinish"));
    }

    @Override
    protected void onResume() {
        // Tells the application which activity to relaunch when coming back from multi-window
        // mode.
        getApp().setCurrentActivityToBeLaunchedFromMW(StickerSelectorActivity.class);
        isForground = true;
        super.onResume();
        // A custom permission dialog 1 still open on resume is closed and its flag cleared, so the
        // permission checks below can run again.
        if (mSomcPermissionDialog1 != null && mSomcPermissionDialog1.isShowing()) {
            mSomcPermissionDialog1.dismiss();
            mIsSomcPermissionDialog1Shown = false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Debug.d(TAG, "onResume() isInMultiWindowMode: " + isInMultiWindowMode());
            // From API 24, an activity resumed in multi-window mode hands over to
            // MultiWindowActivity and finishes.
            if (isInMultiWindowMode()) {
                launchMultiWindow();
            }
        }
        // Until the terms are accepted, the confirm-style terms dialog is shown on each resume;
        // once accepted, any terms dialog is closed and, on API 23 and later, storage permission
        // is checked.
        if (!StickerCreatorGaGtmUtils.isAgreeTermsAndConditions(getApplicationContext())) {
            showTermsAndConditionsDialog(true);
        } else {
            closeTermsAndConditionsDialog();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermissionForStickerList();
            }
        }

        // mGridView is null after onDestroy; otherwise the empty view is reattached and the
        // adapter reloads, so stickers created in other screens appear on return.
        if (mGridView != null) {
            updateNoStickersLayout();
            StickerListAdapter adapter = (StickerListAdapter) mGridView.getAdapter();
            if (adapter != null) {
                adapter.updateData();
            }
        }
    }

    @Override
    protected void onPause() {
        // Cleared before the superclass call so a multi-window change during pause does not
        // relaunch.
        isForground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Detaching the adapter and nulling the grid makes the later mGridView != null guards skip
        // work after destruction.
        mGridView.setAdapter(null);
        mGridView = null;
        mToastHelper.closeMessage();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBReceiverOnModeFinish);
        super.onDestroy();
    }

    /**
     * An empty grantResults array is ignored. If any single permission is denied, custom dialog 2
     * lists the requested permissions and offers the settings screen; if all are granted, the
     * request code picks the follow-up, and a granted sticker-list request needs nothing here
     * because onResume reloads the list.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Debug.v(TAG, "onRequestPermissionsResult requestCode:" + requestCode);
        if (grantResults.length != 0) {
            boolean isDenied = false;

            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    isDenied = true;
                }
            }
            if(isDenied) {
                final String description = PermissionUtils.buildSomcPermissionDialog2Description(this, permissions);
                showSomcPermissionDialog2(description);
            } else {
                if (requestCode == PERMISSIONS_REQUEST_CREATE_STICKER) {
                    launchCamera();
                } else if (requestCode == PERMISSIONS_REQUEST_PUT_EXTRA) {
                    // checkPermissionPutExtra() is preceded by startActivityForResult(), so call this method after permission granted
                    callStickerCreatorActivity(mData);
                    // Cleared so a later grant for the same request code cannot resend the same
                    // image.
                    mData = null;
                }
            }
        }
    }

    /**
     * Called instead of recreating the activity for changes it handles itself; recomputes the
     * column count, toast position, button visibility and empty view for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setGridViewColumnSize(newConfig.orientation);
        mToastHelper.updatePosition(newConfig.orientation);

        PressedImageButton modeSelectButtonLand = (PressedImageButton) findViewById(R.id.mode_select_button_land);
        PressedImageButton modeSelectButtonPort = (PressedImageButton) findViewById(R.id.mode_select_button_port);
        ImageButton createButtonLand = (ImageButton) findViewById(R.id.create_button_land);
        ImageButton createButtonPort = (ImageButton) findViewById(R.id.create_button_port);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            modeSelectButtonLand.setVisibility(View.VISIBLE);
            modeSelectButtonPort.setVisibility(View.GONE);
            createButtonLand.setVisibility(View.VISIBLE);
            createButtonPort.setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            modeSelectButtonLand.setVisibility(View.GONE);
            modeSelectButtonPort.setVisibility(View.VISIBLE);
            createButtonLand.setVisibility(View.GONE);
            createButtonPort.setVisibility(View.VISIBLE);
        }
        updateNoStickersLayout();

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is the camera's or the gallery's when the return was intended
        if ((StickerCreatorApplication.REQUEST_CODE_ACTION_IMAGE_CAPTURE == requestCode
                || StickerCreatorApplication.REQUEST_CODE_GALLERY == requestCode)
                && resultCode == Activity.RESULT_OK && data != null) {
            // From API 23 the data is kept in mData before the check; an immediate grant forwards
            // it here, otherwise onRequestPermissionsResult forwards it after the user answers the
            // dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // permission check can be omitted if data is null because result was canceled
                mData = data;
                int permissionsCheck = checkPermissionPutExtra();
                if (permissionsCheck == PackageManager.PERMISSION_GRANTED) {
                    Debug.d(TAG, "onActivityResult...resultCode: " + resultCode + ", data : " + data);
                    callStickerCreatorActivity(data);
                    mData = null;
                }
            } else {
                // Below API 23 permissions are granted at install time, so the image is forwarded
                // without a check.
                callStickerCreatorActivity(data);
            }
        }
    }

    /**
     * Finishes this activity when the mode-finish local broadcast arrives.
     */
    private BroadcastReceiver mBReceiverOnModeFinish = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Orders share targets: recently used packages in recency order, then sPriorityAppList
     * packages, then all others by display label, with contains checks so each entry appears once.
     * Example: apps labelled Alpha, Beta, Gamma sort to that order; with the stored list holding
     * only Gamma's package and Beta's package in sPriorityAppList, the result is Gamma, Beta,
     * Alpha. The input list itself is sorted in place.
     */
    private List<ResolveInfo> sortAppInfoList(List<ResolveInfo> appInfoList) {
        List<ResolveInfo> sortedList = new ArrayList<>();
        Collections.sort(appInfoList,
                new ResolveInfo.DisplayNameComparator(getPackageManager()));

        SharedPreferences prefs = getSharedPreferences("sticker_creator", MODE_PRIVATE);
        Gson gson = new Gson();
        // Gson returns null for an empty string, so before any share has been recorded recent is
        // null and only the priority and label orders apply.
        LinkedList<String> recent = gson.fromJson(prefs.getString(PREF_KEY_USED_APP_LIST, ""),
                new TypeToken<LinkedList<String>>() {}.getType());

        if (recent != null) {
            for (String item : recent) {
                for (ResolveInfo info : appInfoList) {
                    if (item.equals(info.activityInfo.packageName) && !sortedList.contains(info)) {
                        sortedList.add(info);
                    }
                }
            }
        }
        for (String item : sPriorityAppList) {
            for (ResolveInfo info : appInfoList) {
                if (item.equals(info.activityInfo.packageName) && !sortedList.contains(info)) {
                    sortedList.add(info);
                }
            }
        }
        for (ResolveInfo info : appInfoList) {
            if (!sortedList.contains(info)) {
                sortedList.add(info);
            }
        }
        return sortedList;
    }

    /**
     * Both delete paths show their confirmation under the tag "DeleteSticker", so this finds
     * whichever is open.
     */
    private void dismissDeleteDialogIfShown() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            Fragment dialogFragment = fm.findFragmentByTag("DeleteSticker");
            if (dialogFragment != null) {
                ConfirmDeleteDialog dialog = (ConfirmDeleteDialog)dialogFragment;
                dialog.dismiss();
            }
        }
    }

    /**
     * Deletes the adapter's selected files from storage, rebuilds the application's placed-sticker
     * list without any view whose path matches a deleted file, and reloads the adapter. The
     * adapter selection is the source, so it must mirror the grid's check state before this runs.
     */
    private void deleteStickers() {
        if (mGridView != null) {
            StickerListAdapter adapter = (StickerListAdapter) mGridView.getAdapter();
            if (adapter != null) {
                // delete stickers from both storage and memory data
                List<String> list = adapter.getSelectedItems();
                StorageUtils.deleteStickers(this, list);

                StickerCreatorApplication app = getApp();
                List<GestureDetectView> imageList = app.getStickerList();
                List<GestureDetectView> tempList = new ArrayList<>();
                // The list object is used as the lock while the filtered copy is built and swapped
                // in through clearStickerList and setStickerList.
                synchronized (imageList) {
                    for (int i = 0; i < imageList.size(); i++) {
                        GestureDetectView image = imageList.get(i);
                        boolean delete = false;
                        for (int j = 0; j < list.size(); j++) {
                            String filePath = list.get(j);
                            // Null entries in the selection never match and are skipped.
                            if (filePath != null && filePath.equals(image.getPath())) {
                                delete = true;
                                break;
                            }
                        }
                        if (!delete) {
                            tempList.add(image);
                        }
                    }
                    app.clearStickerList();
                    app.setStickerList(tempList);
                }
                adapter.updateData();
            }
        }
    }

    /**
     * Looks for the confirm variant first and then the plain one, and calls the fragment's
     * onDismiss with its own dialog; only the first one found is closed.
     */
    private void closeTermsAndConditionsDialog() {
        FragmentManager fm = getFragmentManager();
        Fragment dialog = fm.findFragmentByTag("TermsAndConditionsConfirm");
        if (dialog == null) {
            dialog = fm.findFragmentByTag("TermsAndConditions");
        }
        if (dialog != null && dialog instanceof TermsAndConditionsDialog) {
            ((TermsAndConditionsDialog) dialog).onDismiss(((TermsAndConditionsDialog) dialog).getDialog());
        }
    }

    /**
     * Persists the agreement, sets up analytics and, on API 23 and later, requests read storage
     * directly under the sticker-list request code without the rationale dialog.
     */
    public void notifyAcceptTermsAndConditions() {
        StickerCreatorGaGtmUtils.setIsAgreeTermsAndConditions(getApplicationContext(), true);
        initGaGtmSetting();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int selfPermissionCheck = checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            if (selfPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_SHOW_STICKER_LIST);
            }
        }
    }

    /**
     * The tag lookup keeps a second license dialog from being added while one is shown.
     */
    public void showSoftwareLicenseDialog() {
        FragmentManager fm = getFragmentManager();
        String dialogTag = "SoftwareLicense";
        if (fm.findFragmentByTag(dialogTag) == null) {
            SoftwareLicenseDialog dialog = SoftwareLicenseDialog.getInstance(fm);
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            dialog.setBuilder(builder);
            dialog.setDialogController(mDialogController);
            dialog.show(fm, dialogTag);
        }
    }

    /**
     * isShowConfirm picks both the variant and the tag; onResume passes true before acceptance and
     * the menu passes false, and the two tags let closeTermsAndConditionsDialog find either.
     */
    private void showTermsAndConditionsDialog(boolean isShowConfirm) {
        FragmentManager fm = getFragmentManager();
        String dialogTag = "TermsAndConditions";
        if (isShowConfirm) {
            dialogTag = "TermsAndConditionsConfirm";
        }

        if (fm.findFragmentByTag(dialogTag) == null) {
            TermsAndConditionsDialog dialog = TermsAndConditionsDialog.getInstance(fm, isShowConfirm);
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            dialog.setBuilder(builder);
            dialog.setDialogController(mDialogController);
            dialog.show(fm, dialogTag);
        }
    }

    /**
     * Kept in mSomcPermissionDialog1 so onResume can dismiss it. The positive button clears the
     * shown flag, asks the system for the permissions tied to the request code, and dismisses the
     * dialog; other buttons do nothing here, leaving the flag set until onResume dismisses it.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showSomcPermissionDialog1(final int request, String description) {
        FragmentManager fm = getFragmentManager();
        String dialogTag = "SomcPermissionDialog1";
        if (fm.findFragmentByTag(dialogTag) == null) {
            mSomcPermissionDialog1 = SomcPermissionDialog1.getInstance(fm, description);
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            mSomcPermissionDialog1.setBuilder(builder);
            mSomcPermissionDialog1.setDialogController(mDialogController);
            mSomcPermissionDialog1.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                mIsSomcPermissionDialog1Shown = false;
                                if (request == PERMISSIONS_REQUEST_SHOW_STICKER_LIST) {
                                    PermissionUtils.checkAndRequestPermissions(StickerSelectorActivity.this, request, android.Manifest.permission.READ_EXTERNAL_STORAGE);
                                } else if (request == PERMISSIONS_REQUEST_CREATE_STICKER) {
                                    PermissionUtils.checkAndRequestPermissions(StickerSelectorActivity.this, request,
                                            android.Manifest.permission.CAMERA,
                                            android.Manifest.permission.READ_PHONE_STATE,
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                } else if (request == PERMISSIONS_REQUEST_PUT_EXTRA) {
                                    PermissionUtils.checkAndRequestPermissions(StickerSelectorActivity.this, request,
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }
                                mSomcPermissionDialog1.dismiss();
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            // Set before show so the check methods stay idle until the user answers.
            mIsSomcPermissionDialog1Shown = true;
            mSomcPermissionDialog1.show(fm, dialogTag);
        }
    }

    /**
     * The positive button opens this package's application details settings; the negative button
     * closes the dialog and also finishes the activity when read storage is still not granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showSomcPermissionDialog2(String description) {
        FragmentManager fm = getFragmentManager();
        String dialogTag = "SomcPermissionDialog2";
        if (fm.findFragmentByTag(dialogTag) == null) {
            final SomcPermissionDialog2 dialog = SomcPermissionDialog2.getInstance(fm, description);
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            dialog.setBuilder(builder);
            dialog.setDialogController(mDialogController);
            dialog.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            mIsSomcPermissionDialog2Shown = false;
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // Settings resolves the package URI to the details screen of that
                            // package name.
                            intent.setData(Uri.parse("package:com.velnenor.androidapp.cameraaddon.stickercreator"));
                            startActivity(intent);
                            dialog.dismiss();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            mIsSomcPermissionDialog2Shown = false;
                            dialog.dismiss();
                            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                finish();
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            mIsSomcPermissionDialog2Shown = true;
            dialog.show(fm, dialogTag);
        }
    }

    /**
     * Landscape gets 5 columns and portrait 3; any other orientation value keeps the current
     * count. resetItemSize runs in every case, and the adapter must already be set or the call
     * fails.
     */
    private void setGridViewColumnSize(int orientation) {
        switch (orientation) {
        case Configuration.ORIENTATION_LANDSCAPE:
            mGridView.setNumColumns(GRIDVIEW_COLUMN_SIZE_LANDSCAPE);
            break;
        case Configuration.ORIENTATION_PORTRAIT:
            mGridView.setNumColumns(GRIDVIEW_COLUMN_SIZE_PORTRAIT);
            break;
        }
        StickerListAdapter adapter = (StickerListAdapter) mGridView.getAdapter();
        adapter.resetItemSize();
    }

    /**
     * For the camera key only non-long-press events other than key-up reach normal dispatch, so
     * long presses and releases are consumed; for the focus key only the release is consumed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_CAMERA) {
            if (!event.isLongPress() && event.getAction() != KeyEvent.ACTION_UP) {
                return super.dispatchKeyEvent(event);
            } else {
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_FOCUS) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Builds file URIs from the adapter's selected paths, skipping nulls; an empty selection gives
     * an empty list.
     */
    private ArrayList<Uri> makeStickerUriList() {
        StickerListAdapter adapter = (StickerListAdapter) mGridView.getAdapter();
        mGridView.getCheckedItemIds();
        List<String> list = adapter.getSelectedItems();
        ArrayList<Uri> uriList = new ArrayList<>();

        for (String file : list) {
            if (file != null) {
                uriList.add(Uri.fromFile(new File(file)));
            }
        }
        return uriList;
    }

    /**
     * Makes the empty-state view for the current orientation the grid's empty view, which the grid
     * shows while the adapter has no items, and hides the other orientation's view; other
     * orientation values change nothing.
     */
    private void updateNoStickersLayout() {
        if (mGridView != null) {
            View land = findViewById(R.id.no_stickers_layout_land);
            View port = findViewById(R.id.no_stickers_layout_port);
            Configuration config = getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                port.setVisibility(View.GONE);
                mGridView.setEmptyView(land);
            } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                land.setVisibility(View.GONE);
                mGridView.setEmptyView(port);
            }
        }
    }

    private void initGaGtmSetting() {
        // The initialised flag is cleared before it is tested, so initGaGtm runs on each call
        // whenever the getter reflects that reset.
        getApp().setInitedGaGtmSetting(false);
        if (!getApp().isInitedGaGtmSetting()) {
            StickerCreatorGaGtmUtils.initGaGtm(StickerSelectorActivity.this, getCallingPackage());
        }
    }

    /**
     * The application object is cast to the app's own Application subclass, which holds the
     * placed-sticker list and multi-window state.
     */
    private StickerCreatorApplication getApp() {
        return (StickerCreatorApplication) getApplication();
    }

    private AbsListView.MultiChoiceModeListener mMultiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {

        // Clears the adapter selection so each action mode starts empty, and titles the bar with
        // the checked count; returning true starts the mode.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            ((StickerListAdapter) mGridView.getAdapter()).clearSelectItems();
            mMenuResId = R.menu.sticker_selector_multi_select;
            getMenuInflater().inflate(R.menu.sticker_selector_multi_select, menu);
            findViewById(R.id.button_layout).setVisibility(View.GONE);
            mode.setTitle(getString(R.string.selected_count, mGridView.getCheckedItemCount()));
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Stores the mode so the single-sticker delete path can hand it to the confirmation
            // dialog.
            mActionMode = mode;
            mode.setTitle(getString(R.string.selected_count, mGridView.getCheckedItemCount()));
            return true;
        }

        // Restores the single-select state and the button layout whichever menu was active before,
        // and clears the adapter selection.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            ((StickerListAdapter) mGridView.getAdapter()).clearSelectItems();
            mMenuResId = R.menu.sticker_selector_single_select;
            findViewById(R.id.button_layout).setVisibility(View.VISIBLE);
        }

        // Returns true for place and delete only; the license and terms items return false after
        // opening their dialogs.
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Debug.v(TAG, "onActionItemClicked mode:" + mode + " item:" + item);
            boolean ret = false;

            if (item.getItemId() == R.id.place) {
                ret = onPlaceClicked(mode, item);
            } else if (item.getItemId() == R.id.delete) {
                ret = onDeleteClicked(mode, item);
            } else if (item.getItemId() == R.id.menu_licence_dialog) {
                showSoftwareLicenseDialog();
            } else if (item.getItemId() == R.id.menu_terms_and_conditions) {
                showTermsAndConditionsDialog(false);
            }
            return ret;
        }

        // Does nothing with no checked items, and shows the limit toast when checked plus placed
        // exceeds 10. Under the limit, an ACTION_VIEW launch opens the creator in photo-shooting
        // mode with the checked URIs, a launch with no action returns the URIs as the result and
        // finishes, and any other action launches nothing; the place event is pushed in all three
        // cases.
        private boolean onPlaceClicked(ActionMode mode, MenuItem item) {
            Debug.v(TAG, "onPlaceClicked checkedItemCount:" + mGridView.getCheckedItemCount());
            if (mGridView.getCheckedItemCount() > 0) {
                int stickerListSize = getApp().getStickerList().size();
                Debug.v(TAG, "onPlaceClicked stickerListSize:" + stickerListSize);
                if (mGridView.getCheckedItemCount() + stickerListSize > STICKER_PLACE_LIMIT) {
                    mToastHelper.showRotatableToastMessage(R.string.error_sticker_place_limit_text,
                            Toast.LENGTH_SHORT, RotatableToast.ToastPosition.BOTTOM,
                            getResources().getConfiguration().orientation, true);
                } else {
                    Intent requestIntent = getIntent();
                    if (requestIntent != null && requestIntent.getAction() != null) {
                        if (requestIntent.getAction().equals(Intent.ACTION_VIEW)) {
                            Intent intent = new Intent(StickerSelectorActivity.this, StickerCreatorActivity.class);
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.putExtra("MODE",
                                    PhotoShootingModeAction.class.getSimpleName());
                            intent.putParcelableArrayListExtra("sticker_uri", makeStickerUriList());
                            startActivity(intent);
                        }
                    } else {
                        Intent result = new Intent();
                        result.putParcelableArrayListExtra("sticker_uri", makeStickerUriList());
                        setResult(Activity.RESULT_OK, result);
                        finish();
                    }
                    StickerCreatorGaGtmUtils.pushPlaceStickerEvent();
                }
            }
            return true;
        }

        // Opens the confirmation only when something is checked and no "DeleteSticker" dialog
        // exists; its click listener runs deleteStickers. The delete event is pushed on every
        // call, even with nothing checked.
        private boolean onDeleteClicked(ActionMode mode, MenuItem item) {
            if (mGridView.getCheckedItemCount() > 0) {
                FragmentManager fm = getFragmentManager();
                if (fm.findFragmentByTag("DeleteSticker") != null) {
                    // the delete dialog is already shown
                    return true;
                }
                ConfirmDeleteDialog dialog = ConfirmDeleteDialog.getInstance(mode);
                CustomDialog.Builder builder = new CustomDialog.Builder(StickerSelectorActivity.this);
                dialog.setBuilder(builder);
                dialog.setTitle(R.string.delete_dialog_title);
                dialog.setDialogController(mDialogController);
                dialog.setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteStickers();
                    }
                });
                dialog.show(fm, "DeleteSticker");
            }
            StickerCreatorGaGtmUtils.pushDeleteStickerEvent();
            return true;
        }

        // Copies the grid's check state into the adapter's selection, which deleteStickers and
        // makeStickerUriList read, then redraws the items.
        @Override
        public void onItemCheckedStateChanged(ActionMode mode,
                int position, long id, boolean checked) {
            Debug.v(TAG, "onItemCheckedStateChanged position:" + position
                    + " id:" + id + " checked:" + checked);
            if (mGridView != null) {
                mode.setTitle(getString(R.string.selected_count, mGridView.getCheckedItemCount()));

                ((StickerListAdapter) mGridView.getAdapter()).selectItem(position, checked);
                ((StickerListAdapter) mGridView.getAdapter()).notifyDataSetChanged();
            }
        }
    };

    /**
     * Opens ModeSelectorActivity from either orientation's mode button.
     */
    private View.OnClickListener mModeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(StickerSelectorActivity.this, ModeSelectorActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Shows the create chooser once, guarded by its tag; a picked row is dispatched by index to
     * camera, multi-shot animation or gallery.
     */
    private View.OnClickListener mCreateButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final FragmentManager fm = getFragmentManager();
            mDialogController = new DialogController(StickerSelectorActivity.this);
            if (fm.findFragmentByTag("SelectedStickerActionChooser") == null) {
                ItemSelectDialog dialog = ItemSelectDialog.getInstance(fm, "SelectedStickerActionChooser",
                        getString(R.string.dialog_title_create_sticker_by),
                        null,
                        new PairListAdapter(StickerSelectorActivity.this, android.R.layout.simple_list_item_1,
                                mCreateStickerActionList),
                        new DialogInterface.OnClickListener() {
                            private static final int ITEM_CAMERA = 0;

                            private static final int ITEM_ANIMATION = 1;

                            private static final int ITEM_PICTURE = 2;

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (which == ITEM_CAMERA) {
                                    // On API 23 and later the check runs 100 ms later on the main
                                    // thread, after this click callback returns; an immediate
                                    // grant launches the camera there, otherwise
                                    // onRequestPermissionsResult launches it.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        mUiThreadHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (checkPermissionCreateSticker() == PackageManager.PERMISSION_GRANTED) {
                                                    launchCamera();
                                                }
                                            }
                                        }, 100);
                                    } else {
                                        launchCamera();
                                    }
                                } else if (which == ITEM_PICTURE) {
                                    // The system picker offers any image type, and its result
                                    // returns to onActivityResult under REQUEST_CODE_GALLERY.
                                    StickerCreatorGaGtmUtils.pushImportPhotoEvent();
                                    Intent intent = new Intent();
                                    intent.setType("image/*");
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    startActivityForResult(intent, StickerCreatorApplication.REQUEST_CODE_GALLERY);
                                } else if (which == ITEM_ANIMATION) {
                                    // The text-added analytics flag is reset before the creator
                                    // starts in animation mode.
                                    StickerCreatorGaGtmUtils.setTextAdded(false);
                                    StickerCreatorGaGtmUtils.pushStartMultiShotEvent();
                                    Intent intent = new Intent(StickerSelectorActivity.this, StickerCreatorActivity.class);
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.putExtra("MODE",
                                            AnimationCreationModeAction.class.getSimpleName());
                                    startActivity(intent);
                                }
                            }
                        });
                CustomDialog.Builder builder = new CustomDialog.Builder(StickerSelectorActivity.this);
                dialog.setBuilder(builder);
                dialog.setDialogController(mDialogController);
                dialog.show(fm, "SelectedStickerActionChooser");
            }
        }
    };

    /**
     * The tapped position becomes the adapter's only selection before any check, so even a
     * rejected tap leaves it selected. With 10 stickers already placed the tap is refused with a
     * toast, and an empty adapter item is ignored; otherwise mMenuResId picks the action.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Debug.v(TAG, "onItemClick id:" + id);
            StickerListAdapter stickerListAdapter = (StickerListAdapter) mGridView.getAdapter();
            stickerListAdapter.clearSelectItems();
            stickerListAdapter.selectItem(position, true);

            if (getApp().getStickerList().size() >= STICKER_PLACE_LIMIT) {
                mToastHelper.showRotatableToastMessage(R.string.error_sticker_place_limit_text,
                        Toast.LENGTH_SHORT, RotatableToast.ToastPosition.BOTTOM,
                        getResources().getConfiguration().orientation, true);
                return;
            }
            mFileName = (String) parent.getAdapter().getItem(position);
            if (TextUtils.isEmpty(mFileName)) {
                return;
            }
            if (mMenuResId == R.menu.sticker_selector_multi_select) {
                mGridView.setItemChecked(position, true);
            } else if (mMenuResId == R.menu.sticker_selector_single_select) {
                // The action chooser opens only when the activity was launched with ACTION_VIEW.
                String action = getIntent().getAction();
                if (action == null || !action.equals(Intent.ACTION_VIEW)) {
                    return;
                }
                final FragmentManager fm = getFragmentManager();
                mDialogController = new DialogController(StickerSelectorActivity.this);
                if (fm.findFragmentByTag("SelectedStickerActionChooser") == null) {
                    ItemSelectDialog dialog = ItemSelectDialog.getInstance(fm, "SelectedStickerActionChooser",
                            null,
                            null,
                            new PairListAdapter(StickerSelectorActivity.this,
                                    android.R.layout.simple_list_item_1, mSingleChoiceActionList),
                            mOnClickListener);
                    CustomDialog.Builder builder = new CustomDialog.Builder(StickerSelectorActivity.this);
                    dialog.setBuilder(builder);
                    dialog.setDialogController(mDialogController);
                    dialog.show(fm, "SelectedStickerActionChooser");
                }
            } else if (mMenuResId == R.menu.sticker_selector_normal) {
                // In pick mode the tapped file is returned to the caller as a file URI and the
                // activity finishes.
                Intent result = new Intent();

                Uri uri = Uri.fromFile(new File(mFileName));
                result.setData(uri);

                setResult(Activity.RESULT_OK, result);
                finish();
            }
        }
    };

    /**
     * Handles the single-sticker chooser; its indices follow mSingleChoiceActionList, and each
     * action works on the adapter selection set by the tap.
     */
    private android.content.DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        static final int ITEM_TAKE_PHOTO = 0;

        static final int ITEM_SHARE = 1;

        static final int ITEM_DELETE = 2;

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            if (which == ITEM_TAKE_PHOTO) {
                StickerCreatorGaGtmUtils.pushPlaceStickerEvent();
                Intent intent = new Intent(StickerSelectorActivity.this, StickerCreatorActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putParcelableArrayListExtra("sticker_uri", makeStickerUriList());
                intent.putExtra("MODE",
                        PhotoShootingModeAction.class.getSimpleName());
                startActivity(intent);
            } else if (which == ITEM_SHARE) {
                // Lists every activity accepting an ACTION_SEND image/jpg and shows them in
                // recency and priority order; this chooser has no tag guard.
                final PackageManager packageManager = getPackageManager();
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpg");
                final List<ResolveInfo> appInfoList = sortAppInfoList(
                        packageManager.queryIntentActivities(intent, 0));
                final FragmentManager fm = getFragmentManager();
                mDialogController = new DialogController(StickerSelectorActivity.this);
                ItemSelectDialog dialog = ItemSelectDialog.getInstance(fm, "ActionChooserShare",
                        getString(R.string.cam_strings_file_share_title_txt),
                        null,
                        new ShareListAdapter(StickerSelectorActivity.this,
                                android.R.layout.simple_list_item_1,
                                appInfoList,
                                R.layout.listitem_share_light),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // which indexes the same sorted list the adapter shows, so the
                                // picked row maps to its ResolveInfo.
                                ResolveInfo info = appInfoList.get(which);
                                // most recently used app is prioritized in the app list displayed in this dialog
                                SharedPreferences prefs = getSharedPreferences("sticker_creator", MODE_PRIVATE);
                                Gson gson = new Gson();
                                LinkedList<String> recent = gson.fromJson(prefs.getString(PREF_KEY_USED_APP_LIST, ""),
                                        new TypeToken<LinkedList<String>>() {}.getType());
                                if (recent == null) {
                                    recent = new LinkedList<>();
                                }
                                // Remove then offerFirst moves the package to the front without
                                // duplicating it; the stored list has no size cap.
                                recent.remove(info.activityInfo.packageName);
                                recent.offerFirst(info.activityInfo.packageName);
                                prefs.edit().putString(PREF_KEY_USED_APP_LIST, gson.toJson(recent)).apply();
                                StickerCreatorGaGtmUtils.pushShareStickerEvent(info.activityInfo.packageName);

                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("image/jpg");
                                intent.setPackage(info.activityInfo.packageName);
                                Uri contentUri = null;
                                // Only the first selected sticker is shared, as a content URI
                                // looked up from its file path; when no content URI is found, an
                                // error toast is shown and the failure logged instead.
                                if (makeStickerUriList().size() > 0) {
                                    final Uri fileUri = makeStickerUriList().get(0);
                                    contentUri = StickerCreatorUtils.getImageContentUri(
                                            StickerSelectorActivity.this, fileUri.getPath());
                                }
                                if (contentUri != null) {
                                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                    startActivity(intent);
                                } else {
                                    mToastHelper.showRotatableToastMessage(R.string.error_other_text,
                                            Toast.LENGTH_SHORT, RotatableToast.ToastPosition.BOTTOM,
                                            getResources().getConfiguration().orientation, true);
                                    Debug.e(TAG, "Could not share sticker. Content uri for selected sticker was not found.");
                                }
                            }
                        });
                CustomDialog.Builder builder = new CustomDialog.Builder(StickerSelectorActivity.this);
                dialog.setBuilder(builder);
                dialog.setDialogController(mDialogController);
                dialog.show(fm, "ActionChooserShare");
            } else if (which == ITEM_DELETE) {
                StickerCreatorGaGtmUtils.pushDeleteStickerEvent();
                final FragmentManager fm = getFragmentManager();
                mDialogController = new DialogController(StickerSelectorActivity.this);
                if (fm.findFragmentByTag("DeleteSticker") == null) {
                    // mActionMode may be null here, since this chooser opens outside the
                    // multi-choice action mode.
                    ConfirmDeleteDialog dialog = ConfirmDeleteDialog.getInstance(mActionMode);
                    CustomDialog.Builder builder = new CustomDialog.Builder(StickerSelectorActivity.this);
                    dialog.setBuilder(builder);
                    dialog.setDialogController(mDialogController);
                    dialog.setTitle(R.string.delete_dialog_title);
                    dialog.setOnClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteStickers();
                        }
                    });
                    dialog.show(fm, "DeleteSticker");
                }
            }
        }
    };

    /**
     * Null until dialog 1 is first shown; onResume and the positive button dismiss it through this
     * field.
     */
    private SomcPermissionDialog1 mSomcPermissionDialog1;

    /**
     * The window must draw system bar backgrounds for setStatusBarColor to apply, and the
     * translucent status flag is cleared because it overrides the colour.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarColor(int color) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(color);
    }

    /**
     * Starts the creator in camera-capture mode for a result; onActivityResult forwards the
     * returned image back into the creator.
     */
    private void launchCamera() {
        Debug.v(TAG, "launchCamera");
        StickerCreatorGaGtmUtils.pushLaunchCameraEvent();
        Intent intent = new Intent(this, StickerCreatorActivity.class);
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("MODE", CaptureFromCameraAction.class.getSimpleName());
        startActivityForResult(intent, StickerCreatorApplication.REQUEST_CODE_ACTION_IMAGE_CAPTURE);
    }

    /**
     * Resends the returned image URI to StickerCreatorActivity as an ACTION_SEND stream; data must
     * not be null.
     */
    private void callStickerCreatorActivity(Intent data) {
        Uri uri = data.getData();
        Intent intent = new Intent(this, StickerCreatorActivity.class);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/jpg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(intent);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Debug.d(TAG, "onMultiWindowModeChanged() : " + isInMultiWindowMode + "  isForground: " + isForground);
        // Only an activity in the foreground entering multi-window mode hands over; leaving
        // multi-window or a change while paused does nothing.
        if (isForground && isInMultiWindowMode) {
            launchMultiWindow();
        }
    }

    /**
     * Copies the launching intent's extras, data and action into an intent for
     * MultiWindowActivity, then finishes. FLAG_ACTIVITY_FORWARD_RESULT passes this activity's
     * result target to the new one, so a caller waiting for a picked sticker gets the reply from
     * there.
     */
    private void launchMultiWindow() {
        Debug.d(TAG, "Launch multi window mode activity ");
        Intent launchIntent = new Intent();
        if (getIntent().getExtras() != null) {
            launchIntent.putExtras(getIntent().getExtras());
        }
        launchIntent.setData(getIntent().getData());
        launchIntent.setAction(getIntent().getAction());
        Debug.v(TAG, "launchActivity...flag = " + getApp().getIntentFlagsValue());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT
                | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        launchIntent.setClass(StickerSelectorActivity.this, MultiWindowActivity.class);
        launchIntent.putExtra("isActivityFinished", true);
        startActivity(launchIntent);
        finish();
    }
}
