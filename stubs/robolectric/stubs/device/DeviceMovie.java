/*
 * Stands in for the platform's GIF decoder behind android.graphics.Movie, which is native and
 * absent under Robolectric (decodeStream returns null for every GIF there). decodeStream parses
 * the GIF it is given with the JVM's javax.imageio GIF reader and composes its frames as the
 * platform does: each frame drawn at its position over the previous picture, transparent pixels
 * leaving it as it was, then disposed of as its graphic control extension says (to background:
 * its area cleared to transparent; to previous: the picture before it restored). Only the members
 * the app calls: decodeStream(InputStream), width(), height(), duration() (the sum of the frame
 * delays in ms), setTime(int) (clamped to the duration; true when the time changed) and
 * draw(Canvas, float, float[, Paint]), which draws the frame shown at the current time: frame i
 * covers the times from the sum of the delays before it up to, but not including, that sum plus
 * its own delay. Data that is not a GIF gives null, as on a device.
 */
package stubs.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Node;

@Implements(Movie.class)
public class DeviceMovie {

    private static final String GIF_FORMAT = "javax_imageio_gif_image_1.0";

    private int width;
    private int height;
    /** Composed ARGB picture of each frame, width * height. */
    private final List<int[]> frames = new ArrayList<>();
    /** Delay of each frame in ms. */
    private final List<Integer> delays = new ArrayList<>();
    private int time;

    @Implementation
    protected static Movie decodeStream(InputStream is) {
        if (is == null) {
            return null;
        }
        DeviceMovie decoded = new DeviceMovie();
        try {
            if (!decoded.decode(is.readAllBytes())) {
                return null;
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
        // Any non-zero native handle; the platform's constructor refuses 0.
        Movie movie = ReflectionHelpers.callConstructor(Movie.class,
                ClassParameter.from(long.class, 1L));
        DeviceMovie shadow = Shadow.extract(movie);
        shadow.width = decoded.width;
        shadow.height = decoded.height;
        shadow.frames.addAll(decoded.frames);
        shadow.delays.addAll(decoded.delays);
        return movie;
    }

    @Implementation
    protected static void nativeDestructor(long nativeMovie) {
    }

    @Implementation
    protected int width() {
        return width;
    }

    @Implementation
    protected int height() {
        return height;
    }

    @Implementation
    protected int duration() {
        int duration = 0;
        for (int delay : delays) {
            duration += delay;
        }
        return duration;
    }

    @Implementation
    protected boolean setTime(int relativeMilliseconds) {
        int t = Math.max(0, Math.min(relativeMilliseconds, duration()));
        boolean changed = t != time;
        time = t;
        return changed;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y, Paint paint) {
        Bitmap frame = Bitmap.createBitmap(frames.get(currentFrame()), width, height,
                Bitmap.Config.ARGB_8888);
        canvas.drawBitmap(frame, x, y, paint);
        frame.recycle();
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        draw(canvas, x, y, null);
    }

    private int currentFrame() {
        int end = 0;
        for (int i = 0; i < delays.size(); i++) {
            end += delays.get(i);
            if (end > time) {
                return i;
            }
        }
        return delays.size() - 1;
    }

    private boolean decode(byte[] data) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) {
            return false;
        }
        ImageReader reader = readers.next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            reader.setInput(in, false);
            IIOMetadata stream = reader.getStreamMetadata();
            Node screen = child(stream.getAsTree(stream.getNativeMetadataFormatName()),
                    "LogicalScreenDescriptor");
            if (screen == null) {
                return false;
            }
            width = intAttribute(screen, "logicalScreenWidth");
            height = intAttribute(screen, "logicalScreenHeight");
            int[] picture = new int[width * height];
            int count = reader.getNumImages(true);
            for (int f = 0; f < count; f++) {
                BufferedImage image = reader.read(f);
                Node tree = reader.getImageMetadata(f).getAsTree(GIF_FORMAT);
                Node descriptor = child(tree, "ImageDescriptor");
                Node control = child(tree, "GraphicControlExtension");
                int left = intAttribute(descriptor, "imageLeftPosition");
                int top = intAttribute(descriptor, "imageTopPosition");
                int w = image.getWidth();
                int h = image.getHeight();
                int[] before = Arrays.copyOf(picture, picture.length);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int px = left + x;
                        int py = top + y;
                        int argb = image.getRGB(x, y);
                        if (px < width && py < height && (argb >>> 24) != 0) {
                            picture[py * width + px] = argb;
                        }
                    }
                }
                frames.add(Arrays.copyOf(picture, picture.length));
                String disposal = "none";
                int delay = 0;
                if (control != null) {
                    disposal = control.getAttributes().getNamedItem("disposalMethod").getNodeValue();
                    delay = intAttribute(control, "delayTime") * 10;
                }
                delays.add(delay);
                if ("restoreToBackgroundColor".equals(disposal)) {
                    for (int y = top; y < Math.min(top + h, height); y++) {
                        for (int x = left; x < Math.min(left + w, width); x++) {
                            picture[y * width + x] = 0;
                        }
                    }
                } else if ("restoreToPrevious".equals(disposal)) {
                    picture = before;
                }
            }
            return !frames.isEmpty();
        } finally {
            reader.dispose();
        }
    }

    private static Node child(Node node, String name) {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (name.equals(c.getNodeName())) {
                return c;
            }
        }
        return null;
    }

    private static int intAttribute(Node node, String name) {
        return Integer.parseInt(node.getAttributes().getNamedItem(name).getNodeValue());
    }
}
