/*
 * Reads and writes an enum by its JSON names, returning a given default for any name it doesn't
 * know instead of failing.
 */
package com.lanmezo.universal.api;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;

public final class FallbackEnumFieldJsonAdapter<T extends Enum<T>> extends JsonAdapter<T> {

    final Class<T> enumType;
    final T defaultValue;
    final String[] nameStrings;
    final T[] constants;
    final JsonReader.Options options;

    FallbackEnumFieldJsonAdapter(Class<T> enumType, T defaultValue) {
        this.enumType = enumType;
        this.defaultValue = defaultValue;
        try {
            // getEnumConstants lists constants in declaration order, so index i equals the
            // constant's ordinal and nameStrings lines up with it. A @Json name replaces the
            // constant's own name: a constant FOO with @Json(name = "foo") is read and written as
            // "foo".
            constants = enumType.getEnumConstants();
            nameStrings = new String[constants.length];
            for (int i = 0; i < constants.length; i++) {
                T constant = constants[i];
                Json annotation = enumType.getField(constant.name()).getAnnotation(Json.class);
                String name = annotation != null ? annotation.name() : constant.name();
                nameStrings[i] = name;
            }
            options = JsonReader.Options.of(nameStrings);
        } catch (NoSuchFieldException e) {
            // Every enum constant is a public field of its enum, so this lookup is not expected to
            // fail.
            throw new AssertionError(e);
        }
    }

    @Override public T fromJson(JsonReader reader) throws IOException {
        // selectString returns -1 without consuming when the next token isn't one of the names,
        // including a non-string such as null or a number. skipValue then drops that token.
        // Example: "bar" with no matching constant yields defaultValue.
        int index = reader.selectString(options);
        if (index != -1)
            return constants[index];
        // Unrecognized name. Skip it.
        reader.skipValue();
        return defaultValue;
    }

    @Override public void toJson(JsonWriter writer, T value) throws IOException {
        // The ordinal indexes the name table built in the constructor.
        writer.value(value == null ? null : nameStrings[value.ordinal()]);
    }

    @Override public String toString() {
        return "JsonAdapter(" + enumType.getName() + ")" +
                ".defaultValue( " + defaultValue + ")";
    }
}
