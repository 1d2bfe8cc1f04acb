/*
 * Holds the reason AR mode was skipped and serializes it to JSON through the shared Moshi helper
 * as an object with a single reason field. The constructor is private, so callers use the five
 * constants, one per Reason.
 */
package com.lanmezo.universal.ar;

import com.lanmezo.universal.model.Moshi;
import com.squareup.moshi.Json;

public final class ArIgnored {

    /**
     * Each constant maps to the lower camel name sent in JSON, such as cameraSource for
     * CAMERA_SOURCE.
     */
    public enum Reason {

        @Json(name = "unknown")
        UNKNOWN,

        @Json(name = "unsupported")
        UNSUPPORTED,

        @Json(name = "cameraOff")
        CAMERA_OFF,

        @Json(name = "cameraSource")
        CAMERA_SOURCE,

        @Json(name = "background")
        BACKGROUND
    }

    // Default AR-Mode-Ignored reasons.
    public static final ArIgnored UNKNOWN = new ArIgnored(Reason.UNKNOWN);
    public static final ArIgnored UNSUPPORTED = new ArIgnored(Reason.UNSUPPORTED);
    public static final ArIgnored CAMERA_OFF = new ArIgnored(Reason.CAMERA_OFF);
    public static final ArIgnored CAMERA_SOURCE = new ArIgnored(Reason.CAMERA_SOURCE);
    public static final ArIgnored BACKGROUND = new ArIgnored(Reason.BACKGROUND);

    @Json(name = "reason")
    private final Reason reason;

    private ArIgnored(Reason reason) {
        this.reason = reason;
    }

    /**
     * Builds a new string on each call; the constants themselves never change.
     */
    public String toJson() {
        return Moshi.toJson(ArIgnored.class, this);
    }
}
