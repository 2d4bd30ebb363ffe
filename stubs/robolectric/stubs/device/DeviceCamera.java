/*
 * Stands in for the phone's two cameras behind the legacy android.hardware.Camera API (the camera
 * service and its HAL): a back camera (id 0) and a front camera (id 1), each with its own
 * parameters, and a takePicture that delivers a real JPEG of the current picture size. While
 * another app holds the cameras (setHeldByAnotherApp, cleared at each start by DeviceStart), open
 * fails as the camera service refuses the connection.
 * Extends Robolectric's ShadowCamera, which keeps the preview, lock and callback bookkeeping.
 */
package stubs.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    /** What the camera service reports for each id: facing and sensor orientation. */
    private static final int[][] INFO = {
        {Camera.CameraInfo.CAMERA_FACING_BACK, 90},
        {Camera.CameraInfo.CAMERA_FACING_FRONT, 270},
    };

    private static final String COMMON = "preview-format=yuv420sp;preview-format-values=yuv420sp,yuv420p"
            + ";picture-format=jpeg;picture-format-values=jpeg;jpeg-quality=95"
            + ";preview-frame-rate=30;preview-frame-rate-values=15,30"
            + ";preview-fps-range=1000,30000;preview-fps-range-values=(1000,30000),(15000,30000),(30000,30000)"
            + ";exposure-compensation=0;min-exposure-compensation=-12;max-exposure-compensation=12"
            + ";exposure-compensation-step=0.166667;max-num-focus-areas=1;max-num-metering-areas=1";

    /** Parameters each camera starts with when opened, in the camera service's flattened form. */
    private static final String[] DEFAULTS = {
        COMMON + ";picture-size=4032x3024"
                + ";picture-size-values=4032x3024,3840x2160,1920x1080,1280x720,640x480"
                + ";preview-size=640x480;preview-size-values=1920x1080,1440x1080,1280x720,960x720,640x480"
                + ";focus-mode=auto;focus-mode-values=auto,infinity,macro,continuous-video,continuous-picture"
                + ";flash-mode=off;flash-mode-values=off,auto,on,torch",
        COMMON + ";picture-size=2592x1944"
                + ";picture-size-values=2592x1944,1920x1080,1280x720,640x480"
                + ";preview-size=640x480;preview-size-values=1920x1080,1280x720,640x480"
                + ";focus-mode=auto;focus-mode-values=auto,continuous-video,continuous-picture",
    };

    /** The scene each camera sees: background, a rectangle and a circle (ARGB). */
    private static final int[][] SCENE = {
        {0xFF4A90D9, 0xFF2E8B57, 0xFFF5C518},
        {0xFFE8D5B7, 0xFF8E44AD, 0xFFE67E22},
    };

    private static volatile boolean heldByAnotherApp;

    @RealObject private Camera camera;
    private int cameraId;
    private String flattened;
    private Handler eventHandler;

    @Implementation
    protected static int getNumberOfCameras() {
        return INFO.length;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        if (cameraId < 0 || cameraId >= INFO.length) {
            throw new RuntimeException("Unknown camera ID");
        }
        info.facing = INFO[cameraId][0];
        info.orientation = INFO[cameraId][1];
        info.canDisableShutterSound = true;
    }

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (cameraId < 0 || cameraId >= INFO.length || heldByAnotherApp) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = Shadow.newInstanceOf(Camera.class);
        DeviceCamera device = Shadow.extract(camera);
        device.cameraId = cameraId;
        device.flattened = DEFAULTS[cameraId];
        // Like the framework, events go to the opening thread's looper, else to the main looper.
        Looper looper = Looper.myLooper();
        device.eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        return camera;
    }

    /** Another app takes the cameras (true) or lets them go (false). */
    public static void setHeldByAnotherApp(boolean held) {
        heldByAnotherApp = held;
    }

    /** A fresh copy each call, as the camera service returns. */
    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = Camera.getEmptyParameters();
        parameters.unflatten(flattened);
        return parameters;
    }

    /** Rejects sizes and focus modes the camera does not offer, as the camera service does. */
    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
        Camera.Parameters supported = getParameters();
        Camera.Size preview = parameters.getPreviewSize();
        Camera.Size picture = parameters.getPictureSize();
        if (preview == null || !supported.getSupportedPreviewSizes().contains(preview)
                || picture == null || !supported.getSupportedPictureSizes().contains(picture)
                || !supported.getSupportedFocusModes().contains(parameters.getFocusMode())) {
            throw new RuntimeException("setParameters failed");
        }
        flattened = parameters.flatten();
    }

    /**
     * Shutter, raw (no raw buffer: null data) and JPEG callbacks arrive later on the event
     * looper. The preview stops for the capture, as on the device.
     */
    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback jpeg) {
        if (!isPreviewing()) {
            throw new RuntimeException("takePicture failed");
        }
        stopPreview();
        final Camera.Size size = getParameters().getPictureSize();
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (raw != null) {
                    raw.onPictureTaken(null, camera);
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(capture(size.width, size.height), camera);
                }
            }
        });
    }

    /** The scene in front of this camera, encoded as a JPEG of width x height. */
    private byte[] capture(int width, int height) {
        int[] colours = SCENE[cameraId];
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(colours[0]);
        paint.setColor(colours[1]);
        canvas.drawRect(width * 0.1f, height * 0.55f, width * 0.55f, height * 0.9f, paint);
        paint.setColor(colours[2]);
        canvas.drawCircle(width * 0.7f, height * 0.35f, height * 0.2f, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
