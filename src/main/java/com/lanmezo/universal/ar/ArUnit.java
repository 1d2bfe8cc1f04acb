/*
 * Formats a distance given in meters as display text for one unit system. METRIC rounds to whole
 * centimeters and switches to meters with two decimals from 100 cm. IMPERIAL splits the distance
 * into feet and inches and shows the leftover as the nearest eighth of an inch with a fraction
 * glyph.
 */
package com.lanmezo.universal.ar;

import java.util.Locale;

public enum ArUnit {

    METRIC {
        @Override
        public String format(Locale locale, double meters) {
            // Example: 0.456 m rounds to 46 cm and prints "46 cm", while 1.234 m gives 123 cm and
            // prints "1.23 m"; the locale picks the decimal separator.
            final int cm = (int) Math.round(meters * 100);
            if (cm < 100) {
                return String.format(locale, "%d cm", cm);
            }
            return String.format(locale, "%.2f m", (float) cm / 100);
        }
    },

    IMPERIAL {

        private static final double HALF_EIGHTH = 0.0625;
        private static final double EIGHTH = 0.125;

        // Approximate feet per inch (i.e., one twelfth).
        private static final double FTAPX = 0.08333;

        // Meters per foot.
        private static final double EXACT_TO_FEET = 0.3048;

        @Override
        public String format(Locale locale, double meters) {
            // Example: 1 m is 3.2808 ft, so ft is 3 and ftFraction is 0.2808 / 0.08333 ≈ 3.37,
            // giving 3 whole inches with 0.37 left, which prints 3′ 3 ⅜″.
            final double feet = meters / EXACT_TO_FEET;

            int ft = (int) feet;
            double ftFraction = (feet - ft) / FTAPX;

            int wholeInches = (int) ftFraction;
            double inchesFraction = ftFraction - wholeInches;
            // A leftover of 15/16 or more becomes a whole inch; 11 inches plus 0.95 carries into
            // the next foot with 0 inches, and fraction() then returns null, so no glyph prints.
            if (shouldRoundUp(inchesFraction)) {
                if (wholeInches == 11) {
                    ft = ft + 1;
                }
                wholeInches = (wholeInches + 1) % 12;
            }
            // Negative meters truncate toward zero, and clamping here makes them print as 0″.
            ft = Math.max(0, ft);
            wholeInches = Math.max(0, wholeInches);

            String fraction = fraction(inchesFraction);
            if (ft == 0) {
                if (wholeInches == 0) {
                    if (fraction == null) {
                        return String.format(locale, "%d″", 0);
                    }
                    return String.format(locale, "%s″", fraction);
                }
                if (fraction == null) {
                    return String.format(locale, "%d″", wholeInches);
                }
                return String.format(locale, "%d %s″", wholeInches, fraction);
            }
            if (wholeInches == 0) {
                if (fraction == null) {
                    return String.format(locale, "%d′", ft);
                }
                return String.format(locale, "%d′ %s″", ft, fraction);
            }
            if (fraction == null) {
                return String.format(locale, "%d′ %d″", ft, wholeInches);
            }
            return String.format(locale, "%d′ %d %s″", ft, wholeInches, fraction);
        }

        // Each glyph covers a band one eighth wide centered on its value, so ¾ covers 0.6875 up to
        // 0.8125; below 1/16 gives no glyph, and from 15/16 the inch is carried instead.
        private String fraction(double inchesFraction) {
            if (inchesFraction >= 1 - HALF_EIGHTH) {
                return null;
            }
            if (inchesFraction >= 1 - HALF_EIGHTH - EIGHTH) {
                return "⅞";
            }
            if (inchesFraction >= 1 - HALF_EIGHTH - 2 * EIGHTH) {
                return "¾";
            }
            if (inchesFraction >= 1 - HALF_EIGHTH - 3 * EIGHTH) {
                return "⅝";
            }
            if (inchesFraction >= 1 - HALF_EIGHTH - 4 * EIGHTH) {
                return "½";
            }
            if (inchesFraction >= 1 - HALF_EIGHTH - 5 * EIGHTH) {
                return "⅜";
            }
            if (inchesFraction >= 1 - HALF_EIGHTH - 6 * EIGHTH) {
                return "¼";
            }
            if (inchesFraction >= 1 - HALF_EIGHTH - 7 * EIGHTH) {
                return "⅛";
            }
            return null;
        }

        private boolean shouldRoundUp(double inchesFraction) {
            // If N=11
            //   11 and 15/16 -> 12
            //              12"
            if (inchesFraction >= 1 - HALF_EIGHTH) {
                return true;
            }
            return false;
        }
    };

    public abstract String format(Locale locale, double meters);
}
