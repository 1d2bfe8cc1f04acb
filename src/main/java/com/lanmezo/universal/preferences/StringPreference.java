/*
 * Reads and writes one string key of SharedPreferences; apply() writes to disk in the background,
 * so set() does not block.
 */
package com.lanmezo.universal.preferences;

import android.content.SharedPreferences;

/**
 * A string preference; setting null removes the key.
 */
public class StringPreference extends GenericPreference<String> {

  public StringPreference(final SharedPreferences preferences, final String key) {
    super(preferences, key);
  }

  @Override
  public String get() {
    // defaultValue is always null, so a missing key reads as null.
    return preferences.getString(key, defaultValue);
  }

  @Override
  public void set(final String value) {
    if (value == null) {
      delete();
      return;
    }
    preferences.edit()
        .putString(key, value)
        .apply();
  }
}
