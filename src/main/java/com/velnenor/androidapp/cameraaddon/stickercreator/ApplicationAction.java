/*
 * Declares the callbacks a screen mode implements: activity lifecycle and result hooks, enabling
 * and disabling the mode, camera key and touch input, view setup, rotation and orientation
 * updates, storage changes, and whether the camera must start.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

public interface ApplicationAction {

    void onCreate(Bundle savedInstanceState);

    void onResume();

    void onPause();

    void onDestroy();

    void onWindowFocusChanged(boolean hasFocus);

    void onActionEnable();

    void onActionDisable();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onBackPressed();

    boolean onCameraKeyDown();

    boolean dispatchTouchEvent(MotionEvent ev);

    void setVisibilityForModeSelect(int visibility);

    void setRotateImage(float degree);

    void setupViews();

    void onStorageStateChange();

    boolean isNeedStartCamera();

    void onOrientationDetect(int orientation);
}
