/*
 * Retrofit callback that ignores both the response and any failure, so a call can be enqueued
 * without handling its result.
 */
package com.lanmezo.universal.api;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmptyCallback<T> implements Callback<T> {
    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // do nothing
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // do nothing
    }
}
