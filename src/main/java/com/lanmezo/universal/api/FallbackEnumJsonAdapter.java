package com.lanmezo.universal.api;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.adapters.EnumJsonAdapter;

import java.io.IOException;

/**
 * Enum adapter for types annotated with FallbackEnum: an unknown name decodes to the constant named
 * by the annotation (moshi-adapters' EnumJsonAdapter, which also honours @Json names).
 */
final class FallbackEnumJsonAdapter<T extends Enum<T>> extends JsonAdapter<T> {

    private final JsonAdapter<T> delegate;

    FallbackEnumJsonAdapter(Class<T> enumType, String fallbackName) {
        // Throws IllegalArgumentException when the annotation names no constant.
        delegate = EnumJsonAdapter.create(enumType).withUnknownFallback(Enum.valueOf(enumType, fallbackName));
    }

    @Override public T fromJson(JsonReader reader) throws IOException {
        return delegate.fromJson(reader);
    }

    @Override public void toJson(JsonWriter writer, T value) throws IOException {
        delegate.toJson(writer, value);
    }

    /**
     * Describes the delegate, so error messages name the enum adapter.
     */
    @Override public String toString() {
        return delegate.toString();
    }
}
