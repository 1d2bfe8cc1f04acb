package net.midanex.sdk.util;

import java.util.regex.Pattern;

/**
 * The formats of the identifiers passed to the SDK. {@link #toString()} describes the expected
 * format, so it can be printed in error messages.
 */
public enum Input {
    /**
     * A user id: letters, digits and {@code _ - . @ +}, as in "agent.1", "_acd_external_x2f" or
     * "0123456" (a six digits pin).
     */
    UID("[A-Za-z0-9_.@+\\-]{1,256}", "1 to 256 letters, digits or _-.@+"),
    /**
     * A meeting point id.
     */
    MPID("[A-Za-z0-9_\\-]{1,128}", "1 to 128 letters, digits or _-"),
    /**
     * The hash used to join a meeting point.
     */
    HASH("[A-Za-z0-9_\\-]{1,128}", "1 to 128 letters, digits or _-");

    private final Pattern pattern;
    private final String description;

    Input(String regex, String description) {
        // Compiled once per constant when the enum is initialized, then shared by every isValid
        // call.
        this.pattern = Pattern.compile(regex);
        this.description = description;
    }

    /**
     * @return true if the value is not null and matches this format
     */
    public boolean isValid(String value) {
        // matches() needs the whole value to fit, so the length bounds hold; null gives false.
        return value != null && pattern.matcher(value).matches();
    }

    @Override
    public String toString() {
        return name() + ": " + description;
    }
}
