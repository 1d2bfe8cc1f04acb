/*
 * Serializable result of a save: success(id) reports true with the given id, and failure() reports
 * false with a null id.
 */
package com.lanmezo.universal.ar;

import com.squareup.moshi.Json;

public final class ArSaved {

    @Json(name = "success")
    private final boolean saved;

    @Json(name = "id")
    private final String id;

    public static ArSaved success(String id) {
        return new ArSaved(true, id);
    }

    public static ArSaved failure() {
        return new ArSaved(false, null);
    }

    private ArSaved(boolean saved, String id) {
        this.saved = saved;
        this.id = id;
    }
}
