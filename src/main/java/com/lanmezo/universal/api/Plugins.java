package com.lanmezo.universal.api;

import okhttp3.OkHttpClient;

/**
 * Hook through which the host app customises the SDK's OkHttp client (certificate pinning, proxy,
 * extra interceptors) before the SDK adds its own interceptors. Without a plugin the builder is
 * used as is. Apis builds its client lazily, and Apis.invalidate() rebuilds it.
 */
public final class Plugins {

    public interface OkHttpClientPlugin {
        OkHttpClient.Builder apply(OkHttpClient.Builder builder);
    }

    /**
     * volatile, so a plugin set on one thread is seen by the thread that builds the client.
     */
    private static volatile OkHttpClientPlugin okHttpClientPlugin;

    public static void setOkHttpClientPlugin(OkHttpClientPlugin plugin) {
        okHttpClientPlugin = plugin;
    }

    static OkHttpClient.Builder okHttpClient(OkHttpClient.Builder builder) {
        // Read once into a local, so the null check and the call use the same plugin even if it is
        // replaced meanwhile.
        final OkHttpClientPlugin plugin = okHttpClientPlugin;
        return plugin != null ? plugin.apply(builder) : builder;
    }

    private Plugins() {
        // prevent instantiation
    }
}
