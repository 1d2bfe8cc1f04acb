package net.midanex.sdk;

import android.util.LruCache;

import net.midanex.sdk.util.Logger;

/**
 * A {@link LruCache} of {@link Frame}s keyed by participant id.
 */
public class FrameCache extends LruCache<Integer, Frame> {

    /**
     * For Logging
     */
    private static final Logger log = Logger.get(Logger.Internal.CACHE);

    /**
     * The key of the last acquired frame.
     */
    private Integer lastKey;

    /**
     * Create a new {@link FrameCache} instance by specifying the {@code maxSize}.
     *
     * @param maxSize for caches that do not override {@link #sizeOf}, this is
     *                the maximum number of entries in the cache. For all other caches,
     *                this is the maximum sum of the sizes of the entries in this cache.
     */
    public FrameCache(final int maxSize)
    {
        // Sizes are counted as entries, since sizeOf is not overridden: maxSize 5 holds up to 5
        // frames.
        super(maxSize);
    }

    /**
     * Retrieves the {@link Frame} associated with the given
     * <tt>participantId</tt>. If this method can already find a {@link
     * Frame} object in this cache, this object gets returned, resized if
     * needed. Otherwise a new {@link Frame} is created and cached.
     *
     * @param participantId the id of the participant associated to
     *                      the new or already existing {@link Frame}
     *                      object
     * @param width         the expected frame width
     * @param height        the expected frame height
     * @return a {@link Frame} object sized with <tt>width</tt>
     * x <tt>height</tt>
     */
    public synchronized Frame acquire(final int participantId,
                                      final int width, final int height)
    {
        // participant id 4096 is cached under the key -1
        lastKey = participantId == 4096
                  ? -1
                  : participantId;
        // get marks the key as most recently used, so active participants stay cached and the
        // least recently acquired frame is evicted first.
        Frame frame = this.get(this.lastKey);
        if(frame == null)
        {
            // Put inserts a new frame, and can evict the oldest entry, which recycles its bitmap
            // through entryRemoved.
            frame = Frame.create(this.lastKey, width, height);
            log.d(frame + " created");
            this.put(this.lastKey, frame);
        }
        else if(frame.bitmap.getWidth() != width
             || frame.bitmap.getHeight() != height)
        {
            // Reuses the cached Frame and only replaces its bitmap when the size changes;
            // same-size frames skip this.
            frame.resizeBitmap(width, height);
            log.d(frame + " resized");
        }
        return frame;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void entryRemoved(boolean evicted, Integer key, Frame oldValue,
                                Frame newValue)
    {
        // Called for eviction, remove, replacement and evictAll; in each case the old bitmap is
        // recycled below.
        super.entryRemoved(evicted, key, oldValue, newValue);
        if(newValue != null)
        {
            if(log.d())
            {
                log.d("%s replaced by %s",
                      String.valueOf(oldValue), String.valueOf(newValue));
            }
        }
        else if(log.d())
        {
            log.d("%s removed", String.valueOf(oldValue));
        }
        // Once removed or replaced, a frame's bitmap is unusable, so a holder of the old Frame
        // must not draw it afterwards.
        oldValue.bitmap.recycle();
    }

    /**
     * Clears the contents of the {@link FrameCache} by recycling all their
     * {@link android.graphics.Bitmap} instances.
     */
    synchronized void teardown()
    {
        log.d("teardown()");
        // evictAll goes through entryRemoved for each entry, so every cached bitmap is recycled
        // here.
        this.evictAll();
        this.lastKey = null;
        log.d(this.dump());
    }

    /**
     * For debugging purpose
     *
     * @return a string representation of the {@link FrameCache}'s content
     */
    private synchronized String dump()
    {
        return this.toString() + " size: " + this.size();
    }

    /**
     * Returns the last acquired frame in the cache.
     *
     * @return the {@link Frame} last acquired, or <tt>null</tt>
     */
    public Frame lastFrame()
    {
        // Read into a local copy so a concurrent teardown setting the field to null cannot cause
        // an unboxing failure between the check and the get.
        Integer lastKey = this.lastKey;
        return lastKey != null ? this.get(lastKey) : null;
    }

}
