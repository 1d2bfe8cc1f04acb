/*
 * Turns an optional start request into a display config holding the measurement unit; a null
 * request gives METRIC, and so does any unit other than IMPERIAL.
 */
package com.lanmezo.universal.ar;

public class ArConfig {

    public final ArUnit unit;

    private ArConfig(ArUnit unit) {
        this.unit = unit;
    }

    public static ArConfig with(ArStart start) {
        if (start == null) {
            return new ArConfig(ArUnit.METRIC);
        }
        switch (start.unit()) {
            case METRIC: {
                return new ArConfig(ArUnit.METRIC);
            }
            case IMPERIAL: {
                return new ArConfig(ArUnit.IMPERIAL);
            }
            // Catches any Unit constant not matched above and falls back to metric, as in the null
            // case.
            default: {
                return new ArConfig(ArUnit.METRIC);
            }
        }
    }
}
