package net.midanex.sdk;

import android.graphics.Bitmap;

/**
 * A received video or screenshare frame: the native layer draws its pixels into {@link #bitmap}.
 * Frames are owned by a {@link FrameCache} and reused from one fetch to the next, so a consumer
 * must not keep the bitmap after the frame is removed from the cache (it gets recycled).
 */
public class Frame {

    /**
     * The key of this frame in its {@link FrameCache}.
     */
    public final int id;
    /**
     * The participant this frame comes from, or -1 for the active speaker stream of a conference.
     */
    public final int pid;
    /**
     * The pixels, replaced when the frame is resized.
     */
    public Bitmap bitmap;

    private Frame(final int key, final Bitmap bitmap) {
        this.id = key;
        // pid always equals id, because the cache key is the participant id.
        this.pid = key;
        this.bitmap = bitmap;
    }

    /**
     * @param key    the cache key, which is also the participant id (-1 for the active speaker)
     * @param width  the frame width
     * @param height the frame height
     */
    static Frame create(final Integer key, final int width, final int height) {
        // ARGB_8888 uses 4 bytes per pixel, so a 1280x720 frame takes 3,686,400 bytes.
        return new Frame(key, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    /**
     * Replaces the bitmap with one of the new size; the old one is recycled.
     */
    void resizeBitmap(final int width, final int height) {
        final Bitmap old = this.bitmap;
        // The new bitmap is in place before the old one is recycled, so the bitmap field never
        // refers to a recycled bitmap.
        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        old.recycle();
    }

    @Override
    public String toString() {
        return "Frame{" +
                "id=" + id +
                ", pid=" + pid +
                ", size=" + bitmap.getWidth() + "x" + bitmap.getHeight() +
                '}';
    }
}
