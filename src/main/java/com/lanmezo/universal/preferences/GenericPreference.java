package com.lanmezo.universal.preferences;

import android.content.SharedPreferences;

/**
 * One value stored under one key of a SharedPreferences; a missing key reads as defaultValue.
 */
public abstract class GenericPreference<T> {

  protected final SharedPreferences preferences;
  protected final String key;
  protected final T defaultValue;

  public GenericPreference(final SharedPreferences preferences, final String key) {
    this.preferences = preferences;
    this.key = key;
    // This constructor always leaves defaultValue null, so a missing key reads as null.
    this.defaultValue = null;
  }

  public abstract T get();

  public abstract void set(T value);

  public void delete() {
    // apply writes to disk in the background, but a get() right after already sees the removal.
    preferences.edit()
        .remove(key)
        .apply();
  }
}
