package com.velnenor.androidapp.cameraaddon.stickercreator.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.opencv.core.Point;

/**
 * Geometry behind trimming, cutting out and saving stickers. All values are in pixels.
 */
public class TrimUtils {

    /** Longest side of a multi-shot thumbnail. */
    private static final int THUMBNAIL_SIZE = 128;

    public enum TrimAreaPointType {
        LEFT_UP, LEFT_DOWN, RIGHT_UP, RIGHT_DOWN, CENTER_UP, CENTER_DOWN, LEFT_CENTER, RIGHT_CENTER
    }

    /**
     * Where a bitmap of this size appears inside the view under fit-centre scaling, in view pixels.
     */
    public static RectF getDisplayImageActualRect(Context context, ImageView view, Bitmap bitmap) {
        return fitCenter(view.getWidth(), view.getHeight(), bitmap);
    }

    /**
     * Where a bitmap of this size appears when fitted into the display.
     */
    public static RectF getDisplayImageSameSizeRect(Context context, Bitmap bitmap) {
        android.graphics.Point size = ProductConfig.getDeviceSize(context);
        return fitCenter(size.x, size.y, bitmap);
    }

    private static RectF fitCenter(float width, float height, Bitmap bitmap) {
        float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        float left = (width - w) / 2f;
        float top = (height - h) / 2f;
        return new RectF(left, top, left + w, top + h);
    }

    /**
     * A new mutable bitmap of the source's size holding the source pixels inside the rect, in
     * place, transparent elsewhere. The source is not recycled.
     */
    public static Bitmap trimToRectangleBitmap(Bitmap source, Rect rect) {
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.clipRect(rect);
        canvas.drawBitmap(source, 0, 0, null);
        return out;
    }

