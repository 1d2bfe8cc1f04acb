/*
 * Stores a nullable Boolean in SharedPreferences, where null means the key is removed.
 */
package com.lanmezo.universal.util;

import android.content.SharedPreferences;

public class LazyBooleanPreference extends LazyPreference<Boolean> {

    public LazyBooleanPreference(SharedPreferences prefs, String key, Boolean defaultValue) {
        super(prefs, key, defaultValue);
    }

    @Override
    protected Boolean init() {
        // Checking contains first lets an absent key yield defaultValue even when it is null; the
        // false fallback only guards against unboxing a null default.
        if(!prefs.contains(key)) {
            return defaultValue;
        } else {
            return prefs.getBoolean(key, defaultValue != null ? defaultValue : false);
        }
    }

    @Override
    protected SharedPreferences.Editor put(SharedPreferences.Editor editor, Boolean value) {
        if(value == null) {
            // Removing the key means a later init returns defaultValue again.
            return editor.remove(key);
        } else {
            return editor.putBoolean(key, value);
        }
    }
}
