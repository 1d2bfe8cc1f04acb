package net.midanex.sdk;

/**
 * A source of local screenshare, bound to a call with
 * {@link ScreenshareModule#producer(ScreenshareProducer)}. Between {@link #onStart()} and
 * {@link #onStop()} it pushes its frames to the {@link Sink.Screenshare} received in
 * {@link #onBind(Call, Sink.Screenshare)}.
 */
public interface ScreenshareProducer {

    /**
     * The producer is bound to the call; it keeps the sink until {@link #onUnbind()}.
     */
    void onBind(Call call, Sink.Screenshare sink);

    /**
     * The call shares the screen: frames may be pushed from now on.
     */
    void onStart();

    /**
     * The call stopped sharing: frames must not be pushed anymore.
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
