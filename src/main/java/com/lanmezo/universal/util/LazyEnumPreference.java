/*
 * Stores an enum constant in SharedPreferences by its name() string and turns it back into a
 * constant with Enum.valueOf.
 */
package com.lanmezo.universal.util;

import android.content.SharedPreferences;

public class LazyEnumPreference<T extends Enum<T>> extends LazyPreference<T> {

    private final Class<T> enumType;
    public LazyEnumPreference(SharedPreferences prefs, String key, Class<T> enumType, T defaultValue) {
        super(prefs, key, defaultValue);
        this.enumType = enumType;
    }

    @Override
    protected SharedPreferences.Editor put(SharedPreferences.Editor editor, T value) {
        return editor.putString(key, value != null ? value.name() : null);
    }

    @Override
    protected T init() {
        if(!prefs.contains(key)) {
            return defaultValue;
        } else {
            // An absent key has already returned above, so the String.valueOf(defaultValue)
            // fallback matters little here.
            final String name = prefs.getString(key, String.valueOf(defaultValue));
            try {
                return Enum.valueOf(enumType, name);
            } catch(Exception exception) {
                return defaultValue;
            }
        }
    }
}
