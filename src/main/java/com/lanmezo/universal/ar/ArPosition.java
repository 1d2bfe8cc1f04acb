package com.lanmezo.universal.ar;

import com.squareup.moshi.Json;

/**
 * One point of an AR measure, sent with the picture it was taken on: its position on the picture
 * in pixels, and its distance in meters from the previous point of the measure (0 for the first).
 * Built by the AR bridge.
 */
public final class ArPosition {

    @Json(name = "x")
    public final float x;

    @Json(name = "y")
    public final float y;

    @Json(name = "distance")
    public final double distance;

    /**
     * All values are stored as given, with no range check.
     */
    public ArPosition(float x, float y, double distance) {
        this.x = x;
        this.y = y;
        this.distance = distance;
    }
}
