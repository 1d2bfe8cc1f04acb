/*
 * Owns a call's two frame-fetching threads, one for participant video and one for screen sharing,
 * each with its own FrameCache. Both threads start when this object is built but stay idle until
 * startVideo or startShare resumes them, and the stop methods pause them again. teardown is final:
 * it interrupts both threads and evicts both caches, and any later start or stop call is only
 * logged.
 */
package net.midanex.sdk;

import net.midanex.sdk.util.Logger;

/**
 * Fetches the latest {@link Frame} from JNI
 */
public final class FrameFetcher
{
    private static final Logger            log               =
      Logger.get( Logger.Internal.FRAME_FETCHER );
    private final FrameFetcherThread.VideoFrameFetcherThread video;
    private final FrameFetcherThread.ScreenshareFrameFetcherThread share;

    /**
     * The caches hold entries by count, so with more than five video keys the least recently
     * acquired frame is evicted and its bitmap recycled; screen sharing keeps a single frame.
     */
    private static final int VIDEO_CACHE_SIZE = 5;
    private static final int SCREENSHARE_CACHE_SIZE = 1;

    /**
     * Field initializers run before the constructor body, so both caches exist before the threads
     * that use them are created and started.
     */
    final FrameCache videoFrameCache =
            new FrameCache(VIDEO_CACHE_SIZE);
    final FrameCache screenshareFrameCache =
            new FrameCache(SCREENSHARE_CACHE_SIZE);

    private volatile boolean              isTeardown;

    /**
     * Creates a new instance of this class.
     * @param call the dependant {@link Call}
     */
    FrameFetcher(final Call call)
    {
        this.video =
                new FrameFetcherThread.VideoFrameFetcherThread(call, videoFrameCache);

        this.share =
                new FrameFetcherThread.ScreenshareFrameFetcherThread(call, screenshareFrameCache);
    }

    void startVideo()
    {
        if( !ensureNotTeardown() )
        {
            return;
        }
        this.video.doResume();
    }

    void stopVideo()
    {
        if( !ensureNotTeardown() )
        {
            return;
        }
        this.video.doPause();
    }

    void startShare()
    {
        if( !ensureNotTeardown() )
        {
            return;
        }
        this.share.doResume();
    }

    void stopShare()
    {
        if( !ensureNotTeardown() )
        {
            return;
        }
        this.share.doPause();
    }

    private boolean ensureNotTeardown()
    {
        if( this.isTeardown )
        {
            log.i( "FrameFetcher must not be [teardown]" );
            return false;
        }
        return true;
    }

    void teardown()
    {
        this.isTeardown = true;
        this.video.teardown();
        this.share.teardown();
        this.videoFrameCache.teardown();
        this.screenshareFrameCache.teardown();
    }



}
