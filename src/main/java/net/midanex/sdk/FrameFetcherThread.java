/*
 * A background loop that keeps pulling the newest frame from native code and handing it to a
 * consumer, with one subclass for participant video and one for screen sharing. Each subclass
 * starts itself in its constructor, and the loop then blocks on a private lock until doResume sets
 * isRunning and notifies. doPause only clears the flag, so the thread finishes its current fetch
 * and blocks on its next pass. teardown sets a flag and interrupts, which ends the loop whether it
 * is waiting, sleeping or fetching.
 */
package net.midanex.sdk;

import net.midanex.sdk.util.Logger;

public abstract class FrameFetcherThread extends Thread {

    private static final Logger   log               =
      Logger.get( Logger.Internal.ENGINE );

    /**
     * Back-off in milliseconds after the native side returns no frame, so an empty source is
     * polled at most about twenty times a second instead of in a tight loop.
     */
    private static final int            SLEEP_TIMEOUT = 50;

    /**
     * To lock for a pause state
     */
    private final        Object         lock          = new Object();
    /**
     * The flag, if this thread should fetch frames
     */
    volatile             boolean        isRunning;
    /**
     * The flag, if the thread is entering teardown
     */
    private volatile     boolean        teardown;

    final Call call;
    final FrameCache cache;

    FrameFetcherThread(String name, final Call call, final FrameCache cache)
    {
        super(name);
        this.call = call;
        this.cache = cache;
        this.isRunning = false;
    }

    /**
     * Resume the thread
     */
    void doResume()
    {
        log.d("doResume(" + this.getName() + ")");
        if(this.isRunning)
        {
            return;
        }
        // The flag is set before notifying, so the woken thread's re-check under the lock sees
        // true and does not wait again.
        this.isRunning = true;
        synchronized (this.lock)
        {
            this.lock.notify();
        }
    }

    /**
     * Pause the thread
     */
    void doPause()
    {
        log.d("doPause(" + this.getName() + ")");
        if(!this.isRunning)
        {
            return;
        }
        this.isRunning = false;
    }

