package com.lanmezo.universal.ar;

import com.lanmezo.universal.api.FallbackEnum;
import com.squareup.moshi.Json;

public final class ArStart {

    @FallbackEnum(name = "METRIC")
    public enum Unit {

        @Json(name = "metric")
        METRIC,

        @Json(name = "imperial")
        IMPERIAL
    }

    @Json(name = "unit")
    private final Unit unit;

    @SuppressWarnings("unused") // (created via Moshi<Json::Adapter>).
    private ArStart(Unit unit) {
        this.unit = unit;
    }

    /**
     * Never returns null, so the switch in ArConfig.with cannot fail on a missing "unit" field.
     */
    public Unit unit() {
        // Is able to be `null` when Moshi<ArStart::Adapter> diverges from {@code ArStart::Constructor::Private}.
        return unit == null ? Unit.METRIC : unit;
    }
}
