package com.lanmezo.universal.ar;

import com.squareup.moshi.Json;

/**
 * Tracking status of the AR session. The reason is set only when tracking is lost and may be null
 * otherwise.
 */
public class ArTracking {

    public enum Reason {

        // Too little light to track the environment.
        @Json(name = "insufficient_light")
        INSUFFICIENT_LIGHT,

        // Not enough distinguishable features are visible, camera is too close to a blank wall for instance.
        @Json(name = "insufficient_features")
        INSUFFICIENT_FEATURES,

        // The amount of motion is excessive, or the pose tracking algorithm cannot initialize.
        @Json(name = "excessive_motion")
        EXCESSIVE_MOTION
    }

    @Json(name = "tracking")
    public final boolean tracking;

    @Json(name = "reason")
    public final Reason reason;

    public ArTracking(boolean tracking, Reason reason) {
        this.tracking = tracking;
        this.reason = reason;
    }
}
