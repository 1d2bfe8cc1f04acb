package com.lanmezo.universal.util;

/**
 * Holds a value built on first get(); set() replaces it, and subclasses override set to persist.
 * A null from init() counts as initialised, so init() runs at most once until set() is called.
 */
public abstract class Lazy<T> {

    private T value;
    private boolean initialized;

    protected abstract T init();

    /**
     * Synchronized so two first callers do not both run init().
     */
    public synchronized T get() {
        if (!initialized) {
            value = init();
            initialized = true;
        }
        return value;
    }

    public synchronized void set(T value) {
        // A value set before any get() means init() never runs.
        this.value = value;
        this.initialized = true;
    }
}
