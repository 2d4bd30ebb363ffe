/*
 * Turns a sticker bitmap with a transparent background into a bordered, textured sticker. Each
 * TexturePattern constant holds a border width, a fill (solid colour, tiled drawable or one
 * animation frame) and optional shadow, grayscale and blend settings. drawTexure builds a tiled
 * texture with getTexture and finds the outer outline of the bitmap's content with OpenCV. It then
 * widens that outline, fills it with the texture, redraws the original on top and runs the
 * pattern's blend pass. The static helpers turn OpenCV contours into Android paths for clipping
 * and shadows, and changeLineSize sets a shared width that overrides every pattern's nonzero
 * border until it is set back to 0.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.utility;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

import com.velnenor.androidapp.cameraaddon.stickercreator.R;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class TextureUtils {

    /**
     * Per-pattern rendering settings; getTexturePattern maps an int to a constant by declaration
     * position, so inserting or reordering constants changes which pattern an existing index
     * selects.
     */
    public enum TexturePattern {
        NONE(0, false, false, false, 0, false, null, -1, -1, -1,
                "border_pattern_none", 0),
        PATTERN_ANIM_COLORS(8, false, false, false, 0, false, null, -1,
                R.drawable.colors_1, -1, "animation_texture_colors", R.array.animation_texture_colors),
        COLOR_WHITE(8, false, false, true, 0xffffffff, false, null, -1, -1, -1,
                "border_color_white", 0),
        PATTERN_ANIM_LINES(8, false, false, false, 0, false, null, -1,
                R.drawable.lines_1, -1, "animation_texture_lines", R.array.animation_texture_lines),
        COLOR_RED(8, false, false, true, -2347988, false, null, -1, -1, -1,
                "border_color_red", 0),
        PATTERN_ANIM_DOTS(8, false, false, false, 0, false, null, -1,
                R.drawable.dots_1, -1, "animation_texture_dots", R.array.animation_texture_dots),
        COLOR_PINK(8, false, false, true, -1097342, false, null, -1, -1, -1,
                "border_color_pink", 0),
        PATTERN_ANIM_WAVES(8, false, false, false, 0, false, null, -1,
                R.drawable.waves_1, -1, "animation_texture_waves", R.array.animation_texture_waves),
        COLOR_PURPLE(8, false, false, true, -6730519, false, null, -1, -1, -1,
                "border_color_purple", 0),
        PATTERN_ANIM_MOSAIC(8, false, false, false, 0, false, null, -1,
                R.drawable.mosaic_1, -1, "animation_texture_mosaic", R.array.animation_texture_mosaic),
        COLOR_BLUE(8, false, false, true, -13351483, false, null, -1, -1, -1,
                "border_color_blue", 0),
        PATTERN_ANIM_STARS(8, false, false, false, 0, false, null, -1,
                R.drawable.stars_1, -1, "animation_texture_stars", R.array.animation_texture_stars),
        COLOR_LIGHT_BLUE(8, false, false, true, -11943967, false, null, -1, -1, -1,
                "border_color_light_blue", 0),
        COLOR_BLUE_GREEN(8, false, false, true, -11808339, false, null, -1, -1, -1,
                "border_color_blue_green", 0),
        COLOR_GEEN(8, false, false, true, -11019915, false, null, -1, -1, -1,
                "border_color_green", 0),
        COLOR_YELLOW_GREEN(8, false, false, true, -6039238, false, null, -1, -1, -1,
                "border_color_yellow_green", 0),
        COLOR_YELLOW(8, false, false, true, -1056446, false, null, -1, -1, -1,
                "border_color_yellow", 0),
        COLOR_ORANGE(8, false, false, true, -1343923, false, null, -1, -1, -1,
                "border_color_orange", 0),
        COLOR_GRAY(8, false, false, true, -12171706, false, null, -1, -1, -1,
                "border_color_gray", 0),
        PATTERN_STRIPE(8, true, false, false, 0, false, null, -1,
                R.drawable.stamp_patern_stripe, -1, "border_pattern_stripe", 0),
        PATTERN_DOT(8, true, false, false, 0, false, null, -1,
                R.drawable.stamp_paterm_dot, -1, "border_pattern_dot", 0),
        PATTERN_MESH(8, true, false, false, 0, false, null, -1,
                R.drawable.stamp_patern_mesh, -1, "border_pattern_mesh", 0),
        THIN_STRIPE(8, true, false, false, 0, false, null, -1,
                R.drawable.stamp_thinstripe, -1, "border_thin_stripe", 0),
        TRANSPARENT_DOT(8, false, false, false, 0, false, null, -1,
                R.drawable.stamp_transparent_dot, -1, "border_transparent_dot", 0),
        TRANSPARENT_STRIPE(8, false, false, false, 0, false, null, -1,
                R.drawable.stamp_transparent_stripe, -1, "border_transparent_stripe", 0),
        MOSAIC(8, true, false, false, 0, false, null, -1,
                R.drawable.stamp_mosaic, -1, "border_mosaic", 0),
        WIDE_STRIPE(8, true, false, false, 0, false, null, -1,
                R.drawable.stamp_widestripe, -1, "border_wide_stripe", 0),
        OVERLAY_SEPIA(8, true, false, true, -527399, true, PorterDuff.Mode.MULTIPLY, -1,
                R.drawable.stamp_overlay_sepia, -1, "border_overlay_sepia", 0),
        PAPER_CRAFT(8, true, false, false, 0, true, PorterDuff.Mode.MULTIPLY, -1,
                R.drawable.stamp_paper_craft, R.drawable.stamp_paper_craft_over,
                "border_paper_craft", 0),
        PAPER_WHITE(8, true, false, false, 0, true, PorterDuff.Mode.MULTIPLY, -1,
                R.drawable.stamp_paper_white, -1, "border_paper_white", 0),
        PAPER_NEWSPAPER(8, true, true, false, 0, true, null, -1,
                R.drawable.stamp_paper_newspaper, -1, "border_paper_newspaper", 0),
        OVERLAY_STRIPE(8, true, false, true, 0xffffffff, true, PorterDuff.Mode.DST_IN, -1,
                R.drawable.stamp_overlay_stripe, -1, "border_overlay_stripe", 0),
        TRANSPARENT_STAR(8, false, false, false, 0, false, null, -1,
                R.drawable.stamp_transparent_star, -1, "border_transparent_star", 0),
        OVERLAY_COLORDOT(0, true, false, false, 0, true, PorterDuff.Mode.SCREEN, 0x3f,
                R.drawable.stamp_overlay_colordot, -1, "border_overlay_colordot", 0),
        JAPANESE_PATTERN(8, true, false, false, 0, false, null, -1,
                R.drawable.stamp_japanese, -1, "border_japanese_pattern", 0),
        RANDOM_DOT(8, true, false, false, 0, false, null, -1,
                R.drawable.stamp_ramdomdot, -1, "border_random_dot", 0);

        /**
         * Border width in dip before scaling; 0 (only OVERLAY_COLORDOT) makes getContoursSize
         * return 0, so no border is filled and contours_list stays empty.
         */
        private int mLineSize = 0;
        private boolean mNeedDropShadow = false;
        private boolean mIsGrayScale = false;
        /**
         * When set, the widened outline is filled with mBaseColor instead of the tiled texture,
         * and getTexture can build a texture even without a drawable.
         */
        private boolean mHasBaseColor = false;
        private int mBaseColor = 0;
        private boolean mNeedBlend = false;
        /**
         * Null skips the whole blend pass; otherwise it picks the DST_IN, MULTIPLY or SCREEN
         * branch in drawTexure.
         */
        private PorterDuff.Mode mPorterDuffBlendMode = null;
        /**
         * Negative leaves the blend paint's default alpha; OVERLAY_COLORDOT uses 0x3f, about a
         * quarter of full opacity, for its SCREEN pass.
         */
        private int mBlendAlpha = -1;
        /**
         * -1 means no drawable, so getTexture falls back to mBaseColor or returns null.
         */
        private int mTextureResourceId = 0;
        /**
         * Read only by the MULTIPLY branch; -1 means the main texture is multiplied instead of a
         * separate overlay drawable.
         */
        private int mOverlayTextureResourceId = 0;
        private String mGaLabel = "";
        /**
         * 0 means not animated; otherwise a typed array of drawable ids, one per frame, read by
         * getFrameCount and the frame-index getTexture.
         */
        private int mAnimationResourceId = 0;

        /**
         * Arguments arrive in the same order as the fields above, so a constant's positional
         * values can be matched against the field list.
         */
        private TexturePattern(int line_size, boolean need_drop_shadow, boolean is_gray_scale,
                boolean has_base_color, int base_color,
                boolean need_blend, PorterDuff.Mode blend_mode, int blend_alpha,
                int texture_resource_id, int overlay_texture_resource_id,
                String ga_label, int animation_resource_id) {
            mLineSize = line_size;
            mNeedDropShadow = need_drop_shadow;
            mIsGrayScale = is_gray_scale;
            mHasBaseColor = has_base_color;
            mBaseColor = base_color;
            mNeedBlend = need_blend;
            mPorterDuffBlendMode = blend_mode;
            mBlendAlpha = blend_alpha;
            mTextureResourceId = texture_resource_id;
            mOverlayTextureResourceId = overlay_texture_resource_id;
            mGaLabel = ga_label;
            mAnimationResourceId = animation_resource_id;
        }

        public int getLineSize() {
            return mLineSize;
        }

        public String getGaLabel() {
            return mGaLabel;
        }

        /**
         * Returns the number of entries in the animation array, or 0 for patterns without one, so
         * callers can loop frame indices from 0 to count - 1.
         */
        public int getFrameCount(Context context) {
            int frame_count = 0;
            if (mAnimationResourceId != 0) {
                Resources res = context.getResources();
                TypedArray typedArray = res.obtainTypedArray(mAnimationResourceId);
                if (typedArray != null) {
                    frame_count = typedArray.length();
                    typedArray.recycle();
                }
            }
            return frame_count;
        }

        /**
         * Scans every constant for the largest mLineSize; with the widths declared here (all 8 or
         * 0) it returns 8. It ignores the changeLineSize override.
         */
        public static int getMaxEdgeLineSize() {
            int size = 0;
            TexturePattern[] patterns = TexturePattern.values();
            if (patterns != null && patterns.length > 0) {
                for (TexturePattern pattern : patterns) {
                    if (size < pattern.mLineSize) {
                        size = pattern.mLineSize;
                    }
                }
            }
            return size;
        }

        /**
         * Static variant: tiles the pattern's main drawable or base colour to the bitmap's size,
         * then composes it through the private drawTexure, which recycles that texture.
         */
        public Bitmap drawTexure(Context context, Bitmap bitmap, float scale) {
            Bitmap texture_bitmap = getTexture(context, bitmap.getWidth(), bitmap.getHeight(), scale);
            return drawTexure(context, bitmap, texture_bitmap, scale);
        }

        /**
         * Animated variant: the texture comes from entry frame_index of the animation array,
         * falling back to the main drawable when the pattern has no array.
         */
        public Bitmap drawTexure(Context context, Bitmap bitmap, float scale, int frame_index) {
            Bitmap texture_bitmap = getTexture(context, bitmap.getWidth(), bitmap.getHeight(), scale, frame_index);
            return drawTexure(context, bitmap, texture_bitmap, scale);
        }

        /**
         * Returns a new bitmap of the input's size; the input is only read, while texture_bitmap
         * is consumed and recycled before return.
         */
        private Bitmap drawTexure(Context context, Bitmap bitmap, Bitmap texture_bitmap, float scale) {
            Bitmap offscreen_bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas offscreen_canvas = new Canvas(offscreen_bitmap);
            // A null texture happens only for a pattern with no drawable and no base colour, such
            // as NONE, so the sticker is copied unchanged.
            if (texture_bitmap == null) {
                offscreen_canvas.drawBitmap(bitmap, 0, 0, null);
            } else {
                // Contours prepare.
                List<MatOfPoint> contours_list = new ArrayList<MatOfPoint>();
                List<MatOfPoint> org_contours_list = new ArrayList<MatOfPoint>();
                Mat gray = new Mat();
                Mat dst_bin = new Mat();

                Mat org_img = new Mat();
                // OpenCV works on a Mat copy; the grayscale image is fed to findContours, which
                // treats any nonzero pixel as foreground, so with RETR_EXTERNAL only the outermost
                // outline of each visible shape is kept.
                Utils.bitmapToMat(bitmap, org_img);
                Imgproc.cvtColor(org_img, gray, Imgproc.COLOR_RGB2GRAY);
                Imgproc.findContours(gray, org_contours_list, dst_bin, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);

                // The original contours stay in org_contours_list because the DST_IN and SCREEN
                // blends clip to the unwidened outline.
                int contour_size = getContoursSize(context, scale);
                if (contour_size > 0) {
                    // Thicken the outer contours.
                    Scalar contoursColor = new Scalar(255, 255, 255, 255);
                    // Drawing the contours in opaque white with thickness contour_size grows each
                    // shape outward by half that thickness, which is the visible border width.
                    Imgproc.drawContours(org_img, org_contours_list, -1, contoursColor, contour_size);

                    // Contours fill screen buffer with the texture.
                    gray.release();
                    dst_bin.release();
                    Imgproc.cvtColor(org_img, gray, Imgproc.COLOR_RGB2GRAY);
                    Imgproc.findContours(gray, contours_list, dst_bin, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
                    // Each widened outline is clipped separately on a fresh Canvas over the same
                    // bitmap, so fills from several shapes accumulate and nothing outside them is
                    // painted.
                    for (int i = 0; i < contours_list.size(); i++) {
                        Path clip_path = TextureUtils.getPathList(contours_list.get(i).toArray());
                        if (clip_path != null) {
                            Canvas clip_canvas = new Canvas(offscreen_bitmap);
                            clip_canvas.drawColor(context.getResources().getColor(android.R.color.transparent));
                            clip_canvas.clipPath(clip_path);
                            if (mHasBaseColor) {
                                clip_canvas.drawColor(mBaseColor);
                            } else {
                                clip_canvas.drawBitmap(texture_bitmap, 0, 0, null);
                            }
                        }
                    }
                }

                // Contours clean-up.
                org_img.release();
                gray.release();
                dst_bin.release();

                // Draw shadow if necessary.
                if (mNeedDropShadow) {
                    drawShadow(context, offscreen_canvas, contours_list, scale);
                }

                // Grayscale the bitmap if necessary.
                Paint paint = null;
                // Only PAPER_NEWSPAPER sets this; saturation 0 turns the redrawn sticker gray
                // while the border fill keeps its colours.
                if (mIsGrayScale) {
                    ColorMatrix colorMatrix = new ColorMatrix();
                    colorMatrix.setSaturation(0);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
                    paint = new Paint();
                    paint.setColorFilter(filter);
                }
                // The original is drawn over the border fill, so the fill shows only in the ring
                // between the original and widened outlines.
                offscreen_canvas.drawBitmap(bitmap, 0, 0, paint);

                // Blend if necessary.
                if (mPorterDuffBlendMode != null) {
                    Paint blend_paint = new Paint();
                    blend_paint.setXfermode(new PorterDuffXfermode(mPorterDuffBlendMode));
                    // Alpha applies to the whole blended draw, not per pixel, scaling the
                    // texture's contribution uniformly.
                    if (mBlendAlpha >= 0) {
                        blend_paint.setAlpha(mBlendAlpha);
                    }
                    switch (mPorterDuffBlendMode) {
                    // The texture is first cut to the original outline, then the sticker is drawn
                    // into it with DST_IN, keeping texture pixels only where the sticker is opaque
                    // and scaled by its alpha; the result is layered over the composed image.
                    case DST_IN:
                        Bitmap blend_bitmap_dst_in = TextureUtils.clipPath(context, texture_bitmap, org_contours_list);
                        if (blend_bitmap_dst_in != null) {
                            Canvas blend_canvas_dst_in = new Canvas(blend_bitmap_dst_in);
                            blend_canvas_dst_in.drawBitmap(bitmap, 0, 0, blend_paint);
                            offscreen_canvas.drawBitmap(blend_bitmap_dst_in, 0, 0, null);
                            blend_bitmap_dst_in.recycle();
                        }
                        break;
                    case MULTIPLY:
                        // Only PAPER_CRAFT has an overlay id, so it multiplies a separately tiled
                        // overlay drawable; the other MULTIPLY patterns multiply the main texture
                        // over both border and sticker.
                        if (mOverlayTextureResourceId >= 0) {
                            Bitmap over_texture_bitmap = getTexture(context, bitmap.getWidth(), bitmap.getHeight(), scale, true);
                            if (over_texture_bitmap != null) {
                                offscreen_canvas.drawBitmap(over_texture_bitmap, 0, 0, blend_paint);
                                over_texture_bitmap.recycle();
                            }
                        } else {
                            offscreen_canvas.drawBitmap(texture_bitmap, 0, 0, blend_paint);
                        }
                        break;
                    // The texture clipped to the original outline is screened over the image,
                    // lightening only the sticker area, not the border.
                    case SCREEN:
                        Bitmap blend_bitmap_screen = TextureUtils.clipPath(context, texture_bitmap, org_contours_list);
                        if (blend_bitmap_screen != null) {
                            offscreen_canvas.drawBitmap(blend_bitmap_screen, 0, 0, blend_paint);
                            blend_bitmap_screen.recycle();
                        }
                        break;
                    default:
                        break;
                    }
                }
                // Release bitmap.
                texture_bitmap.recycle();

                // Release temporary contours.
                contours_list.clear();
                org_contours_list.clear();
            }
            return offscreen_bitmap;
        }

        /**
         * Converts the pattern's dip width to a contour thickness in pixels of the scaled bitmap.
         * Example: width 8, density 2.0, scale 2 gives convDipToPixel 16, 16 / 2 = 8, doubled to
         * 16, a border of 8 px.
         */
        private int getContoursSize(Context context, float scale) {
            int size = 0;
            int line_size = mLineSize;
            if (line_size > 0) {
                int changed_line_size = getChangedLineSize();
                if (changed_line_size != 0) {
                    line_size = changed_line_size;
                }
                // Doubled, as the contour line is drawn centred on the edge.
                size = Math.round(TextureUtils.convDipToPixel(context, line_size) / scale) * 2;
            }
            return size;
        }

        /**
         * Main-drawable texture used for the non-animated path.
         */
        private Bitmap getTexture(Context context, int width, int height, float scale) {
            return getTexture(context, width, height, scale, mTextureResourceId, false);
        }

        /**
         * Reads the frame's drawable id from the animation array; a pattern without one keeps
         * mTextureResourceId.
         */
        private Bitmap getTexture(Context context, int width, int height, float scale, int frame_index) {
            int texture_resource = mTextureResourceId;
            if (mAnimationResourceId != 0) {
                Resources res = context.getResources();
                TypedArray typedArray = res.obtainTypedArray(mAnimationResourceId);
                if (typedArray != null) {
                    texture_resource = typedArray.getResourceId(frame_index, 0);
                    typedArray.recycle();
                }
            }
            return getTexture(context, width, height, scale, texture_resource, false);
        }

        /**
         * With is_overlay true the resource argument is ignored and mOverlayTextureResourceId is
         * loaded instead.
         */
        private Bitmap getTexture(Context context, int width, int height, float scale, boolean is_overlay) {
            return getTexture(context, width, height, scale, mTextureResourceId, is_overlay);
        }

        /**
         * Returns a width x height bitmap tiled with the stamp, or null when there is no drawable
         * and no base colour.
         */
        private Bitmap getTexture(Context context, int width, int height, float scale, int texture_resource, boolean is_overlay) {
            Bitmap stamp_bitmap = null;
            if (texture_resource != -1) {
                BitmapDrawable baseDraw = null;
                if (!is_overlay) {
                    baseDraw = (BitmapDrawable)context.getResources().getDrawable(texture_resource);
                } else {
                    baseDraw = (BitmapDrawable)context.getResources().getDrawable(mOverlayTextureResourceId);
                }
                if (baseDraw != null) {
                    // The stamp is shrunk by 1/scale so the tile keeps the same on-screen size
                    // after the sticker is scaled; a 64x64 drawable at scale 2 becomes a 32x32
                    // tile.
                    stamp_bitmap = Bitmap.createBitmap(Math.round(baseDraw.getBitmap().getWidth() / scale), Math.round(baseDraw.getBitmap().getHeight() / scale), Bitmap.Config.ARGB_8888);
                    Canvas stampCanvus = new Canvas(stamp_bitmap);
                    Matrix matrix = new Matrix();
                    matrix.postScale(1.0f / scale, 1.0f / scale);
                    stampCanvus.drawBitmap(baseDraw.getBitmap(), matrix, null);
                }
            } else {
                // No drawable and no base colour means there is no texture to build, which
                // drawTexure treats as a plain copy.
                if (!mHasBaseColor) {
                    return null;
                }
                // Plain base color texture.
                stamp_bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(stamp_bitmap);
                canvas.drawColor(mBaseColor);
            }
            // Create repeat texture.
            BitmapDrawable draw = new BitmapDrawable(context.getResources(), stamp_bitmap);
            Bitmap texture_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvasDraw = new Canvas(texture_bitmap);
            draw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            draw.setBounds(0, 0, width, height);
            draw.draw(canvasDraw);
            // The intermediate stamp is recycled once tiled; the drawable's own resource bitmap is
            // not touched.
            draw.getBitmap().recycle();

            return texture_bitmap;
        }
    }

    /**
     * Shared by all patterns; 0 means each pattern uses its own mLineSize, any other value
     * replaces the width of patterns whose own width is nonzero.
     */
    private static int sChangedLineSize = 0;

    /**
     * Get texture pattern.
     *
     * @param pattern_index index.
     * @return TexturePattern.
     */
    public static TexturePattern getTexturePattern(int pattern_index) {
        TexturePattern pattern = TexturePattern.NONE;
        // Negative or too-large indices fall back to NONE instead of failing, so a stale stored
        // index still renders the sticker unchanged.
        if (pattern_index >= 0) {
            TexturePattern[] patterns = TexturePattern.values();
            if (patterns != null && patterns.length > 0
                    && pattern_index < patterns.length) {
                pattern = patterns[pattern_index];
            }
        }
        return pattern;
    }

    /**
     * Returns a new bitmap holding only the parts of bitmap inside the union of the given
     * contours; an empty list yields a fully transparent bitmap.
     */
    public static Bitmap clipPath(Context context, Bitmap bitmap, List<MatOfPoint> clip_points_list) {
        // Create bitmap on which path will draw.
        Bitmap clip_bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // Each contour gets its own Canvas because clipPath narrows a canvas's clip for good, and
        // a shared canvas would shrink to the intersection of the contours.
        for (int i = 0; i < clip_points_list.size(); i++) {
            // Create path.
            Path clip_path = TextureUtils.getPathList(clip_points_list.get(i).toArray());
            if (clip_path != null) {
                // Draw something inside mask canvas.
                Canvas clip_canvas = new Canvas(clip_bitmap);
                clip_canvas.drawColor(context.getResources().getColor(android.R.color.transparent));
                clip_canvas.clipPath(clip_path);
                clip_canvas.drawBitmap(bitmap, 0, 0, null);
            }
        }
        return clip_bitmap;
    }

    /**
     * Draws a gray copy of each contour beneath the existing pixels, so the shadow's blur and
     * downward offset show only outside the sticker.
     */
    public static void drawShadow(Context context, Canvas canvas, List<MatOfPoint> contours_list,
            float scale) {
        Paint paint = new Paint(0);
        paint.setAntiAlias(true);
        paint.setColor(0xff888888);
        // DST_OVER puts the paint under what is already on the canvas, leaving the border and
        // sticker visible on top.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        float scaleDensity = context.getResources().getDisplayMetrics().density;
        // Blur radius and vertical offset are both 1 dip in pixels of the scaled bitmap; density 3
        // at scale 1.5 gives 2 px.
        float shadow_size = 1 * scaleDensity / scale;
        paint.setShadowLayer(shadow_size, 0, shadow_size, 0xff888888);
        for (int i = 0; i < contours_list.size(); i++) {
            Path mypath = TextureUtils.getPathList(contours_list.get(i).toArray());
            if (mypath != null) {
                canvas.drawPath(mypath, paint);
            }
        }
    }

    /**
     * Rounds dip times density; 8 dip at density 2.625 gives 21 px.
     */
    public static int convDipToPixel(Context context, int dip_value) {
        float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dip_value * scale);
    }

    /**
     * Builds a smooth path through contour points for clipping and shadows, returning null for
     * fewer than two points, which callers skip.
     */
    public static Path getPathList(Point[] target_point) {
        Path mypath = null;
        if (target_point.length < 2) {
            return mypath;
        }
        mypath = new Path();

        // Move write position.
        mypath.moveTo((float) target_point[0].x, (float) target_point[0].y);

        // Points are consumed in pairs: the current point and the next act as control points and
        // the one after is the end point. With five points this yields curves p0-p1-p2 and
        // p2-p3-p4, stopping once fewer than three points remain.
        for (int j = 0; j < target_point.length - 2; j += 2) {
            mypath.cubicTo((float) target_point[j].x, (float) target_point[j].y,
                    (float) target_point[j + 1].x, (float) target_point[j + 1].y,
                    (float) target_point[j + 2].x, (float) target_point[j + 2].y);
        }
        // The closing curve runs from the last point back past p0 and ends at p1; fills and clips
        // close the path implicitly, so the shape is treated as closed.
        mypath.cubicTo((float) target_point[target_point.length - 1].x,
                (float) target_point[target_point.length - 1].y,
                (float) target_point[0].x, (float) target_point[0].y,
                (float) target_point[1].x, (float) target_point[1].y);
        return mypath;
    }

    /**
     * Sets the shared width in dip used by every later drawTexure call; pass 0 to restore
     * per-pattern widths.
     */
    public static void changeLineSize(int line_size) {
        sChangedLineSize = line_size;
    }

    public static int getChangedLineSize() {
        return sChangedLineSize;
    }
}
