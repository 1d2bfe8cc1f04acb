package net.midanex.sdk;

/**
 * A renderer of the video of one {@link Participant}, bound with
 * {@link Participant#videoConsumer(VideoConsumer)}. Between {@link #onStart()} and
 * {@link #onStop()} it receives the participant's frames in {@link #onFrame(Frame)}.
 */
public interface VideoConsumer {

    /**
     * The consumer is bound to the participant, which it must return from {@link #participant()}
     * until {@link #onUnbind()}.
     */
    void onBind(Call call, Participant participant);

    /**
     * @return the participant this consumer is bound to, or null
     */
    Participant participant();

    /**
     * The participant sends video: frames will follow.
     */
    void onStart();

    /**
     * The participant stopped sending video.
     */
    void onStop();

    /**
     * @return true between {@link #onStart()} and {@link #onStop()}
     */
    boolean isStarted();

    /**
     * The consumer is released and must drop the call and the participant.
     */
    void onUnbind();

    /**
     * A new frame of the participant; called on the frame fetcher thread.
     */
    void onFrame(Frame frame);
}
