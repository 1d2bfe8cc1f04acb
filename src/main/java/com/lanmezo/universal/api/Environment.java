/*
 * Lists the API environments with their base URLs and picks one from the text of an access token.
 * It also lets the base URL of each environment be overridden at runtime.
 */
package com.lanmezo.universal.api;

import android.text.TextUtils;

import java.util.regex.Pattern;

public enum Environment {
    PROD("prod", "https://api.vendor.example/api/"),
    PPR("ppr", "https://api-ppr.vendor.example/api/"),
    QUALIF("qualif", "https://api-qualif.vendor.example/api/");

    /**
     * Constants are tried in declaration order, and the first whose value appears as a whole word
     * wins; no match, or a null or empty token, gives PROD. Example: a token containing ".ppr."
     * selects PPR, while "apprx" matches nothing because no word boundary surrounds "ppr".
     */
    public static Environment with(String accessToken) {
        if (accessToken == null || accessToken.isEmpty())
            return PROD;

        for (Environment environment: Environment.values()) {
            if (environment.pattern == null)
                environment.pattern = Pattern.compile("\\b" + environment.value + "\\b");

            if (environment.pattern.matcher(accessToken).find())
                return environment;
        }

        return PROD;
    }

    private final String value;
    private String baseUrl;
    private Pattern pattern;
    private String overrideBaseUrl;

    Environment(String value, String baseUrl) {
        this.value = value;
        this.baseUrl = baseUrl;
    }

    public void overrideBaseUrl(String baseUrl) {
        this.overrideBaseUrl = baseUrl;
    }

    /**
     * A null or empty override falls back to the built-in URL.
     */
    public final String baseUrl() {
        if (!TextUtils.isEmpty(overrideBaseUrl))
            return overrideBaseUrl;
        return baseUrl;
    }
}
