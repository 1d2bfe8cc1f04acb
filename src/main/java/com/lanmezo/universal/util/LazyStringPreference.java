/*
 * Stores a String preference and needs no contains check, since getString already returns
 * defaultValue for a missing key.
 */
package com.lanmezo.universal.util;

import android.content.SharedPreferences;

public class LazyStringPreference extends LazyPreference<String> {

    public LazyStringPreference(SharedPreferences prefs, String key, String defaultValue) {
        super(prefs, key, defaultValue);
    }

    @Override
    protected String init() {
        return prefs.getString(key, defaultValue);
    }

    @Override
    protected SharedPreferences.Editor put(SharedPreferences.Editor editor, String value) {
        // A null value is passed straight to putString.
        return editor.putString(key, value);
    }
}
