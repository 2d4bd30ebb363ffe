/*
 * Closes a given activity when the camera host broadcasts its finish action. registReceiver and
 * unregistReceiver must be called in pairs on the same instance, since unregistering a receiver
 * that was never registered throws.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class FinishCameraActivityReceiver extends BroadcastReceiver {
    private static final String ACTION_CAMERA_FINISH_CAMERAACTIVITY = "com.sonyericsson.android.camera.intent.action.FINISH_CAMERAACTIVITY";
    private Activity mActivity;

    public FinishCameraActivityReceiver(Activity activity) {
        mActivity = activity;
    }

    public void registReceiver() {
        // The broadcast comes from the camera host, another app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 on, a receiver registered at runtime must declare whether other apps
            // may reach it, and this broadcast comes from another app.
            mActivity.registerReceiver(this, new IntentFilter(ACTION_CAMERA_FINISH_CAMERAACTIVITY),
                    Context.RECEIVER_EXPORTED);
        } else {
            mActivity.registerReceiver(this, new IntentFilter(ACTION_CAMERA_FINISH_CAMERAACTIVITY));
        }
    }

    public void unregistReceiver() {
        mActivity.unregisterReceiver(this);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is checked again because onReceive can be called directly with any intent.
        if (intent != null && ACTION_CAMERA_FINISH_CAMERAACTIVITY.equals(intent.getAction())) {
            // Skipping activities already finishing avoids a repeated finish call.
            if (!mActivity.isFinishing()) {
                mActivity.finish();
            }
        }
    }
}
