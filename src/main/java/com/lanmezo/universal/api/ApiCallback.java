/*
 * Gives subclasses read access to one HTTP exchange. A Holder bundles the Retrofit call with its
 * response, the throwable it failed with, or both, and the callback exposes those three values. A
 * Holder can also be built by copying the values an existing callback exposes.
 */
package com.lanmezo.universal.api;

import retrofit2.Call;
import retrofit2.Response;

public abstract class ApiCallback<T> {

    private final Holder<T> holder;

    @SuppressWarnings("unused")
    protected ApiCallback() {
        // With no holder, call(), response() and throwable() all return null.
        this.holder = null;
    }

    protected ApiCallback(Holder<T> holder) {
        this.holder = holder;
    }

    /**
     * The original http call
     *
     * @return call
     */
    public Call<T> call() {
        return holder != null ? holder.call : null;
    }

    /**
     * The eventual response
     *
     * @return response if any
     */
    public Response<T> response() {
        return holder != null ? holder.response : null;
    }

    /**
     * The eventual throwable
     *
     * @return throwable if any
     */
    public Throwable throwable() {
        return holder != null ? holder.throwable : null;
    }

    public static class Holder<T> {

        private final Call<T> call;
        private final Response<T> response;
        private final Throwable throwable;

        private Holder(Call<T> call, Response<T> response, Throwable throwable) {
            this.call = call;
            this.response = response;
            this.throwable = throwable;
        }

        /**
         * Response-side snapshot; the throwable stays null.
         */
        public static <T> Holder<T> hold(Call<T> call, Response<T> response) {
            return new Holder<>(call, response, null);
        }

        /**
         * Failure-side snapshot; the response stays null.
         */
        public static <T> Holder<T> hold(Call<T> call, Throwable throwable) {
            return new Holder<>(call, null, throwable);
        }

        public static <T> Holder<T> hold(Call<T> call, Response<T> response, Throwable throwable) {
            return new Holder<>(call, response, throwable);
        }

        /**
         * Copies the three values another callback exposes. A callback built without a holder
         * yields a Holder of three nulls.
         */
        public static <T> Holder<T> hold(ApiCallback<T> callback) {
            return new Holder<>(callback.call(), callback.response(), callback.throwable());
        }
    }

}