    /**
     * As trimToRectangleBitmap, transparent outside the ellipse inscribed in the rect.
     */
    public static Bitmap trimToOvalBitmap(Bitmap source, Rect rect, boolean antiAlias) {
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint();
        paint.setAntiAlias(antiAlias);
        canvas.drawOval(new RectF(rect), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        return out;
    }

    public static Bitmap trimToRectangleThumbnail(Bitmap source, Rect rect) {
        return toThumbnail(trimToRectangleBitmap(source, rect));
    }

    public static Bitmap trimOvalThumbnail(Bitmap source, Rect rect, boolean antiAlias) {
        return toThumbnail(trimToOvalBitmap(source, rect, antiAlias));
    }

    /**
     * The cut alone, cropped to its visible pixels (the rect, on an opaque source) and scaled
     * down to the thumbnail size. The full bitmap is recycled.
     */
    private static Bitmap toThumbnail(Bitmap full) {
        Bitmap thumbnail = resizeBitmap(full, THUMBNAIL_SIZE, THUMBNAIL_SIZE, true, false);
        full.recycle();
        return thumbnail;
    }

    /**
     * A picture-sized bitmap keeping the picture inside the closed path, transparent outside.
     * Returns null when the path encloses nothing. The picture is not recycled.
     */
    public static Bitmap trimToFreeBitmap(Bitmap picture, Path path, Context context) {
        Bitmap out = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.clipPath(path);
        canvas.drawBitmap(picture, 0, 0, null);
        if (getContourSize(out) == 0) {
            out.recycle();
            return null;
        }
        return out;
    }

    /**
     * Maps a path over the displayed image (origin at its top-left, screen size) into bitmap
     * pixels. The given path is left unchanged.
     */
    public static Path changePathToBitmapSize(android.graphics.Point screen,
            android.graphics.Point bitmap, Path path) {
        Matrix matrix = new Matrix();
        matrix.setScale((float) bitmap.x / screen.x, (float) bitmap.y / screen.y);
        Path out = new Path();
        path.transform(matrix, out);
        return out;
    }

    /**
     * An open polyline through the points.
     */
    public static Path changePointsToPath(List<android.graphics.Point> points) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) {
                path.moveTo(points.get(i).x, points.get(i).y);
            } else {
                path.lineTo(points.get(i).x, points.get(i).y);
            }
        }
        return path;
    }

    /**
     * Number of outer contours of the non-transparent pixels, counted as 8-connected components.
     * 0 when no pixel is visible.
     */
    public static int getContourSize(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] stack = new int[1024];
        int count = 0;
        for (int start = 0; start < pixels.length; start++) {
            if ((pixels[start] >>> 24) == 0) {
                continue;
            }
            // Flood-fills the component, clearing each visited pixel.
            count++;
            pixels[start] = 0;
            int size = 0;
            stack[size++] = start;
            while (size > 0) {
                int p = stack[--size];
                int x = p % width;
                int y = p / width;
                for (int ny = Math.max(0, y - 1); ny <= Math.min(height - 1, y + 1); ny++) {
                    for (int nx = Math.max(0, x - 1); nx <= Math.min(width - 1, x + 1); nx++) {
                        int n = ny * width + nx;
                        if ((pixels[n] >>> 24) != 0) {
                            pixels[n] = 0;
                            if (size == stack.length) {
                                stack = java.util.Arrays.copyOf(stack, size * 2);
                            }
                            stack[size++] = n;
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * Always a new bitmap, or null when nothing is visible. With trim it is cropped first to the
     * non-transparent bounds, for a circle to the square around them, then scaled down to fit
     * within the maximum size keeping the aspect ratio. The source is not recycled.
     */
    public static Bitmap resizeBitmap(Bitmap source, int maxWidth, int maxHeight, boolean trim,
            boolean isCircle) {
        int width = source.getWidth();
        int height = source.getHeight();
        Rect bounds = new Rect(0, 0, width, height);
        if (trim) {
            int[] pixels = new int[width * height];
            source.getPixels(pixels, 0, width, 0, 0, width, height);
            bounds.set(width, height, 0, 0);
            for (int i = 0; i < pixels.length; i++) {
                if ((pixels[i] >>> 24) != 0) {
                    bounds.union(i % width, i / width, i % width + 1, i / width + 1);
                }
            }
        }
        if (bounds.isEmpty()) {
            return null;
        }
        if (isCircle) {
            int side = Math.max(bounds.width(), bounds.height());
            bounds.set(bounds.centerX() - side / 2, bounds.centerY() - side / 2,
                    bounds.centerX() - side / 2 + side, bounds.centerY() - side / 2 + side);
        }
        float scale = Math.min(1f, Math.min((float) maxWidth / bounds.width(),
                (float) maxHeight / bounds.height()));
        Bitmap out = Bitmap.createBitmap(Math.max(1, Math.round(bounds.width() * scale)),
                Math.max(1, Math.round(bounds.height() * scale)), Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-bounds.left, -bounds.top);
        matrix.postScale(scale, scale);
        new Canvas(out).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /**
     * Top-left positions of the eight handles for a shape view of w x h. The shape view sits
     * inside the trim area at trim_area_shape_margin_size from each side, and each handle bitmap
     * is twice that margin square, so a handle placed here is centred on its corner or edge.
     */
    public static Map<TrimAreaPointType, Point> calcSquarePoint(int w, int h) {
        Map<TrimAreaPointType, Point> map = calcCirclePoint(w, h);
        map.put(TrimAreaPointType.CENTER_UP, new Point(w / 2f, 0));
        map.put(TrimAreaPointType.CENTER_DOWN, new Point(w / 2f, h));
        map.put(TrimAreaPointType.LEFT_CENTER, new Point(0, h / 2f));
        map.put(TrimAreaPointType.RIGHT_CENTER, new Point(w, h / 2f));
        return map;
    }

    /**
     * The four corner handles, placed as in calcSquarePoint.
     */
    public static Map<TrimAreaPointType, Point> calcCirclePoint(int w, int h) {
        Map<TrimAreaPointType, Point> map = new EnumMap<>(TrimAreaPointType.class);
        map.put(TrimAreaPointType.LEFT_UP, new Point(0, 0));
        map.put(TrimAreaPointType.RIGHT_UP, new Point(w, 0));
        map.put(TrimAreaPointType.LEFT_DOWN, new Point(0, h));
        map.put(TrimAreaPointType.RIGHT_DOWN, new Point(w, h));
        return map;
    }
}
