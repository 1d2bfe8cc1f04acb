/*
 * Playback operations a player exposes: pause, resume, millisecond seeking and position queries.
 */
package com.lanmezo.universal.internal.view;

public interface PlaybackControl {
    void pause();
    void resume();
    void seekTo(int timeMs);
    boolean isPlaying();
    int getCurrentPosition();
    int getDuration();
    void startSeek();
}
