package com.velnenor.androidapp.cameraaddon.stickercreator.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.velnenor.androidapp.cameraaddon.stickercreator.R;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * A ImageView for Gif Animation.
 */
public class AnimatedGifView extends ImageView {
    /** The class/method name for logging. */
    private static final String TAG = "AnimatedGifView";
    /** Weak reference for references the object that will be garbage collected. */
    private final WeakReference<Context> mContextReference;
    /** The frame delay. */
    private int mAnimationDelayMS;

    /**
     * Constructor.
     * @param context the context of the Application.
     */
    public AnimatedGifView(Context context) {
        super(context);
        // Every constructor sets a software layer, so the view renders the same way whichever
        // constructor inflation uses.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mContextReference = new WeakReference<Context>(context);
        // This one delay sets both how far apart frames are sampled from the movie and how long
        // each frame is shown.
        mAnimationDelayMS = context.getResources()
                .getInteger(R.integer.animation_delay_ms);
    }

    /**
     * Constructor.
     * @param context the context of the Application.
     * @param attrs attributes
     */
    public AnimatedGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mContextReference = new WeakReference<Context>(context);
        mAnimationDelayMS = context.getResources()
                .getInteger(R.integer.animation_delay_ms);
    }

    /**
     * Constructor.
     * @param context the context of the Application.
     * @param attrs attributes
     * @param defStyle The default style to apply to this view.
     */
    public AnimatedGifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mContextReference = new WeakReference<Context>(context);
        mAnimationDelayMS = context.getResources()
                .getInteger(R.integer.animation_delay_ms);
    }

    /**
     * Constructor.
     * @param context the context of the Application.
     * @param attrs attributes
     * @param defStyle The default style to apply to this view.
     * @param defStyleRes The default style resource. (API Level 21)
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AnimatedGifView(
            Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mContextReference = new WeakReference<Context>(context);
        mAnimationDelayMS = context.getResources()
                .getInteger(R.integer.animation_delay_ms);
    }

    /**
     * Start the Gif Animation.
     * @param path File path.
     * @return AnimationDrawable object that is frameList. Null if can not decode the Gif File.
     */
    public AnimationDrawable startAnimation(String path) {
        Debug.v(TAG, "startAnimation");

        Movie movie;
        BufferedInputStream inputStream;
        try {
            File file = new File(path);
            Debug.v(TAG, "new InputStream");
            // An empty file still needs a buffer of one byte; it then decodes to no frames.
            inputStream = new BufferedInputStream(
                    new FileInputStream(file), Math.max(1, (int) file.length()));

            // The mark limit is the whole file length, so a rewind to the start stays valid
            // wherever the decoder has read to.
            inputStream.mark((int) file.length());
            // decodeStream gives null for data it cannot decode. The method then still returns an
            // AnimationDrawable with no frames; only a missing file returns null.
            movie = Movie.decodeStream(inputStream);
        } catch (FileNotFoundException e) {
            Debug.v(TAG, "" + e);
            return null;
        }
        AnimationDrawable frameAnimation = new AnimationDrawable();
        decodeFrame(frameAnimation, movie);

        try {
            // The stream is closed only after decodeFrame, because the frames are drawn from the
            // movie that was read from it.
            inputStream.close();
        } catch (IOException e) {
            Debug.v(TAG, "inputStream.close():" + e);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            frameAnimation.setAutoMirrored(true);
        }
        // The animation loops instead of stopping on its last frame.
        frameAnimation.setOneShot(false);

        Debug.v(TAG, "start");
        frameAnimation.start();
        return frameAnimation;
    }

    /**
     * Reset the Gif Animation.
     */
    public void resetImage() {
        Debug.v(TAG, "resetImage");
        // The running animation is stopped before the drawable is cleared, so it does not keep
        // going after it is removed.
        stop();
        setImageBitmap(null);
        setImageDrawable(null);
        setImageResource(0);
    }

    /**
     * Decode Gif Image to bitmap.
     * @param frameAnimation The Object that is the Frame's List.
     * @param movie The Object to hold the Gif Image.
     */
    private void decodeFrame(AnimationDrawable frameAnimation, Movie movie) {

        Debug.v(TAG, "decodeFrame");

        if (movie == null) {
            Debug.v(TAG, "movie == null");
            return;
        }

        // If the context has been garbage collected, no frames are added and the animation stays
        // empty.
        Context context = mContextReference.get();
        if (context == null) {
            Debug.v(TAG, "mContextReference.get() == null");
            return;
        }
        final Canvas canvas = new Canvas();
        // For example, a duration of 1000 ms with a delay of 100 ms gives 10 frames, and any
        // remainder is dropped. A movie shorter than one delay gives 0 frames.
        final int frameCount = movie.duration() / mAnimationDelayMS;
        for (int i = 0; i < frameCount; i++) {
            final Bitmap bitmap = Bitmap
                    .createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bitmap);
            // With a 100 ms delay, the sample times are 1, 101, 201 and so on.
            movie.setTime(mAnimationDelayMS * i + 1);
            movie.draw(canvas, 0, 0);
            BitmapDrawable bmd = new BitmapDrawable(context.getResources(), bitmap);
            frameAnimation.addFrame(bmd, mAnimationDelayMS);
        }
    }

    /**
     * Stop the Animation.
     */
    private void stop() {
        Debug.v(TAG, "stop");
        final Drawable drawable = getDrawable();
        if (drawable instanceof AnimationDrawable) {
            Debug.v(TAG, "AnimationDrawable.stop()");
            ((AnimationDrawable) drawable).stop();
            setImageDrawable(null);
        }
        setTag(null);
    }
}
