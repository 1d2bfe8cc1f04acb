package com.lanmezo.universal.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.model.Validator;

/**
 * Persisted SDK settings, each one a lazily read preference that writes through on set.
 * apiBaseUrl, when not empty, replaces the base URL of every environment (see Apis.get); it must be
 * an http(s) URL ending with a slash, so a value Retrofit would reject is refused.
 */
public class UniversalSettings {

    private static final String SHARED_PREFERENCES_NAME = "universal_settings";

    private static final String KEY_DEFAULT_ENVIRONMENT = "default_environment";
    private static final String KEY_API_BASE_URL = "api_base_url";
    private static final String KEY_ON_SCREEN_DISPLAY = "on_screen_display";
    private static final String KEY_SECURE_SCREEN = "secure_screen";

    /**
     * The whole group is optional, so the empty default is accepted.
     */
    private static final Validator API_BASE_URL_VALIDATOR = Validator.ofRegex("(https?://\\S+/)?");

    private final LazyEnumPreference<Environment> defaultEnvironment;
    private final LazyStringPreference apiBaseUrl;
    private final LazyBooleanPreference onScreenDisplay;
    private final LazyBooleanPreference secureScreen;

    public UniversalSettings(Context context) {
        // The application context is used so that holding the settings keeps no activity alive.
        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Reads as PROD when nothing is stored.
        defaultEnvironment = new LazyEnumPreference<>(prefs, KEY_DEFAULT_ENVIRONMENT, Environment.class, Environment.PROD);
        apiBaseUrl = new LazyStringPreference(prefs, KEY_API_BASE_URL, "") {
            @Override
            protected String init() {
                // A stored value that is no longer valid reads as the default.
                final String value = super.init();
                // defaultValue is the empty string given above, which means no override.
                return isValidApiBaseUrl(value) ? value : defaultValue;
            }

            @Override
            public void set(String value) {
                if (!isValidApiBaseUrl(value)) {
                    // A refused value leaves the stored one unchanged.
                    Universal.logger().e("Invalid [apiBaseUrl] %s, expecting %s", value, API_BASE_URL_VALIDATOR);
                    return;
                }
                super.set(value);
            }
        };
        onScreenDisplay = new LazyBooleanPreference(prefs, KEY_ON_SCREEN_DISPLAY, false);
        secureScreen = new LazyBooleanPreference(prefs, KEY_SECURE_SCREEN, false);
    }

    private static boolean isValidApiBaseUrl(String value) {
        // null passes the check and reaches super.set.
        return value == null || API_BASE_URL_VALIDATOR.isValid(value);
    }

    public Lazy<Environment> defaultEnvironment() {
        return defaultEnvironment;
    }

    public Lazy<String> apiBaseUrl() {
        return apiBaseUrl;
    }

    public Lazy<Boolean> onScreenDisplay() {
        return onScreenDisplay;
    }

    public Lazy<Boolean> secureScreen() {
        return secureScreen;
    }
}
