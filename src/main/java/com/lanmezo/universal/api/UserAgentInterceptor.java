/*
 * Stamps every request with one fixed User-Agent; header() replaces any value set earlier rather
 * than adding a second header.
 */
package com.lanmezo.universal.api;

import android.os.Build;

import com.lanmezo.universal.BuildConfig;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sets the User-Agent to the SDK version and the device, e.g.
 * "Universal/4.1.1 (Android 9; Pixel 3)".
 */
final class UserAgentInterceptor implements Interceptor {

    /**
     * Built once, when the class loads, from the SDK version name and the device's release and
     * model.
     */
    private static final String USER_AGENT = String.format("Universal/%s (Android %s; %s)",
            BuildConfig.VERSION_NAME, Build.VERSION.RELEASE, Build.MODEL);

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                                  .header("User-Agent", USER_AGENT)
                                  .build());
    }
}
