package net.midanex.sdk;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Logger;

/**
 * Where producers push their frames: each push hands one frame to the native engine, which
 * encodes and sends it. A call owns one {@link Video} sink and one {@link Screenshare} sink; both
 * refuse frames once the call has ended.
 * <p>
 * Pixel arguments: {@code stride} is the length of a row in bytes (0 for tightly packed rows),
 * {@code rotation} the clockwise rotation in degrees that turns the frame upright, and
 * {@code format} 2 for NV21 (camera frames) or 3 for RGBA_8888.
 */
public abstract class Sink {

    private static final Logger log = Logger.get(Logger.Internal.SINK);

    /** The format of the pixels of an ARGB_8888 {@link Bitmap}, stored as RGBA bytes. */
    private static final int FORMAT_RGBA = 3;

    private final Rtcc rtcc;
    private final Call call;
    /**
     * Volatile so a push running on another thread sees teardown() without taking a lock.
     */
    private volatile boolean isTeardown;

    Sink(final Rtcc rtcc, final Call call) {
        this.rtcc = rtcc;
        this.call = call;
    }

    /**
     * The factor that scales a {@code width} x {@code height} frame down to at most
     * {@code maxPixels} pixels, keeping its aspect ratio: {@code (w*f) * (h*f) <= maxPixels}.
     * It is above 1 when the frame is already smaller.
     */
    public static double scalingFactor(final int width, final int height, final int maxPixels) {
        // Both sides are converted to double before multiplying, so large frames cannot overflow
        // int. Example: 3840x2160 with maxPixels 1920*1080 gives sqrt(2073600 / 8294400) = 0.5. A
        // zero width or height yields Infinity, not an exception.
        return Math.sqrt((double) maxPixels / ((double) width * (double) height));
    }

    /**
     * Called when the call ends; later pushes return false.
     */
    void teardown() {
        log.d("teardown(%s) call=%d", getClass().getSimpleName(), call.id());
        isTeardown = true;
    }

    boolean isTeardown() {
        return isTeardown;
    }

    /**
     * The video sink of a call; frames above 720p (1280x720 pixels) are refused.
     */
    public static final class Video extends Sink {

        Video(final Rtcc rtcc, final Call call) {
            super(rtcc, call);
        }

        public boolean push(final byte[] pixels, final int width, final int height,
                            final int stride, final int rotation, final int format) {
            // Teardown is checked before the size, so an ended call refuses every frame whatever
            // its size. Nothing reaches the engine unless both checks pass.
            if (isTeardown() || !Preconditions.checkVideoSize(log, width, height)) return false;
            return Jni.nSendVideoByteArray(pixels, width, height, stride, rotation, format);
        }

        /**
         * The buffer must be direct, as the engine reads it in place.
         */
        public boolean push(final ByteBuffer pixels, final int width, final int height,
                            final int stride, final int rotation, final int format) {
            if (isTeardown() || !Preconditions.checkVideoSize(log, width, height)) return false;
            return Jni.nSendVideoByteBuffer(pixels, width, height, stride, rotation, format);
        }

        /**
         * The bitmap must be ARGB_8888 and upright.
         */
        public boolean push(final Bitmap bitmap) {
            if (isTeardown() || !Preconditions.checkVideoSize(log, bitmap.getWidth(), bitmap.getHeight())) return false;
            // The row stride is the bitmap's own getRowBytes(). Rotation is 0 because the bitmap
            // must already be upright.
            return Jni.nSendVideoBitmap(bitmap, bitmap.getRowBytes(), 0, FORMAT_RGBA);
        }
    }

    /**
     * The screenshare sink of a call; frames above 1080p (1920x1080 pixels) are refused, see
     * {@link #scalingFactor(int, int, int)} to scale them down first.
     */
    public static final class Screenshare extends Sink {

        Screenshare(final Rtcc rtcc, final Call call) {
            super(rtcc, call);
        }

        /**
         * The buffer must be direct, as the engine reads it in place.
         */
        public boolean push(final ByteBuffer pixels, final int width, final int height,
                            final int stride, final int rotation, final int format) {
            // This sink has no byte[] overload; screenshare frames come only as direct buffers or
            // bitmaps.
            if (isTeardown() || !Preconditions.checkShareSize(log, width, height)) return false;
            return Jni.nSendShareByteBuffer(pixels, width, height, stride, rotation, format);
        }

        /**
         * The bitmap must be ARGB_8888 and upright.
         */
        public boolean push(final Bitmap bitmap) {
            if (isTeardown() || !Preconditions.checkShareSize(log, bitmap.getWidth(), bitmap.getHeight())) return false;
            // Same arguments as the video bitmap push, but bounded by the 1080p share limit
            // instead of 720p.
            return Jni.nSendShareBitmap(bitmap, bitmap.getRowBytes(), 0, FORMAT_RGBA);
        }
    }
}
