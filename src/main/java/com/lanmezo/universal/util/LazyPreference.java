/*
 * Base class that pairs the Lazy value with a SharedPreferences key, so every set also writes the
 * value to storage.
 */
package com.lanmezo.universal.util;

import android.content.SharedPreferences;

public abstract class LazyPreference<T> extends Lazy<T> {

    protected final String key;
    protected final SharedPreferences prefs;
    protected final T defaultValue;

    protected LazyPreference(SharedPreferences prefs, String key, T defaultValue) {
        this.prefs = prefs;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    protected abstract T init();

    protected abstract SharedPreferences.Editor put(SharedPreferences.Editor editor, T value);

    @Override
    public void set(T value) {
        // The in-memory value changes first, and Editor.apply then saves it asynchronously.
        super.set(value);
        put(prefs.edit(), value).apply();
    }

    /**
     * Writes the current value, including a default that was never stored, and returns this cast
     * to the caller's subtype for chaining.
     */
    public <P extends LazyPreference<T>> P apply() {
        set(get());
        return (P)this;
    }
}
