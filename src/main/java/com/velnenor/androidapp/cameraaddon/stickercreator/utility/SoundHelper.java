/*
 * Checks whether the back-facing camera lets the app turn off its shutter sound, and takes or
 * releases audio focus on the music stream so that other audio players are asked to stop.
 * unmuteSound abandons the focus that muteMusicSound requested, and both use a null listener, so
 * the two calls pair up.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.utility;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;

public class SoundHelper {

    private static final String TAG = SoundHelper.class.getSimpleName();

    /**
     * Check whether device supports to disable shutter sound.
     *
     * @return True if device supports to disable shutter sound, otherwise false.
     */
    public static boolean isAbleToDisableShutterSound() {
        boolean isSupport = false;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // If the camera query throws, for example because no camera answers to that index, the
        // method reports false and does not read the info.
        try {
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, cameraInfo);
        } catch (RuntimeException e) {
            return isSupport;
        }

        isSupport = cameraInfo.canDisableShutterSound;

        return isSupport;
    }

    public static void muteMusicSound(Context context) {
        // Audio focus exists only from API level 8, so older devices skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                // AUDIOFOCUS_GAIN asks for focus of unknown length. The null listener means the
                // app is never told when it loses focus later.
                int result = audio.requestAudioFocus(null,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Debug.v(TAG, "muteSound: success");
                } else {
                    Debug.v(TAG, "muteSound: fail");
                }
            }
        }
    }

    public static void unmuteSound(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                // This passes the same null listener that was used when requesting, so it releases
                // the focus that muteMusicSound took.
                int result = audio.abandonAudioFocus(null);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Debug.v(TAG, "unmuteSound: success");
                } else {
                    Debug.v(TAG, "unmuteSound: fail");
                }
            }
        }
    }
}
