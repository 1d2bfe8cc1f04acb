/*
 * Stores a nullable Integer in SharedPreferences, where null means the key is removed.
 */
package com.lanmezo.universal.util;

import android.content.SharedPreferences;

public class LazyIntegerPreference extends LazyPreference<Integer> {

    public LazyIntegerPreference(SharedPreferences prefs, String key, Integer defaultValue) {
        super(prefs, key, defaultValue);
    }

    @Override
    protected Integer init() {
        // The contains check lets a null defaultValue come back for a missing key; the 0 fallback
        // only avoids unboxing null.
        if(!prefs.contains(key)) {
            return defaultValue;
        } else {
            return prefs.getInt(key, defaultValue != null ? defaultValue : 0);
        }
    }

    @Override
    protected SharedPreferences.Editor put(SharedPreferences.Editor editor, Integer value) {
        if(value == null) {
            // After removal, init falls back to defaultValue.
            return editor.remove(key);
        } else {
            return editor.putInt(key, value);
        }
    }
}