    /**
     * Teardown the thread
     */
    void teardown()
    {
        log.d("teardown(" + this.getName() + ")");
        this.isRunning = false;
        this.teardown = true;
        // The interrupt wakes a thread blocked in lock.wait() or Thread.sleep(), and both catch
        // blocks leave run(); a thread busy in the native fetch instead stops at the next loop
        // check, through its interrupt status or the teardown flag.
        this.interrupt();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run()
    {
        while(!Thread.currentThread().isInterrupted())
        {
            if(teardown)
            {
                return;
            }

            if(!this.isRunning)
            {
                try
                {
                    // wait until notified
                    synchronized (this.lock)
                    {
                        // The flag is checked again under the lock, so a resume that arrives
                        // before this wait starts is not missed.
                        if(!this.isRunning)
                        {
                            this.lock.wait();
                        }
                    }
                }
                catch (InterruptedException ignored)
                {
                    log.i(this.getName() + " interrupted [paused]");
                    return;
                }
            }

            try
            {
                fetchAndDispatch();
            }
            catch (InterruptedException ignore)
            {
                log.i(this.getName() + " interrupted [active]");
                break;
            }

        }
    }

    /**
     * Implementation-dependent behaviour regarding fetching a frame and
     * dispatching it
     *
     * @throws InterruptedException if thread gets interrupted while waiting
     */
    protected abstract void fetchAndDispatch() throws InterruptedException;

    public static class VideoFrameFetcherThread extends FrameFetcherThread
    {
        /**
         * Creates a new instance of this class.
         * @param call                {@link Call}
         * @param cache               {@link FrameCache}
         */
        public VideoFrameFetcherThread(final Call call,
                                       final FrameCache cache)
        {
            // start() runs only after the base constructor has stored call and cache, so the loop
            // never sees those fields unset.
            super("VideoFrameFetcherThread", call, cache);
            log.d("new VideoFrameFetcherThread()");
            setPriority(NORM_PRIORITY);
            this.start();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void fetchAndDispatch() throws InterruptedException
        {
            Frame frame = Jni.nCallGetVideoFrame(this.cache);

            // isRunning is checked after the native fetch, so a frame fetched while doPause ran is
            // dropped instead of delivered.
            if (!this.isRunning)
            {
                log.i("Video fetcher Thread is [paused]");
                return;
            }

            if (frame == null)
            {
                log.i("Fetched video frame is [null]");
                Thread.sleep(SLEEP_TIMEOUT);
                return;
            }

            Participant p;
            // In a conference the frame's pid picks the participant, and -1 routes it to whoever
            // is the active speaker at delivery time; outside a conference every frame goes to the
            // call's single participant.
            if( this.call.isConference() )
            {
                if(frame.pid == -1)
                {
                    p = call.conference().activeSpeaker();
                }
                else
                {
                    p = call.conference().participant(frame.pid);
                }
            }
            else
            {
                p = this.call.participant();
            }
            if (p == null)
            {
                log.w("Fetched video frame but " +
                        "[Participant " + frame.id + "] is null");
                return;
            }

            // Without a VideoConsumer the frame is only dropped; just the not-sending case below
            // also evicts it from the cache.
            final VideoConsumer consumer = p.videoConsumer();
            if (consumer == null)
            {
                if (log.i())
                {
                    log.i("Fetched video frame but " +
                            "[VideoConsumer of participant " + frame.id + "] " +
                            "is null");
                }
                return;
            }
            if( !p.isSendingVideo() )
            {
                log.w("Fetched video frame but " +
                        "[Participant " + frame.id + "] is not sending " +
                        "video -> dropping frame");
                // If the cache holds a frame under frame.id, removing it makes
                // FrameCache.entryRemoved recycle its bitmap, and the next acquire for that key
                // builds a fresh Frame.
                this.cache.remove(frame.id);
                return;
            }
            if( !consumer.isStarted() )
            {
                log.w("Fetched video frame but " +
                        "[" + this.getClass().getName() + "@" + Integer.toHexString(
                  this.hashCode() ) + " of participant " + frame.id + "] " +
                        "is not started");
                return;
            }

            consumer.onFrame(frame);

        }
    }

    public static class ScreenshareFrameFetcherThread extends FrameFetcherThread
    {
        /**
         * Creates a new instance of this class.
         * @param call                {@link Call}
         * @param cache               {@link FrameCache}
         */
        public ScreenshareFrameFetcherThread(final Call call,
                                       final FrameCache cache)
        {
            super("ScreenshareFrameFetcherThread", call, cache);
            log.d("new ScreenshareFrameFetcherThread()");
            // NORM_PRIORITY - 4 is 1, the lowest Java thread priority, which schedules screen
            // sharing below the video fetcher at 5.
            setPriority(NORM_PRIORITY - 4);
            this.start();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void fetchAndDispatch() throws InterruptedException
        {
            Frame frame = Jni.nCallGetShareFrame(this.cache);

            if (!this.isRunning)
            {
                log.i("Screenshare fetcher Thread is [paused]");
                return;
            }

            if (frame == null)
            {
                log.i("Fetched screenshare frame is [null]");
                Thread.sleep(SLEEP_TIMEOUT);
                return;
            }

            // Screen sharing has one consumer for the whole call, taken from its screenshare
            // instead of from a participant, and an undelivered frame stays in the cache.
            final ScreenshareConsumer consumer =
                    this.call.screenshare().consumer();
            if (consumer == null)
            {
                log.i("Fetched screenshare frame but " +
                        "[ScreenshareConsumer] is null");
                return;
            }
            if( !consumer.isStarted() )
            {
                log.w("Fetched screenshare frame but " +
                        "[ScreenshareConsumer] is not started");
                return;
            }

            consumer.onFrame(frame);
        }
    }
}
