/*
 * Type-level marker that names a fallback constant for an enum, plus the Moshi factory that turns
 * that marker into an adapter.
 */
package com.lanmezo.universal.api;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Type;
import java.util.Set;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface FallbackEnum {
    String name();

    JsonAdapter.Factory ADAPTER_FACTORY = new JsonAdapter.Factory() {
        @Override public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
            // Qualified uses are left to other factories such as FallbackEnumField's. Enums
            // without this annotation get Moshi's default handling.
            if (!annotations.isEmpty()) return null;
            Class rawType = Types.getRawType(type);
            if (!rawType.isEnum()) return null;

            FallbackEnum fallback = (FallbackEnum) rawType.getAnnotation(FallbackEnum.class);
            if (fallback == null) return null;

            // nullSafe makes JSON null read as null and writes null as JSON null without reaching
            // the wrapped adapter.
            return new FallbackEnumJsonAdapter<>(rawType, fallback.name()).nullSafe();
        }
    };
}
