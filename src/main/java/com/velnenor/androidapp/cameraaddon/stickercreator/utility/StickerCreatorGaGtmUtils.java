/*
 * Sends the app's usage analytics through Google Tag Manager using the GaGtmUtils singleton.
 * initGaGtm loads the container asynchronously. Only when loading succeeds does it register a
 * refresh listener, mark the application as initialised, push device-wide dimensions and the
 * launch event, and turn on exception parsing. Each public push method first puts its custom
 * dimensions into the data layer and then pushes one event, so the event goes out with those
 * values. All pushes go through pushCustomDimension and pushEvent, which drop them during monkey
 * test runs. Acceptance of the terms is stored in the default SharedPreferences, and mIsTextAdded
 * is a process-wide flag that the multi-shot text event clears.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.velnenor.androidapp.cameraaddon.stickercreator.BaseActivity;
import com.velnenor.androidapp.cameraaddon.stickercreator.R;
import com.velnenor.androidapp.cameraaddon.stickercreator.ShapeSelectorAdapter;
import com.velnenor.androidapp.cameraaddon.stickercreator.StickerCreatorApplication;
import com.velnenor.gagtmhelper.GaGtmExceptionParser;
import com.velnenor.gagtmhelper.GaGtmLog;
import com.velnenor.gagtmhelper.GaGtmUtils;

import java.util.List;
import java.util.Map;

public class StickerCreatorGaGtmUtils {

    private static final String TAG = StickerCreatorGaGtmUtils.class.getSimpleName();
    private static final String CONTAINER_ID = "GTM-XXXXXX";
    /**
     * Passed to GaGtmUtils.init together with the bundled default container resource.
     */
    private static final int MY_WANTED_TIMEOUT_SECONDS = 2;

    // GoogleAnalytics Event Category.
    private static final String GTM_EVENT_CATEGORY_TYPE_APP_LINK = "app_link";
    private static final String GTM_EVENT_CATEGORY_TYPE_UI_ACTION = "ui_action";
    // GoogleAnalytics Event Action.
    private static final String GTM_EVENT_ACTION_TYPE_LAUNCH_FROM = "launch_from";
    private static final String GTM_EVENT_ACTION_TYPE_LAUNCH_CAMERA = "launch_camera";
    private static final String GTM_EVENT_ACTION_TYPE_TAKE_PICTURE = "take_picture";
    private static final String GTM_EVENT_ACTION_TYPE_IMPORT_PHOTO = "import_photo";
    private static final String GTM_EVENT_ACTION_TYPE_CLIP_STICKER = "clip_sticker";
    private static final String GTM_EVENT_ACTION_TYPE_CREATE_STICKER = "create_sticker";
    private static final String GTM_EVENT_ACTION_TYPE_PLACE_STICKER = "place_sticker";
    private static final String GTM_EVENT_ACTION_TYPE_DELETE_STICKER = "delete_sticker";
    private static final String GTM_EVENT_ACTION_TYPE_SHARE_STICKER = "share_sticker";
    private static final String GTM_EVENT_ACTION_TYPE_EDIT_CAPTURED_IMAGE = "edit_captured_image";
    private static final String GTM_EVENT_ACTION_TYPE_SHARE_CAPTURED_IMAGE = "share_captured_image";
    private static final String GTM_EVENT_ACTION_TYPE_DELETE_CAPTURED_IMAGE = "delete_captured_image";
    private static final String GTM_EVENT_ACTION_TYPE_BACK_PRESSED = "back_pressed";
    private static final String GTM_EVENT_ACTION_TYPE_START_MULTI_SHOT = "start_multi_shot";
    private static final String GTM_EVENT_ACTION_TYPE_SAVE_MULTI_SHOT = "save_multi_shot";
    private static final String GTM_EVENT_ACTION_TYPE_SAVE_MULTI_SHOT_TEXT_ADDED = "text_added";
    // GoogleAnalytics Event Label.
    public static final String GTM_EVENT_LABEL_TYPE_VIEWFINDER_SCREEN = "viewfinder_screen";
    private static final String GTM_EVENT_LABEL_TYPE_CAMERA_KEY = "camera_key";
    private static final String GTM_EVENT_LABEL_TYPE_ON_SCREEN_BUTTON = "on_screen_button";
    public static final String GTM_EVENT_LABEL_TYPE_CUTOUT_SCREEN = "cutout_screen";
    /**
     * These labels contain spaces and are sent as-is as event labels for the shape chosen in
     * pushClipStickerEvent.
     */
    private static final String GTM_EVENT_LABEL_TYPE_STICKER_SHAPE_FREE_FORM = "free form";
    private static final String GTM_EVENT_LABEL_TYPE_STICKER_SHAPE_SMART_FORM = "smart form";
    private static final String GTM_EVENT_LABEL_TYPE_STICKER_SHAPE_CIRCLE = "circle";
    private static final String GTM_EVENT_LABEL_TYPE_STICKER_SHAPE_SQUARE = "square";
    // GoogleTagManager Custom Value.
    private static final String GTM_CUSTOM_VALUE_CAMERA_TYPE_FRONT_CAMERA = "front";
    private static final String GTM_CUSTOM_VALUE_CAMERA_TYPE_REAR_CAMERA = "rear";
    private static final String GTM_CUSTOM_VALUE_STICKER_TYPE_NORMAL = "normal";
    private static final String GTM_CUSTOM_VALUE_STICKER_TYPE_TRANSLUCENT = "translucent";
    private static final String GTM_CUSTOM_VALUE_ORIENTATION_TYPE_PORTRAIT = "portrait";
    private static final String GTM_CUSTOM_VALUE_ORIENTATION_TYPE_LANDSCAPE = "landscape";
    // GoogleTagManager Custom Argument.
    private static final String GTM_CUSTOM_KEY_DEVICE_ORIENTATION = "gagtm-sc-deviceOrientation";
    private static final String GTM_CUSTOM_KEY_CAMERA_TYPE = "gagtm-sc-cameraType";
    private static final String GTM_CUSTOM_KEY_CALLER_APP = "gagtm-sc-callerAppPackageName";
    private static final String GTM_CUSTOM_KEY_PHOTO_SOURCE = "gagtm-sc-photoSource";
    private static final String GTM_CUSTOM_KEY_NUMBER_OF_STICKERS = "gagtm-sc-numberOfStickers";
    private static final String GTM_CUSTOM_KEY_EDGE_WIDTH = "gagtm-sc-widthOfEdge";
    private static final String GTM_CUSTOM_KEY_STICKER_TYPE = "gagtm-sc-stickerType";
    private static final String GTM_CUSTOM_KEY_BUILD_MODEL = "gagtm-deviceBuildModel";
    private static final String GTM_CUSTOM_KEY_BUILD_ID = "gagtm-deviceBuildId";
    private static final String GTM_CUSTOM_KEY_BUILD_TYPE = "gagtm-deviceBuildType";
    // GoogleAnalytics Preference Key.
    private static final String GTM_PREFERENCE_KEY_IS_AGREE_TERMS_AND_CONDITIONS = "is_agree_terms_and_conditions";

    /**
     * This flag is static, so it is shared by every caller in the process. It changes only through
     * setTextAdded and pushSaveMultiShotTextEvent.
     */
    private static boolean mIsTextAdded = false;

    /**
     * The callback below reads the activity's application, intent and package after the container
     * loads asynchronously, so the activity passed here is used after this method returns. The
     * from argument is handed unchanged to pushLunchFromEvent.
     */
    public static void initGaGtm(final Activity activity, final String from) {
        Debug.v(TAG, "InitGaGtm");

        // Set Log.
        GaGtmLog.enable(false);

        GaGtmUtils.getInstance().init(
                activity.getApplicationContext(),
                CONTAINER_ID,
                R.raw.gtm_default_container,
                false,
                MY_WANTED_TIMEOUT_SECONDS,
                new GaGtmUtils.OnContainerLoadedListener() {
                    @Override
                    public void onContainerLoaded(boolean success) {
                        // When loading fails, the application's inited flag is never set. No user
                        // dimensions, launch event or exception parsing follow either.
                        if (!success) {
                            Debug.w(TAG, "Failed to load Google Tag Manager container");
                            return;
                        }

                        // The listener re-applies the container defaults each time the holder
                        // reports that a container is available.
                        ContainerAvailableCallback callback = new ContainerAvailableCallback();
                        ContainerHolder containerHolder = GaGtmUtils.getInstance().getContainerHolder();
                        containerHolder.setContainerAvailableListener(callback);

                        // initial done
                        StickerCreatorApplication application = (StickerCreatorApplication) activity.getApplication();
                        // The flag is kept on the application object so code elsewhere can tell
                        // that initialisation finished successfully.
                        application.setInitedGaGtmSetting(true);

                        // User-scope dimensions go first so the launch event that follows already
                        // has build model, ID, type and sticker count in the data layer.
                        pushCustomDimensionOfUserScope();
                        pushLunchFromEvent(activity, from);

                        GaGtmExceptionParser.enableExceptionParsing(activity.getApplicationContext());
                    }
                }
        );
    }

    /**
     * Calls setContainerDefaults whenever the holder reports a container version, so newly
     * available containers get the same defaults.
     */
    private static class ContainerAvailableCallback implements ContainerHolder.ContainerAvailableListener {
        @Override
        public void onContainerAvailable(ContainerHolder containerHolder, String containerVersion) {
            GaGtmUtils.getInstance().setContainerDefaults();
        }
    }

    /**
     * A null context writes nothing. commit stores the value synchronously, so a read straight
     * afterwards sees it.
     */
    public static void setIsAgreeTermsAndConditions(Context context, boolean isAgree) {
        if (context != null) {
            Debug.v(TAG, "setIsAgreeTermsAndConditions:%s", isAgree);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPreferences.edit()
                    .putBoolean(GTM_PREFERENCE_KEY_IS_AGREE_TERMS_AND_CONDITIONS, isAgree)
                    .commit();
        }
    }

    /**
     * Returns false for a null context or when the value was never stored.
     */
    public static boolean isAgreeTermsAndConditions(Context context) {
        boolean isAgree = false;
        if (context != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            isAgree = sharedPreferences.getBoolean(GTM_PREFERENCE_KEY_IS_AGREE_TERMS_AND_CONDITIONS, false);
        }
        return isAgree;
    }

    /**
     * Works out which app started this one, pushes it as the caller-app dimension, and then pushes
     * a launch_from event labelled with the intent action. A null activity or intent pushes
     * nothing.
     */
    public static void pushLunchFromEvent(Activity activity, String from) {

        String packageName = "";

        if (activity != null) {
            Intent intent = activity.getIntent();

            if (intent != null) {
                String action = intent.getAction();

                // An explicit from always wins over the intent. Only when from is null does the
                // action decide. SEND or EDIT gives an empty package, MAIN looks at the running
                // tasks, and any other action leaves the package empty but still pushes. When both
                // from and the action are null, the method returns with nothing pushed.
                if (from != null) {
                    packageName = from;
                } else if (action != null) {
                    if (action.equals(Intent.ACTION_SEND) ||
                            action.equals(Intent.ACTION_EDIT)) {
                        packageName = "";

                    } else if (action.equals(Intent.ACTION_MAIN)) {
                        // The loop assigns each task's base package in list order and stops at the
                        // first one that is not this app. For tasks [this app, launcher] it yields
                        // the launcher's package. If every task belongs to this app, it ends with
                        // this app's own package, and an empty list leaves it empty.
                        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(Integer.MAX_VALUE);
                        // A null task list returns before any dimension or event is pushed.
                        if (list == null) {
                            return;
                        }
                        // Take the first task that was not started by this app.
                        for (ActivityManager.RunningTaskInfo taskInfo : list) {
                            packageName = taskInfo.baseActivity.getPackageName();
                            if (activity.getPackageName().equals(packageName)) {
                                continue;
                            }
                            break;
                        }
                    }
                } else {
                    return;
                }

                // The caller-app dimension is pushed before the event. When from was given but the
                // intent has no action, the label is null, so pushEvent drops the event after the
                // dimension has already gone out.
                pushCustomDimensionOfCallerApp(packageName);

                Debug.v(TAG, "initGaGtmSetting launch-from packageName:%s action:%s", packageName, intent.getAction());
                pushEvent(GTM_EVENT_CATEGORY_TYPE_APP_LINK, GTM_EVENT_ACTION_TYPE_LAUNCH_FROM,
                        intent.getAction(), 0);
            }
        }
    }

    /**
     * Pushes camera, orientation and sticker-type dimensions, then a take_picture event. Its label
     * says whether the camera key or the on-screen button was used, and its value is
     * numOfStickers. For example, a camera-key shot with 3 stickers gives label camera_key and
     * value 3.
     */
    public static void pushTakePictureEvent(Context context, BaseActivity.CameraState cameraState,
                                            OrientationUtils.LayoutOrientation orientation, boolean isCameraKey,
                                            int numOfStickers, boolean isTranslucent) {

        String eventLabelType = isCameraKey ? GTM_EVENT_LABEL_TYPE_CAMERA_KEY
                : GTM_EVENT_LABEL_TYPE_ON_SCREEN_BUTTON;

        pushCustomDimensionOfCameraType(cameraState);
        pushCustomDimensionOfDeviceOrientation(orientation);
        pushCustomDimensionOfStickerType(
                isTranslucent ? StickerCreatorGaGtmUtils.GTM_CUSTOM_VALUE_STICKER_TYPE_TRANSLUCENT
                        : StickerCreatorGaGtmUtils.GTM_CUSTOM_VALUE_STICKER_TYPE_NORMAL);

        pushEvent(GTM_EVENT_CATEGORY_TYPE_UI_ACTION,
                GTM_EVENT_ACTION_TYPE_TAKE_PICTURE, eventLabelType, numOfStickers);

        Debug.v(TAG, "pushTakePictureEvent camera:%s oriantation:%s type:%s sticker:%s ",
                cameraState.name(), orientation.name(), eventLabelType, numOfStickers);
    }

    public static void pushImportPhotoEvent() {
        Debug.v(TAG, "pushImportPhotoEvent");
        pushEvent(GTM_EVENT_CATEGORY_TYPE_UI_ACTION,
                GTM_EVENT_ACTION_TYPE_IMPORT_PHOTO, "", 0);
    }

    public static void pushClipStickerEvent(Context context, String from,
                                            BaseActivity.CameraState cameraState, ShapeSelectorAdapter.Shape shape) {

        // A non-empty from is recorded as the photo source in place of the camera type. A camera
        // type is pushed only for the two preview states.
        if (!TextUtils.isEmpty(from)) {
            pushCustomDimension(DataLayer.mapOf(GTM_CUSTOM_KEY_PHOTO_SOURCE, from));
        } else {
            pushCustomDimensionOfCameraType(cameraState);
        }

        String strShape = "";

        // Any shape that is not one of the four listed leaves the label empty, and the event is
        // still pushed.
        switch (shape) {
            case FREE_FORM:
                strShape = GTM_EVENT_LABEL_TYPE_STICKER_SHAPE_FREE_FORM;
                break;
            case SMART_FORM:
                strShape = GTM_EVENT_LABEL_TYPE_STICKER_SHAPE_SMART_FORM;
                break;
            case CIRCLE:
                strShape = GTM_EVENT_LABEL_TYPE_STICKER_SHAPE_CIRCLE;
                break;
            case SQUARE:
                strShape = GTM_EVENT_LABEL_TYPE_STICKER_SHAPE_SQUARE;
                break;
            default:
                break;
        }

        pushEvent(GTM_EVENT_CATEGORY_TYPE_UI_ACTION,
                GTM_EVENT_ACTION_TYPE_CLIP_STICKER, strShape, 0);

        Debug.v(TAG, "pushClipStickerEvent camera:%s, shape:%s, from:%s",
                cameraState.name(), strShape, from);
    }

    /**
     * Pushes the source or camera type, orientation and edge width, then a create_sticker event.
     * The event's label comes from the edge pattern and its value is editTime.
     */
    public static void pushCreateStickerEvent(TextureUtils.TexturePattern edgeType, String from,
                                              BaseActivity.CameraState cameraState,
                                              OrientationUtils.LayoutOrientation orientation,
                                              long editTime, int width) {

        if (!TextUtils.isEmpty(from)) {
            pushCustomDimension(DataLayer.mapOf(GTM_CUSTOM_KEY_PHOTO_SOURCE, from));
        } else {
            pushCustomDimensionOfCameraType(cameraState);
        }

        pushCustomDimensionOfDeviceOrientation(orientation);
        pushCustomDimensionOfEdgeWidth(width);

        // The event value is a long, so editTime passes through without narrowing.
        pushEvent(GTM_EVENT_CATEGORY_TYPE_UI_ACTION,
                GTM_EVENT_ACTION_TYPE_CREATE_STICKER, edgeType.getGaLabel(), editTime);

        Debug.v(TAG, "pushCreateStikerEvent edgeType:%s, camera:%s, orientation:%s, edit:%s " +
                        "from:%s, width:%s",
                edgeType.getGaLabel(), cameraState, orientation, editTime, from, width);
    }

    public static void pushPlaceStickerEvent() {
        Debug.v(TAG, "pushPlaceStickerEvent");
        pushEvent(GTM_EVENT_CATEGORY_TYPE_UI_ACTION,
                GTM_EVENT_ACTION_TYPE_PLACE_STICKER, "", 0);
    }

    public static void pushDeleteStickerEvent() {
        Debug.v(TAG, "pushDeleteStickerEvent");
        pushEvent(GTM_EVENT_CATEGORY_TYPE_UI_ACTION,
                GTM_EVENT_ACTION_TYPE_DELETE_STICKER, "", 0);
    }

    public static void pushShareStickerEvent(String label) {
        Debug.v(TAG, "pushShareStickerEvent label:%s", label);
        pushEvent(GTM_EVENT_CATEGORY_TYPE_UI_ACTION,
                GTM_EVENT_ACTION_TYPE_SHARE_STICKER, label, 0);
    }

    public static void pushEditCapturedImageEvent() {
        Debug.v(TAG, "pushEditCapturedImageEvent");
        pushEvent(GTM_EVENT_CATEGORY_TYPE_UI_ACTION,
                GTM_EVENT_ACTION_TYPE_EDIT_CAPTURED_IMAGE, " ", 0);
    }

    public static void pushShareCapturedImageEvent(String label) {
        Debug.v(TAG, "pushShareCapturedImageEvent label:%s", label);
        pushEvent(GTM_EVENT_CATEGORY_TYPE_UI_ACTION,
                GTM_EVENT_ACTION_TYPE_SHARE_CAPTURED_IMAGE, label, 0);
    }

    public static void pushDeleteCapturedImageEvent() {
        Debug.v(TAG, "pushDeleteCapturedImageEvent");
        pushEvent(GTM_EVENT_CATEGORY_TYPE_UI_ACTION,
                GTM_EVENT_ACTION_TYPE_DELETE_CAPTURED_IMAGE, "", 0);
    }

    public static void pushBackPressedEvent(String label) {
        Debug.v(TAG, "pushBackPressedEvent label:%s", label);
        pushEvent(GTM_EVENT_CATEGORY_TYPE_UI_ACTION,
                GTM_EVENT_ACTION_TYPE_BACK_PRESSED, label, 0);
    }

    public static void pushStartMultiShotEvent() {
        Debug.v(TAG, "pushStartMultiShotEvent");
        pushEvent(GTM_EVENT_CATEGORY_TYPE_UI_ACTION,
                GTM_EVENT_ACTION_TYPE_START_MULTI_SHOT, "", 0);
    }

    public static void pushSaveMultiShotEvent() {
        Debug.v(TAG, "pushSaveMultiShotEvent");
        pushEvent(GTM_EVENT_CATEGORY_TYPE_UI_ACTION,
                GTM_EVENT_ACTION_TYPE_SAVE_MULTI_SHOT, "", 0);
    }

    /**
     * Pushes the text_added event and then clears the shared flag, so the next multi-shot starts
     * with the flag false unless setTextAdded is called again.
     */
    public static void pushSaveMultiShotTextEvent() {
        Debug.v(TAG, "pushSaveMultiShotTextEvent");
        pushEvent(GTM_EVENT_CATEGORY_TYPE_UI_ACTION,
                GTM_EVENT_ACTION_TYPE_SAVE_MULTI_SHOT_TEXT_ADDED, "", 0);

        mIsTextAdded = false;
    }

    public static void pushLaunchCameraEvent() {
        Debug.v(TAG, "pushLaunchCameraEvent");
        pushEvent(GTM_EVENT_CATEGORY_TYPE_UI_ACTION,
                GTM_EVENT_ACTION_TYPE_LAUNCH_CAMERA, "", 0);
    }

    /**
     * Pushed once per successful init. The sticker count is read from StorageUtils at that moment
     * and converted to a string before it is pushed.
     */
    private static void pushCustomDimensionOfUserScope() {
        Debug.v(TAG, "pushCustomDimensionOfUserScope");
        pushCustomDimension(DataLayer.mapOf(GTM_CUSTOM_KEY_BUILD_MODEL, Build.MODEL,
                GTM_CUSTOM_KEY_BUILD_ID, Build.ID,
                GTM_CUSTOM_KEY_BUILD_TYPE, Build.TYPE,
                GTM_CUSTOM_KEY_NUMBER_OF_STICKERS, String.valueOf(StorageUtils.getStickerCount())));
    }

    /**
     * Any state other than the back or front preview pushes nothing, so whatever camera type was
     * pushed earlier stays in the data layer.
     */
    private static void pushCustomDimensionOfCameraType(BaseActivity.CameraState cameraState) {
        if (cameraState == BaseActivity.CameraState.PREVIEW_BACK) {
            pushCustomDimension(DataLayer.mapOf(GTM_CUSTOM_KEY_CAMERA_TYPE,
                    StickerCreatorGaGtmUtils.GTM_CUSTOM_VALUE_CAMERA_TYPE_REAR_CAMERA));
        } else if (cameraState == BaseActivity.CameraState.PREVIEW_FRONT) {
            pushCustomDimension(DataLayer.mapOf(GTM_CUSTOM_KEY_CAMERA_TYPE,
                    StickerCreatorGaGtmUtils.GTM_CUSTOM_VALUE_CAMERA_TYPE_FRONT_CAMERA));
        }
    }

    /**
     * Orientations other than Landscape and Portrait push nothing, leaving the previous value in
     * place.
     */
    private static void pushCustomDimensionOfDeviceOrientation(OrientationUtils.LayoutOrientation orientation) {
        switch (orientation) {
            case Landscape:
                pushCustomDimension(DataLayer.mapOf(GTM_CUSTOM_KEY_DEVICE_ORIENTATION,
                        StickerCreatorGaGtmUtils.GTM_CUSTOM_VALUE_ORIENTATION_TYPE_LANDSCAPE));
                break;
            case Portrait:
                pushCustomDimension(DataLayer.mapOf(GTM_CUSTOM_KEY_DEVICE_ORIENTATION,
                        StickerCreatorGaGtmUtils.GTM_CUSTOM_VALUE_ORIENTATION_TYPE_PORTRAIT));
                break;
            default:
                break;
        }
    }

    /**
     * The width is pushed as a boxed int, whereas the sticker count in the user-scope push is
     * converted to a string.
     */
    private static void pushCustomDimensionOfEdgeWidth(int width) {
        pushCustomDimension(DataLayer.mapOf(GTM_CUSTOM_KEY_EDGE_WIDTH, width));
    }

    private static void pushCustomDimensionOfCallerApp(String packageName) {
        pushCustomDimension(DataLayer.mapOf(GTM_CUSTOM_KEY_CALLER_APP, packageName));
    }

    private static void pushCustomDimensionOfStickerType(String type) {
        pushCustomDimension(DataLayer.mapOf(GTM_CUSTOM_KEY_STICKER_TYPE, type));
    }

    /**
     * Drops the push during a monkey test or when the map is null. Otherwise the map goes straight
     * to the data layer.
     */
    private static void pushCustomDimension(Map<String, Object> metadata) {
        if (isEnableGaGtm() && metadata != null) {
            GaGtmUtils.getInstance().pushToDataLayer(metadata);
            Debug.v(TAG, "pushCustomDimension done");
        }
    }

    /**
     * The log is written before filtering, so events that are dropped still appear in the log. An
     * event with a null category, action or label is never sent, while an empty label passes.
     */
    private static void pushEvent(String eventCategory, String eventAction, String eventLabel, long eventValue) {
        Debug.v(TAG, "pushEvent eventCategory:%s eventAction:%s eventLabel:%s eventValue:%d",
                eventCategory, eventAction, eventLabel, eventValue);
        if (isEnableGaGtm() && eventCategory != null && eventAction != null && eventLabel != null) {
            GaGtmUtils.getInstance().pushEvent(eventCategory, eventAction, eventLabel, eventValue);
            Debug.v(TAG, "pushEvent done");
        }
    }

    /**
     * isUserAMonkey returns true while the UI exerciser monkey drives the device, which suppresses
     * every analytics push during such runs.
     */
    private static boolean isEnableGaGtm() {
        return (ActivityManager.isUserAMonkey() == false);
    }

    /**
     * Returns the shared flag, which setTextAdded sets and pushSaveMultiShotTextEvent clears.
     */
    public static boolean isTextAdded() {
        return mIsTextAdded;
    }

    public static void setTextAdded(boolean isTextAdded) {
        mIsTextAdded = isTextAdded;
    }
}
