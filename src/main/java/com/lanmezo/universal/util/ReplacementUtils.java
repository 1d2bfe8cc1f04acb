/*
 * Regex replace-all where a callback computes each replacement from the live Matcher.
 */
package com.lanmezo.universal.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplacementUtils {

    public interface Replacement {
        String replace(Matcher matcher);
    }

    public static String replace(String value, Pattern pattern, Replacement replacement) {

        final Matcher matcher = pattern.matcher(value);

        final StringBuffer sb = new StringBuffer();

        while (matcher.find()) {

            String replacementValue = replacement.replace(matcher);

            // quoteReplacement makes $ and \ in the result literal, and a null result deletes the
            // match. For example, "a1b2" with \d and a callback returning "x" gives "axbx".
            matcher.appendReplacement(sb, replacementValue != null ? Matcher.quoteReplacement(replacementValue) : "");
        }
        // Copies the text after the last match, or the whole input if nothing matched.
        matcher.appendTail(sb);

        return sb.toString();
    }
}
