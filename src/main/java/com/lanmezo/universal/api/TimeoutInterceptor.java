/*
 * Finds the Retrofit interface method behind a request through its Invocation tag and turns that
 * method's timeout annotations into chain settings before proceeding. Each with call returns a new
 * chain, so c is reassigned, and the last value set for a given timeout wins.
 */
package com.lanmezo.universal.api;

import java.io.IOException;
import java.lang.reflect.Method;

import okhttp3.Interceptor;
import okhttp3.Response;

import retrofit2.Invocation;

/**
 * Applies the @Timeout annotations of the Retrofit method behind a request; requests built
 * elsewhere keep the client's timeouts.
 */
final class TimeoutInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Chain c = chain;
        final Invocation invocation = chain.request().tag(Invocation.class);
        if (invocation != null) {
            final Method method = invocation.method();
            final Timeout timeout = method.getAnnotation(Timeout.class);
            if (timeout != null) {
                if (timeout.connect() >= 0) c = c.withConnectTimeout(timeout.connect(), timeout.unit());
                if (timeout.read() >= 0) c = c.withReadTimeout(timeout.read(), timeout.unit());
                if (timeout.write() >= 0) c = c.withWriteTimeout(timeout.write(), timeout.unit());
            }
            // For example, @Timeout(read = 5000) together with @Timeout.Read(value = 2, unit =
            // SECONDS) gives a 2-second read timeout, because the single-value annotation is
            // applied second.
            final Timeout.Connect connect = method.getAnnotation(Timeout.Connect.class);
            if (connect != null) c = c.withConnectTimeout(connect.value(), connect.unit());
            final Timeout.Read read = method.getAnnotation(Timeout.Read.class);
            if (read != null) c = c.withReadTimeout(read.value(), read.unit());
            final Timeout.Write write = method.getAnnotation(Timeout.Write.class);
            if (write != null) c = c.withWriteTimeout(write.value(), write.unit());
        }
        // Proceeds with the adjusted chain, so the settings hold for this call only.
        return c.proceed(c.request());
    }
}
