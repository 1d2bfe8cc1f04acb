/*
 * Qualifier placed on one use of an enum, such as a field, to give that use a fallback constant.
 * It comes with the factory that builds a FallbackEnumFieldJsonAdapter for the annotated use. The
 * value is a constant name, and NULL means the fallback is null.
 */
package com.lanmezo.universal.api;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonQualifier;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

@Retention(RetentionPolicy.RUNTIME)
@JsonQualifier
public @interface FallbackEnumField {
    String NULL = "";
    String value();

    JsonAdapter.Factory ADAPTER_FACTORY = new JsonAdapter.Factory() {
        @Override public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
            Class rawType = Types.getRawType(type);
            if (!rawType.isEnum()) return null;
            // Unqualified enums return null here and are left to later factories.
            if (annotations.isEmpty()) return null;

            Set<Annotation> delegateAnnotations = null;
            Enum defaultValue = null;
            // Only the first FallbackEnumField in the set is used; the loop stops there.
            for (Annotation annotation: annotations) {
                if (annotation instanceof FallbackEnumField) {
                    delegateAnnotations = new LinkedHashSet<>(annotations);
                    delegateAnnotations.remove(annotation);
                    delegateAnnotations = Collections.unmodifiableSet(delegateAnnotations);
                    String fallback = ((FallbackEnumField) annotation).value();
                    // Enum.valueOf throws IllegalArgumentException when the name isn't a constant
                    // of the enum. A misspelled fallback therefore fails when the adapter is first
                    // requested, not while reading.
                    if (!FallbackEnumField.NULL.equals(fallback))
                        defaultValue = Enum.valueOf((Class<Enum>) rawType, fallback);
                    break;
                }
            }

            if (delegateAnnotations == null)
                return null; // No fallback annotation found.

            return new FallbackEnumFieldJsonAdapter<>(rawType, defaultValue);
        }
    };
}
