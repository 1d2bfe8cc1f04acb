/*
 * Names the AR-Core popups the app may show, install and update prompts plus success and cancel
 * notices. It serializes the chosen one to JSON through the shared Moshi helper as an object with
 * a single type field. The private constructor limits instances to the four constants.
 */
package com.lanmezo.universal.ar;

import com.lanmezo.universal.model.Moshi;
import com.squareup.moshi.Json;

public final class ArPopup {

    public enum Type {

        @Json(name = "install")
        INSTALL,

        @Json(name = "update")
        UPDATE,

        @Json(name = "success")
        SUCCESS,

        @Json(name = "cancel")
        CANCEL
    }

    // <install> popup-required.
    public static final ArPopup INSTALL = new ArPopup(Type.INSTALL);

    // <update> popup-required.
    public static final ArPopup UPDATE = new ArPopup(Type.UPDATE);

    // <success> popup-notice.
    public static final ArPopup SUCCESS = new ArPopup(Type.SUCCESS);

    // <cancel> popup-notice.
    public static final ArPopup CANCEL = new ArPopup(Type.CANCEL);

    @Json(name = "type")
    private final Type type;

    private ArPopup(Type type) {
        this.type = type;
    }

    public String toJson() {
        return Moshi.toJson(ArPopup.class, this);
    }
}
