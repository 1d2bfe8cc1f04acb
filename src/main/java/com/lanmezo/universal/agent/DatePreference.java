/*
 * Stores a Date in SharedPreferences under a fixed key as its epoch time in milliseconds, using
 * the long value from getTime().
 */
package com.lanmezo.universal.agent;

import android.content.SharedPreferences;

import com.lanmezo.universal.preferences.GenericPreference;

import java.util.Date;

public class DatePreference extends GenericPreference<Date> {

  public DatePreference(final SharedPreferences preferences, final String key) {
    super(preferences, key);
  }

  @Override
  public Date get() {
    // A missing key yields defaultValue, not the epoch that the 0L fallback below would give.
    if (!preferences.contains(key))
      return defaultValue;
    return new Date(preferences.getLong(key, 0L));
  }

  @Override
  public void set(final Date value) {
    // Null removes the entry, so a later get() returns defaultValue.
    if (value == null) {
      delete();
      return;
    }
    // apply() writes to disk in the background, but get() sees the new value at once.
    preferences.edit()
        .putLong(key, value.getTime())
        .apply();
  }
}
