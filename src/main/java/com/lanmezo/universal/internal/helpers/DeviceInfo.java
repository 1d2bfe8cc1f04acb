/*
 * Collects operating system, hardware and app details into a nested object, which the model's
 * Moshi helper turns into JSON. The top-level keys are os, hardware and app, and every key comes
 * from a @Json name. The Os and Hardware values are read from Build when the object is built; App
 * values come from the given Context through the SDK's Utils.
 */
package com.lanmezo.universal.internal.helpers;

import android.content.Context;
import android.os.Build;

import com.lanmezo.universal.model.Moshi;
import com.squareup.moshi.Json;

import net.midanex.sdk.util.Utils;

public final class DeviceInfo {
    @Json(name = "os")
    private final Os os = new Os();
    @Json(name = "hardware")
    private final Hardware hardware = new Hardware();
    @Json(name = "app")
    private final App app;

    /**
     * Only the app section needs a Context; the os and hardware sections are filled by their field
     * initializers.
     */
    public DeviceInfo(Context c) {
        app = new App(c);
    }

    public String toJson() {
        return Moshi.toJson(DeviceInfo.class, this);
    }

    private static class Os {
        @Json(name = "name")
        private final String name = "android";
        @Json(name = "version")
        private final OsVersion version = new OsVersion();

        private static class OsVersion {
            @Json(name = "name")
            private final String name = Build.VERSION.RELEASE;
            /**
             * code holds the numeric API level from SDK_INT, while name holds the RELEASE string.
             */
            @Json(name = "code")
            private final int code = Build.VERSION.SDK_INT;
        }
    }

    private static class Hardware {
        @Json(name = "manufacturer")
        private final String manufacturer = Build.MANUFACTURER;
        @Json(name = "brand")
        private final String brand = Build.BRAND;
        @Json(name = "model")
        private final String model = Build.MODEL;
    }

    private static class App {
        @Json(name = "name")
        private final String name;
        @Json(name = "version")
        private final AppVersion version;
        @Json(name = "packagename")
        private final String packageName;

        private App(Context c) {
            name = Utils.appName(c);
            version = new AppVersion(c);
            packageName = c.getPackageName();
        }

        private static class AppVersion {
            @Json(name = "name")
            private final String name;
            @Json(name = "code")
            private final int code;

            private AppVersion(Context c) {
                name = Utils.appVersionName(c);
                code = Utils.appVersionCode(c);
            }
        }
    }
}
