/*
 * A VideoProducer that also reports preview size, pauses and resumes, and supplies a StatsOverlay.
 */
package com.lanmezo.universal.internal.view;

import android.graphics.Point;

import net.midanex.sdk.VideoProducer;

public interface VideoPreviewSource extends VideoProducer {
    Point getPreviewSize();
    boolean isPaused();
    void pause();
    void resume();
    StatsOverlay getStatsOverlay();
}
