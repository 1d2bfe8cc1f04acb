/*
 * Moshi factory for primitive values qualified with FallbackOnNull. It asks Moshi for the adapter
 * the value would get without the qualifier, wraps it, and catches a JSON null before the delegate
 * sees it. For any other type or annotation set, create returns null, so Moshi tries its next
 * factory.
 */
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
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * On a primitive field, a JSON null decodes to the primitive's zero value (false, 0) instead of
 * failing the whole object.
 */
@JsonQualifier
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FallbackOnNull {

    JsonAdapter.Factory ADAPTER_FACTORY = new JsonAdapter.Factory() {
        @Override public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
            final Class<?> rawType = Types.getRawType(type);
            if (!rawType.isPrimitive()) return null;

            Set<Annotation> delegateAnnotations = null;
            // The qualifier is removed from a copy of the set, because asking Moshi again with the
            // same annotations would come back to this factory and recurse.
            for (Annotation annotation : annotations) {
                if (annotation instanceof FallbackOnNull) {
                    delegateAnnotations = new LinkedHashSet<>(annotations);
                    delegateAnnotations.remove(annotation);
                    break;
                }
            }
            if (delegateAnnotations == null) return null;

            final JsonAdapter<Object> delegate = moshi.adapter(type, delegateAnnotations);
            // A one-element array of the primitive type starts filled with that type's default, so
            // element 0 is the boxed zero value: int gives 0 and boolean gives false.
            final Object fallback = Array.get(Array.newInstance(rawType, 1), 0);
            return new JsonAdapter<Object>() {
                @Override public Object fromJson(JsonReader reader) throws IOException {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        // The null token is consumed so the reader moves on to the next name or
                        // value, just as if a real value had been read.
                        reader.nextNull();
                        return fallback;
                    }
                    return delegate.fromJson(reader);
                }

                @Override public void toJson(JsonWriter writer, Object value) throws IOException {
                    delegate.toJson(writer, value);
                }

                @Override public String toString() {
                    return delegate + ".fallbackOnNull(" + fallback + ")";
                }
            };
        }
    };
}
