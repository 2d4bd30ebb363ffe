/*
 * Stands in for the device's hardware renderer behind android.view.TextureView. On a device the
 * renderer gives a TextureView its SurfaceTexture on the first frame drawn once the view is
 * attached, laid out and shown, and tells the SurfaceTextureListener through
 * onSurfaceTextureAvailable(surface, width, height). Robolectric draws no such frame, so this does
 * it right after the attach, layout or visibility change that makes the view drawable.
 * Extends Robolectric's ShadowTextureView; detaching still runs the framework's own release, which
 * calls onSurfaceTextureDestroyed.
 */
package stubs.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class DeviceTextureView extends ShadowTextureView {

    @RealObject private TextureView view;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, view).onAttachedToWindow();
        nextFrame();
    }

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        reflector(TextureViewReflector.class, view).onSizeChanged(width, height, oldWidth, oldHeight);
        nextFrame();
    }

    @Implementation
    protected void onVisibilityChanged(View changedView, int visibility) {
        reflector(TextureViewReflector.class, view).onVisibilityChanged(changedView, visibility);
        nextFrame();
    }

    /** The frame after the current traversal, as the device draws it. */
    private void nextFrame() {
        if (view.isAttachedToWindow()) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    makeAvailable();
                }
            });
        }
    }

    private void makeAvailable() {
        int width = view.getWidth();
        int height = view.getHeight();
        if (view.getSurfaceTexture() != null || !view.isShown() || width == 0 || height == 0) {
            return;
        }
        SurfaceTexture surface = new SurfaceTexture(false);
        surface.setDefaultBufferSize(width, height);
        reflector(TextureViewReflector.class, view).setSurface(surface);
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (listener != null) {
            listener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);

        @Direct
        void onVisibilityChanged(View changedView, int visibility);

        @Accessor("mSurface")
        void setSurface(SurfaceTexture surface);
    }
}
