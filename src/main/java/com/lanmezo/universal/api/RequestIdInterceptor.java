package com.lanmezo.universal.api;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Tags every request with a fresh X-Request-Id, so a request can be traced on the server.
 */
final class RequestIdInterceptor implements Interceptor {

    static final String HEADER = "X-Request-Id";

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any X-Request-Id already on the request, with a new UUID on each
        // intercept call.
        return chain.proceed(chain.request().newBuilder()
                                  .header(HEADER, UUID.randomUUID().toString())
                                  .build());
    }
}
