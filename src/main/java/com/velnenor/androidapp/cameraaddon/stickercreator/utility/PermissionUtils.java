/*
 * Runtime permission helpers for Android 6.0 and later. They check and request missing permissions
 * and build dialog text listing each missing permission's group label with an app-specific
 * description. Both builders look each ungranted permission up in two static maps: the platform
 * group name for the label and a string resource for the explanation. shouldShowRequestPermissions
 * reports whether the platform wants a rationale shown for any of the given permissions.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.os.Build;

import com.velnenor.androidapp.cameraaddon.stickercreator.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.M)
public class PermissionUtils {
    private static final String TAG = "PermissionUtils";

    /**
     * Keys are the permissions the dialog builders support; both storage permissions share one
     * group.
     */
    private static final Map<String, String> PERMISSION_GROUP_MAP;
    static {
        Map<String, String> map = new HashMap<>();
        map.put("android.permission.CAMERA", "android.permission-group.CAMERA");
        map.put("android.permission.READ_PHONE_STATE", "android.permission-group.PHONE");
        map.put("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission-group.STORAGE");
        map.put("android.permission.READ_EXTERNAL_STORAGE", "android.permission-group.STORAGE");
        PERMISSION_GROUP_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Must have the same keys as PERMISSION_GROUP_MAP. The value is unboxed to an int for
     * getString, so a permission absent here throws NullPointerException in the builders.
     */
    private static final Map<String, Integer> DESCRIPTION_MAP;
    static {
        Map<String, Integer> map = new HashMap<>();
        map.put("android.permission.CAMERA", R.string.sticker_creator_runtimepermission_strings_camera_permission);
        map.put("android.permission.READ_PHONE_STATE", R.string.sticker_creator_runtimepermission_strings_phone_permission);
        map.put("android.permission.WRITE_EXTERNAL_STORAGE", R.string.sticker_creator_runtimepermission_strings_storage_permission);
        map.put("android.permission.READ_EXTERNAL_STORAGE", R.string.sticker_creator_runtimepermission_strings_storage_permission);
        DESCRIPTION_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Returns PERMISSION_GRANTED when every permission is already granted, including when none are
     * passed. Otherwise it requests only the missing ones and returns PERMISSION_DENIED. The
     * outcome arrives in the activity's permission result callback with requestCode.
     */
    public static int checkAndRequestPermissions(Activity activity, int requestCode, String... requiredPermissions) {
        int ret = PackageManager.PERMISSION_GRANTED;
        ArrayList<String> unpermittedPermissions = new ArrayList<>();
        for (String permission : requiredPermissions) {
            // Collecting every missing permission first lets a single requestPermissions call
            // cover them all.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                unpermittedPermissions.add(permission);
            }
        }
        if (unpermittedPermissions.size() > 0) {
            // ungranted permissions exist.
            activity.requestPermissions(unpermittedPermissions.toArray(new String[unpermittedPermissions.size()]),
                    requestCode);
            ret = PackageManager.PERMISSION_DENIED;
        }
        return ret;
    }

    /**
     * Text for the first dialog: an intro line naming the app, then a block for each ungranted
     * permission with a blank line, its group label and its description. Example: with CAMERA and
     * WRITE_EXTERNAL_STORAGE missing, the intro is followed by the camera block and then the
     * storage block. Each missing permission adds its own block, so when both storage permissions
     * are missing the storage group is listed twice.
     */
    public static String buildSomcPermissionDialog1Description(Activity activity, String... requiredPermissions) {
        PackageManager pm = activity.getPackageManager();
        StringBuilder builder = new StringBuilder();
        builder.append(activity.getString(
                R.string.runtimepermission_strings_somc_dialog1_body1_txt, activity.getString(R.string.app_name)));
        builder.append("\n");
        for (String permission : requiredPermissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                try {
                    PermissionGroupInfo permissionGroupInfo = pm.getPermissionGroupInfo(
                            PERMISSION_GROUP_MAP.get(permission), PackageManager.GET_META_DATA);
                    builder.append("\n");
                    builder.append(permissionGroupInfo.loadLabel(activity.getPackageManager()));
                    builder.append("\n");
                    builder.append(activity.getString(DESCRIPTION_MAP.get(permission)));
                    builder.append("\n");
                } catch (PackageManager.NameNotFoundException e) {
                    Debug.e(TAG, "getPermissionGroupInfo error: " + e);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Same per-permission blocks as the first dialog, but the intro does not name the app and a
     * closing paragraph from body2 follows the list.
     */
    public static String buildSomcPermissionDialog2Description(Activity activity, String... requiredPermissions) {
        PackageManager pm = activity.getPackageManager();
        StringBuilder builder = new StringBuilder();
        builder.append(activity.getString(
                R.string.runtimepermission_strings_somc_dialog2_body1_txt));
        builder.append("\n");
        for (String permission : requiredPermissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                try {
                    PermissionGroupInfo permissionGroupInfo = pm.getPermissionGroupInfo(
                            PERMISSION_GROUP_MAP.get(permission), PackageManager.GET_META_DATA);
                    builder.append("\n");
                    builder.append(permissionGroupInfo.loadLabel(activity.getPackageManager()));
                    builder.append("\n");
                    builder.append(activity.getString(DESCRIPTION_MAP.get(permission)));
                    builder.append("\n");
                } catch (PackageManager.NameNotFoundException e) {
                    Debug.e(TAG, "getPermissionGroupInfo error: " + e);
                }
            }
        }
        builder.append("\n");
        builder.append(activity.getString(
                R.string.runtimepermission_strings_somc_dialog2_body2_txt));
        return builder.toString();
    }

    /**
     * True as soon as any permission needs a rationale; an empty argument list gives false.
     */
    public static boolean shouldShowRequestPermissions(Activity activity, String... requiredPermissions) {
        boolean result = false;
        for(String permission : requiredPermissions){
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
