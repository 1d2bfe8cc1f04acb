package com.lanmezo.universal.api;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonQualifier;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.Set;

/**
 * Marks a field Moshi must neither write nor read. The field is written as null, which the writer
 * drops with its name (nulls are not serialized), and a value found in the JSON is skipped.
 */
@JsonQualifier
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Transient {

    /**
     * Must be added ahead of the other factories, so fields of platform types (Context, receivers)
     * never reach Moshi's class adapter.
     */
    JsonAdapter.Factory ADAPTER_FACTORY = new JsonAdapter.Factory() {
        @Override public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
            boolean isTransient = false;
            for (Annotation annotation : annotations) {
                if (annotation instanceof Transient) {
                    isTransient = true;
                    break;
                }
            }
            // Fields without the qualifier are left to the other factories.
            if (!isTransient) return null;

            // Captured for fromJson, which must give a primitive field a non-null value.
            final Class<?> rawType = Types.getRawType(type);
            return new JsonAdapter<Object>() {
                @Override public Object fromJson(JsonReader reader) throws IOException {
                    // Skips the whole value, nested objects and arrays included, so the reader
                    // stays in step with the JSON.
                    reader.skipValue();
                    // A primitive field cannot take null, so it gets its zero value.
                    return rawType.isPrimitive() ? Array.get(Array.newInstance(rawType, 1), 0) : null;
                }

                @Override public void toJson(JsonWriter writer, Object value) throws IOException {
                    // The value itself is never looked at, so its type never needs an adapter of
                    // its own.
                    writer.nullValue();
                }

                @Override public String toString() {
                    return "JsonAdapter(Transient)";
                }
            };
        }
    };
}
