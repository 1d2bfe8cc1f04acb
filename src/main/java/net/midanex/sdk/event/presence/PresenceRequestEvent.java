package net.midanex.sdk.event.presence;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * An event carrying presence values keyed by user id.
 */
public final class PresenceRequestEvent {
  /**
   * A private copy, so later changes to the caller's map do not reach this event; putAll throws if
   * the given map is null.
   */
  private final Map<String, Integer> values = new HashMap<>();
  private final boolean isRoster;


  /**
   * Create a new {@link net.midanex.sdk.event.presence.PresenceRequestEvent} for the provided
   * values. The values are copied.
   *
   * @param channel  a {@link java.util.Map} of users where keys are uids and values are presence
   *                 values
   * @param isRoster whether the values are the user's roster
   */
  public PresenceRequestEvent(final Map<String, Integer> channel, final boolean isRoster) {
    this.values.putAll(channel);
    this.isRoster = isRoster;
  }

  /**
   * Get the users data.
   *
   * @return the users data, where keys are unique identifiers and values are presence values
   */
  public Map<String, Integer> values() {
    // Returns the internal map itself, so callers can change what this event holds.
    return this.values;
  }

  /**
   * Get the roster flag.
   *
   * @return a {@code boolean} flag indicating if the values are the user's roster
   */
  public boolean isRoster() {
    return this.isRoster;
  }


  /**
   * Returns {@code true} if the specified entry is present;
   * {@code false} otherwise.
   *
   * @param id the uid key
   *
   * @return true if the entry is present, false otherwise
   */
  public final boolean contains(final String id) {
    return this.values.containsKey(id);
  }

  /**
   * Get the value for the provided uid.
   *
   * @param id           the uid key
   * @param defaultValue the default value
   *
   * @return the value, or default value if not present
   */
  public final int get(final String id, final int defaultValue) {
    // The containsKey check keeps a missing key from unboxing null; a key mapped to null would
    // still throw here.
    return this.values.containsKey(id) ? this.values.get(id) : defaultValue;
  }


  @Override
  public String toString() {
    return "PresenceRequestEvent{" +
           "values=" + this.mapToString() +
           ", isRoster=" + this.isRoster +
           '}';
  }

  /**
   * Map {@link #values()} to a {@link java.lang.String}.
   *
   * @return the {@link java.lang.String} representation of the {@link #values()}
   */
  private String mapToString() {
    // HashMap gives no iteration order, so the entry order in the output can vary.
    final Set<Map.Entry<String,Integer>> entries = this.values.entrySet();
    // Sizes the buffer at about 16 characters per entry to limit regrowth; an empty map starts at
    // zero and grows as needed.
    final StringBuilder builder = new StringBuilder(entries.size() * 16);
    boolean first = true;
    builder.append("{");
    for (final Map.Entry<String,Integer> entry : entries) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append(entry.getKey());
      // Separates key from value with a right arrow in place of '=', so output reads as
      // {uid→value, ...}.
      builder.append('\u2192');
      builder.append(entry.getValue());
    }
    builder.append("}");
    return builder.toString();
  }

}
