/*
 * Wraps another Moshi adapter so that JSON whose shape doesn't fit the target type decodes to a
 * fixed default instead of failing. Writing goes straight to the wrapped adapter, and newFactory
 * ties the wrapper to one exact type.
 */
package com.lanmezo.universal.api;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;

public final class DefaultOnDataMismatchAdapter<T> extends JsonAdapter<T> {
    private final JsonAdapter<T> delegate;
    private final T defaultValue;

    private DefaultOnDataMismatchAdapter(JsonAdapter<T> delegate, T defaultValue) {
        this.delegate = delegate;
        this.defaultValue = defaultValue;
    }

    @Override
    public T fromJson(JsonReader reader) throws IOException {
        // Reading the whole value into a tree first consumes it from the stream, so the reader
        // stays positioned correctly even when decoding fails. Only JsonDataException is absorbed;
        // other exceptions still propagate.
        Object jsonValue = reader.readJsonValue();
        try {
            return delegate.fromJsonValue(jsonValue);
        } catch (JsonDataException e) {
            return defaultValue;
        }
    }

    @Override
    public void toJson(JsonWriter writer, T value) throws IOException {
        delegate.toJson(writer, value);
    }

    public static <T> Factory newFactory(final Class<T> type, final T defaultValue) {
        return new Factory() {
            @Override public JsonAdapter<?> create(Type current, Set<? extends Annotation> annotations, Moshi moshi) {
                // This is an identity comparison: only that exact class matches, and any other
                // Type returns null and falls through to later factories.
                if (type != current) {
                    return null;
                } else {
                    // nextAdapter skips this factory, so the wrapper never wraps itself.
                    JsonAdapter<T> adapter = moshi.nextAdapter(this, type, annotations);
                    return new DefaultOnDataMismatchAdapter<>(adapter, defaultValue);
                }
            }
        };
    }
}
