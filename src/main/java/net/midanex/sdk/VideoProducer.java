package net.midanex.sdk;

/**
 * A source of local video, bound to a call with {@link VideoModule#producer(VideoProducer)}.
 * Between {@link #onStart()} and {@link #onStop()} it pushes its frames to the {@link Sink.Video}
 * received in {@link #onBind(Call, Sink.Video)}.
 */
public interface VideoProducer {

    /**
     * The producer is bound to the call; it keeps the sink until {@link #onUnbind()}.
     */
    void onBind(Call call, Sink.Video sink);

    /**
     * The call sends video: frames may be pushed from now on.
     */
    void onStart();

    /**
     * The call stopped sending video: frames must not be pushed anymore.
     */
    void onStop();

    /**
     * @return true between {@link #onStart()} and {@link #onStop()}
     */
    boolean isStarted();

    /**
     * The producer is released and must drop the call and the sink.
     */
    void onUnbind();
}
