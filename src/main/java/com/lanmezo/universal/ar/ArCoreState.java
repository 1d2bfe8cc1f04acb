/*
 * Lists the AR-Core availability states with their JSON names. get() answers UNSUPPORTED below
 * Android N (API 24) and otherwise asks Universal.ar() for the state.
 */
package com.lanmezo.universal.ar;

import android.os.Build;

import com.lanmezo.universal.Universal;
import com.squareup.moshi.Json;

public enum ArCoreState {

    @Json(name = "unknown")
    UNKNOWN,

    @Json(name = "unsupported")
    UNSUPPORTED,

    @Json(name = "install")
    INSTALL,

    @Json(name = "update")
    UPDATE,

    @Json(name = "ready")
    READY;

    public static ArCoreState get() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return UNSUPPORTED;
        }
        return Universal.ar().getArCoreState();
    }
}
