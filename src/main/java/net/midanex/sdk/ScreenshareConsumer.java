package net.midanex.sdk;

/**
 * A renderer of the screenshare received in a call, bound with
 * {@link ScreenshareModule#consumer(ScreenshareConsumer)}. Between {@link #onStart()} and
 * {@link #onStop()} it receives the shared frames in {@link #onFrame(Frame)}.
 */
public interface ScreenshareConsumer {

    /**
     * The consumer is bound to the call until {@link #onUnbind()}.
     */
    void onBind(Call call);

    /**
     * A remote screenshare is received: frames will follow.
     */
    void onStart();

    /**
     * The remote screenshare stopped.
     */
    void onStop();

    /**
     * @return true between {@link #onStart()} and {@link #onStop()}
     */
    boolean isStarted();

    /**
     * The consumer is released and must drop the call.
     */
    void onUnbind();

    /**
     * A new shared frame; called on the frame fetcher thread, or on the binding thread for the last
     * cached frame.
     */
    void onFrame(Frame frame);
}
